// Stand-in for the seek bar widget com.warkiz.widget.IndicatorSeekBar (not served by any registry):
// a SeekBar with tick texts under the track and, while dragged, an indicator over the thumb.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * Range 0 to max; max comes from android:max (default 100), and android:progress sets the start
 * value. Tick texts are spread evenly over the range, the first at 0 and the last at max.
 */
public class IndicatorSeekBar extends SeekBar {

    private static final String PROGRESS_TOKEN = "${PROGRESS}";
    private static final String TICK_TEXT_TOKEN = "${TICK_TEXT}";

    private final float density;
    private final Paint tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF bubble = new RectF();
    private final int tickAreaHeight;
    private final int indicatorAreaHeight;

    private String[] tickTexts = new String[0];
    private String indicatorTextFormat = PROGRESS_TOKEN;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics());
        tickTextPaint.setTextSize(textSize);
        tickTextPaint.setColor(0xFF757575);
        tickTextPaint.setTextAlign(Paint.Align.CENTER);
        tickMarkPaint.setColor(0xFFBDBDBD);
        indicatorPaint.setColor(0xFF424242);
        indicatorTextPaint.setTextSize(textSize);
        indicatorTextPaint.setColor(Color.WHITE);
        indicatorTextPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics metrics = tickTextPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        tickAreaHeight = Math.round(lineHeight + 6 * density);
        indicatorAreaHeight = Math.round(lineHeight + 14 * density);
        // Room below the track for the tick texts and above it for the indicator.
        setPadding(getPaddingLeft(), getPaddingTop() + indicatorAreaHeight,
                getPaddingRight(), getPaddingBottom() + tickAreaHeight);
    }

    /** Texts shown under the track, spread evenly from 0 to max. */
    public void customTickTexts(String[] texts) {
        tickTexts = texts != null ? texts.clone() : new String[0];
        invalidate();
    }

    /** Text of the indicator: ${PROGRESS} and ${TICK_TEXT} are replaced by the current values. */
    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format != null ? format : PROGRESS_TOKEN;
        invalidate();
    }

    /** Sets the progress, rounded to the nearest whole step. */
    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    /** The tick text nearest to the current progress, or null without tick texts. */
    private String nearestTickText() {
        if (tickTexts.length == 0) {
            return null;
        }
        if (tickTexts.length == 1 || getMax() <= 0) {
            return tickTexts[0];
        }
        float fraction = (float) getProgress() / getMax();
        int index = Math.round(fraction * (tickTexts.length - 1));
        return tickTexts[Math.max(0, Math.min(tickTexts.length - 1, index))];
    }

    private String indicatorText() {
        String tick = nearestTickText();
        return indicatorTextFormat
                .replace(PROGRESS_TOKEN, String.valueOf(getProgress()))
                .replace(TICK_TEXT_TOKEN, tick != null ? tick : String.valueOf(getProgress()));
    }

    /** X of the thumb centre when the progress is at the given fraction of the range. */
    private float thumbCenterX(float fraction) {
        Drawable thumb = getThumb();
        int thumbWidth = thumb != null ? thumb.getIntrinsicWidth() : 0;
        int available = getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth + 2 * getThumbOffset();
        return getPaddingLeft() - getThumbOffset() + thumbWidth / 2f + fraction * available;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        float trackBottom = getHeight() - getPaddingBottom();

        if (tickTexts.length > 0) {
            float textY = trackBottom + tickAreaHeight - tickTextPaint.getFontMetrics().descent;
            float lastRight = Float.NEGATIVE_INFINITY;
            float gap = 4 * density;
            int count = tickTexts.length;
            for (int i = 0; i < count; i++) {
                float fraction = count == 1 ? 0f : (float) i / (count - 1);
                float x = thumbCenterX(fraction);
                canvas.drawCircle(x, trackBottom - 1 * density, 1.5f * density, tickMarkPaint);
                String text = tickTexts[i] != null ? tickTexts[i] : "";
                float half = tickTextPaint.measureText(text) / 2f;
                float left = Math.max(0f, x - half);
                float right = Math.min(getWidth(), x + half);
                boolean isLast = i == count - 1;
                // Texts that would overlap the previous one are left out; the last one always shows.
                if (left < lastRight + gap && !isLast) {
                    continue;
                }
                float drawX = Math.max(half, Math.min(getWidth() - half, x));
                canvas.drawText(text, drawX, textY, tickTextPaint);
                lastRight = right;
            }
        }

        if (isPressed() && max > 0) {
            String text = indicatorText();
            indicatorTextPaint.getTextBounds(text, 0, text.length(), textBounds);
            float x = thumbCenterX((float) getProgress() / max);
            float halfWidth = textBounds.width() / 2f + 8 * density;
            float top = getPaddingTop() - indicatorAreaHeight;
            float bottom = getPaddingTop() - 2 * density;
            float centerX = Math.max(halfWidth, Math.min(getWidth() - halfWidth, x));
            bubble.set(centerX - halfWidth, top, centerX + halfWidth, bottom);
            canvas.drawRoundRect(bubble, 4 * density, 4 * density, indicatorPaint);
            float baseline = bubble.centerY() - (indicatorTextPaint.descent() + indicatorTextPaint.ascent()) / 2f;
            canvas.drawText(text, centerX, baseline, indicatorTextPaint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The indicator shows only while pressed.
        invalidate();
    }
}
