// Stand-in for the drag-to-reorder list com.wonshinhyo.dragrecyclerview (not served by any
// registry): a RecyclerView that lets the rows of a DragAdapter be dragged and swiped.
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DragRecyclerView extends RecyclerView {

    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new DragCallback());
    private boolean helperAttached;

    public DragRecyclerView(Context context) {
        super(context);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        updateTouchHelper();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        updateTouchHelper();
    }

    /** Gestures are handled only while the adapter is a DragAdapter. */
    private void updateTouchHelper() {
        boolean wanted = getAdapter() instanceof DragAdapter;
        if (wanted != helperAttached) {
            touchHelper.attachToRecyclerView(wanted ? this : null);
            helperAttached = wanted;
        }
    }

    private DragAdapter<?> dragAdapter() {
        Adapter<?> adapter = getAdapter();
        return adapter instanceof DragAdapter ? (DragAdapter<?>) adapter : null;
    }

    private class DragCallback extends ItemTouchHelper.Callback {

        private int dragFrom = NO_POSITION;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            int dragFlags;
            int swipeFlags;
            if (layoutManager instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                swipeFlags = 0;
            } else if (layoutManager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layoutManager).getOrientation() == HORIZONTAL) {
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            DragAdapter<?> adapter = dragAdapter();
            return adapter != null && adapter.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            DragAdapter<?> adapter = dragAdapter();
            return adapter != null && adapter.isSwipeEnabled();
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                dragFrom = viewHolder.getBindingAdapterPosition();
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            DragAdapter<?> adapter = dragAdapter();
            int from = viewHolder.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            if (adapter == null || from == NO_POSITION || to == NO_POSITION) {
                return false;
            }
            return adapter.onItemMove(from, to);
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
            DragAdapter<?> adapter = dragAdapter();
            int position = viewHolder.getBindingAdapterPosition();
            if (adapter != null && position != NO_POSITION) {
                adapter.onItemDismiss(position);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            int from = dragFrom;
            dragFrom = NO_POSITION;
            int to = viewHolder.getBindingAdapterPosition();
            DragAdapter<?> adapter = dragAdapter();
            if (adapter != null && from != NO_POSITION && to != NO_POSITION && from != to) {
                adapter.onDrop(from, to);
            }
        }
    }
}
