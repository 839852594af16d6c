// Stand-in for the image cropper library com.theartofdev.edmodo.cropper (not served by any registry):
// the view that shows the image with a movable, resizable crop window, the option enums and the
// crop result.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class CropImageView extends View {

    /** When the rule-of-thirds lines are drawn inside the crop window. */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /** Outline of the crop window, and of the cropped image. */
    public enum CropShape { RECTANGLE, OVAL }

    /** How the image is fitted into the view before any zoom. */
    public enum ScaleType { FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE }

    /** A finished crop. */
    public static class CropResult {

        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The file:// Uri of the cropped image. */
        public Uri getUri() {
            return uri;
        }
    }

    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_MOVE = 1;
    private static final int EDGE_LEFT = 2;
    private static final int EDGE_TOP = 4;
    private static final int EDGE_RIGHT = 8;
    private static final int EDGE_BOTTOM = 16;

    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /** The crop window in image pixels. */
    private final RectF cropRect = new RectF();
    private boolean cropRectSet;

    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private CropShape cropShape = CropShape.RECTANGLE;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private boolean fixAspectRatio;
    private int maxZoom = 4;
    private boolean autoZoomEnabled = true;
    private float initialPaddingRatio = 0.1f;

    private float scale = 1f;
    private float zoom = 1f;
    /** The image point shown at the centre of the view. */
    private float focusX;
    private float focusY;

    private int touchHandle = HANDLE_NONE;
    private float lastTouchX;
    private float lastTouchY;

    public CropImageView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0xAA000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(0xAAFFFFFF);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(1 * density);
        guidelinePaint.setColor(0x88FFFFFF);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(3 * density);
        cornerPaint.setColor(Color.WHITE);
    }

    void applyOptions(CropImageOptions options) {
        guidelines = options.guidelines;
        cropShape = options.cropShape;
        scaleType = options.scaleType;
        fixAspectRatio = options.fixAspectRatio;
        maxZoom = Math.max(1, options.maxZoom);
        autoZoomEnabled = options.autoZoomEnabled;
        initialPaddingRatio = options.initialCropWindowPaddingRatio;
        cornerPaint.setColor(options.borderCornerColor);
        invalidate();
    }

    /** Shows a new image; the crop window is laid out again over it. */
    void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        zoom = 1f;
        cropRectSet = false;
        if (bitmap != null) {
            focusX = bitmap.getWidth() / 2f;
            focusY = bitmap.getHeight() / 2f;
        }
        layoutImage();
        invalidate();
    }

    Bitmap getImageBitmap() {
        return bitmap;
    }

    /** The crop window in image pixels. */
    RectF getCropRect() {
        return new RectF(cropRect);
    }

    /** Places the crop window (image pixels), for example when restoring saved state. */
    void setCropRect(RectF rect) {
        cropRect.set(rect);
        cropRectSet = true;
        layoutImage();
        invalidate();
    }

    /** The crop window rounded to whole image pixels and kept inside the image, at least 1x1. */
    Rect getCropPixels() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = clamp(Math.round(cropRect.left), 0, width - 1);
        int top = clamp(Math.round(cropRect.top), 0, height - 1);
        int right = clamp(Math.round(cropRect.right), left + 1, width);
        int bottom = clamp(Math.round(cropRect.bottom), top + 1, height);
        return new Rect(left, top, right, bottom);
    }

    /** Turns the image clockwise by a multiple of 90 degrees; the crop window turns with it. */
    void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix rotation = new Matrix();
        rotation.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rotation.mapRect(bounds);
        rotation.postTranslate(-bounds.left, -bounds.top);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
        RectF window = new RectF(cropRect);
        rotation.mapRect(window);
        boolean hadWindow = cropRectSet;
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        setImageBitmap(rotated);
        if (hadWindow) {
            setCropRect(window);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private float contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Recomputes the image matrix from scale type, zoom and focus, then fits the crop window. */
    private void layoutImage() {
        float viewWidth = contentWidth();
        float viewHeight = contentHeight();
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        float base;
        switch (scaleType) {
            case CENTER:
                base = 1f;
                break;
            case CENTER_CROP:
                base = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
                break;
            case CENTER_INSIDE:
                base = Math.min(1f, fit);
                break;
            case FIT_CENTER:
            default:
                base = fit;
                break;
        }
        scale = base * zoom;
        focusX = clampFocus(focusX, imageWidth, viewWidth);
        focusY = clampFocus(focusY, imageHeight, viewHeight);
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(getPaddingLeft() + viewWidth / 2f - focusX * scale,
                getPaddingTop() + viewHeight / 2f - focusY * scale);
        imageMatrix.invert(inverseMatrix);

        RectF limits = visibleImageRect();
        if (!cropRectSet) {
            initCropWindow(limits);
            cropRectSet = true;
        } else {
            keepInside(cropRect, limits);
            if (fixAspectRatio && cropRect.width() != cropRect.height()) {
                float side = Math.min(cropRect.width(), cropRect.height());
                float cx = cropRect.centerX();
                float cy = cropRect.centerY();
                cropRect.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
            }
        }
    }

    /** Keeps the image covering the view along an axis where it is larger than the view. */
    private float clampFocus(float focus, float imageSize, float viewSize) {
        float half = viewSize / 2f / scale;
        if (imageSize <= 2 * half) {
            return imageSize / 2f;
        }
        return Math.max(half, Math.min(imageSize - half, focus));
    }

    /** The part of the image that is on screen, in image pixels. */
    private RectF visibleImageRect() {
        RectF visible = new RectF(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + contentWidth(), getPaddingTop() + contentHeight());
        inverseMatrix.mapRect(visible);
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (!visible.intersect(0, 0, width, height)) {
            visible.set(0, 0, width, height);
        }
        // Drop the float error of the inverse mapping at the image's own edges.
        float epsilon = 0.01f;
        if (visible.left < epsilon) {
            visible.left = 0;
        }
        if (visible.top < epsilon) {
            visible.top = 0;
        }
        if (visible.right > width - epsilon) {
            visible.right = width;
        }
        if (visible.bottom > height - epsilon) {
            visible.bottom = height;
        }
        return visible;
    }

    private void initCropWindow(RectF limits) {
        float insetX = limits.width() * initialPaddingRatio;
        float insetY = limits.height() * initialPaddingRatio;
        cropRect.set(limits.left + insetX, limits.top + insetY, limits.right - insetX, limits.bottom - insetY);
        if (fixAspectRatio) {
            float side = Math.min(cropRect.width(), cropRect.height());
            float cx = cropRect.centerX();
            float cy = cropRect.centerY();
            cropRect.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
        }
    }

    /** Shrinks and then shifts the rectangle so that it lies inside the limits. */
    private static void keepInside(RectF rect, RectF limits) {
        float width = Math.min(rect.width(), limits.width());
        float height = Math.min(rect.height(), limits.height());
        float left = Math.max(limits.left, Math.min(limits.right - width, rect.left));
        float top = Math.max(limits.top, Math.min(limits.bottom - height, rect.top));
        rect.set(left, top, left + width, top + height);
    }

    private RectF cropRectOnScreen() {
        RectF onScreen = new RectF(cropRect);
        imageMatrix.mapRect(onScreen);
        return onScreen;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || !cropRectSet) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);

        RectF window = cropRectOnScreen();
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        image.intersect(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + contentWidth(), getPaddingTop() + contentHeight());

        // Dim the image outside the crop window.
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(image, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            path.addOval(window, Path.Direction.CW);
        } else {
            path.addRect(window, Path.Direction.CW);
        }
        canvas.drawPath(path, dimPaint);

        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touchHandle != HANDLE_NONE)) {
            canvas.save();
            if (cropShape == CropShape.OVAL) {
                path.reset();
                path.addOval(window, Path.Direction.CW);
                canvas.clipPath(path);
            }
            float thirdX = window.width() / 3f;
            float thirdY = window.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(window.left + i * thirdX, window.top, window.left + i * thirdX, window.bottom, guidelinePaint);
                canvas.drawLine(window.left, window.top + i * thirdY, window.right, window.top + i * thirdY, guidelinePaint);
            }
            canvas.restore();
        }

        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(window, borderPaint);
        } else {
            canvas.drawRect(window, borderPaint);
        }
        drawCorners(canvas, window);
    }

    private void drawCorners(Canvas canvas, RectF window) {
        float length = Math.min(16 * density, Math.min(window.width(), window.height()) / 2f);
        float offset = cornerPaint.getStrokeWidth() / 2f;
        float l = window.left - offset;
        float t = window.top - offset;
        float r = window.right + offset;
        float b = window.bottom + offset;
        canvas.drawLine(l, t, l + length, t, cornerPaint);
        canvas.drawLine(l, t, l, t + length, cornerPaint);
        canvas.drawLine(r, t, r - length, t, cornerPaint);
        canvas.drawLine(r, t, r, t + length, cornerPaint);
        canvas.drawLine(l, b, l + length, b, cornerPaint);
        canvas.drawLine(l, b, l, b - length, cornerPaint);
        canvas.drawLine(r, b, r - length, b, cornerPaint);
        canvas.drawLine(r, b, r, b - length, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !cropRectSet || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchHandle = findHandle(x, y);
                if (touchHandle == HANDLE_NONE) {
                    return false;
                }
                lastTouchX = x;
                lastTouchY = y;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchHandle == HANDLE_NONE) {
                    return false;
                }
                float dx = (x - lastTouchX) / scale;
                float dy = (y - lastTouchY) / scale;
                lastTouchX = x;
                lastTouchY = y;
                if (touchHandle == HANDLE_MOVE) {
                    moveWindow(dx, dy);
                } else {
                    resizeWindow(touchHandle, dx, dy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchHandle == HANDLE_NONE) {
                    return false;
                }
                touchHandle = HANDLE_NONE;
                if (autoZoomEnabled) {
                    autoZoom();
                }
                invalidate();
                return true;
            default:
                return touchHandle != HANDLE_NONE;
        }
    }

    /** Which part of the crop window a touch at view point (x, y) grabs. */
    private int findHandle(float x, float y) {
        RectF window = cropRectOnScreen();
        float radius = 24 * density;
        RectF inner = new RectF(window);
        inner.inset(radius, radius);
        if (inner.width() > 0 && inner.height() > 0 && inner.contains(x, y)) {
            return HANDLE_MOVE;
        }
        int handle = HANDLE_NONE;
        boolean withinX = x >= window.left - radius && x <= window.right + radius;
        boolean withinY = y >= window.top - radius && y <= window.bottom + radius;
        float toLeft = Math.abs(x - window.left);
        float toRight = Math.abs(x - window.right);
        float toTop = Math.abs(y - window.top);
        float toBottom = Math.abs(y - window.bottom);
        if (withinY && Math.min(toLeft, toRight) <= radius) {
            handle |= toLeft <= toRight ? EDGE_LEFT : EDGE_RIGHT;
        }
        if (withinX && Math.min(toTop, toBottom) <= radius) {
            handle |= toTop <= toBottom ? EDGE_TOP : EDGE_BOTTOM;
        }
        if (handle == HANDLE_NONE && window.contains(x, y)) {
            handle = HANDLE_MOVE;
        }
        return handle;
    }

    private void moveWindow(float dx, float dy) {
        RectF limits = visibleImageRect();
        cropRect.offset(dx, dy);
        keepInside(cropRect, limits);
    }

    private void resizeWindow(int handle, float dx, float dy) {
        RectF limits = visibleImageRect();
        float minSize = Math.min(40 * density / scale, Math.min(limits.width(), limits.height()));
        if ((handle & EDGE_LEFT) != 0) {
            cropRect.left = Math.max(limits.left, Math.min(cropRect.right - minSize, cropRect.left + dx));
        }
        if ((handle & EDGE_RIGHT) != 0) {
            cropRect.right = Math.min(limits.right, Math.max(cropRect.left + minSize, cropRect.right + dx));
        }
        if ((handle & EDGE_TOP) != 0) {
            cropRect.top = Math.max(limits.top, Math.min(cropRect.bottom - minSize, cropRect.top + dy));
        }
        if ((handle & EDGE_BOTTOM) != 0) {
            cropRect.bottom = Math.min(limits.bottom, Math.max(cropRect.top + minSize, cropRect.bottom + dy));
        }
        if (fixAspectRatio) {
            makeSquare(handle, limits);
        }
    }

    /**
     * Restores a 1:1 window after a resize. Dragged edges move, the opposite edges stay; along an
     * axis with no dragged edge the window grows or shrinks around its centre.
     */
    private void makeSquare(int handle, RectF limits) {
        boolean horizontal = (handle & (EDGE_LEFT | EDGE_RIGHT)) != 0;
        boolean vertical = (handle & (EDGE_TOP | EDGE_BOTTOM)) != 0;
        float side;
        if (horizontal && vertical) {
            side = Math.max(cropRect.width(), cropRect.height());
        } else if (horizontal) {
            side = cropRect.width();
        } else {
            side = cropRect.height();
        }
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        float maxWidth;
        if ((handle & EDGE_LEFT) != 0) {
            maxWidth = cropRect.right - limits.left;
        } else if ((handle & EDGE_RIGHT) != 0) {
            maxWidth = limits.right - cropRect.left;
        } else {
            maxWidth = 2 * Math.min(cx - limits.left, limits.right - cx);
        }
        float maxHeight;
        if ((handle & EDGE_TOP) != 0) {
            maxHeight = cropRect.bottom - limits.top;
        } else if ((handle & EDGE_BOTTOM) != 0) {
            maxHeight = limits.bottom - cropRect.top;
        } else {
            maxHeight = 2 * Math.min(cy - limits.top, limits.bottom - cy);
        }
        side = Math.min(side, Math.min(maxWidth, maxHeight));

        if ((handle & EDGE_LEFT) != 0) {
            cropRect.left = cropRect.right - side;
        } else if ((handle & EDGE_RIGHT) != 0) {
            cropRect.right = cropRect.left + side;
        } else {
            cropRect.left = cx - side / 2f;
            cropRect.right = cx + side / 2f;
        }
        if ((handle & EDGE_TOP) != 0) {
            cropRect.top = cropRect.bottom - side;
        } else if ((handle & EDGE_BOTTOM) != 0) {
            cropRect.bottom = cropRect.top + side;
        } else {
            cropRect.top = cy - side / 2f;
            cropRect.bottom = cy + side / 2f;
        }
    }

    /**
     * Zooms in (up to maxZoom) when the window covers less than half of the view both ways, zooms
     * out when it covers more than 65% either way, and centres a zoomed view on the window.
     */
    private void autoZoom() {
        float viewWidth = contentWidth();
        float viewHeight = contentHeight();
        RectF window = cropRectOnScreen();
        if (viewWidth <= 0 || viewHeight <= 0 || window.width() <= 0 || window.height() <= 0) {
            return;
        }
        float newZoom = zoom;
        if (window.width() < viewWidth * 0.5f && window.height() < viewHeight * 0.5f) {
            newZoom = zoom * Math.min(viewWidth * 0.65f / window.width(), viewHeight * 0.65f / window.height());
        } else if (window.width() > viewWidth * 0.65f || window.height() > viewHeight * 0.65f) {
            newZoom = zoom * Math.min(viewWidth * 0.51f / window.width(), viewHeight * 0.51f / window.height());
        }
        newZoom = Math.max(1f, Math.min(maxZoom, newZoom));
        if (newZoom != zoom || zoom > 1f) {
            zoom = newZoom;
            focusX = cropRect.centerX();
            focusY = cropRect.centerY();
            layoutImage();
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
