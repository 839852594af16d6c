/*
 * Singleton converter that casts its argument to Number and returns its double value; a non-Number
 * input throws ClassCastException at the cast in invoke.
 */
package conversion;

import ie.l_2;

import je.o_2;
import je.p_2;

final class ToDouble extends p_2 implements l_2 {

    public static final ToDouble INSTANCE;

    static {
        INSTANCE = new ToDouble();
    }

    public final Double convert(Number n) {
        o_2.i(n, "n");
        return n.doubleValue();
    }

    ToDouble() {
        super(1);
    }

    @Override
    public Object invoke(Object input) {
        return this.convert(((Number)input));
    }
}
