package com.obletix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import res.DrawableRes;

/**
 * A view whose background is a rounded-rect drawable that gets tinted with a single inner colour.
 */
public class ColorRoundedRectView extends View {

    private int innerColor;
    private int[] palette;
    private int selectedIndex;

    public ColorRoundedRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        innerColor = Color.BLACK;

        palette = new int[] {
                Color.BLACK,
                Color.BLUE,
                Color.GREEN,
                Color.YELLOW,
                Color.RED,
                Color.GRAY
        };

        selectedIndex = 0;

        applyBackground();
    }

    public void setInnerColor(int innerColor) {
        this.innerColor = innerColor;

        // This cast assumes the background set in applyBackground inflates to a GradientDrawable.
        // Any other drawable type throws ClassCastException. mutate() keeps the colour off other
        // views that share the resource's state.
        GradientDrawable background = (GradientDrawable) getBackground().mutate();
        background.setColor(innerColor);

        invalidate();
    }

    private void applyBackground() {
        setBackgroundResource(DrawableRes.roundedRectBackground);
    }


    public int getInnerColor() {
        return innerColor;
    }
}
