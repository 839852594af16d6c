/*
 * Draws a photo collage as a custom view and lets the user arrange images in its cells by touch. A
 * CollageLayout supplies cell, grid-line and text rectangles in view pixels. updateLayoutCells
 * caches them, lazily on the next draw once layoutDirty is set, and each draw, hit test and export
 * pass reads those cached lists by position. Per-cell state (bitmap, centre, scale, rotation,
 * refit flag) lives in a SparseArray keyed by cell index, and a cell with no entry is drawn as
 * empty with a placeholder. Touch events select a cell, pan and pinch its image, delete it through
 * a corner icon, and report text taps and hints through CollageListener; getBitmapForExport
 * redraws images and lines onto a larger bitmap by scaling view coordinates with a zoom factor.
 */
package com.obletix.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import app.image.BitmapUtils;
import app.image.ImageSizeTier;
import app.image.MultiTouchTracker;

import app.media.DisplayUtils;
import app.media.FileNameUtils;

import com.obletix.collage.data.CollageStoreData;
import com.obletix.collage.data.CollageStoreImage;

import res.ColorRes;
import res.DrawableRes;
import res.StringRes;

import java.util.ArrayList;

import listener.DrawDoneListener;

import pc.CollageCell;
import pc.CollageHelper;
import pc.CollageLayout;

import sticker.Dimensions;
import sticker.RectHitTester;

public class CollageView extends View {

	/**
	 * Cell rectangles in view pixels, rebuilt by updateLayoutCells. The position of a rect in this
	 * list is the key under which its CollageCell is stored in collageData.
	 */
	private ArrayList cellRects = new ArrayList();
	/**
	 * Rectangles where the text string is drawn and where text taps are detected, taken from the
	 * layout's header and excluded rects.
	 */
	private ArrayList textRects = new ArrayList();
	/**
	 * Rectangles stroked as grid lines. They are kept in view pixels and scaled by the zoom factor
	 * only while exporting.
	 */
	private ArrayList gridLines = new ArrayList();
	/**
	 * Largest cell count any layout has produced so far. It only grows, and fadeOutImages passes
	 * it on when bitmaps are recycled.
	 */
	private int maxCellCount = 0;
	private CollageLayout collageLayout = null;
    /**
     * CollageCell objects keyed by cell index. A missing key means the cell is empty;
     * setCollageDataArray can replace the whole array.
     */
    private SparseArray collageData = null;
    private Typeface typeface = null;
    private Paint selectPaint;
    private Paint emptyCellPaint;
	private Paint bitmapPaint;
    private Paint linePaint;

    private boolean showDeleteIcon = true;
    /**
     * Width in pixels of the delete icon, 0.56 of 35dp; the delete hit radius and icon offset are
     * derived from it.
     */
    private float handleSize;
    private boolean showBorders = true;
    /**
     * Set whenever the cached rects may no longer match the layout or the view size; drawAll
     * rebuilds them before drawing and clears the flag.
     */
    private boolean layoutDirty;

    /**
     * Index of the selected cell, or -1 when no cell is selected.
     */
    private int selectedIndex = -1;
    /**
     * MOVING once a drag has started inside the selected cell; it stays set until ACTION_UP, so
     * the drag keeps working after the finger leaves the cell.
     */
    private TouchState touchState = TouchState.NONE;
    /**
     * Cell and text rect hit at ACTION_DOWN; ACTION_UP only counts a tap when the up point is
     * still inside the same rect.
     */
    private int downIndex = -1;
    private int downTextIndex = -1;
    /**
     * When true, the next drawImages pass refits every image to its cell; setCollageLayout sets
     * it.
     */
    private boolean resetPending = false;
    /**
     * Time of the previous tap over the selected cell, compared against the 200 ms double-tap
     * window.
     */
    private long lastTapTime = 0;
    /**
     * Spacing as a percentage that insets every cell; see insetRects for the margin it yields.
     */
    private int borderPercent = 0;
    private String text = "Text Sample";
    private String placeholderText = "Text Sample";
    public int lineColor = 0xff000000;
    public int borderColor = 0xffffffff;
    private CollageListener collageListener = null;
    private MultiTouchTracker pointerTracker;
    private Matrix matrix;
    private Bitmap placeholderBitmap;
    private Bitmap deleteIcon;
    private final Context context;
    private boolean touchDown = false;
    /**
     * Delete button hit at ACTION_DOWN. A delete only happens when ACTION_UP hits the same button.
     */
    private int pendingIndex = -1;
    /**
     * Hit radius around the delete icon centre, 1.5 times handleSize.
     */
    private float touchRadius;
    private DrawDoneListener drawDoneListener;
    /**
     * Grid-line stroke in pixels, recomputed from lineWidth and the view width in updateLineWidth.
     */
    private float lineWidthPx = 4;
    /**
     * Line width in steps; setCollageLayout sets 3 or 0, and 0 turns off drawing of grid lines.
     */
    private int lineWidth = 3;
    private final float oneThird = 1f/3f;
    private boolean initialized = false;
    private int textColor = 0;
    /**
     * Corner radius as a percentage of the shorter canvas side; 0 turns off the rounded-corner
     * overlay.
     */
    private int roundedCornersRel = 0;
    long lastSingleTapTime = 0;
    /**
     * The zoom hint is shown at most twice; hintShowing blocks repeats while the one-second timer
     * runs.
     */
    private int hintCount = 0;
    private boolean hintShowing = false;

