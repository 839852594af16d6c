package conversion;

import ie.l_2;

import je.o_2;
import je.p_2;

/**
 * Singleton converter to Boolean. A Number goes through ConversionsKt.numberToBoolean, so 0 and 1
 * give false and true and other numbers give null. A Boolean is returned unchanged, and any other
 * type throws ClassCastException.
 */
final class ToBoolean extends p_2 implements l_2 {

    public static final ToBoolean INSTANCE;

    static {
        INSTANCE = new ToBoolean();
    }

    @Override
    public final Boolean invoke(Object value) {
        o_2.i(value, "value");
        if(value instanceof Number) {
            return ConversionsKt.numberToBoolean((Number)value);
        }

        if(value instanceof Boolean) {
            return (Boolean)value;
        }

        throw new ClassCastException("Received value of wrong type");
    }

    ToBoolean() {
        super(1);
    }
}
