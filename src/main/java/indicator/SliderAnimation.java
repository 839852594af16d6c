/*
 * Slides the active indicator shape at a fixed width from one item toward the next as the pager
 * scrolls. The scroll callbacks store the offset, and computeRect turns it into the shape's bounds
 * around a given center, using the style's item spacing and the active shape's size. Radius and
 * color come straight from the style, whatever position is asked about.
 */
package indicator;

import android.graphics.RectF;

import ranges.RangeUtils;

import runtime.Preconditions;

import style.ColorSpec;
import style.IndicatorStyle;

public final class SliderAnimation implements IndicatorAnimation {
    private final IndicatorStyle styleParams;
    private int position;
    private int selectedPosition;
    private float positionOffset;
    /**
     * One RectF is reused and returned by every computeRect call, so callers must not keep it
     * across calls.
     */
    private final RectF rect;
    private final float itemSpacing;

    public SliderAnimation(IndicatorStyle styleParams) {
        Preconditions.checkNotNull(styleParams, "styleParams");
        this.styleParams = styleParams;
        this.rect = new RectF();
        this.itemSpacing = styleParams.getItemSpacing();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getRadius(int currentPosition) {
        return styleParams.getRadius();
    }

    @Override
    public ColorSpec getColor(int currentPosition) {
        return styleParams.getActiveShape().getColor();
    }

    @Override
    public RectF computeRect(float centerX, float centerY) {
        // The left edge moves by spacing times offset, but never left of the start; e.g. spacing
        // 20, width 10, center 50 and offset 0.5 give 10 + 50 - 5 = 55.
        rect.left = RangeUtils.coerceAtLeast(itemSpacing * positionOffset, 0.0F) + centerX - styleParams.getActiveShape().getWidth() / 2.0F;
        rect.top = centerY - styleParams.getActiveShape().getHeight() / 2.0F;

        // The right edge moves by the same amount, capped at one spacing; with the same numbers it
        // is 50 + 10 + 5 = 65, so the width stays 10 while the shape slides.
        rect.right = centerX + RangeUtils.coerceAtMost(positionOffset * itemSpacing, itemSpacing) + styleParams.getActiveShape().getWidth() / 2.0F;
        rect.bottom = centerY + styleParams.getActiveShape().getHeight() / 2.0F;

        return rect;
    }
}
