package reflect.jvm;

import ie.p_2;

import je.d0_2;
import je.k_2;
import je.o_2;

import jg.v_2;

import pe.d_2;

import rf.i_2;

import xe.v0_2;

/**
 * Singleton two-argument function reference named loadFunction. invoke casts its arguments to v_2
 * and i_2 and returns p0.j(p1) as a v0_2. getName, h and j report the name, the owning class v_2
 * and a JVM signature string. DescriptorLoaderKt passes INSTANCE to i0_2.g to turn each i_2 proto
 * into a v0_2.
 */
final class LoadFunctionRef extends k_2 implements p_2 {

    public static final LoadFunctionRef INSTANCE;

    static {
        INSTANCE = new LoadFunctionRef();
    }

    public final v0_2 loadFunction(v_2 p0, i_2 p1) {
        o_2.i(p0, "p0");
        o_2.i(p1, "p1");
        return p0.j(p1);
    }

    LoadFunctionRef() {
        super(2);
    }

    @Override
    public final String getName() {
        return "loadFunction";
    }

    @Override
    public final d_2 h() {
        return d0_2.b(v_2.class);
    }

    @Override
    public Object invoke(Object first, Object second) {
        return this.loadFunction(((v_2)first), ((i_2)second));
    }

    @Override
    public final String j() {
        return "loadFunction(Lorg/jetbrains/kotlin/metadata/ProtoBuf$Function;)Lorg/jetbrains/kotlin/descriptors/SimpleFunctionDescriptor;";
    }
}
