/*
 * Lets the user erase parts of a bitmap with finger strokes, clear colour regions with a
 * flood-fill tap and paint original pixels back, with undo and redo. Every edit is a StrokeAction
 * in one list: either a path with width and blur, or a whole-image snapshot for fills and
 * restores. actionEndIndex marks how many actions are active. Each onDraw rebuilds the image from
 * the newest active snapshot or the original, replays later paths with a clearing paint, fits the
 * result to the view and derives scale, offsets and cursor sizes. Touch handlers map view
 * coordinates to bitmap pixels with the values from the last draw. Fills and undelete commits
 * compose on worker threads under lock and post snapshots back to the UI thread.
 */
package com.obletix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.image.FloodFill;

import app.media.DisplayUtils;

import res.ColorRes;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.Analytics;

import eraser.StrokeAction;

public class ImageEraserPanel3 extends AppCompatImageView {

    /**
     * onTouchEvent handles ERASER, MAGIC_WAND and UNDELETE; in ZOOM and BACKGROUND touches reach
     * no branch and are consumed without effect.
     */
    public enum EraserMode {
        MAGIC_WAND,
        ERASER,
        ZOOM,
        BACKGROUND,
        UNDELETE;
    }

    /**
     * Called after each change to the action list or undo position, including undo or redo calls
     * that change nothing.
     */
    public interface EraserPanelListener {

        public void onActionChanged();
    }

    /**
     * Guards the action list, its two counters and the undelete path between the UI thread and the
     * fill and commit worker threads.
     */
    private Object lock = new Object();
    ImageEraserPanel3 selfView = null;

    //View
    private Context context = null;

    private int magicWandTolerance = 20;
    /**
     * Cursor in view pixels; in eraser and undelete modes it sits deleteOffsetPx above the finger.
     */
    private float cursorX;
    private float cursorY;

    /**
     * Image margins in bitmap pixels, set by fitRect and subtracted after scaling touch
     * coordinates.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Bitmap pixels per view pixel from the last fitRect; above 1 when the image is shrunk to fit,
     * below 1 when it is enlarged.
     */
    private float scale;

    /**
     * View-space cursor at touch down, the reference point for isMovedEnough.
     */
    private float downX = 0;
    private float downY = 0;

    private float lastX;
    private float lastY;

    /**
     * Cursor mapped into bitmap pixels: pointX = cursorX * scale - offsetX.
     */
    private float pointX;
    private float pointY;

    /**
     * Set once a move passes the isMovedEnough threshold and cleared on ACTION_UP; eraser and
     * undelete strokes share it.
     */
    private boolean isDragging = false;
    /**
     * Previous path point in bitmap pixels, used as the control point of the next curve segment.
     */
    private float prevX;
    private float prevY;

    private EraserMode eraserMode = EraserMode.ERASER;
    /**
     * True while no flood fill runs. A tap claims it by swapping it to false and the fill sets it
     * back, so taps during a fill are ignored.
     */
    private final AtomicBoolean magicWandRunning = new AtomicBoolean(true);

    //User customisable settings
    private int revealSize = 30;
    private int deleteOffsetYDp = 50;
    /**
     * Edge softness as a percentage of stroke width; each stroke stores the value current when it
     * starts.
     */
    private int smoothEdgeSize = 5;

    /**
     * Both are in view pixels and are recomputed on each draw from the bitmap width and scale.
     */
    private float cursorRadius = 1;
    private float eraserSize = 1;
    private int deleteOffsetPx = 0;

    //Redo/Undo
    private int actionEndIndex = 0;
    /**
     * actionCount counts entries in actions, while actionEndIndex counts how many are active. Undo
     * and redo move only actionEndIndex, so entries from actionEndIndex to actionCount - 1 form
     * the redo tail.
     */
    private int actionCount = 0;

    private EraserPanelListener listener = null;

    boolean showCursor = true;

    // Colors
    private int eraserCursorColor;
    private int alternateCursorColor;

    // Paint
    private Paint bitmapPaint;
    private Paint cursorPaint;
    private Paint ringPaint;

