// Stand-in for the drag-to-reorder list com.wonshinhyo.dragrecyclerview (not served by any
// registry): the row holder that DragAdapter binds.
package com.wonshinhyo.dragrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DragHolder extends RecyclerView.ViewHolder {

    public DragHolder(View itemView) {
        super(itemView);
    }
}
