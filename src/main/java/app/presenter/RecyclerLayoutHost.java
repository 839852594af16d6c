/*
 * Declares, without implementing, the calls a layout routine makes on its host: reading the item
 * list, spans and sizes, creating view holders by type, and counting, offsetting, swapping,
 * detaching, selecting, measuring and placing child views. The interface itself holds no state and
 * fixes no call order.
 */
package app.presenter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ma.LayoutManager;

import zb.ItemViewHolder;
import zb.ItemViewType;
import zb.LayoutHelper;

/**
 * Access to a {@link RecyclerView} and its children for a custom layout engine.
 */
public interface RecyclerLayoutHost {

    RecyclerView getView();

    ArrayList getItems();

    ItemViewHolder createViewHolder(ItemViewType type);

    LayoutHelper getLayoutHelper();

    LayoutManager getLayoutManager();

    List getChildren();

    int getSpanCount();

    int getWidth();

    int getHeight();

    int getChildCount();

    View getChildAt(int index);

    void offsetChildren(int amount, int position);

    void swapChildren(int first, int second);

    int getChildPosition(View view);

    void detachChildAt(int position);

    void setChildSelected(View view, boolean selected);

    void layoutChild(View view, int left, int top, int right, int bottom);

    void measureChild(View view, int left, int top, int right, int bottom);
}
