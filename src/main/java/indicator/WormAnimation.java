/*
 * Draws the active indicator as a "worm" that stretches toward the next item during the first half
 * of a scroll and contracts behind it during the second half. The scroll callbacks store the
 * offset, and computeRect turns it into bounds using the style's item spacing and the active
 * shape's size. Radius and color come from the style whatever position is asked about.
 */
package indicator;

import android.graphics.RectF;

import ranges.RangeUtils;

import runtime.Preconditions;

import style.ColorSpec;
import style.IndicatorStyle;

public final class WormAnimation implements IndicatorAnimation {
    private final IndicatorStyle styleParams;
    /**
     * This single RectF is overwritten and returned on every computeRect call.
     */
    private final RectF rect;
    private float positionOffset;
    private int selectedPosition;
    private int position;

    private final float itemSpacing;

    public WormAnimation(IndicatorStyle styleParams) {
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
        rect.top = centerY - styleParams.getActiveShape().getHeight() / 2.0F;
        // The right edge moves at double speed and stops at one spacing once the offset reaches
        // 0.5; e.g. spacing 20, width 10 and center 50 give 65 at offset 0.25 and 75 from 0.5 on.
        rect.right = RangeUtils.coerceAtMost(positionOffset * itemSpacing * 2.0F, itemSpacing) + centerX + styleParams.getActiveShape().getWidth() / 2.0F;

        rect.bottom = centerY + styleParams.getActiveShape().getHeight() / 2.0F;
        // The left edge stays put until the offset reaches 0.5, then catches up at double speed;
        // with the same numbers it is 45, then 55 at 0.75 and 65 at 1, so the width runs 10, 20,
        // 30, 20, 10.
        rect.left = centerX + RangeUtils.coerceAtLeast(itemSpacing * (positionOffset - 0.5F) * 2.0F, 0.0F) - styleParams.getActiveShape().getWidth() / 2.0F;

        return rect;
    }
}
