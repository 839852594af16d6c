/*
 * Singleton converter that casts its argument to Number and returns intValue, which for a Double
 * truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
 */
package conversion;

import ie.l_2;

import je.o_2;
import je.p_2;

final class ToInt extends p_2 implements l_2 {

    public static final ToInt INSTANCE;

    static {
        INSTANCE = new ToInt();
    }

    public final Integer convert(Number n) {
        o_2.i(n, "n");
        return n.intValue();
    }

    ToInt() {
        super(1);
    }

    @Override
    public Object invoke(Object input) {
        return this.convert(((Number)input));
    }
}
