package app.resources;

/**
 * Integer resource ids assigned once in the static initializer.
 */
public abstract class ResourceIds {

    public static final int firstId;

    public static final int secondId;

    public static final int thirdId;

    static {
        firstId = 2131166045;
        secondId = 2131166046;
        thirdId = 2131166058;
    }
}
