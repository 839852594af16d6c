/*
 * Holds shared singleton converter objects and exposes most of them through getters. Each field
 * holds the INSTANCE of a converter class in this package. Two direct helpers turn numbers into
 * booleans, one returning null and one throwing on values other than 0 and 1.
 */
package conversion;

import ie.l_2;

import je.o_2;

public abstract class ConversionsKt {

    private static final l_2 intToString = ToText.INSTANCE;

    private static final l_2 anyToInt = ToIntOrNull.INSTANCE;

    private static final l_2 uriToString = UriToString.INSTANCE;

    private static final l_2 stringToUri = ToUri.INSTANCE;

    private static final l_2 anyToBoolean = ToBoolean.INSTANCE;

    private static final l_2 numberToDouble = ToDouble.INSTANCE;

    private static final l_2 numberToInt = ToInt.INSTANCE;

    // 0 and 1 map to false and true; any other number gives null.
    public static final Boolean numberToBoolean(Number number) {
        o_2.i(number, "<this>");
        // intValue truncates, so 1.7 gives true, 0.5 gives false and 2.0 gives null.
        int value = number.intValue();
        Boolean result;
        switch(value) {
            case 0:
                result = Boolean.FALSE;
                break;
            case 1:
                result = Boolean.TRUE;
                break;
            default:
                result = null;
        }

        return result;
    }

    public static final l_2 getAnyToBoolean() {
        return anyToBoolean;
    }

    public static final l_2 getNumberToDouble() {
        return numberToDouble;
    }

    public static final l_2 getNumberToInt() {
        return numberToInt;
    }

    public static final l_2 getAnyToInt() {
        return anyToInt;
    }

    public static final l_2 getStringToUri() {
        return stringToUri;
    }

    /**
     * Unlike numberToBoolean, any value other than 0 or 1 throws: 2 raises
     * IllegalArgumentException with "Unable to convert 2 to boolean".
     */
    public static final boolean intToBoolean(int value) {
        boolean result = false;
        switch(value) {
            case 0:
                result = false;
                break;
            case 1:
                result = true;
                break;
            default:
                throw new IllegalArgumentException("Unable to convert " + value + " to boolean");
        }

        return result;
    }
}