    private Paint erasePaint;
    private Paint maskStrokePaint;
    /**
     * maskPaint draws the original through the undelete stroke mask; overlayPaint shows the
     * original faintly beneath the image in undelete mode.
     */
    private Paint maskPaint;
    private Paint overlayPaint;

    // Bitmaps
    private Bitmap originalBitmap = null;
    private Bitmap scratchBitmap = null;
    /**
     * Base bitmap of the last composition. getBitmapToDraw sets it; updateEraserSize,
     * updateCursorSize and floodFillAt read it.
     */
    private Bitmap sourceBitmap;

    // Paths
    private ArrayList<StrokeAction> actions;
    /**
     * This is the same Path object stored in the newest stroke action, so extending it alters that
     * action in place.
     */
    private Path currentPath;

    // === Undelete ===
    private Path undeletePath;
    /**
     * Undelete stroke width in bitmap pixels, captured when the stroke starts.
     */
    private float undeleteWidth = 10f;
    private boolean antiAlias = true;

    private boolean hasOriginal = false;
    /**
     * Makes the first drawn frame place the cursor at the view centre.
     */
    private boolean needsCenter = true;

    /**
     * All setup is skipped in the layout editor, where onDraw only fills blue.
     */
    public ImageEraserPanel3(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            Log.i("ImageEraserPanel3", "ImageEraserPanel");
            selfView = this;

            this.context = context;

            // Paints for Bitmap
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);

            erasePaint = new Paint();
            erasePaint.setStyle(Style.STROKE);
            erasePaint.setStrokeCap(Cap.ROUND);
            erasePaint.setStrokeJoin(Join.ROUND);
            // CLEAR makes covered pixels fully transparent whatever the paint colour, which is how
            // strokes erase.
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            erasePaint.setColor(Color.RED);
            erasePaint.setDither(true);
            // This later call replaces the round join set above, so erase strokes join with
            // bevels.
            erasePaint.setStrokeJoin(Paint.Join.BEVEL);
            erasePaint.setFilterBitmap(true);
            erasePaint.setAntiAlias(true);

            // Only this stroke's alpha matters: it forms the mask that SRC_IN later fills with
            // original pixels.
            maskStrokePaint = new Paint();
            maskStrokePaint.setStyle(Style.STROKE);
            maskStrokePaint.setStrokeCap(Cap.ROUND);
            maskStrokePaint.setStrokeJoin(Join.ROUND);
            maskStrokePaint.setColor(Color.BLACK);
            maskStrokePaint.setFilterBitmap(true);
            maskStrokePaint.setAntiAlias(true);

            // --- Undelete paints ---
            maskPaint = new Paint();
            maskPaint.setFilterBitmap(true);
            maskPaint.setAntiAlias(true);

            overlayPaint = new Paint();
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setAlpha(127); // 50% overlay.

            //Paints for Cursor
            eraserCursorColor = context.getResources().getColor(ColorRes.eraserCursor);
            alternateCursorColor = context.getResources().getColor(ColorRes.eraserCursorAlternate);

            cursorPaint = new Paint();
            cursorPaint.setStyle(Paint.Style.STROKE);
            setAlternateEraserColor(false);
            float strokeWidth = DisplayUtils.dpToPxPrecise(context, 1);
            cursorPaint.setStrokeWidth(strokeWidth);
            cursorPaint.setFilterBitmap(true);
            cursorPaint.setAntiAlias(true);

            //paints for circle and ring
            ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(strokeWidth);
            ringPaint.setColor(Color.RED);
            ringPaint.setFilterBitmap(true);
            ringPaint.setAntiAlias(true);

            actionEndIndex = 0;
            actionCount = 0;

            eraserMode = EraserMode.ERASER;
            magicWandRunning.set(true);
            showCursor = true;

