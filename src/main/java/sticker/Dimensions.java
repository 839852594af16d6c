package sticker;

/**
 * A 2D float vector. The static helpers return new instances, while add, set and copyFrom change
 * this vector and return it for chaining.
 */
public class Dimensions {

    /* The representing values of the x and y dimensions of this vector */
    private float x;
    private float y;


    /**
     * Initializes a default empty {@link Dimensions}
     */
    public Dimensions() {}

    /**
     * Initializes a {@link Dimensions} with a float x and y
     *
     * @param x the float representing the <code>x</code> of the {@link Dimensions}
     * @param y the float representing the <code>y</code> of the {@link Dimensions}
     */
    public Dimensions(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Initializes a {@link Dimensions} from a copy of another {@link Dimensions}
     *
     * @param copy the {@link Dimensions} to copy the values from
     */
    public Dimensions(Dimensions copy) {
        this.x = copy.x;
        this.y = copy.y;
    }


    /**
     * Solves the value in radians of a given value in degrees
     *
     * @param degrees the value in degrees
     * @return the corresponding value in radians
     *
     */
    public static float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * Solves for the equivalent value in degrees of an angle given in radians
     *
     * @param radians the angle to convert
     * @return the value converted to degrees
     *
     */
    public static float toDegrees(float radians) {
        return (float) ((radians * 180.0) / Math.PI);
    }

    /**
     * Solves for the size of the distance from one vector to another
     *
     * @param vector1 the first {@link Dimensions}
     * @param vector2 the second {@link Dimensions}
     * @return the float representing the distance from the first to the second
     *
     */
    public static float distance(Dimensions vector1, Dimensions vector2) {
        return minus(vector1, vector2).length();
    }

    /**
     * Solves for the subtracted result of two {@link Dimensions}
     *
     * @param vector1 the first {@link Dimensions}
     * @param vector2 the second {@link Dimensions}
     * @return a new {@link Dimensions} representing the first subtracted by another
     *
     */
    public static Dimensions minus(Dimensions vector1, Dimensions vector2) {
        return new Dimensions(vector1.x - vector2.x, vector1.y - vector2.y);
    }

    /**
     * Solves for the normalized {@link Dimensions} of a given vector
     *
     * @param vector the {@link Dimensions} to normalize
     * @return a new unit-length {@link Dimensions}, or an empty one when the length is zero
     *
     */
    public static Dimensions normalize(Dimensions vector) {
        float len = vector.length();

        // Returns the zero vector instead of dividing by zero, which would give NaN components.
        if (len == 0)
            return new Dimensions();

        return new Dimensions(
                vector.x / len,
                vector.y / len
        );
    }

    /**
     * Rotates a {@link Dimensions} by a given amount
     *
     * @param a the {@link Dimensions} to rotate
     * @param angle the amount of radians to rotate by
     * @return the rotated {@link Dimensions}
     *
     */
    public static Dimensions rotate(Dimensions a, float angle) {
        float xRot = (float) (a.x * Math.cos(angle) - a.y * Math.sin(angle));
        float yRot = (float) (a.x * Math.sin(angle) + a.y * Math.cos(angle));
        return new Dimensions(xRot, yRot);
    }

    /**
     * Solves for the angle in radians between two vectors
     *
     * @param v1 the first <code>Dimensions</code>
     * @param v2 the second <code>Dimensions</code>
     * @return the angle in radians as a float
     *
     */
    public static float angleBetween(Dimensions v1, Dimensions v2) {

        // Normalizing does not change the atan2 angles, and a zero vector yields angle 0. The
        // result is not wrapped, so it lies in (-2π, 2π). For example, 170° to -170° gives -340°,
        // not 20°.
        v1 = normalize(v1);
        v2 = normalize(v2);

        double angle1 = Math.atan2(v1.y, v1.x);
        double angle2 = Math.atan2(v2.y, v2.x);

        return (float) (angle2 - angle1);
    }

    /**
     * Returns new corners in the order top-left, top-right, bottom-right, bottom-left in y-down
     * coordinates, rotated about center by angle radians. For example, center (0,0), a 10x4 image,
     * scale 1 and angle 0 give (-5,-2), (5,-2), (5,2), (-5,2).
     */
    public static Dimensions[] corners(Dimensions center, float imageWidth, float imageHeight, float scaleX, float scaleY, float angle) {

        float height = imageHeight * scaleY;
        float width = imageWidth * scaleX;
        height /= 2f;
        width /= 2f;

        Dimensions[] corners = new Dimensions[4];
        corners[0] = new Dimensions(center.x() - width, center.y() - height);
        corners[1] = new Dimensions(center.x() + width, center.y() - height);
        corners[2] = new Dimensions(center.x() + width, center.y() + height);
        corners[3] = new Dimensions(center.x() - width, center.y() + height);

        for(Dimensions corner : corners) {
            float xCur = corner.x() - center.x();
            float yCur = corner.y() - center.y();
            float xRot = (float) Math.cos(angle) * xCur - (float) Math.sin(angle) * yCur;
            float yRot = (float) Math.sin(angle) * xCur + (float) Math.cos(angle) * yCur;
            xCur = xRot + center.x();
            yCur = yRot + center.y();
            corner.set(xCur, yCur);
        }

        return corners;
    }

    /**
     * Adds to the values of this {@link Dimensions} the following {@link Dimensions}
     *
     * @param vector the other {@link Dimensions} to add with
     * @return this, with the {@link Dimensions} added
     */
    public Dimensions add(Dimensions vector) {
        // Changes this vector in place, unlike minus, which allocates a new one.
        this.x += vector.x();
        this.y += vector.y();
        return this;
    }

    /**
     * Solves for the full magnitude of this {@link Dimensions}
     *
     * @return the float representing the full magnitude
     *
     */
    public float length() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y);
    }

    public float x() {
        return this.x;
    }

    public float y() {
        return this.y;
    }

    public Dimensions set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Dimensions copyFrom(Dimensions other) {
        this.x = other.x();
        this.y = other.y();
        return this;
    }

    /**
     * Independent copy, so changes to it do not affect this vector.
     */
    public Dimensions copy() { return new Dimensions(this); }

    @Override
    public String toString() {
        // Four decimals using the default locale, so the decimal separator may be a comma.
        return String.format("(%.4f, %.4f)", x, y);
    }
}
