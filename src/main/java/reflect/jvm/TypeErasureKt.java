/*
 * Finds the pe.b_2 class that a classifier erases to. A pe.b_2 is returned unchanged. An l_2
 * erases through its upper bounds: first a bound whose descriptor is an e_2 of kind other than
 * interface or annotation, else q_2.X of the bound list, else Object. Any other classifier throws
 * a0_2. erasedClassOfType takes a type's classifier and feeds it back to erasedClass, so the two
 * methods recurse through chains of bounds.
 */
package reflect.jvm;

import java.util.Iterator;
import java.util.List;

import je.d0_2;
import je.o_2;

import pe.c_2;
import pe.k_2;
import pe.l_2;

import re.a0_2;
import re.x_2;

import xe.e_2;
import xe.f_2;
import xe.h_2;

import yd.q_2;

public abstract class TypeErasureKt {

    public static final pe.b_2 erasedClass(c_2 c) {
        o_2.i(c, "<this>");
        if(!(c instanceof pe.b_2)) {
            if(c instanceof l_2) {
                List upperBounds = ((l_2)c).getUpperBounds();
                Iterator iterator = upperBounds.iterator();
                Object found = null;
                // Prefer the first bound whose classifier is a class, not an interface or annotation.
                while(iterator.hasNext()) {
                    Object element = iterator.next();
                    // Each bound is cast to x_2 to reach its descriptor; a descriptor that is not
                    // an e_2 counts as not a class.
                    h_2 descriptor = ((x_2)(k_2)element).e().S0().r();
                    e_2 classDescriptor = descriptor instanceof e_2 ? (e_2)descriptor : null;
                    boolean isClass = classDescriptor != null && classDescriptor.getKind() != f_2.INTERFACE && classDescriptor.getKind() != f_2.ANNOTATION_CLASS;
                    if(isClass) {
                        found = element;
                        break;
                    }
                }

                k_2 bound = (k_2)found;
                if(bound == null) {
                    // When no bound qualifies, the list is passed to q_2.X; if that yields null,
                    // Object's class is returned.
                    bound = (k_2)q_2.X(upperBounds);
                }

                return bound == null ? d0_2.b(Object.class) : TypeErasureKt.erasedClassOfType(bound);
            }

            throw new a0_2(o_2.r("Cannot calculate JVM erasure for type: ", c));
        }

        return (pe.b_2)c;
    }

    public static final pe.b_2 erasedClassOfType(k_2 type) {
        o_2.i(type, "<this>");
        c_2 classifier = type.a();
        // A type with no classifier cannot be erased, so the type itself goes into the error
        // message.
        if(classifier == null) {
            throw new a0_2(o_2.r("Cannot calculate JVM erasure for type: ", type));
        }

        // If the classifier is itself an l_2, erasedClass resolves its bounds in turn, and this
        // repeats until a pe.b_2 is reached.
        return TypeErasureKt.erasedClass(classifier);
    }
}
