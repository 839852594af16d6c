/*
 * Builds a new popup of checkable category items on each show call, anchored to the given view.
 * The last tapped index is stored in selectedIndex and passed to an optional listener, so both the
 * next popup's check mark and later getSelectedIndex calls follow the user's last choice.
 */
package nd;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A popup over the category button listing the categories, with the chosen one checked.
 */
public class CategoryMenu {

    public interface OnCategoryChangeListener {
        void onCategoryChanged(int index);
    }

    private final String[] categories;
    private final View anchor;
    private final Activity activity;
    /**
     * Starts at 0, so the first category is checked until the user picks another.
     */
    private int selectedIndex = 0;
    private OnCategoryChangeListener listener;

    public CategoryMenu(String[] categories, View anchor, Activity activity) {
        this.categories = categories;
        this.anchor = anchor;
        this.activity = activity;
    }

    public void show() {
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        for (int i = 0; i < categories.length; i++) {
            // Item id and order are both the array index, so a tapped item's id is its category
            // index: tapping the third entry gives 2.
            menu.add(Menu.NONE, i, i, categories[i]).setCheckable(true).setChecked(i == selectedIndex);
        }
        // Every item is in group Menu.NONE, and exclusive checking makes that group show as
        // single-choice items.
        menu.setGroupCheckable(Menu.NONE, true, true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Set before the listener runs, so getSelectedIndex already returns the new index
                // inside the callback.
                selectedIndex = item.getItemId();
                if (listener != null) {
                    listener.onCategoryChanged(selectedIndex);
                }
                return true;
            }
        });
        popup.show();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnCategoryChangeListener(OnCategoryChangeListener listener) {
        this.listener = listener;
    }
}
