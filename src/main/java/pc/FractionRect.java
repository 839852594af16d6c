package pc;

/**
 * A cell of a collage layout as fractions of the canvas. The arguments run left, right, top,
 * bottom, not in RectF's order.
 */
public class FractionRect {
    public float left;
    public float right;
    public float top;
    public float bottom;

    public FractionRect(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
