/*
 * Singleton converter that casts its argument to Number, takes its intValue and formats it through
 * a_2.d followed by a_2.j.
 */
package conversion;

import ie.l_2;

import je.p_2;

import kb.a_2;

final class ToText extends p_2 implements l_2 {

    public static final ToText INSTANCE = new ToText();

    ToText() {
        super(1);
    }

    public final String toText(int n) {
        return a_2.j(a_2.d(n));
    }

    @Override
    public Object invoke(Object input) {
        return this.toText(((Number)input).intValue());
    }
}
