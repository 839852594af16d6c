/*
 * Tracks which sticker tab was tapped, switches the tab icons to match, and reports the tab index
 * to a callback. The constructor binds the seven tab layouts and six icon views from the root
 * layout and registers this object as the click listener on every layout. Each click goes through
 * onClick, which repaints the icons with one of the applyIconState methods and then calls
 * onTabSelected. No selected index is stored, so the icon images are the only record of the
 * current tab.
 */
package com.obletix.sticker.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import res.DrawableRes;
import res.ViewIds;

public class StickerTabListener implements View.OnClickListener {

    /**
     * Receives the index, 0 to 6, of the tapped tab after the icons have been repainted.
     */
    public interface OnStickerTabSelectedListener {
        void onTabSelected(int tabIndex);
    }

    private final LinearLayout rootView;
    private final OnStickerTabSelectedListener tabCallback;

    /**
     * These are the seven clickable tab containers, and onClick finds the tapped tab by matching
     * the clicked view against each of them.
     */
    private LinearLayout tab0Layout;
    private LinearLayout tab5Layout;
    private LinearLayout tab1Layout;
    private LinearLayout tab2Layout;
    private LinearLayout tab4Layout;
    private LinearLayout tab3Layout;
    private LinearLayout tab6Layout;

    /**
     * These are the selected and default image resources for each tab that has an icon; tab 4 has
     * neither a pair nor an icon view.
     */
    private int selectedTab0Icon = DrawableRes.stickerTab0Selected;
    private int defaultTab0Icon = DrawableRes.stickerTab0Default;
    private int selectedTab5Icon = DrawableRes.stickerTab5Selected;
    private int defaultTab5Icon = DrawableRes.stickerTab5Default;
    private int selectedTab1Icon = DrawableRes.stickerTab1Selected;
    private int defaultTab1Icon = DrawableRes.stickerTab1Default;
    private int selectedTab2Icon = DrawableRes.stickerTab2Selected;
    private int defaultTab2Icon = DrawableRes.stickerTab2Default;
    private int selectedTab3Icon = DrawableRes.stickerTab3Selected;
    private int defaultTab3Icon = DrawableRes.stickerTab3Default;
    private int selectedTab6Icon = DrawableRes.stickerTab6Selected;
    private int defaultTab6Icon = DrawableRes.stickerTab6Default;

    private ImageView tab0Icon, tab5Icon, tab1Icon, tab2Icon, tab3Icon, tab6Icon;

    /**
     * Views are bound here in the constructor, so rootView must already be inflated and must hold
     * every tab id.
     */
    public StickerTabListener(LinearLayout rootView, OnStickerTabSelectedListener tabCallback) {
        this.rootView = rootView;
        this.tabCallback = tabCallback;
        bindViews();
    }

