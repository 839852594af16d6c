package app.blend;

/**
 * All fields start out unflipped at angle zero.
 */
public class StickerPose {

    public boolean flipped;
    public float angle;

    public StickerPose() {
        super();
        flipped = false;
        angle = 0f;
    }
}
