/*
 * Callback for selection changes, reporting a type string, completion and double-tap flags.
 */
package sticker;

public interface SelectionListener {
    void onSelectionChanged(String type, boolean completed, boolean isDoubleTap);
}
