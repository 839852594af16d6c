package app.image;

import android.view.MotionEvent;

import sticker.Dimensions;

/**
 * Follows up to maxPointers fingers from one move event to the next. A new gesture, or a change
 * in the number of fingers, starts over, so that nothing jumps.
 */
public class MultiTouchTracker {
    private final int maxPointers;
    private Dimensions[] current = new Dimensions[0];
    private Dimensions[] previous = new Dimensions[0];
    private long downTime = -1;

    public MultiTouchTracker(int maxPointers) {
        this.maxPointers = maxPointers;
    }

    public void update(MotionEvent event) {
        int count = Math.min(event.getPointerCount(), maxPointers);
        boolean sameGesture = event.getDownTime() == downTime && count == current.length;
        previous = sameGesture ? current : new Dimensions[0];
        downTime = event.getDownTime();
        current = new Dimensions[count];
        for (int i = 0; i < count; i++) {
            current[i] = new Dimensions(event.getX(i), event.getY(i));
        }
    }

    public int getPointerCount() {
        return current.length;
    }

    /**
     * How far pointer i moved since the previous event of this gesture; (0, 0) when it is new.
     */
    public Dimensions getMovement(int i) {
        if (i >= previous.length) {
            return new Dimensions(0, 0);
        }
        return Dimensions.minus(current[i], previous[i]);
    }

    /**
     * The vector from pointer a to pointer b now.
     */
    public Dimensions getCurrentVector(int a, int b) {
        return vector(current, a, b);
    }

    /**
     * The vector from pointer a to pointer b at the previous event; zero when unknown.
     */
    public Dimensions getPreviousVector(int a, int b) {
        return vector(previous, a, b);
    }

    private static Dimensions vector(Dimensions[] points, int a, int b) {
        if (a >= points.length || b >= points.length) {
            return new Dimensions(0, 0);
        }
        return Dimensions.minus(points[b], points[a]);
    }
}
