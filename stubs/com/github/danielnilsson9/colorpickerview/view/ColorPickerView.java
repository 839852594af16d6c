// Stand-in for the colour picker view com.github.danielnilsson9.colorpickerview (not served by any
// registry): a saturation/value square beside a hue bar; touching either picks the colour.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ColorPickerView extends View {

    /** Told about every colour the user picks by touch, and about setColor(color, true). */
    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private static final int TRACK_NONE = 0;
    private static final int TRACK_SQUARE = 1;
    private static final int TRACK_HUE = 2;

    private final float density;
    private final Paint squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private Shader valueShader;
    private float shaderHue = -1f;

    private OnColorChangedListener listener;
    private int alpha = 0xFF;
    private float hue;
    private float saturation;
    private float value;
    private int tracking = TRACK_NONE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    /**
     * The attribute set is passed only to View, so any picker attributes the layout sets, such as
     * the library's alpha slider or border colour, have no effect in this stub; the library reads
     * its own attributes in this constructor.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1 * density);
        borderPaint.setColor(0xFF6E6E6E);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        setColor(Color.BLACK);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The colour now picked, with the alpha of the last colour set (opaque by default). */
    public int getColor() {
        return (alpha << 24) | (hsvToRgb(hue, saturation, value) & 0xFFFFFF);
    }

    /** Shows the given colour without telling the listener. */
    public void setColor(int color) {
        setColor(color, false);
    }

    /** Shows the given colour; tells the listener when callback is true. */
    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        float[] hsv = rgbToHsv(Color.red(color), Color.green(color), Color.blue(color));
        // A grey has no hue of its own: keep the bar where it is.
        if (hsv[1] > 0f && hsv[2] > 0f) {
            hue = hsv[0];
        }
        saturation = hsv[1];
        value = hsv[2];
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    private float hueBarWidth() {
        return 30 * density;
    }

    private float spacing() {
        return 16 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int extra = Math.round(hueBarWidth() + spacing());
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The square is as wide as it is high; the hue bar sits to its right.
        int side = Math.round(240 * density);
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            side = widthMode == MeasureSpec.EXACTLY ? widthSize - extra - horizontalPadding
                    : Math.min(side, widthSize - extra - horizontalPadding);
        }
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            int heightSide = heightSize - verticalPadding;
            side = heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.UNSPECIFIED
                    ? heightSide : Math.min(side, heightSide);
        }
        side = Math.max(0, side);
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : side + extra + horizontalPadding;
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize : side + verticalPadding;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float availableWidth = w - getPaddingRight() - left;
        float availableHeight = h - getPaddingBottom() - top;
        float side = Math.max(0f, Math.min(availableHeight, availableWidth - hueBarWidth() - spacing()));
        squareRect.set(left, top, left + side, top + side);
        hueRect.set(left + side + spacing(), top, left + side + spacing() + hueBarWidth(), top + side);

        int[] hueColors = new int[7];
        for (int i = 0; i < hueColors.length; i++) {
            // Top of the bar is 360 degrees, bottom is 0.
            hueColors[i] = 0xFF000000 | hsvToRgb(360f - i * 60f, 1f, 1f);
        }
        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hueColors, null, Shader.TileMode.CLAMP));
        valueShader = new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        shaderHue = -1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (squareRect.width() <= 0) {
            return;
        }
        if (shaderHue != hue) {
            int pureHue = 0xFF000000 | hsvToRgb(hue, 1f, 1f);
            Shader saturationShader = new LinearGradient(squareRect.left, 0, squareRect.right, 0,
                    Color.WHITE, pureHue, Shader.TileMode.CLAMP);
            squarePaint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
            shaderHue = hue;
        }
        canvas.drawRect(squareRect, squarePaint);
        canvas.drawRect(squareRect, borderPaint);
        canvas.drawRect(hueRect, huePaint);
        canvas.drawRect(hueRect, borderPaint);

        // Ring on the picked point of the square, dark on light colours and light on dark ones.
        float x = squareRect.left + saturation * squareRect.width();
        float y = squareRect.top + (1f - value) * squareRect.height();
        markerPaint.setColor(value > 0.5f && saturation < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 8 * density, markerPaint);

        // Bar across the hue bar at the picked hue.
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        markerPaint.setColor(Color.WHITE);
        float half = 2 * density;
        canvas.drawRect(hueRect.left - half, hueY - half, hueRect.right + half, hueY + half, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 8 * density;
                if (inside(squareRect, x, y, slop)) {
                    tracking = TRACK_SQUARE;
                } else if (inside(hueRect, x, y, slop)) {
                    tracking = TRACK_HUE;
                } else {
                    tracking = TRACK_NONE;
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                pick(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking == TRACK_NONE) {
                    return false;
                }
                pick(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasTracking = tracking != TRACK_NONE;
                tracking = TRACK_NONE;
                return wasTracking;
            default:
                return tracking != TRACK_NONE;
        }
    }

    private static boolean inside(RectF rect, float x, float y, float slop) {
        return x >= rect.left - slop && x <= rect.right + slop && y >= rect.top - slop && y <= rect.bottom + slop;
    }

    private void pick(float x, float y) {
        if (tracking == TRACK_SQUARE) {
            saturation = fraction(x, squareRect.left, squareRect.width());
            value = 1f - fraction(y, squareRect.top, squareRect.height());
        } else {
            hue = 360f * (1f - fraction(y, hueRect.top, hueRect.height()));
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    private static float fraction(float position, float start, float length) {
        if (length <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (position - start) / length));
    }

    /** RGB (0-255 each) to hue (0-360), saturation and value (0-1). */
    private static float[] rgbToHsv(int red, int green, int blue) {
        float r = red / 255f;
        float g = green / 255f;
        float b = blue / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0f;
        if (delta > 0f) {
            if (max == r) {
                h = 60f * (((g - b) / delta) % 6f);
            } else if (max == g) {
                h = 60f * ((b - r) / delta + 2f);
            } else {
                h = 60f * ((r - g) / delta + 4f);
            }
            if (h < 0f) {
                h += 360f;
            }
        }
        float s = max == 0f ? 0f : delta / max;
        return new float[] {h, s, max};
    }

    /** Hue (0-360), saturation and value (0-1) to 0xRRGGBB. */
    private static int hsvToRgb(float h, float s, float v) {
        float hue = (h % 360f + 360f) % 360f;
        float c = v * s;
        float x = c * (1f - Math.abs((hue / 60f) % 2f - 1f));
        float m = v - c;
        // Red, green and blue before m is added, by 60-degree sector of the hue.
        float[][] sectors = {
                {c, x, 0f},
                {x, c, 0f},
                {0f, c, x},
                {0f, x, c},
                {x, 0f, c},
                {c, 0f, x},
        };
        float[] rgb = sectors[Math.min(5, (int) (hue / 60f))];
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];
        int red = Math.round((r + m) * 255f);
        int green = Math.round((g + m) * 255f);
        int blue = Math.round((b + m) * 255f);
        return (red << 16) | (green << 8) | blue;
    }
}