	/**
	 * Only the attribute-set constructor exists; all paints, bitmaps and state are built once
	 * through initPaints.
	 */
	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        initPaints();
	}

    enum TouchState {
        NONE,
        MOVING
    }

    // === Paint initialization ===

    private void initPaints() {

        // Resets lists, paints, cell data and listeners to defaults. collageData starts empty, so
        // every cell shows a placeholder until an image is set.
        initialized = false;
        textRects = new ArrayList();
        cellRects = new ArrayList();
        gridLines = new ArrayList();

        // The selection frame is a red 3dp stroke.
        float selectionLineWidth = DisplayUtils.dpToPxPrecise(context, 3);

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.RED);
        selectPaint.setStrokeWidth(selectionLineWidth);

        emptyCellPaint = new Paint();
        emptyCellPaint.setStyle(Paint.Style.FILL);
        emptyCellPaint.setColor(context.getResources().getColor(ColorRes.empty_cell));
        emptyCellPaint.setStrokeWidth(4);

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setColor(0xFF000000);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xFF000000);
        linePaint.setStrokeWidth(lineWidthPx);

        layoutDirty = true;
        collageData = new SparseArray();

        matrix = new Matrix();
        pointerTracker = new MultiTouchTracker(2);

        placeholderBitmap = BitmapUtils.vectorToBitmap(context, DrawableRes.placeholder_image, 2);
        deleteIcon = BitmapUtils.vectorToBitmap(context, DrawableRes.delete_icon, 4);

        // The delete hit radius is derived here so it stays proportional to the icon size.
        handleSize = 0.56f * DisplayUtils.dpToPxPrecise(context, 35);
        touchRadius = 1.5f * handleSize;

        collageListener = null;

        // The localised placeholder string replaces the field's default text.
        placeholderText = context.getString(StringRes.placeholder_text);
        textColor = context.getResources().getColor(ColorRes.collage_text);
        drawDoneListener = null;
    }


    // === Drawing routines ===

    private void drawAll(Canvas canvas) {
        // Order matters: background, empty-cell fills, images, text, grid lines, and last the
        // selection frame and delete icon so nothing covers them.
        drawBackground(canvas);

        if (collageLayout != null) {
            // Rects are rebuilt here because getWidth and getHeight are only valid after layout.
            // The flag is cleared before rebuilding.
            if (layoutDirty) {
                layoutDirty = false;
                updateLayoutCells();
            }
            drawEmptyCells(canvas);
            drawImages(canvas, null);
            drawTexts(canvas);
            drawLines(canvas, null);
            drawSelection(canvas);
            drawDeleteIcon(canvas);
        }
    }

    private void drawPlaceholder(Canvas canvas, RectF cellRect) {

        // Centres the icon and its text as one group: the icon is scaled to 0.7 and both are
        // shifted up by half the text height plus margin.
        float cellWidth = cellRect.right - cellRect.left;
        float cellHeight = cellRect.bottom - cellRect.top;

        float horCenter = cellRect.left + cellWidth / 2;
        float vertCenter = cellRect.top + cellHeight / 2;

        int bitmapWidth = placeholderBitmap.getWidth();
        int bitmapHeight = placeholderBitmap.getHeight();

        matrix.reset();
        matrix.postTranslate((float) -bitmapWidth / 2, (float) -bitmapHeight / 2);
        float scale = 0.7f;
        matrix.postScale(scale, scale);

        // Text size starts at half the unscaled icon height; for example, a 100 px tall icon gives
        // 50 px text.
        float bitmapMargin = 0.5f * bitmapHeight;
        float textSize = bitmapMargin;

        bitmapPaint.setTextSize(textSize);
        bitmapPaint.setTypeface(typeface);
        bitmapPaint.setColor(textColor);
        bitmapPaint.setFontFeatureSettings("liga 0");

        float textWidth = 0.8f * cellWidth;
        // The text size is read back from the paint after measuring, so the offsets below use
        // whatever size the paint now holds.
        float usedTextWidth = FileNameUtils.measureText(placeholderText, textWidth, bitmapPaint);
        float usedTextSize = bitmapPaint.getTextSize();
        float textMargin = 0.1f * usedTextSize;

        float horOffset = (cellWidth - usedTextWidth) / 2;

        // With 50 px text and a 5 px margin the group moves up 27.5 px, centring icon plus text
        // around the cell centre.
        float imageVertOffset = -(usedTextSize + textMargin) / 2;
        matrix.postTranslate(horCenter, vertCenter + imageVertOffset);
        canvas.drawBitmap(placeholderBitmap, matrix, bitmapPaint);

        // The baseline sits half the unscaled icon height below the icon centre, plus the text
        // size and margin. The scaled icon only reaches 0.35 of its height below its centre, which
        // leaves a 0.15 height gap.
        canvas.drawText(placeholderText, cellRect.left + horOffset, vertCenter + bitmapMargin + usedTextSize + textMargin + imageVertOffset, bitmapPaint);
    }

    private synchronized void drawLines(Canvas canvas, Float zoom) {

        // A lineWidth of 0 marks a borderless layout, so nothing is stroked even if gridLines
        // holds rects.
        if (lineWidth > 0) {

            for (int index = 0; index < gridLines.size(); index++) {
                RectF lineRect = (RectF)gridLines.get(index);
                // Width and colour are set again for every rect, because a zoomed pass changes the
                // paint's stroke width.
                linePaint.setStrokeWidth(lineWidthPx);
                linePaint.setColor(lineColor);

                if (zoom != null) {
                    // For export both the rect and the stroke scale by zoom, so lines keep their
                    // proportion to the image.
                    lineRect = scaleRect(lineRect, zoom);
                    linePaint.setStrokeWidth(lineWidthPx * zoom);
                }
                canvas.drawRect(lineRect, linePaint);
            }
        }
    }

    private synchronized void drawImages(Canvas canvas, Float zoom) {
        // The reset flag is read and cleared once at the top, so every cell in this pass sees it
        // and the next pass does not.
        boolean doReset = resetPending;
        resetPending = false;
        // The radius comes from the canvas being drawn, so an export canvas gets a proportionally
        // larger radius.
        float cornerRadius = getCornerRadius(canvas);

        for (int index = 0; index < cellRects.size(); index++) {
            RectF cellRect = (RectF)cellRects.get(index);
            RectF targetRect = cellRect;
            if (zoom != null) {
                targetRect = scaleRect(cellRect, zoom);
            }

            float cellWidth = targetRect.right - targetRect.left;
            float cellHeight = targetRect.bottom - targetRect.top;
            float centerHor = targetRect.left + cellWidth/2;
            float centerVer = targetRect.top + cellHeight/2;

            // Cells are looked up by list position. A missing entry draws the placeholder on
            // screen but nothing during export.
            CollageCell collageCell = (CollageCell)collageData.get(index);
            if (collageCell != null) {

                Bitmap imageBitmap = collageCell.bitmap;
                if(imageBitmap != null) {

                    int bitmapWidth = imageBitmap.getWidth();
                    int bitmapHeight = imageBitmap.getHeight();

                    // A cell with refitPending set, or any cell during a pending reset, is
                    // re-centred in its rect and scaled to fit the whole bitmap inside it. The
                    // flag is cleared here, so this happens once per request.
                    if ((collageCell.refitPending) || (doReset)) {
                        collageCell.refitPending = false;
                        collageCell.center.set(centerHor, centerVer);
                        collageCell.resetCenter = new Dimensions(collageCell.center);
                        collageCell.scale = getFitScale(imageBitmap, targetRect);
                    }

                    // Each image is composited into its own cell-sized bitmap filled with the
                    // border colour. Parts of the image outside the cell are clipped, and
                    // uncovered areas show the border colour.
                    Bitmap bitmapWithBg = Bitmap.createBitmap(
                            Math.round(cellWidth), Math.round(cellHeight), Bitmap.Config.ARGB_8888);

                    Canvas bitmapCanvas = new Canvas(bitmapWithBg);
                    bitmapCanvas.drawColor(borderColor);

                    // The centre is kept in view coordinates. Subtracting the rect origin gives
                    // the image centre relative to the cell bitmap.
                    float centerCurHor = collageCell.center.x() - targetRect.left;
                    float centerCurVer = collageCell.center.y() - targetRect.top;
                    float scale = collageCell.scale;

                    // For export, the stored view-space centre and scale are multiplied by zoom.
                    // targetRect has already been scaled the same way, so the image keeps its
                    // place within the cell.
                    if (zoom != null) {
                        centerCurHor = collageCell.center.x() * zoom - targetRect.left;
                        centerCurVer = collageCell.center.y() * zoom - targetRect.top;
                        scale *= zoom;
                    }

                    // Matrix steps: move the bitmap centre to the origin, rotate, scale, then move
                    // to the image centre inside the cell bitmap. Rotating before the move keeps
                    // it about the image centre.
                    matrix.reset();
                	matrix.postTranslate((float) -bitmapWidth/2, (float) -bitmapHeight/2);
                	matrix.postRotate(Dimensions.toDegrees(collageCell.rotation));
                	matrix.postScale(scale, scale);
                    matrix.postTranslate(centerCurHor, centerCurVer);
                    bitmapCanvas.drawBitmap(imageBitmap, matrix, bitmapPaint);

                    // The overlay is drawn after the image, so it sits on top of the image edges.
                    drawRoundedCorners(bitmapCanvas, collageCell, targetRect, centerCurHor, centerCurVer, scale, cornerRadius);

                	// The finished cell bitmap is placed at the cell's top-left corner on the
                	// target canvas.
                	canvas.drawBitmap(bitmapWithBg, targetRect.left, targetRect.top, bitmapPaint);
                }

            } else {
                if (zoom == null) {
                    drawPlaceholder(canvas, targetRect);
                }
            }
        }
    }

    private void drawRoundedCorners(
            Canvas bitmapCanvas, CollageCell collageCell, RectF targetRect,
            float centerCurHor, float centerCurVer, float scale, float cornerRadius) {

        // Only drawn when rounded corners are enabled
        if (roundedCornersRel > 0) {

            // Places a border-coloured overlay from BitmapUtils.createRoundedRect over the cell.
            // The overlay covers the whole cell, except where the scaled image is smaller than the
            // cell on a side; there that side moves in to the image edge with a 1 px overlap. For
            // example, a 100 px wide cell with a 60 px wide image centred at 50 gives a left of 19
            // and a right of 81.
            float viewWidth = targetRect.right - targetRect.left;
            float viewHeight = targetRect.bottom - targetRect.top;

            Bitmap imageBitmap = collageCell.bitmap;
            float displayWidth = imageBitmap.getWidth() * scale;
            float displayHeight = imageBitmap.getHeight() * scale;
            Matrix topMatrix = new Matrix();
            float translateX;
            float translateY;

            float leftEdge = centerCurHor - displayWidth / 2;
            float rightEdge = centerCurHor + displayWidth / 2;
            float topEdge = centerCurVer - displayHeight / 2;
            float bottomEdge = centerCurVer + displayHeight / 2;
            RectF topRect = new RectF(0, 0, viewWidth, viewHeight);

            if (leftEdge > 0) {
                topRect.left = leftEdge - 1;
            }
            if (rightEdge < viewWidth) {
                topRect.right = rightEdge + 1;
            }
            if (topEdge > 0) {
                topRect.top = topEdge - 1;
            }
            if (bottomEdge < viewHeight) {
                topRect.bottom = bottomEdge + 1;
            }

            translateX = topRect.left;
            translateY = topRect.top;
            viewWidth = topRect.right - topRect.left;
            viewHeight = topRect.bottom - topRect.top;

            Bitmap topBitmap = BitmapUtils.createRoundedRect(
                    Math.round(viewWidth), Math.round(viewHeight), borderColor, cornerRadius);

            // When no overlay bitmap is returned, the cell is left without it.
            if (topBitmap != null) {
                topMatrix.reset();
                topMatrix.postTranslate(translateX, translateY);
                bitmapCanvas.drawBitmap(topBitmap, topMatrix, bitmapPaint);
            }
        }
    }

	private synchronized void drawDeleteIcon(Canvas canvas) {

        // The icon is centred 1.3 half-handles in from the cell's top-right corner and scaled so
        // its width equals handleSize. With handleSize 40 that is 26 px in from each edge.
        // findDeleteButtonAt uses the same offset, so the drawn icon and the hit test line up.
        float circleRadius = handleSize * 0.5f;
        float deleteOffset = 1.3f * circleRadius;
        float deleteScale = handleSize / deleteIcon.getWidth();

        for (int i = 0; i < cellRects.size(); i++) {
            // Only the selected cell gets an icon, and only when it holds a bitmap.
            if (i == selectedIndex) {
                RectF cellRect = (RectF) cellRects.get(i);
                CollageCell collageCell = (CollageCell) collageData.get(i);

                if (collageCell != null) {

                    if (collageCell.bitmap != null) {
                        float centerHor = cellRect.right - deleteOffset;
                        float centerVer = cellRect.top + deleteOffset;

                        Matrix deleteMatrix = new Matrix();
                        deleteMatrix.postTranslate(
                                -(float) deleteIcon.getWidth() / 2,
                                -(float) deleteIcon.getHeight() / 2);

                        deleteMatrix.postScale(deleteScale, deleteScale);
                        deleteMatrix.postTranslate(centerHor, centerVer);
                        canvas.drawBitmap(deleteIcon, deleteMatrix, bitmapPaint);
                    }
                }
            }
        }
	}

    private synchronized void drawTexts(Canvas canvas) {
        // The colour is set once before the loop, because drawText only changes typeface, size and
        // font features.
        applyTextColor();
        for (int index = 0; index < textRects.size(); index++) {
            RectF textRect = (RectF)textRects.get(index);
            drawText(canvas, textRect);
        }
    }

    private void drawText(Canvas canvas, RectF layoutRect) {
        if (layoutRect != null) {
            float cellHeight = layoutRect.bottom - layoutRect.top;
            float cellWidth = layoutRect.right - layoutRect.left;

            bitmapPaint.setTypeface(typeface);
            // Text size is half the rect height, and the baseline sits half the remaining height
            // above the bottom. A rect 80 px tall gives 40 px text with the baseline 20 px above
            // the bottom.
            bitmapPaint.setTextSize(cellHeight / 2f);
            bitmapPaint.setFontFeatureSettings("liga 0");

            float textWidth = FileNameUtils.measureText(text, cellWidth, bitmapPaint);
            float textHeight = bitmapPaint.getTextSize();

            // The measured width centres the text horizontally.
            float textX = layoutRect.left + (cellWidth - textWidth) / 2f;
            float textY = layoutRect.bottom - (cellHeight - textHeight) / 2f;
            canvas.drawText(text, textX, textY, bitmapPaint);
        }
    }

    private synchronized void drawSelection(Canvas canvas) {
        RectF tempRect = null;
        // The rect is only picked when selectedIndex is within the list, so an index past the end
        // draws no frame.
        for (int index = 0; index < cellRects.size(); index++) {
            RectF cellRect = (RectF)cellRects.get(index);
            if (index == selectedIndex) {
                tempRect = cellRect;
            }
        }
        if (tempRect != null) {
            selectPaint.setColor(Color.RED);
            canvas.drawRect(tempRect, selectPaint);
        }
    }

    private synchronized void drawEmptyCells(Canvas canvas) {
        for (int index = 0; index < cellRects.size(); index++) {
            RectF cellRect = (RectF)cellRects.get(index);
            CollageCell collageCell = (CollageCell)collageData.get(index);

            // Only cells with no entry at all get the fill; cells with an entry but no bitmap get
            // none.
            if (collageCell == null) {
                canvas.drawRect(cellRect, emptyCellPaint);
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        // The whole canvas is filled with the border colour, which shows through the gaps between
        // inset cells.
        canvas.drawColor(borderColor);
    }

    // === Bitmap manipulation ===

    public void rotateSelectedImage() {
        // Rotation runs off the UI thread. The cell and its bitmap are read here, and the result
        // goes back to that cell through post(), so collageData is changed on the UI thread. It is
        // dropped when the cell lost or changed its image meanwhile.
        final int index = selectedIndex;
        final CollageCell collageCell = index >= 0 ? (CollageCell)collageData.get(index) : null;
        final Bitmap oldBitmap = collageCell != null ? collageCell.bitmap : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(index >= 0) {

                    if (collageCell != null) {
                        if (oldBitmap != null) {
                            // Rotation by 90 degrees yields a new bitmap, because width and height
                            // swap.
                            final Bitmap newBitmap = BitmapUtils.rotate(oldBitmap, 90);

                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (collageData.get(index) == collageCell && collageCell.bitmap == oldBitmap) {
                                        collageCell.bitmap = newBitmap;
                                        // refitPending makes the next draw recentre the rotated
                                        // bitmap and fit it again to the swapped dimensions.
                                        collageCell.refitPending = true;
                                        // The old bitmap is recycled with a 200 ms delay, only
                                        // after the cell points at the new one.
                                        BitmapUtils.recycleDelayed(oldBitmap, 200);
                                        invalidate();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }).start();
	}

    public void setImage(Bitmap bitmap) {
        // With no selection, the first cell receives the image.
        if(selectedIndex < 0) {
            selectedIndex = 0;
        }

        // A cell entry is created on demand, so setting an image also turns an empty cell into a
        // filled one.
        CollageCell collageCell = (CollageCell)collageData.get(selectedIndex);
        if(collageCell == null) {
            collageCell = new CollageCell();
            collageData.put(selectedIndex, collageCell);
        }

        Bitmap oldBitmap = collageCell.bitmap;
        collageCell.bitmap = bitmap;
        // Setting refitPending makes the next draw centre and fit the new bitmap.
        collageCell.refitPending = true;

        // The replaced bitmap is recycled with a 200 ms delay after the swap.
        if(oldBitmap != null) {
            BitmapUtils.recycleDelayed(oldBitmap, 200);
        }
        invalidate();
    }

    private void clampImageScales() {
        // After the spacing changes the cells resize. Any image scale below half the fit scale for
        // its new rect is raised to that floor, the same limit that pinch zoom keeps.
        for (int index = 0; index < cellRects.size(); index++) {
            RectF cellRect = (RectF)cellRects.get(index);
            float cellWidth = cellRect.right - cellRect.left;

            CollageCell collageCell = (CollageCell)collageData.get(index);
            if (collageCell != null) {
                Bitmap imageBitmap = collageCell.bitmap;
                if(imageBitmap != null) {
                    float currentScale = collageCell.scale;
                    float minimumScale = 0.5f * getFitScale(imageBitmap, cellRect);

                    if (currentScale < minimumScale) {
                        collageCell.scale = minimumScale;
                    }
                }
            }
        }
    }

    private float getFitScale(Bitmap imageBitmap, RectF cellRect) {
        float returnScale = 1.0f;

        // Returns the scale at which the whole bitmap fits inside the rect, set by the side that
        // is relatively longer. A 400x200 bitmap in a 100x100 cell has ratio 2 > 1, so the scale
        // is 100/400 = 0.25 and the image shows as 100x50.
        int bitmapWidth = imageBitmap.getWidth();
        int bitmapHeight = imageBitmap.getHeight();
        float cellWidth = cellRect.right - cellRect.left;
        float cellHeight = cellRect.bottom - cellRect.top;
        float bitmapRatio = (float) bitmapWidth / bitmapHeight;
        float cellRatio = cellWidth / cellHeight;

        if (bitmapRatio > cellRatio) {
            returnScale = cellWidth / bitmapWidth;
        } else {
            returnScale = cellHeight / bitmapHeight;
        }

        return returnScale;
    }

    private void removeImage(int index) {
        // Removing the entry makes the cell draw as empty, and its bitmap is handed to
        // recycleDelayed; without an entry null is passed.
        CollageCell collageCell = (CollageCell)collageData.get(index);
        Bitmap oldBitmap = null;

        if(collageCell != null) {
            oldBitmap = collageCell.bitmap;
            collageData.remove(index);
        }

        invalidate();
        BitmapUtils.recycleDelayed(oldBitmap, 200);
    }

    private void handleSingleTap(float x, float y) {

        boolean selected = false;
        // A tap selects a cell only when ACTION_DOWN hit it and the up point is still inside it. A
        // tap within 200 ms of the previous selecting tap leaves selected false, which clears the
        // selection.
        if(downIndex >= 0) {
            RectF tempRect = (RectF)cellRects.get(downIndex);

            if(tempRect != null) {
                if (RectHitTester.contains(tempRect, x, y)) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastSingleTapTime > 200) {
                        selectedIndex = downIndex;
                        selected = true;
                        lastSingleTapTime = currentTime;
                        invalidate();
                        updateEmptyState(x, y);
                    }
                }
            }
        }

        if(!selected) {
            selectedIndex = -1;
            invalidate();
        }
    }

    private void updateEmptyState(float x, float y) {
        boolean isEmpty = true;

        // Tapping a cell with no image calls onCleared on the listener; the x and y arguments are
        // not read.
        CollageCell collageCell = (CollageCell)collageData.get(downIndex);
        if(collageCell != null) {
            if(collageCell.bitmap != null) {
                isEmpty = false;
            }
        }

        if (isEmpty) {
            notifyListenerCleared();
        }
    }

    private void handleDoubleTap() {
        long currentTime = System.currentTimeMillis();
        // Two taps on the selected cell within 200 ms refit its image. lastTapTime is only updated
        // when no refit fires, so after a refit it still holds the first tap's time.
        if ((currentTime - lastTapTime) <= 200) {
            markSelectedForRefresh();
        } else {
            lastTapTime = currentTime;
        }
    }

    private void markSelectedForRefresh() {
        // Refitting happens on the next draw through refitPending; nothing is recalculated here.
        if(selectedIndex >= 0) {
            CollageCell collageCell = (CollageCell)collageData.get(selectedIndex);
            if(collageCell != null) {
                collageCell.refitPending = true;
                invalidate();
            }
        }
    }

    private boolean handleDeleteTap(float x, float y) {
        // A delete needs both down and up on the same button, and that cell must be selected.
        // findDeleteButtonAt checks every filled cell, so this is what limits deletes to the
        // selected one. Returning true makes onTouchEvent skip single-tap handling.
        int tapIndex = findDeleteButtonAt(x, y);
        boolean removed = false;
        if (tapIndex != -1) {
            if ((tapIndex == pendingIndex) && (selectedIndex == tapIndex)) {
                selectedIndex = -1;
                pendingIndex = -1;
                removeImage(tapIndex);
                removed = true;
            }
        }
        return removed;
    }

    private void handleTextTap(float x, float y) {
        // A tap reports a text message only when it both starts and ends inside the same text
        // rect.
        if (downTextIndex >= 0) {
            RectF tempRect = (RectF)textRects.get(downTextIndex);
            if (tempRect != null) {
                if (RectHitTester.contains(tempRect, x, y)) {
                    notifyMessage(StringRes.text_cell_tapped);
                }
            }
        }
    }

    private void handleTouchMove(MotionEvent event, CollageCell collageCell) {

        // One pointer pans by adding the pointer movement to the centre. Two pointers scale by the
        // ratio of the current to the previous finger distance; fingers moving from 200 to 220 px
        // apart turn a scale of 0.5 into 0.55.
        if(collageCell != null) {
            if(collageCell.bitmap != null) {
                try {
                    pointerTracker.update(event);

                    if(pointerTracker.getPointerCount() == 1) {
                        Dimensions translation = pointerTracker.getMovement(0);
                        collageCell.center.add(translation);

                    } else if(pointerTracker.getPointerCount() == 2) {
                        Dimensions vector1 = pointerTracker.getCurrentVector(0, 1);
                        Dimensions vector2 = pointerTracker.getPreviousVector(0, 1);

                        float currentDistance = vector1.length();
                        float previousDistance = vector2.length();
                        // The floor uses the selected cell's rect; getRectToUse may also clear a
                        // selection index that no longer fits the list.
                        RectF cellRect = getRectToUse();
                        float minimumScale = 0.5f * getFitScale(collageCell.bitmap, cellRect);

                        // Pinch zoom, never below half of the fit scale
                        if (previousDistance != 0) {
                            float newScale = collageCell.scale * (currentDistance / previousDistance);
                            // A step that would go below the floor is dropped entirely rather than
                            // clamped, so the scale can sit slightly above the floor.
                            if (newScale >= minimumScale) {
                                collageCell.scale = newScale;
                            }
                        }
                        showHint();
                    }
                    invalidate();

                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void showHint() {
        // Shows the zoom hint at most twice per view. A background thread clears hintShowing after
        // one second, so continuous pinching does not repeat the message within that time.
        if ((hintCount < 2) && (!hintShowing)){
            hintShowing = true;
            hintCount += 1;
            notifyMessage(StringRes.zoom_hint);

            Thread hintThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    hintShowing = false;
                }
            });
            hintThread.start();
        }
    }

    private void notifyMessage(int message) {
        // Messages are string resource ids; without a listener they are dropped.
        if (collageListener != null) {
            collageListener.onMessage(message);
        }
    }

    private int findDeleteButtonAt(float x, float y) {
        // Checks every cell with a bitmap against the icon centre used by drawDeleteIcon; the
        // first cell within touchRadius of the rounded distance wins. With handleSize 40 the
        // centre is 26 px in from the corner and the radius is 60 px.
        int touchedButtonIndex = -1;
        Dimensions touchPoint = new Dimensions(x, y);
        float deleteOffset = 0.5f * handleSize;
        float buttonOffset = 1.3f * deleteOffset;

        for (int i = 0; i < cellRects.size(); i++) {
            RectF cellRect = (RectF) cellRects.get(i);
            CollageCell collageCell = (CollageCell) collageData.get(i);

            if (collageCell != null) {
                if (collageCell.bitmap != null) {
                    float buttonX = cellRect.right - buttonOffset;
                    float buttonY = cellRect.top + buttonOffset;
                    float distance = Dimensions.distance(touchPoint, new Dimensions(buttonX, buttonY));
                    if (Math.round(distance) <= touchRadius) {
                        touchedButtonIndex = i;
                        break;
                    }
                }
            }
        }

        return touchedButtonIndex;
    }

    private int findCellAt(float x, float y) {
        int touchedCellIndex = -1;
        // The first rect containing the point wins, so overlapping rects favour the lower index.
        for (int i = 0; i < cellRects.size(); i++) {
            RectF cellRect = (RectF)cellRects.get(i);
            if (RectHitTester.contains(cellRect, x, y)) {
                touchedCellIndex = i;
                break;
            }
        }
        return touchedCellIndex;
    }

    private int findTextCellAt(float x, float y) {
        int touchedTextCellIndex = -1;
        for (int i = 0; i < textRects.size(); i++) {
            RectF cellRect = (RectF)textRects.get(i);
            if (RectHitTester.contains(cellRect, x, y)) {
                touchedTextCellIndex = i;
                break;
            }
        }
        return touchedTextCellIndex;
    }


    // === Restore and persistence ===

    public void restoreState(SparseArray imageDataSparseArray,
                             CollageStoreData collageData) {

        // Cells are rebuilt only for keys that have both a bitmap and stored image data; other
        // keys stay as they were. The parameter shadows the field, so this.collageData is the
        // view's own array.
        for(int i = 0; i < imageDataSparseArray.size(); i++) {
            int key = imageDataSparseArray.keyAt(i);
            Bitmap bitmap = (Bitmap)imageDataSparseArray.get(key);

            if (bitmap != null) {
                CollageStoreImage collageImage = collageData.imagesMap.get(key);
                if (collageImage != null) {
                    CollageCell collageCell = new CollageCell();
                    this.collageData.put(key, collageCell);

                    collageCell.bitmap = bitmap;
                    collageCell.center.set(collageImage.position.x, collageImage.position.y);
                    // The stored reset centre is copied as well, alongside the current centre,
                    // scale and angle.
                    collageCell.resetCenter.set(collageImage.resetVector.x, collageImage.resetVector.y);
                    collageCell.scale = collageImage.scale;
                    collageCell.rotation = collageImage.angle;
                }
            }
        }

        // Colours and width are copied before setBorderPercent, which rebuilds the rects and
        // clamps scales with the restored values.
        this.lineColor = collageData.lineColor;
        this.borderColor = collageData.borderColor;
        this.lineWidth = collageData.lineWidth;
        setBorderPercent(collageData.borderPercent);
    }


    // === Bitmap export ===

    public Bitmap getBitmapForExport() {

        Bitmap savedBitmap = null;

        if (collageLayout != null) {
            // Export only runs when at least one cell holds an image; otherwise null is returned.
            if (getImagesCount() > 0) {
                float heightFactor = 1;
                // The long side is 1024 or 2048 px depending on the size tier, and the other side
                // follows the layout's aspect ratio. Aspect 1.5 at 2048 gives 2048 x 1365.
                int availableSize = ImageSizeTier.getSizeTier() <= 1 ? 1024 : 2048;

                float aspectRatio = collageLayout.getAspectRatio();
                float height;
                float width;

                if (aspectRatio > heightFactor) {
                    height = availableSize / aspectRatio;
                    width = availableSize;

                } else {
                    height = availableSize;
                    width = height * aspectRatio;
                }


                savedBitmap = Bitmap.createBitmap(Math.round(width), Math.round(height), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(savedBitmap);
                // zoom maps view pixels to export pixels; a 1080 px view exported at 2048 gives
                // about 1.896. drawImages and drawLines scale the cached rects by it.
                float zoom = width / getWidth();

                // Text, empty-cell fills, placeholders, the selection frame and the delete icon
                // are not drawn into the export.
                drawBackground(bitmapCanvas);
                drawImages(bitmapCanvas, zoom);
                drawLines(bitmapCanvas, zoom);
            }
        }
        return savedBitmap;
    }

    public void recycleImages() {
        ArrayList arrayBitmaps = new ArrayList();

        // Walks the SparseArray by position and reads each key. Bitmaps are collected, the data is
        // cleared and a redraw requested, and only then are the bitmaps recycled after 200 ms.
        for(int i = 0; i < collageData.size(); i++) {
            int key = collageData.keyAt(i);
            CollageCell collageCell = (CollageCell)collageData.get(key);

            if(collageCell != null) {
                Bitmap oldBitmap = collageCell.bitmap;
                if (oldBitmap != null) {
                    arrayBitmaps.add(oldBitmap);
                }
            }
        }

        collageData.clear();
        invalidate();
        BitmapUtils.recycleAllDelayed(arrayBitmaps, 200);
    }

    // === Atributes and listeners ===

    public synchronized int getBorderPercent() {
        return borderPercent;
    }

    public int getImagesCount() {
        int returnVal = 0;
        // Counts filled cells among keys 0 up to the current cell count minus one; entries at
        // higher keys are not counted.
        for(int index = 0; index < cellRects.size(); index++) {
            CollageCell collageCell = (CollageCell)this.collageData.get(index);
            if (collageCell != null) {
                if (collageCell.bitmap != null) {
                    returnVal++;
                }
            }
        }
        return returnVal;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public SparseArray<CollageCell> getCollageDataArray() {
        return collageData;
    }

    public CollageLayout getCollageLayout() {
        return collageLayout;
    }

   public int getLineColor() {
        return lineColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getRoundedCornersRel() {
        return roundedCornersRel;
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    public void fadeOutImages() {
        // Passes the cell data and the largest cell count seen to CollageHelper for recycling
        // after 300 ms.
        initialized = true;
        CollageHelper.recycleBitmapsAfterDelay(collageData, 300, maxCellCount);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public synchronized void setBorderPercent(int borderPercent) {
        // Rects are rebuilt at once rather than lazily, so clampImageScales sees the new cell
        // sizes.
        this.borderPercent = borderPercent;
        updateLayoutCells();
        clampImageScales();
        invalidate();
    }

    public void setCollageDataArray(SparseArray<CollageCell> collageData) {
        // Stores the caller's array as the view's cell data; no redraw is requested.
        this.collageData = collageData;
    }

    public void setCollageLayout(CollageLayout layout) {
        // A new layout marks the rects stale, schedules a refit of every image and drops the
        // selection.
        this.collageLayout = layout;
        this.layoutDirty = true;
        this.resetPending = true;
        selectedIndex = -1;

        // Line width (3 or 0) and spacing come from the layout, replacing any values set earlier.
        if(collageLayout.hasBorderFlag()) {
            lineWidth = 3;
        } else {
            lineWidth = 0;
        }
        borderPercent = collageLayout.getSpacing();

        // requestLayout makes onMeasure apply the new aspect ratio.
        requestLayout();
        invalidate();
    }

    public void selectNextEmptyCell() {
        selectedIndex = -1;
        // Selects the first cell with no entry or no bitmap. When all cells hold images the last
        // cell is selected, or -1 when there are no cells.
        for(int index = 0; index < cellRects.size(); index++) {
            RectF cellRect = (RectF)cellRects.get(index);
            CollageCell collageCell = (CollageCell)collageData.get(index);

            if(collageCell == null) {
                selectedIndex = index;
                break;
            } else if (collageCell.bitmap == null) {
                selectedIndex = index;
                break;
            }
        }

        if (selectedIndex == -1) {
            selectedIndex = cellRects.size()-1;
        }
    }

    public void setCollageListener(CollageListener listener) {
        collageListener = listener;
    }

    public void setDrawDoneListener(DrawDoneListener listener) {
        drawDoneListener = listener;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public void setLineWidth(int lineWidth) {
        // The pixel width is recomputed at once; no redraw is requested.
        this.lineWidth = lineWidth;
        updateLineWidth();
    }

    public void setRoundedCornersRel(int roundedCornersRel) {
        this.roundedCornersRel = roundedCornersRel;
    }

    public void setTextToDraw(String text) {
        this.text = text;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * onCleared fires when an empty cell is tapped; onMessage receives a string resource id for
     * text taps and the zoom hint.
     */
    public interface CollageListener {
        void onCleared();
        void onMessage(int msgType);
    }


    // === Layout and size ===

    private void updateLineWidth() {
        // 0.0078125 is 1/128 of the view width, times lineWidth divided by 3. A width of 1080 with
        // lineWidth 3 gives 8.4375 px.
        this.lineWidthPx = 0.0078125f * getWidth() * lineWidth * oneThird;
    }

    private synchronized void updateLayoutCells() {
        updateLineWidth();

        // Visible rects become cells, inset by the spacing when it is above 0; computeRects gives
        // the grid lines and the header and excluded rects become text rects.
        ArrayList tempRects = collageLayout.getVisibleRects(getWidth(), getHeight());

        if(borderPercent > 0) {
            tempRects = insetRects(tempRects);
        }

        this.cellRects.clear();
        this.cellRects.addAll(tempRects);

        gridLines.clear();
        gridLines.addAll(collageLayout.computeRects(getWidth(), getHeight()));

        // maxCellCount only rises, so it remembers the largest layout used.
        if(cellRects.size() > maxCellCount) {
            maxCellCount = cellRects.size();
        }

        ArrayList tempCrossRects = collageLayout.getHeaderAndExcludedRects(getWidth(), getHeight());
        textRects.clear();
        textRects.addAll(tempCrossRects);
    }

    private ArrayList insetRects(ArrayList rects) {
        // Calculate margin inside divider cells
        float fullWidth = getWidth();
        // The margin is borderPercent times 1/16 of the view width, divided by 100. A 1080 px view
        // at 10 percent gives 6.75 px on each side.
        float bias = this.borderPercent;
        float borderFactor = 0.0625f;
        float margin = (bias * borderFactor * fullWidth) / 100;

        ArrayList returnRects = new ArrayList();

        for(int index = 0; index < rects.size(); index++) {
            RectF tempRect = (RectF)rects.get(index);
            RectF newRect = new RectF(tempRect.left + margin, tempRect.top + margin, tempRect.right - margin, tempRect.bottom - margin);
            returnRects.add(newRect);
        }

        return returnRects;
    }

    // === Helpers ===
    private float getCornerRadius(Canvas canvas) {
        // The radius is roundedCornersRel percent of the shorter canvas side; a 1080x1080 canvas
        // at 5 gives 54 px.
        final float FACTOR = 100.0f;
        float radius = Math.min(canvas.getWidth(), canvas.getHeight());
        return radius * (roundedCornersRel / FACTOR);
    }

    private RectF getRectToUse() {

        // Clears a selection index past the end of the list, which can remain after a switch to a
        // layout with fewer cells. Returns null when nothing is selected.
        if(selectedIndex > cellRects.size()-1) {
            selectedIndex = -1;
        }

        RectF rectToUse = null;
        if(selectedIndex >= 0) {
            rectToUse = (RectF)cellRects.get(selectedIndex);
        }
        return rectToUse;
    }

    private void notifyListenerCleared() {
        if(collageListener != null) {
            collageListener.onCleared();
        }
    }

    private RectF scaleRect(RectF rect, float scale) {
        RectF returnRect = null;
        if (rect != null) {
            // Every edge is multiplied, so the origin stays fixed and the rect scales about the
            // top-left corner; null input gives null.
            returnRect = new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        }
        return returnRect;
    }

    private void applyTextColor() {
        bitmapPaint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In the layout editor only a solid fill is drawn. After each real draw the draw-done
        // listener is called with 0.
        if (!isInEditMode()) {
            drawAll(canvas);
            if (drawDoneListener != null) {
                drawDoneListener.onDrawDone(0);
            }
        } else {
            canvas.drawColor(0xff00ff00);
        }
    }

    // Calculate size of image place holder to best fit the chosen aspect
    // ratio. This is dependent on the size of the surrounding widget
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (collageLayout != null) {
            float availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            float availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // Fits the layout aspect ratio into the available space: width first, then height when
            // the result is too tall. 1080 x 1200 at aspect 0.75 needs 1440 px of height, so the
            // view becomes 900 wide by 1200 high.
            int resultHeight = Math.round (availableWidth / collageLayout.getAspectRatio());
            int resultWidth = Math.round(availableWidth);

            if (resultHeight > availableHeight) {
                resultHeight = Math.round (availableHeight);
                resultWidth = Math.round(availableHeight * collageLayout.getAspectRatio());
            }

            // Both specs are EXACTLY, so the parent receives the fitted size rather than the
            // available one.
            int heightMeasureSpecStrech = View.MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY);

            int widthMeasureSpecStrech = MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = heightMeasureSpecStrech;
            widthMeasureSpec = widthMeasureSpecStrech;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // The cells are in view pixels, so a new size (the banner taking its height) recomputes them.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rects are rebuilt lazily on the next draw through drawAll.
        layoutDirty = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long currentTime = System.currentTimeMillis();
        float x = event.getX();
        float y = event.getY();
        int pointerCount = event.getPointerCount();

        // Are we in an image cell?
        RectF tempRect = getRectToUse();
        boolean overCell = false;

        // Touch within the selected cell
        if (tempRect != null) {
            overCell = RectHitTester.contains(tempRect, x, y);
        }

        // Get the selected CollageCell object
        CollageCell collageCell = (CollageCell)collageData.get(this.selectedIndex);

        switch (event.getAction()) {

            // Touch initiated
            case MotionEvent.ACTION_DOWN:
                downIndex = findCellAt(x, y);
                downTextIndex = findTextCellAt(x, y);
                touchState = TouchState.NONE;
                touchDown = true;
                // Down records every possible target; up decides which one, if any, acts.
                pendingIndex = findDeleteButtonAt(x, y);
                break;

            // Touch moving
            case MotionEvent.ACTION_MOVE:

                // A drag only starts inside the selected cell; a touch that first moves outside it
                // never pans.
                if (touchState == TouchState.MOVING) {
                    handleTouchMove(event, collageCell);

                } else if(overCell) {
                    // Start moving once the touch is inside the selected cell
                    touchState = TouchState.MOVING;
                    handleTouchMove(event, collageCell);
                }
                break;

            // Touch up, end of gesture
            case MotionEvent.ACTION_UP:

                // Only an up inside the selected cell counts toward a double tap.
                if(overCell) {
                    handleDoubleTap();
                }

                // Dragging
                handleTouchMove(event, collageCell);

                // Tap handling runs only for a single pointer: delete first, then selection, then
                // the text rect.
                if(pointerCount == 1) {
                    // Remove button
                    boolean removed = handleDeleteTap(x, y);
                    // Tap
                    if(!removed) {
                        handleSingleTap(x, y);
                    }
                    // Text tap
                    handleTextTap(x, y);
                }

                // Reset all and restore default state
                downTextIndex = -1;
                downIndex = -1;
                touchState = TouchState.NONE;
                break;
        }
        // Every event is consumed, so the view keeps receiving the whole gesture.
        return true;
    }
}
