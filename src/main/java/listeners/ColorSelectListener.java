package listeners;

/**
 * Called when the user confirms a colour.
 */
public interface ColorSelectListener {
    void onColorSelected(int color);
}