            actions = new ArrayList<>();
        }
    }

    /**
     * Turns a finished undelete drag into a snapshot action; a tap without dragging commits
     * nothing.
     */
    private void commitUndeleteResult(final boolean hasChanges) {
        if (!hasChanges) {
            return;
        }

        // Render the final undeleted bitmap OFF the UI thread.
        final Path committedPath = undeletePath;

        // getBitmapForExport copies the full image and takes lock, so it waits for any draw in
        // progress without blocking the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a background thread.
                // We can call functions that do NOT require touching UI.
                final Bitmap result = getBitmapForExport();

                // Hop back to UI thread to update actions
                selfView.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread; the snapshot already holds the restored pixels
                        // because the overlay was composed into it.
                        addBitmapAction(result);
                        // From here on the restored pixels live in the new snapshot action, so
                        // keeping the path would draw them a second time. A stroke started since
                        // then keeps its own path.
                        if (undeletePath == committedPath) {
                            undeletePath = null; // prevent future overlay redraws
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Recycles every snapshot bitmap, including ones passed in through addBitmap, so callers must
     * not use those bitmaps afterwards.
     */
    private void clearActions() {
        //erase all bitmaps from actions
        for (int i = 0; i < actions.size(); i++) {
            StrokeAction action = actions.get(i);
            Bitmap bitmap = action.bitmap;
            if (null != bitmap) {
                bitmap.recycle();
            }
        }

        actions.clear();
        actionEndIndex = 0;
        actionCount = 0;
    }

    /**
     * Draws in view pixels. With soft edges in eraser mode, the band width is smoothEdgeSize
     * percent of eraserSize. eraserSize 100 with smoothEdgeSize 5 gives a 5 px band, an inner red
     * radius of 45 and an outer radius of 55.
     */
    private void drawCursor(Canvas canvas) {
        if (showCursor) {
            if (smoothEdgeSize > 0 && eraserMode == EraserMode.ERASER) {
                float smoothEdge = smoothEdgeSize;
                float ringWidth = smoothEdge * eraserSize / 100f;
                ringPaint.setStyle(Style.STROKE);
                canvas.drawCircle(
                        cursorX, //x position of circle
                        cursorY, //y position of circle
                        (eraserSize - ringWidth * 2) / 2, //radius of circle
                        ringPaint
                );

                // The outer cursor shows the total extent of the blending region.
                cursorPaint.setStyle(Style.STROKE);
                canvas.drawCircle(
                        cursorX, //x position of circle
                        cursorY, //y position of circle
                        (eraserSize + ringWidth * 2) / 2, //radius of circle,
                        cursorPaint
                );
            } else {
                cursorPaint.setStyle(Style.STROKE);
                canvas.drawCircle(
                        cursorX, //x position of circle
                        cursorY, //y position of circle
                        eraserSize / 2, //radius of circle,
                        cursorPaint
                );
            }
            cursorPaint.setStyle(Style.FILL);
            // A small filled dot marks the finger itself, deleteOffsetPx below the ring.
            canvas.drawCircle(cursorX, cursorY + deleteOffsetPx, cursorRadius / 2, cursorPaint);
        }
    }

    /**
     * Works in bitmap pixels and expects the target canvas to match originalBitmap's size; a fresh
     * layer is allocated on every call.
     */
    private void drawUndeleteOverlay(Canvas canvas) {
        // Nothing to overlay without an undelete path.
        if (undeletePath == null) return;

        final int width = originalBitmap.getWidth();
        final int height = originalBitmap.getHeight();

        Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);

        Rect destRect = new Rect(0, 0, width, height);

        // Draw undelete path mask
        maskStrokePaint.setStrokeWidth(undeleteWidth);
        // Draws the stroke on the empty layer; SRC_IN then keeps original pixels only where this
        // stroke left alpha.
        layerCanvas.drawPath(undeletePath, maskStrokePaint);

        // Apply original bitmap to the mask region
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        layerCanvas.drawBitmap(originalBitmap, null, destRect, maskPaint);

        // Draw mask layer over current image
        canvas.drawBitmap(layer, null, destRect, bitmapPaint);
    }

    /**
     * Bounds test in bitmap pixels; a coordinate equal to width or height counts as outside.
     */
    private boolean isInsideBitmap(Bitmap bitmap, int x, int y) {
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (x >= bitmap.getWidth()) {
            return false;
        }
        if (y >= bitmap.getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * The pointer must travel more than a tenth of eraserSize, in view pixels, from the down
     * point. With eraserSize 100, a 6 by 8 px move (distance 10) fails, while 10 by 8 px (about
     * 12.8) passes.
     */
    private boolean isMovedEnough(float x1, float x2, float y1, float y2) {

        float dx = x1 - x2;
        float dy = y1 - y2;
        float dist = (float) Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));
        float minDist = eraserSize / 10;

        return dist > minDist;
    }

    /**
     * Walks backwards so removals do not shift indices still to visit. With actionCount 5 and
     * actionEndIndex 3, it recycles and removes entries 4 and 3, leaving actionCount 3.
     */
    private void discardRedoActions() {
        if (actionCount > actionEndIndex) {
            for (int i = actionCount - 1; i >= actionEndIndex; i--) {
                StrokeAction action = actions.get(i);
                Bitmap bitmap = action.bitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                actions.remove(i);
            }
        }

        actionCount = actionEndIndex;
    }

    /**
     * Copies the newest active snapshot, or the original, into a new mutable ARGB_8888 bitmap, so
     * stored bitmaps are never changed. It then replays later strokes with the clearing paint and
     * adds the undelete overlay. Returns null only without any snapshot or original.
     */
    private synchronized Bitmap getBitmapToDraw() {
        sourceBitmap = getLastStepBitmap();
        if (sourceBitmap == null) {
            return null;
        } else {
            Matrix matrix = new Matrix();

            Bitmap sourceCopy = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

            Bitmap bitmapOut;
            bitmapOut = Bitmap.createBitmap(sourceCopy.getWidth(), sourceCopy.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapOut.setHasAlpha(true);

            Canvas canvasTemp = new Canvas(bitmapOut);
            canvasTemp.drawBitmap(sourceCopy, 0, 0, null);

            // OTHER STROKES
            int pathStartIndex = getPathStartIndex();
            // Replays up to actionEndIndex, so undone strokes are skipped. For [stroke A, snapshot
            // B, stroke C, stroke D] with actionEndIndex 4, it starts at index 1, skips B's null
            // path and replays C and D.
            for (int i = pathStartIndex; i < actionEndIndex; i++) {
                StrokeAction action = actions.get(i);
                Path path = action.path;
                if (path != null) {
                    float width = action.width;

                    erasePaint.setAntiAlias(antiAlias);
                    erasePaint.setStrokeWidth(width);

                    int blurPerc = action.blurPercent;
                    // Blur radius is a percentage of stroke width in bitmap pixels: a 300 px
                    // stroke at 5 percent blurs 15 px.
                    float blurAmountPx = (width * blurPerc) / 100.0f;

                    if (blurAmountPx > 0) {
                        erasePaint.setMaskFilter(new BlurMaskFilter(blurAmountPx, BlurMaskFilter.Blur.NORMAL));
                    } else {
                        erasePaint.setMaskFilter(null);
                    }

                    canvasTemp.drawPath(path, erasePaint);
                }
            }
            // === Undelete overlay (above erase, below UI cursor) ===
            drawUndeleteOverlay(canvasTemp);
            return bitmapOut;
        }
    }

    /**
     * Searches active actions newest first and falls back to originalBitmap, so with
     * actionEndIndex 0 the original is shown.
     */
    private Bitmap getLastStepBitmap() {

        Bitmap result = null;
        if (actionEndIndex > 0) {
            for (int i = actionEndIndex - 1; i >= 0; i--) {
                StrokeAction action = actions.get(i);
                Bitmap bitmap = action.bitmap;
                if (bitmap != null) {
                    result = bitmap;
                    break;
                }
            }
        }

        if (result == null) {
            result = originalBitmap;
        }
        return result;
    }

    /**
     * Returns the index of the newest active snapshot, or 0 without one; replay relies on snapshot
     * entries having no path.
     */
    private int getPathStartIndex() {

        int result = 0;

        if (actionEndIndex > 0) {
            for (int i = actionEndIndex - 1; i >= 0; i--) {
                StrokeAction action = actions.get(i);
                Bitmap bitmap = action.bitmap;
                if (bitmap != null) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Appends a full-image snapshot after discarding the redo tail. The view then owns the bitmap
     * and recycles it when the action is discarded or cleared.
     */
    private void addBitmapAction(Bitmap bitmap) {
        synchronized (lock) {
            discardRedoActions();

            StrokeAction action = new StrokeAction();
            action.bitmap = bitmap;
            action.path = null;

            actions.add(action);

            actionCount++;
            actionEndIndex++;
        }
        if (listener != null) {
            listener.onActionChanged();
        }
    }

    /**
     * Runs under lock at touch down, so every eraser touch adds one action, even a tap that never
     * passes the movement threshold.
     */
    private void startErasePath() {
        discardRedoActions();

        StrokeAction action = new StrokeAction();
        // Width is stored in bitmap pixels so replay matches the image at any fit scale:
        // eraserSize 100 at scale 3 stores 300.
        float scaledEraserSize = eraserSize * scale;
        action.width = scaledEraserSize;
        action.blurPercent = smoothEdgeSize;

        currentPath = new Path();
        currentPath.moveTo(pointX, pointY);

        action.path = currentPath;
        action.bitmap = null;
        actions.add(action);

        actionCount++;
        actionEndIndex++;
        if (listener != null) {
            listener.onActionChanged();
        }
    }

    /**
     * The first qualifying move starts a new subpath at the current point. Later moves add a
     * quadratic curve controlled by the previous point and ending midway to the current one;
     * previous (10, 10) and current (20, 30) end the curve at (15, 20).
     */
    private void extendErasePath(boolean isNewLine) {
        if (currentPath != null) {
            if (isNewLine) {
                currentPath.moveTo(pointX, pointY);
            } else {
                currentPath.quadTo(prevX, prevY, (pointX + prevX) / 2, (pointY + prevY) / 2);
            }

            lastX = cursorX;
            lastY = cursorY;
            prevX = pointX;
            prevY = pointY;
        }
    }

    /**
     * Uses the same curve building as extendErasePath but on undeletePath, and logs a restore
     * event on each call.
     */
    private void extendUndeletePath(boolean isNewPath) {
        Log.i("ImageEraserPanel3", "addToUndeletePath isNewLine: " + isNewPath);
        if (undeletePath != null) {
            if (isNewPath) {
                undeletePath.moveTo(pointX, pointY);
            } else {
                undeletePath.quadTo(prevX, prevY, (pointX + prevX) / 2, (pointY + prevY) / 2);
            }

            lastX = cursorX;
            lastY = cursorY;
            prevX = pointX;
            prevY = pointY;

            Analytics.getInstance().logEvent(getContext(), Analytics.AnalyticsEvent.RESTORE);
        }
    }

    /**
     * Replaces any previous undelete path; its width is captured in bitmap pixels like an erase
     * stroke.
     */
    private void startUndeletePath() {
        Log.i("ImageEraserPanel3", "adUndeletePath");

        undeleteWidth = eraserSize * scale;
        undeletePath = new Path();
        undeletePath.moveTo(pointX, pointY);

        Analytics.getInstance().logEvent(getContext(), Analytics.AnalyticsEvent.RESTORE);
    }

    private void updateDeleteOffset() {
        deleteOffsetPx = DisplayUtils.dpToPx(context, deleteOffsetYDp);
    }

    /**
     * revealSize is a percentage of a third of the bitmap width in bitmap pixels, then divided by
     * scale into view pixels. revealSize 30 on a 3000 px wide bitmap at scale 3 gives 300 bitmap
     * pixels and eraserSize 100; revealSize 1 forces 1 bitmap pixel.
     */
    private void updateEraserSize() {
        float revealFraction = revealSize / 100.0f;
        int bitmapWidth = sourceBitmap.getWidth();
        float eraserSizeF = revealFraction * bitmapWidth / 3;
        float eraserSizePx = revealSize == 1 ? 1 : eraserSizeF;
        eraserSize = eraserSizePx / scale;
    }

    /**
     * Cursor dot diameter is 5 percent of the bitmap width, converted to view pixels.
     */
    private void updateCursorSize() {
        cursorRadius = sourceBitmap.getWidth() * 0.05f / scale;
    }

    //center image in view available
    private Rect fitRect(Bitmap bm) {
        // sets scaling factor and rectangle for snaping bitmap to view
        scale = 1;
        // Returns the centred rectangle in view pixels and sets scale and offsets. A 2000 x 1000
        // bitmap in a 1000 x 1000 view takes the last branch: scale 2, rect (0, 250, 1000, 750),
        // offsetX 0, offsetY 500. A touch at view (500, 500) then maps to bitmap (1000, 500).
        Rect adjustedBounds;
        int imgWidth = bm.getWidth();
        int imgHeight = bm.getHeight();
        int vWidth = getWidth();
        int vHeight = getHeight();

        int xShift = 0;
        // When the image fits both ways, scale is the larger ratio, at most 1, so the image is
        // enlarged until one side fills the view.
        if ((imgWidth <= vWidth) && (imgHeight <= vHeight)) { //bitmap smaller than view only scaling (upscale)
            float sx, sy;
            sx = imgWidth / (float) vWidth;
            sy = imgHeight / (float) vHeight;
            scale = sx > sy ? sx : sy;
            xShift = (vWidth - (int) (imgWidth / scale)) / 2;
            adjustedBounds = new Rect(xShift, 0, (int) (imgWidth / scale) + xShift, (int) (imgHeight / scale));

        } else if (imgHeight > vHeight) { //taller than view
            // Taller than the view: fit the height first, and if the resulting width still
            // overflows, fit the width instead.
            scale = (float) imgHeight / (float) vHeight;// downscale factor
            xShift = (vWidth - (int) ((double) imgWidth / scale)) / 2;
            if (((int) ((double) imgWidth / scale) <= vWidth)) {
                adjustedBounds = new Rect(xShift, 0, (int) ((double) imgWidth / scale) + xShift, vHeight);
            } else {
                scale = (float) imgWidth / (float) vWidth;
                xShift = 0;
                adjustedBounds = new Rect(0, 0, vWidth, (int) ((double) imgHeight / scale));
            }
        } else {
            // Only wider than the view: fit the width.
            scale = (float) imgWidth / (float) vWidth;// downscale factor
            adjustedBounds = new Rect(0, 0, vWidth, (int) ((double) imgHeight / scale));
        }
        // Margins are found in view pixels and multiplied by scale because pointX and pointY are
        // in bitmap pixels.
        offsetX = Math.round(xShift * scale);
        offsetY = Math.round((vHeight - adjustedBounds.bottom) / 2f * scale);
        // Both lines read the still unshifted bottom, so top and bottom move by the same half of
        // the spare height.
        adjustedBounds.top += Math.round((vHeight - adjustedBounds.bottom) / 2f);
        adjustedBounds.bottom += Math.round((vHeight - adjustedBounds.bottom) / 2f);

        return adjustedBounds;
    }

    /**
     * Returns a new image with the tapped colour region made transparent, or null when the point
     * lies outside sourceBitmap.
     */
    public Bitmap floodFillAt(int x, int y) {
        // The coordinates are in bitmap pixels. This runs on a worker thread and calls
        // getBitmapForExport, which replays the actions under the lock.
        if (isInsideBitmap(sourceBitmap, x, y)) {
            Bitmap bitmapToDraw = getBitmapForExport();
            int pixel = bitmapToDraw.getPixel(x, y);
            // The seed colour comes from the current composite, so earlier erasures affect which
            // region matches.
            FloodFill bucket = new FloodFill(bitmapToDraw, pixel, Color.TRANSPARENT);
            bucket.setTolerance(magicWandTolerance);
            bucket.floodFill(x, y);

            return bucket.getBitmap();
        } else {
            return null;
        }
    }

    /**
     * Recycles every snapshot and the original, so the view must not draw afterwards.
     */
    public void release() {
        clearActions();
        if (originalBitmap != null) {
            originalBitmap.recycle();
        }
    }

    /**
     * Moves the active end back into the redo tail; the next draw replays the actions up to it.
     */
    public void redo() {
        synchronized (lock) {
            if (actionEndIndex < actionCount) {
                actionEndIndex++;
            }
        }
        if (listener != null) {
            listener.onActionChanged();
        }
        invalidate();
    }

    public void resetDefaults() {
        revealSize = 30;
        deleteOffsetYDp = 50;
        smoothEdgeSize = 5;
        magicWandTolerance = 20;
    }

    /**
     * Hides the newest active action without removing it, so redo can restore it until a new
     * action discards the tail.
     */
    public void undo() {
        synchronized (lock) {
            if (actionEndIndex > 0) {
                actionEndIndex--;
            }
        }
        if (listener != null) {
            listener.onActionChanged();
        }
        invalidate();
    }

    /**
     * Each frame rebuilds the composite, the fit rectangle and the scale-dependent sizes under
     * lock.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Check if we are in the editor
        if (!isInEditMode()) {

            synchronized (lock) {
                Bitmap bitmapToDraw;
                bitmapToDraw = getBitmapToDraw(); //show sum of actions with strokes

                if (bitmapToDraw != null) {
                    Rect rect = fitRect(bitmapToDraw);
                    updateEraserSize();
                    updateDeleteOffset();
                    updateCursorSize();

                    // If we are showing the full original bitmap while undeleting,
                    // render it underneath the current bitmap so everything stays visible.
                    if (eraserMode == EraserMode.UNDELETE && originalBitmap != null) {
                        // The original drawn at half opacity underneath shows through erased
                        // areas, marking what undelete can bring back.
                        canvas.drawBitmap(originalBitmap, null, rect, overlayPaint);
                    }
                    canvas.drawBitmap(bitmapToDraw, null, rect, bitmapPaint);
                }

                // Center the cursor on the first frame.
                if (needsCenter) {
                    needsCenter = false;

                    cursorX = getWidth() / 2f;
                    cursorY = getHeight() / 2f;
                }
                drawCursor(canvas);
            }
        } else {
            canvas.drawColor(Color.BLUE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (eraserMode == EraserMode.ERASER) {
            // =========================================================
            // ERASER MODE
            // =========================================================
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cursorX = event.getX();
                    // Shifting the cursor above the finger keeps the erase point visible.
                    cursorY = event.getY() - deleteOffsetPx;
                    pointX = cursorX * scale - offsetX;
                    pointY = cursorY * scale - offsetY;
                    downX = cursorX;
                    downY = cursorY;

                    // startErasePath changes the action list, which worker threads read under the
                    // same lock.
                    synchronized (lock) {
                        startErasePath();
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    cursorX = event.getX();
                    cursorY = event.getY() - deleteOffsetPx;
                    pointX = cursorX * scale - offsetX;
                    pointY = cursorY * scale - offsetY;

                    synchronized (lock) {
                        if (isDragging) {
                            extendErasePath(false);
                        } else if (isMovedEnough(downX, cursorX, downY, cursorY)) {
                            isDragging = true;
                            extendErasePath(true);
                        }
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    isDragging = false;
                    invalidate();
                    break;
            }

        } else if (eraserMode == EraserMode.MAGIC_WAND) {
            // =========================================================
            // MAGIC WAND MODE
            // =========================================================
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cursorX = event.getX();
                // Magic wand uses the finger position itself, without the delete offset.
                cursorY = event.getY();
                pointX = cursorX * scale - offsetX;
                pointY = cursorY * scale - offsetY;
                // The tap's point is taken here, so a later touch cannot move this fill.
                final int fillX = (int) pointX;
                final int fillY = (int) pointY;

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // A tap while another fill runs does nothing, although the event below is
                        // still logged.
                        if (magicWandRunning.compareAndSet(true, false)) {
                            final Bitmap result = floodFillAt(fillX, fillY);
                            if (result != null) {
                                selfView.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addBitmapAction(result);
                                        selfView.invalidate();
                                        // Released only after the snapshot is added, so the next
                                        // fill composes on top of it.
                                        magicWandRunning.set(true);
                                    }
                                });
                            } else {
                                magicWandRunning.set(true);
                            }
                        }
                    }
                };

                Thread thread = new Thread(r);
                thread.start();

                Analytics.getInstance().logEvent(getContext(), Analytics.AnalyticsEvent.MAGIC_WAND);
            }

        } else if (eraserMode == EraserMode.UNDELETE) {
            // =========================================================
            // UNDELETE MODE (strict path separation preserved)
            // =========================================================
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cursorX = event.getX();
                    cursorY = event.getY() - deleteOffsetPx;
                    pointX = cursorX * scale - offsetX;
                    pointY = cursorY * scale - offsetY;
                    downX = cursorX;
                    downY = cursorY;

                    synchronized (lock) {
                        startUndeletePath();   // ONLY undeletePath
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    cursorX = event.getX();
                    cursorY = event.getY() - deleteOffsetPx;
                    pointX = cursorX * scale - offsetX;
                    pointY = cursorY * scale - offsetY;

                    synchronized (lock) {
                        if (isDragging) {
                            extendUndeletePath(false); // ONLY undeletePath
                        } else if (isMovedEnough(downX, cursorX, downY, cursorY)) {
                            isDragging = true;
                            extendUndeletePath(true);  // ONLY undeletePath
                        }
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    // Captured before the reset so the commit knows whether a real drag happened.
                    boolean didDrag = isDragging;
                    isDragging = false;
                    invalidate();
                    // Until the worker's snapshot arrives, the path keeps being drawn as an
                    // overlay.
                    commitUndeleteResult(didDrag);
                    break;
            }
        }

        return true;
    }

    public void setAlternateEraserColor(boolean isAlternateMode) {
        if (isAlternateMode) {
            cursorPaint.setColor(alternateCursorColor);
        } else {
            cursorPaint.setColor(eraserCursorColor);
        }
    }

    public void setDeleteOffsetYDp(int deleteOffsetYDp) {
        this.deleteOffsetYDp = deleteOffsetYDp;
        invalidate();
    }

    /**
     * The cursor shows only in eraser and undelete modes.
     */
    public void setEraserMode(EraserMode eraserMode) {
        this.eraserMode = eraserMode;

        if (eraserMode == EraserMode.ERASER) {
            showCursor = true;
        } else if (eraserMode == EraserMode.UNDELETE) {
            showCursor = true;
        } else {
            showCursor = false;
        }

        invalidate();
    }

    /**
     * Starts a fresh history: earlier snapshots are recycled and all actions dropped under lock.
     */
    public void setOriginalBitmap(Bitmap original) {
        synchronized (lock) {
            originalBitmap = original;
            hasOriginal = true;
            clearActions(); // Clear all previous actions for a fresh start
        }
    }

    public void setmRevealSizeSet(int mEraserSizeAsPercentOfMax) {
        this.revealSize = mEraserSizeAsPercentOfMax;
        invalidate();
    }

    /**
     * At 0, strokes get hard edges and drawCursor shows a single ring.
     */
    public void setmSmoothEdgeSize(int mSmoothPercentOfMax) {
        this.smoothEdgeSize = mSmoothPercentOfMax;
        invalidate();
    }

    /**
     * Undo has effect while getActionEndIndex is above 0, and redo while it is below this count.
     */
    public int getActionCount() {
        return actionCount;
    }

    public int getActionEndIndex() {
        return actionEndIndex;
    }

    /**
     * Full-resolution composite in bitmap pixels, built under lock so worker threads can call it.
     */
    public Bitmap getBitmapForExport() {
        synchronized (lock) {
            return getBitmapToDraw();
        }
    }

    public int getDeleteOffsetYDp() {
        return deleteOffsetYDp;
    }

    public EraserMode getEraserMode() {
        return eraserMode;
    }

    public EraserPanelListener getEraserPanelListener() {
        return listener;
    }

    public int getMagicWandTolerance() {
        return magicWandTolerance;
    }

    public int getmRevealSizeSet() {
        return revealSize;
    }

    public int getmSmoothEdgeSize() {
        return smoothEdgeSize;
    }

    /**
     * The view takes ownership of bitmap and recycles it when a later action discards it or
     * history is cleared.
     */
    public void addBitmap(Bitmap bitmap) {
        addBitmapAction(bitmap);
    }

    public void setEraserPanelListener(EraserPanelListener eraserPanelListener) {
        this.listener = eraserPanelListener;
    }

    public void setMagicWandTolerance(int magicWandTolerance) {
        this.magicWandTolerance = magicWandTolerance;
    }
}
