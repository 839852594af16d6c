package listener;

/**
 * What the blend view reports to its screen.
 */
public interface BlendListener {
    void onSelectionChanged(long selectedId);

    void onHistoryChanged(int stateCount);
}
