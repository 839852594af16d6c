package listeners;

/**
 * Called when the user confirms a background colour and aspect ratio.
 */
public interface BackgroundSelectListener {
    void onBackgroundSelected(int color, float ratio);
}
