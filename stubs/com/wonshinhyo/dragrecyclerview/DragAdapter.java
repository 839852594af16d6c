// Stand-in for the drag-to-reorder list com.wonshinhyo.dragrecyclerview (not served by any
// registry): an adapter over a list whose rows can be dragged to a new place or swiped away.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Holds the caller's list itself, so moves and swipes change that very list. Subclasses create
 * and bind the rows; DragRecyclerView drives the gestures.
 *
 * @param <T> the type of the list's items
 */
public abstract class DragAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<T> data;
    private boolean longPressDragEnabled = true;
    private boolean swipeEnabled;

    public DragAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    protected Context getContext() {
        return context;
    }

    /** The list shown, the same object that was passed to the constructor. */
    protected List<T> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /** Binds nothing itself; subclasses bind their rows and may call this first. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /** When true (the default) a long press on a row starts dragging it. */
    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    /** When true a sideways swipe removes the row from the list (off by default). */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /** Moves the item at from to position to, shifting the items between. */
    protected boolean onItemMove(int from, int to) {
        if (data == null || from < 0 || to < 0 || from >= data.size() || to >= data.size()) {
            return false;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        return true;
    }

    /** Removes the item at the given position after a swipe. */
    protected void onItemDismiss(int position) {
        if (data == null || position < 0 || position >= data.size()) {
            return;
        }
        data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Called once a drag ends with the row's first and last positions, when they differ; the list
     * has already been reordered. Does nothing here.
     */
    protected void onDrop(int from, int to) {
    }
}
