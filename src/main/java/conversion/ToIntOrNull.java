/*
 * Singleton converter to a nullable Integer. A String is passed to a_2.b.b, an a_2 value gives the
 * result of its k method, and null gives null. Any other type throws ClassCastException, so a
 * Number input is rejected rather than converted.
 */
package conversion;

import ie.l_2;

import je.p_2;

import kb.a_2;

final class ToIntOrNull extends p_2 implements l_2 {

    public static final ToIntOrNull INSTANCE;

    static {
        INSTANCE = new ToIntOrNull();
    }

    @Override
    public final Integer invoke(Object value) {
        Integer result;
        if(value instanceof String) {
            result = a_2.b.b((String)value);
        }
        else if(value instanceof a_2) {
            result = ((a_2)value).k();
        }
        else {
            if(value != null) {
                throw new ClassCastException("Received value of wrong type");
            }

            result = null;
        }

        return result;
    }

    ToIntOrNull() {
        super(1);
    }
}
