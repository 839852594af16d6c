package listener;

/**
 * Called after each draw of a view.
 */
public interface DrawDoneListener {
    void onDrawDone(int code);
}
