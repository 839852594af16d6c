/*
 * Holds a snapped flag and an angle, starting unsnapped at zero.
 */
package app.blend;

public class StickerPose {

    public boolean snapped;
    public float angle;

    public StickerPose() {
        super();
        snapped = false;
        angle = 0f;
    }
}
