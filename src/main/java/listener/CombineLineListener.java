package listener;

import sticker.CombineLine;

/**
 * Called when the user confirms a line's size and colour.
 */
public interface CombineLineListener {
    void onLineChanged(CombineLine line);
}
