/*
 * Builds a descriptor wrapper for an object from the Kotlin @Metadata annotation on its class. The
 * d1 and d2 arrays are parsed by g_2.j into a name resolver and an i_2 proto. These go, with the
 * proto's type table, a metadata version and LoadFunctionRef, to i0_2.g. The v0_2 that comes back
 * is wrapped in j_2.
 */
package reflect.jvm;

import je.o_2;

import kotlin.Metadata;

import pe.e_2;

import re.i0_2;
import re.j_2;

import rf.i_2;
import rf.t_2;

import vf.f_2;
import vf.g_2;

import xd.c_2;
import xd.k_2;

import xe.v0_2;

public abstract class DescriptorLoaderKt {

    public static final e_2 loadDescriptor(c_2 instance) {
        o_2.i(instance, "<this>");
        Metadata metadata = instance.getClass().getAnnotation(Metadata.class);
        if(metadata == null) {
            return null;
        }

        String[] data = metadata.d1();
        // An empty d1 array is treated like a missing annotation, so the method returns null
        // instead of parsing nothing.
        if(data.length == 0) {
            data = null;
        }

        if(data == null) {
            return null;
        }

        k_2 pair = g_2.j(data, metadata.d2());
        f_2 nameResolver = (f_2)pair.a();
        i_2 proto = (i_2)pair.b();
        vf.e_2 metadataVersion = new vf.e_2(metadata.mv(), (metadata.xi() & 8) != 0);
        Class instanceClass = instance.getClass();
        t_2 typeTable = proto.Z();
        o_2.h(typeTable, "proto.typeTable");
        v0_2 descriptor = (v0_2)i0_2.g(instanceClass, proto, nameResolver, new tf.g_2(typeTable), metadataVersion, LoadFunctionRef.INSTANCE);
        return new j_2(re.b_2.e, descriptor);
    }
}
