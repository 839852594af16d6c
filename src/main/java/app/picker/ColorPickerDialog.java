/*
 * Shows a dialog with two pager tabs that edit a CombineLine: size on the first page, color on the
 * second. newInstance stores the listener and line. When a line is present, onCreateView loads the
 * palette swatches, wires the buttons and builds the tabs. Apply reads both pages, writes any
 * non-null values into the line, passes the line color to ColorPalette.addColor, notifies the
 * listener, then saves the palette slot on a new thread. With no line, the dialog only closes
 * itself after a delay. onResume sizes and centres the window each time the dialog resumes.
 */
package app.picker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obletix.view.NonSwipeableViewPager;

import java.util.ArrayList;
import java.util.List;

import listener.CombineLineListener;

import app.media.DisplayUtils;

import sticker.CombineLine;

import app.colorpicker.ColorPalette;

import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

public class ColorPickerDialog extends DialogFragment {

    private Dialog dialog;
    private Activity activity;
    private CombineLineListener lineListener;
    private CombineLine line;
    private NonSwipeableViewPager pager;
    private TabLayout tabLayout;
    private TabsAdapter adapter;
    private int selectedPage = 0;
    /**
     * Fallback swatches. loadColors replaces them whenever setupTabs runs, since both happen only
     * when a line is present; ColorPickerFragment reads indices 0 to 3.
     */
    private int[] initialSwatches = {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000};

    /**
     * The listener and line are kept in plain fields, not in the arguments Bundle; onCreateView
     * and applySelection read them from there.
     */
    public static ColorPickerDialog newInstance(CombineLineListener listener, CombineLine line) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.lineListener = listener;
        dialog.line = line;
        return dialog;
    }

    /**
     * Index 0 and 1 match the order in which setupAdapter adds the size and color pages. A missing
     * page or a null value leaves that field of the line unchanged.
     */
    private void applySelection() {
        LineSizeFragment sizeFragment = (LineSizeFragment) adapter.getFragmentAt(0);
        ColorPickerFragment colorFragment = (ColorPickerFragment) adapter.getFragmentAt(1);

        if (sizeFragment != null) {
            Integer size = sizeFragment.getSize();
            if (size != null) {
                line.size = size;
            }
        }

        if (colorFragment != null) {
            Integer color = colorFragment.getSelectedColor();
            if (color != null) {
                line.color = color;
            }
            // This runs even when getSelectedColor returned null, and then records the line's
            // existing color.
            ColorPalette.addColor(line.color, ColorPalette.ColorTarget.Line);
        }

        // The listener is told before the palette is saved. The save runs on a separate thread, so
        // the click handler returns without waiting for it.
        lineListener.onLineChanged(line);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                ColorPalette.saveSlot(activity, ColorPalette.ColorTarget.Line);
            }
        })).start();
    }

    private void bindButtons(View root) {
        root.findViewById(ViewIds.button_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is written and the listener called before the dialog closes.
                applySelection();
                dialog.dismiss();
            }
        });
        root.findViewById(ViewIds.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void setupTabs(View root) {
        pager = (NonSwipeableViewPager) root.findViewById(ViewIds.view_pager);
        tabLayout = (TabLayout) root.findViewById(ViewIds.tab_layout);
        setupAdapter();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }


        });
        // This runs after setupAdapter has given the pager its adapter, so the tab texts come from
        // TabsAdapter.getPageTitle.
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * Posting on the root view delays the dismiss by 500 ms, so it happens after the view has been
     * attached.
     */
    private void scheduleDismiss(View root) {
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                ColorPickerDialog.this.dialog.dismiss();
            }
        }, 500L);
    }

    /**
     * Needs pager to be assigned first, as setupTabs does. The child fragment manager keeps the
     * pages owned by this dialog.
     */
    private void setupAdapter() {
        adapter = new TabsAdapter(getChildFragmentManager());

        LineSizeFragment sizeFragment = LineSizeFragment.newInstance(line.size);
        adapter.addTab(sizeFragment, activity.getString(StringRes.tab_line_size));

        ColorPickerFragment colorFragment = ColorPickerFragment.newInstance(line.color, initialSwatches);
        adapter.addTab(colorFragment, activity.getString(StringRes.tab_line_color));

        pager.setAdapter(this.adapter);
    }

    private void loadColors() {
        this.initialSwatches = ColorPalette.getColors(ColorPalette.ColorTarget.Line);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View root = inflater.inflate(LayoutIds.dialog_line_picker, parent);
        activity = getActivity();
        dialog = getDialog();

        if (line != null) {
            loadColors();
            bindButtons(root);
            setupTabs(root);
        } else {
            // Nothing to edit: close the dialog shortly after it is shown
            scheduleDismiss(root);
        }

        // Any exception here, including a null dialog or window, is printed and view creation
        // still returns the root.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. For example, if dpToPx gives 60 for 20 and 1590 for 530, a decor
        // view 1080 px wide yields a window of 1020 by 1590 px.
        int margin = DisplayUtils.dpToPx(activity, 20);
        int height = DisplayUtils.dpToPx(activity, 530);
        int width = activity.getWindow().getDecorView().getWidth() - margin;
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Holds two parallel lists; addTab keeps a fragment and its title at the same index.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addTab(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        /**
         * An out-of-range position prints the exception and returns null, which applySelection
         * checks for.
         */
        public Fragment getFragmentAt(int position) {
            Fragment fragment = null;
            try {
                fragment = this.fragments.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        // Pages are always recreated
        @Override
        public int getItemPosition(Object obj) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupAdapter instead of creating a new one.
            return this.fragments.get(position);
        }
    }
}
