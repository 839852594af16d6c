/*
 * Contract for an indicator animation: pager callbacks feed scroll state in, and the radius, color
 * and rectangle getters read it back out when the indicator is drawn.
 */
package indicator;

import android.graphics.RectF;

import style.ColorSpec;

public interface IndicatorAnimation {
    void onPageScrolled(int position, float positionOffset);

    void onPageSelected(int position);

    void setSelectedPosition(int position);

    int getRadius(int currentPosition);

    ColorSpec getColor(int currentPosition);

    RectF computeRect(float centerX, float centerY);
}