    private void bindViews() {
        // findViewById returns null for an id that is not under rootView, and the
        // setOnClickListener calls below would then throw NullPointerException.
        tab0Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab0);
        tab5Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab5);
        tab1Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab1);
        tab2Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab2);
        tab4Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab4);
        tab3Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab3);
        tab6Layout = (LinearLayout) rootView.findViewById(ViewIds.stickerTab6);

        tab0Layout.setOnClickListener(this);
        tab5Layout.setOnClickListener(this);
        tab1Layout.setOnClickListener(this);
        tab2Layout.setOnClickListener(this);
        tab4Layout.setOnClickListener(this);
        tab3Layout.setOnClickListener(this);
        tab6Layout.setOnClickListener(this);

        // Only six icons are bound, because tab 4 has none, so no applyIconState method exists for
        // it.
        tab0Icon = (ImageView) rootView.findViewById(ViewIds.stickerTab0Icon);
        tab5Icon = (ImageView) rootView.findViewById(ViewIds.stickerTab5Icon);
        tab1Icon = (ImageView) rootView.findViewById(ViewIds.stickerTab1Icon);
        tab2Icon = (ImageView) rootView.findViewById(ViewIds.stickerTab2Icon);
        tab3Icon = (ImageView) rootView.findViewById(ViewIds.stickerTab3Icon);
        tab6Icon = (ImageView) rootView.findViewById(ViewIds.stickerTab6Icon);
    }

    /**
     * Each applyIconState method sets all six icons, one to its selected image and the other five
     * to default, so the result never depends on which tab was shown before.
     */
    private void applyIconStateTab5() {
        tab2Icon.setImageResource(defaultTab2Icon);
        tab0Icon.setImageResource(defaultTab0Icon);
        tab1Icon.setImageResource(defaultTab1Icon);
        tab3Icon.setImageResource(defaultTab3Icon);
        tab5Icon.setImageResource(selectedTab5Icon);
        tab6Icon.setImageResource(defaultTab6Icon);
    }

    private void applyIconStateTab3() {
        tab2Icon.setImageResource(defaultTab2Icon);
        tab0Icon.setImageResource(defaultTab0Icon);
        tab1Icon.setImageResource(defaultTab1Icon);
        tab3Icon.setImageResource(selectedTab3Icon);
        tab5Icon.setImageResource(defaultTab5Icon);
        tab6Icon.setImageResource(defaultTab6Icon);
    }

    private void applyIconStateTab0() {
        tab2Icon.setImageResource(defaultTab2Icon);
        tab0Icon.setImageResource(selectedTab0Icon);
        tab1Icon.setImageResource(defaultTab1Icon);
        tab3Icon.setImageResource(defaultTab3Icon);
        tab5Icon.setImageResource(defaultTab5Icon);
        tab6Icon.setImageResource(defaultTab6Icon);
    }

    private void applyIconStateTab6() {
        tab2Icon.setImageResource(defaultTab2Icon);
        tab0Icon.setImageResource(defaultTab0Icon);
        tab1Icon.setImageResource(defaultTab1Icon);
        tab3Icon.setImageResource(defaultTab3Icon);
        tab5Icon.setImageResource(defaultTab5Icon);
        tab6Icon.setImageResource(selectedTab6Icon);
    }

    private void applyIconStateTab2() {
        tab2Icon.setImageResource(selectedTab2Icon);
        tab0Icon.setImageResource(defaultTab0Icon);
        tab1Icon.setImageResource(defaultTab1Icon);
        tab3Icon.setImageResource(defaultTab3Icon);
        tab5Icon.setImageResource(defaultTab5Icon);
        tab6Icon.setImageResource(defaultTab6Icon);
    }

    private void applyIconStateTab1() {
        tab2Icon.setImageResource(defaultTab2Icon);
        tab0Icon.setImageResource(defaultTab0Icon);
        tab1Icon.setImageResource(selectedTab1Icon);
        tab3Icon.setImageResource(defaultTab3Icon);
        tab5Icon.setImageResource(defaultTab5Icon);
        tab6Icon.setImageResource(defaultTab6Icon);
    }

    /**
     * The icons are repainted before the callback runs, so the callback sees the new tab already
     * highlighted. A tap on tab 4 only reports index 4 and leaves the icons as they were, and a
     * view that matches no tab is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(tab0Layout)) {
            applyIconStateTab0();
            tabCallback.onTabSelected(0);
        } else if (v.equals(tab1Layout)) {
            applyIconStateTab1();
            tabCallback.onTabSelected(1);
        } else if (v.equals(tab2Layout)) {
            applyIconStateTab2();
            tabCallback.onTabSelected(2);
        } else if (v.equals(tab3Layout)) {
            applyIconStateTab3();
            tabCallback.onTabSelected(3);
        } else if (v.equals(tab4Layout)) {
            tabCallback.onTabSelected(4);
        } else if (v.equals(tab5Layout)) {
            applyIconStateTab5();
            tabCallback.onTabSelected(5);
        } else if (v.equals(tab6Layout)) {
            applyIconStateTab6();
            tabCallback.onTabSelected(6);
        }
    }
}
