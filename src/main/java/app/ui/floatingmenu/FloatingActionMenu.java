/*
 * Shows a popup menu on click, anchored to the clicked view, through the listener returned by
 * createToggleListener. An optional FloatingMenuListener receives each new PopupMenu before it is
 * shown, so it can add items, and is told afterwards that the menu opened. Construction stores the
 * context, views and resource ids, and the setters return this so calls can be chained.
 */
package app.ui.floatingmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class FloatingActionMenu {
    private final Context context;
    private final View anchor;
    private final ViewGroup container;

    private final int menuRes;
    private final int itemRes;

    private int gravity = Gravity.TOP | Gravity.LEFT;
    private int maxVisible = -1;

    private int alpha = 255;
    private int popupGravity = Gravity.BOTTOM | Gravity.LEFT;
    /**
     * Defaults to the drawable id held in DrawableIds.
     */
    private int iconRes = DrawableIds.iconId;

    private View[] expandedViews = null;
    private View[] collapsedViews = null;

    private PopupMenu popupMenu;
    private FloatingMenuListener listener;

    private boolean open = false;

    public FloatingActionMenu(Context context, View anchor, ViewGroup container) {
        // Uses ResourceIds.defaultMenuId and defaultItemId as the default menu and item resources.
        this(context, anchor, container, ResourceIds.defaultMenuId, ResourceIds.defaultItemId);
    }

    private void openMenu(View anchor) {
        // Anchors to the clicked view passed in, not to the anchor field, and uses popupGravity. A
        // new PopupMenu is built on every click.
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor, popupGravity);

        if (listener != null) {
            // Runs before show() so the listener can fill the menu; with no listener, no items are
            // added here.
            listener.onMenuCreated(popupMenu);
        }

        popupMenu.show();

        if (listener != null) {
            listener.onMenuOpened();
        }

        // Only the latest popup is kept; an earlier one is not dismissed here.
        this.popupMenu = popupMenu;
    }

    public FloatingActionMenu(Context context, View anchor, ViewGroup container, int menuRes, int itemRes) {
        this.context = context;
        this.anchor = anchor;
        this.container = container;
        this.menuRes = menuRes;
        this.itemRes = itemRes;
    }

    public View.OnClickListener createToggleListener() {
        // Each click calls openMenu with the clicked view as the anchor.
        return this::openMenu;
    }

    public FloatingActionMenu setListener(FloatingMenuListener listener) {
        this.listener = listener;
        return this;
    }

    public FloatingActionMenu setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public interface FloatingMenuListener {
        void onMenuCreated(PopupMenu popupMenu);

        void onMenuOpened();

        /**
         * Supplies an empty onMenuOpened, so subclasses need to implement only onMenuCreated.
         */
        abstract class FloatingMenuListenerAdapter implements FloatingMenuListener {
            @Override
            public void onMenuOpened() { }
        }
    }
}
