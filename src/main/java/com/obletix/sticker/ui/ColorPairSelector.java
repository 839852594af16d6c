/*
 * Turns ten image views inside an options view into a one-choice picker: a tap on one removes that
 * view's padding, pads all the others, and then reports the tapped index to the listener.
 * resetSelection does the same for index 0 without a tap. The static isAlternateIndex tells a
 * caller whether an index is in a fixed set.
 */
package com.obletix.sticker.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import app.media.DisplayUtils;

import res.ViewIds;

public class ColorPairSelector {

    public interface ColorPairListener {
        void onColorPairSelected(int i);
    }

    /**
     * Called after the padding has changed, both on a tap and from resetSelection.
     */
    private final ColorPairListener listener;

    /**
     * Slot k holds the view with id color_pair_k, so a view's position in the array is the index
     * it reports.
     */
    private ImageView[] views;

    /**
     * The 5 here is replaced in the constructor by 5 dp converted to pixels for the given context.
     */
    private int padding = 5;

    public ColorPairSelector(Activity context, View optionsView, ColorPairListener listener) {
        views = new ImageView[10];

        views[0] = (ImageView) optionsView.findViewById(ViewIds.color_pair_0);
        views[1] = (ImageView) optionsView.findViewById(ViewIds.color_pair_1);
        views[2] = (ImageView) optionsView.findViewById(ViewIds.color_pair_2);
        views[3] = (ImageView) optionsView.findViewById(ViewIds.color_pair_3);
        views[4] = (ImageView) optionsView.findViewById(ViewIds.color_pair_4);
        views[5] = (ImageView) optionsView.findViewById(ViewIds.color_pair_5);
        views[6] = (ImageView) optionsView.findViewById(ViewIds.color_pair_6);
        views[7] = (ImageView) optionsView.findViewById(ViewIds.color_pair_7);
        views[8] = (ImageView) optionsView.findViewById(ViewIds.color_pair_8);
        views[9] = (ImageView) optionsView.findViewById(ViewIds.color_pair_9);

        this.listener = listener;

        padding = DisplayUtils.dpToPx(context, 5);

        // Each click handler captures its own final copy of the loop index, so a tap on view 7
        // reports 7.
        for (int i = 0; i < views.length; i++) {
            final int index = i;
            views[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightSelected(index);
                    listener.onColorPairSelected(index);
                }
            });
        }

    }

    /**
     * The chosen view gets zero padding and every other view gets the inset, so only the chosen
     * view fills its bounds.
     */
    private void highlightSelected(int i) {

        for (int k = 0; k < views.length; k++) {
            if (i == k) {
                views[k].setPadding(0, 0, 0, 0);
            } else {
                views[k].setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Linear scan of alternateIndices: 3 and 8 return true, and every other index, including
     * out-of-range ones, returns false.
     */
    public static boolean isAlternateIndex(int i) {
        for (int k = 0; k < alternateIndices.length; k++) {
            if (alternateIndices[k] == i) {
                return true;
            }
        }
        return false;
    }

    private static final int[] alternateIndices = new int[]{3, 8};

    /**
     * Also notifies the listener, so whatever the listener applies for index 0 is applied again.
     */
    public void resetSelection() {
        highlightSelected(0);
        listener.onColorPairSelected(0);
    }
}
