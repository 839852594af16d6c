/*
 * Shows a background bitmap with sticker bitmaps composited over it, and turns touches into
 * selecting, moving, scaling, rotating, deleting and mirroring stickers, with undo and redo
 * through a history object. Each onDraw builds a full-resolution composite with getBitmap, fits it
 * into the padded view with fitBitmapToView, which sets scale and the offsets, and then draws
 * handles for the selected sticker. Sticker positions live in background-bitmap pixels: touches
 * are multiplied by scale and shifted by the offsets to reach that space, and toViewPoint maps
 * back. Drag handlers change sticker fields and set dirty, and a release saves a history state
 * only while dirty is set.
 */
package com.obletix.blend.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.blend.BlendViewHistory;
import app.blend.HistoryState;
import app.blend.StickerData;
import app.blend.StickerPose;

import app.image.BitmapUtils;
import app.image.LineDrawer;

import app.media.DisplayUtils;

import res.ColorRes;
import res.DrawableRes;
import res.StringRes;

import java.util.ArrayList;
import java.util.Collections;

import listener.BlendListener;

import sticker.Dimensions;

public class BlendImageView extends View {
	
	
	/**
	 * Gap in view pixels around the fitted composite on each side; it is static, so each
	 * constructed view overwrites it with 10dp for all instances.
	 */
	private static int padding = 10;

	/**
	 * stickerPaint draws stickers and the final composite, bitmapPaint the handle bitmaps,
	 * borderPaint the dashed sticker outline and guidePaint the vertical centre guide.
	 */
	private Paint stickerPaint;
    private Paint bitmapPaint;
    private Paint borderPaint;
	private Paint guidePaint;

	/**
	 * Raw list of StickerData; drawStickers re-sorts it by z-order on each composite, so its order
	 * is also the hit-test order in selectStickerAt.
	 */
	private ArrayList stickers;

	/**
	 * At 3 or above, fitBitmapToView stops enlarging small backgrounds beyond twice their size.
	 */
	private int screenSizeGroup = 2;
	
    /**
     * Left and top of the fitted composite rectangle in bitmap pixels (view position times scale),
     * so touchX - offsetX gives a bitmap coordinate.
     */
    private int offsetX = 0;
    private int offsetY = 0;
	
    private BlendViewHistory history;
    
	private final Context context;
	
	private Bitmap scaleHandle = null;
	private Bitmap deleteHandle = null;
	private Bitmap rotateHandle = null;
	private Bitmap flipHandle = null;
	
	private Bitmap backBitmap = null;
	
	private int flippedColor = 0;
	private int selectedColor = 0;
	
	/**
	 * Id of the selected sticker, or -1 for none; ids are the timestamp values given out in
	 * addSticker and replaceSticker.
	 */
	private long selectedId = -1;
	// The last sticker id given out, so that stickers added within one millisecond differ.
	private long lastId = 0;
	
	/**
	 * Latest touch multiplied by scale, so in bitmap pixels but not yet shifted by the offsets;
	 * rawTouchX and rawTouchY keep the unscaled view position for handle hit tests.
	 */
	private float touchX = 0;
	private float touchY = 0;
	
	/**
	 * Sticker position at the moment it was selected; moveSticker adds the finger travel since
	 * then to it.
	 */
	private float startX = 0;
	private float startY = 0;
	
	/**
	 * Bitmap pixels per view pixel, set by fitBitmapToView; 2 means the composite is shown at half
	 * size.
	 */
	private float scale = 1f;
	
	/**
	 * X of the background's vertical centre line in bitmap pixels, and whether the current move
	 * snapped to it; drawSelected shows the guide only while snapped is true.
	 */
	private float centerX = 0;
	private boolean snapped = false;
	private float snapThreshold = 5f; // pixels
	private float dashLength = 10f;
	
	private int backWidth;
	private int backHeight;
	
	/**
	 * Tolerances in bitmap pixels for the diagonal hit test and rotation, plus a handle radius in
	 * view pixels; updateTolerances recomputes them from dp on every draw.
	 */
	private int lineTolerance = 35;
	private int handleRadius = 35;
	private int rotateTolerance = 80;
	
	int textSize = 10;
	
	/**
	 * canvasWidth and canvasHeight are the size of the last composite, which is the background
	 * size; canvasSize is the larger of the two.
	 */
	private int canvasSize;

    private int canvasHeight;

    private int canvasWidth;
	
	private float rawTouchX = 0;
	private float rawTouchY = 0;
	private int borderColor;
	
	/**
	 * 0 until the first move of a gesture picks a mode; 3 is used for the delete and flip handles
	 * and matches none of the named modes, so the sticker does not move.
	 */
	private int dragMode = 0;
	
	private static final int DRAGMODE_SCALE = 2;
	private static final int DRAGMODE_ROTATE = 4;
	private static final int DRAGMODE_MOVE = 1;
	
	/**
	 * touchDuration spans only the handling of one event, since touchDownTime is reset at the
	 * start of every call to onTouchEvent.
	 */
	long touchDuration = 0;
	long touchDownTime = 0;
	long touchUpTime = 0;
	
	/**
	 * Previous event's touch in scaled units; scaleSticker and rotateSticker measure the change
	 * against it.
	 */
	private Dimensions lastTouch = new Dimensions(0f, 0f);
	
	/**
	 * Set by drag handlers; saveState(false) records a history state only while it is true.
	 */
	private boolean dirty = false;
	
	/**
	 * Touch handling, undo, redo, removal and saving all call it directly, so setBlendViewListener
	 * has to run before any of them.
	 */
	private BlendListener listener = null;
	
	/**
	 * Paints, handle bitmaps, the list and the history are only created outside the layout editor;
	 * in edit mode onDraw just fills white.
	 */
	public BlendImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!this.isInEditMode()) {

			initPaints();
		}

	}

	/**
	 * Draws the dashed outline and the four handle bitmaps at the selected sticker's corners in
	 * view pixels; corners come back as top-left, top-right, bottom-right, bottom-left.
	 */
	private void drawHandles(Canvas canvas, StickerData sticker){
		Dimensions[] corners = Dimensions.corners(sticker.position, sticker.baseWidth, sticker.baseHeight, sticker.scaleX, sticker.scaleY, sticker.rotation);

		// Convert to view points
		Dimensions topLeft = toViewPoint(corners[0]);
		Dimensions topRight = toViewPoint(corners[1]);
		Dimensions bottomRight = toViewPoint(corners[2]);
		Dimensions bottomLeft = toViewPoint(corners[3]);

		LineDrawer.drawLine(canvas, topLeft.x(), topLeft.y(), topRight.x(), topRight.y(), borderPaint);
		LineDrawer.drawLine(canvas, topRight.x(), topRight.y(), bottomRight.x(), bottomRight.y(), borderPaint);
		LineDrawer.drawLine(canvas, bottomRight.x(), bottomRight.y(), bottomLeft.x(), bottomLeft.y(), borderPaint);
		LineDrawer.drawLine(canvas, bottomLeft.x(), bottomLeft.y(), topLeft.x(), topLeft.y(), borderPaint);

		// Handle size is 35dp times 0.56, e.g. 39.2 px at density 2, but never more than the
		// on-screen length of the sticker's right edge, so handles shrink with very small
		// stickers.
		float handleSize = DisplayUtils.dpToPxPrecise(context, 35) * 0.7f * 0.8f;

		float rightEdgeLength = Dimensions.minus(bottomRight, topRight).length();
		if (handleSize > rightEdgeLength) {
			handleSize = rightEdgeLength;
		}
		// Factor that turns a handle bitmap's width into handleSize; all four handles share it,
		// measured on scaleHandle's width.
		float handleScale = (handleSize / 2f) * 2f / scaleHandle.getWidth();

		float angle = Dimensions.toDegrees(sticker.rotation);

		Matrix matrix = new Matrix();
		matrix.reset();
		// Centre the handle on the origin, turn it with the sticker, size it, then move it onto
		// its corner; the same steps repeat for each handle.
		matrix.postTranslate(-scaleHandle.getWidth() / 2f, -scaleHandle.getHeight() / 2f);
		matrix.postRotate(angle);
		matrix.postScale(handleScale, handleScale);
		matrix.postTranslate(bottomRight.x(), bottomRight.y());
		canvas.drawBitmap(scaleHandle, matrix, bitmapPaint);

		matrix = new Matrix();
		matrix.reset();
		matrix.postTranslate(-rotateHandle.getWidth() / 2f, -rotateHandle.getHeight() / 2f);
		matrix.postRotate(angle);
		matrix.postScale(handleScale, handleScale);
		matrix.postTranslate(topRight.x(), topRight.y());
		canvas.drawBitmap(rotateHandle, matrix, bitmapPaint);

		matrix = new Matrix();
		matrix.reset();
		matrix.postTranslate(-deleteHandle.getWidth() / 2f, -deleteHandle.getHeight() / 2f);
		matrix.postRotate(angle);
		matrix.postScale(handleScale, handleScale);
		matrix.postTranslate(topLeft.x(), topLeft.y());
		canvas.drawBitmap(deleteHandle, matrix, bitmapPaint);

		matrix = new Matrix();
		matrix.reset();
		matrix.postTranslate(-flipHandle.getWidth() / 2f, -flipHandle.getHeight() / 2f);
		matrix.postRotate(angle);
		matrix.postScale(handleScale, handleScale);
		matrix.postTranslate(bottomLeft.x(), bottomLeft.y());
		canvas.drawBitmap(flipHandle, matrix, bitmapPaint);
	}
	
	/**
	 * Paints every sticker that has a bitmap into the composite canvas in bitmap pixels. The list
	 * is sorted by z-order first and drawn from the last index down, so index 0 ends up on top.
	 */
	private void drawStickers(Canvas canvas, boolean showSelection) {
		Collections.sort(stickers, StickerData.ZORDER_COMPARATOR);
		for (int i = stickers.size()-1; i >= 0; i--) {
			StickerData sticker = (StickerData) stickers.get(i);
			if (sticker != null && sticker.getRenderBitmap() != null) {
				Matrix matrix = new Matrix();
				matrix.reset();

				// position is the sticker centre: the bitmap is centred on the origin, scaled,
				// rotated, then moved there. A 200x100 bitmap at scale 2 and position (500,400)
				// spans 300..700 by 300..500 before rotation.
				matrix.postTranslate(-sticker.baseWidth / 2f, -sticker.baseHeight / 2f); // move to origin
				matrix.postScale(sticker.scaleX, sticker.scaleY);
				matrix.postRotate(Dimensions.toDegrees(sticker.rotation));
				matrix.postTranslate(sticker.position.x(), sticker.position.y()); // move back to position

				// A flipped sticker gets a flippedColor layer over its whole rectangle; a selected
				// one, when showSelection is set, gets a selectedColor layer, each painted after
				// the sticker with the same matrix.
				if (sticker.flipped) {
					canvas.drawBitmap(getStickerBitmap(sticker), matrix, stickerPaint);

					Bitmap flippedBitmap = Bitmap.createBitmap(sticker.getRenderBitmap().getWidth(), sticker.getRenderBitmap().getHeight(), sticker.getRenderBitmap().getConfig());
					Canvas flippedCanvas = new Canvas(flippedBitmap);
					flippedCanvas.drawColor(flippedColor);
					canvas.drawBitmap(flippedBitmap, matrix, stickerPaint);
				} else {
					if (showSelection && selectedId == sticker.timestamp) {

						// The paint alpha carries the sticker's opacity and goes back to 255 at
						// once, because the same paint draws the tint layers and, in onDraw, the
						// composite itself.
						stickerPaint.setAlpha(sticker.getAlpha());
						canvas.drawBitmap(getStickerBitmap(sticker), matrix, stickerPaint);
						stickerPaint.setAlpha(255);

						Bitmap selectedBitmap = Bitmap.createBitmap(sticker.getRenderBitmap().getWidth(), sticker.getRenderBitmap().getHeight(), sticker.getRenderBitmap().getConfig());
						Canvas selectedCanvas = new Canvas(selectedBitmap);
						selectedCanvas.drawColor(selectedColor);
						canvas.drawBitmap(selectedBitmap, matrix, stickerPaint);

					} else {
						stickerPaint.setAlpha(sticker.getAlpha());
						canvas.drawBitmap(getStickerBitmap(sticker), matrix, stickerPaint);
						stickerPaint.setAlpha(255);
					}
				}
			}
		}
	}

	/**
	 * Draws handles for the sticker whose id is selectedId, and the centre guide when that sticker
	 * uses centre snapping and the current move has snapped.
	 */
	private void drawSelected(Canvas canvas, Rect targetRect) {
		if (stickers != null) {
			for (int i = stickers.size() - 1; i >= 0; i--) {
				StickerData sticker = (StickerData) stickers.get(i);
				if (sticker.timestamp == selectedId) {
					drawHandles(canvas, sticker);
					if (sticker.centerSnap) {
						if (snapped) {
							drawCenterGuide(canvas, targetRect);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a bitmap-space point to view pixels as (p + offset) / scale. With offsetX 220 and scale
	 * 2, x = 300 becomes 260, which is 150 view pixels right of a rectangle edge at 110.
	 */
	private Dimensions toViewPoint(Dimensions p) {
		float viewX = (p.x() + offsetX) / scale;
		float viewY = (p.y() + offsetY) / scale;
		return new Dimensions(viewX, viewY);
	}
	
	/**
	 * Turns dp sizes into pixels for the current display and builds the paints, handle bitmaps,
	 * colours, an empty sticker list and a new history.
	 */
	private void initPaints() {
		stickerPaint = new Paint();
		stickerPaint.setFilterBitmap(true);
        stickerPaint.setAntiAlias(true);
        
        screenSizeGroup = DisplayUtils.getScreenSizeGroup(context);
        padding = DisplayUtils.dpToPx(context, 10);
		
        flippedColor = context.getResources().getColor(ColorRes.stickerFlipped);
        selectedColor = context.getResources().getColor(ColorRes.stickerSelected);
        borderColor = context.getResources().getColor(ColorRes.stickerBorder);
        
        scaleHandle = BitmapUtils.vectorToBitmap(context, DrawableRes.corner_sticker, 2);
        deleteHandle = BitmapUtils.vectorToBitmap(context, DrawableRes.corner_move, 2);
        rotateHandle = BitmapUtils.vectorToBitmap(context, DrawableRes.corner_rotate, 2);
        flipHandle = BitmapUtils.vectorToBitmap(context, DrawableRes.corner_flip, 2);
        
        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Style.FILL);
        bitmapPaint.setColor(Color.GREEN);
        textSize = DisplayUtils.dpToPx(context, 10);
        bitmapPaint.setTextSize(textSize);
        
        borderPaint = new Paint();
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setColor(borderColor);
        float strokeWidth = DisplayUtils.dpToPx(context, 2);
        borderPaint.setStrokeWidth(strokeWidth);
        
        // Dash and gap are both 10dp long.
        dashLength = DisplayUtils.dpToPxPrecise(context, 10);
        DashPathEffect dashEffect = new DashPathEffect(new float[]{dashLength, dashLength}, 0);
        borderPaint.setPathEffect(dashEffect);
        
        float guideStrokeWidth = DisplayUtils.dpToPxPrecise(context, 1);

        guidePaint = new Paint();
		guidePaint.setStyle(Style.STROKE);
		guidePaint.setColor(Color.GREEN);
		guidePaint.setStrokeWidth(guideStrokeWidth);
		
		stickers = new ArrayList();
		selectedId = -1;
		
		history = new BlendViewHistory();
        
	}

	/**
	 * True when q lies between a and b inclusive, with a and b in either order.
	 */
	private boolean isBetween(float a, float b, float q) {
		return (b > a) ? (b >= q && q >= a) : (a >= q && q >= b);
	}

	/**
	 * Compares in bitmap pixels against snapThreshold, which updateSnapThreshold sets to 5dp times
	 * scale.
	 */
	private boolean isNearCenter(float x) {
		return Math.abs(centerX - x) < snapThreshold;
	}
	
	/**
	 * Twice the signed area of triangle p1, p2, p3; its sign tells on which side of the line
	 * through p2 and p3 the point p1 lies.
	 */
	private float cross(Dimensions p1, Dimensions p2, Dimensions p3) {
		return (p1.x() - p3.x()) * (p2.y() - p3.y()) - (p2.x() - p3.x()) * (p1.y() - p3.y());
	}

	private float distance(float x, float y, float x1, float y1) {
		return (float) Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
	}
	
	/**
	 * The point is inside when it lies on the same side of all three edges, which works for either
	 * winding order; a cross product of exactly 0 counts with the non-negative side.
	 */
	private boolean isPointInTriangle(Dimensions v1, Dimensions v2, Dimensions v3, Dimensions pt) {
		boolean b1 = cross(pt, v1, v2) < 0.0f;
		boolean b2 = cross(pt, v2, v3) < 0.0f;
		boolean b3 = cross(pt, v3, v1) < 0.0f;

		return ((b1 == b2) && (b2 == b3));
	}
	
	/**
	 * Tests against the straight line through p1 and p2: the point must fall inside their bounding
	 * box, and its vertical gap to the line y = a*x + b must be at most lineTolerance bitmap
	 * pixels.
	 */
	private boolean isOnSegment(Dimensions p1, Dimensions p2, Dimensions p) {
		if (isBetween(p1.x(), p2.x(), p.x()) && isBetween(p1.y(), p2.y(), p.y())) {
			float a = (p1.y() - p2.y()) / (p1.x() - p2.x());
			float b = p1.y() - a * p1.x();
			if (Math.abs(a * p.x() + b - p.y()) <= lineTolerance)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns pose.snapped = true only when the angle is within 3 degrees of a right angle; in
	 * that case pose.angle is the snapped angle. Math.round followed by % 360 means values such as
	 * 359.6 become 0, so the 357..363 branch only ever catches 357 to 359.
	 */
	private StickerPose snapRotation(float angleRad) {
		// The angle is rounded to whole degrees and brought into 0..359; e.g. -2 degrees gives -2
		// % 360 = -2, plus 360 is 358, which snaps to 0. rotateSticker reads pose.angle only when
		// snapped is true.
		StickerPose pose = new StickerPose();
		// Normalize angle to [0, 360) degrees
		int angleDeg = Math.round(Dimensions.toDegrees(angleRad)) % 360;
		if (angleDeg < 0){
			angleDeg += 360;
		}
		if (angleDeg <= 3) {
			// Top: snap to 0°
			pose.snapped = true;
			pose.angle = Dimensions.toRadians(0f);
		} else if (angleDeg >= 87 && angleDeg <= 93) {
			// Right: snap to 90°
			pose.snapped = true;
			pose.angle = Dimensions.toRadians(90f);
		} else if (angleDeg >= 177 && angleDeg <= 183) {
			// Bottom: snap to 180°
			pose.snapped = true;
			pose.angle = Dimensions.toRadians(180f);
		} else if (angleDeg >= 267 && angleDeg <= 273) {
			// Left: snap to 270°
			pose.snapped = true;
			pose.angle = Dimensions.toRadians(270f);
		} else if (angleDeg >= 357 && angleDeg <= 363) {
			// Top (again): snap to 0°
			pose.snapped = true;
			pose.angle = Dimensions.toRadians(0f);
		}
		return pose;
	}
	
	/**
	 * Returns the render bitmap, or for stickers with outlineWidth above 0 a copy whose edges are
	 * faded out; the copy is built only when getValidCache gives null and is then stored on the
	 * sticker.
	 */
	private Bitmap getStickerBitmap(StickerData sticker){
		Bitmap bitmap = sticker.getRenderBitmap();

		if (sticker.outlineWidth>0){
			Bitmap outlineBitmap = sticker.getValidCache();
			if (outlineBitmap==null){

				Matrix matrix = new Matrix();
				Bitmap copyBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				int width = copyBitmap.getWidth();
				int height = copyBitmap.getHeight();
				int max = height > width ? height : width;

				outlineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				outlineBitmap.setHasAlpha(true);

				Canvas canvas = new Canvas(outlineBitmap);
				canvas.drawBitmap(copyBitmap, 0, 0, null);

				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);

				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				// CLEAR erases wherever the stroke lands regardless of the paint colour, and the
				// blur mask turns that erasure into a soft fade.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				paint.setColor(Color.RED);
				paint.setDither(true);
				paint.setStrokeJoin(Paint.Join.BEVEL);

				// Half the longer side scaled by outlineWidth percent: a 400x200 bitmap at 10
				// gives a 20 px stroke, half of it inside the bitmap, with a blur radius of about
				// 6.7 px.
				float strokeWidth = max / 2f * (sticker.outlineWidth / 100f);

				paint.setAntiAlias(true);

				paint.setStrokeWidth(strokeWidth);
				paint.setMaskFilter(new BlurMaskFilter(strokeWidth / 3, BlurMaskFilter.Blur.NORMAL)); // Fuzzy Stroke
				// Each stroke runs along one bitmap edge, so all four borders are erased inward.
				canvas.drawLine(0, 0, width, 0, paint);
				canvas.drawLine(0, 0, 0, height, paint);
				canvas.drawLine(0, height, width, height, paint);
				canvas.drawLine(width, 0, width, height, paint);

				sticker.setCachedResult(outlineBitmap);
			}
			return outlineBitmap;
		}

		return bitmap;
	}

	/**
	 * Moves the selected sticker to its start position plus the finger travel since selection.
	 * Start (200,300), origin (500,500) and touch (530,480) give (230,280); the offsets cancel
	 * because both touch values are unshifted.
	 */
	private void moveSticker() {
		StickerData sticker = findSticker(selectedId);
		try {
			float relX = touchX - sticker.originX;
			float relY = touchY - sticker.originY;

			float newX = sticker.position.x();
			float newY = sticker.position.y();

			// Stickers with xLocked keep their x value and those with yLocked keep their y value; when
			// both are set, nothing moves and toast 0 is shown.
			if (!sticker.xLocked) {
				newX = startX + relX;
				// Centre snapping only applies to x: within snapThreshold of centerX the sticker's
				// centre is put exactly on the line and snapped is set for the guide.
				if (sticker.centerSnap) {
					if (isNearCenter(newX)) {
						snapped = true;
						newX = centerX;
					} else {
						snapped = false;
					}
				}
			}

			if (!sticker.yLocked) {
				newY = startY + relY;
			}

			sticker.position.set(newX, newY);
			if (sticker.xLocked && sticker.yLocked) {
				showToast(0);
			}
			dirty = true;
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres a new sticker on the last composite and sizes it to fit half its width and height,
	 * resetting rotation. canvasWidth and canvasHeight are only set in getBitmap, so placement
	 * uses the background last composited.
	 */
	private void initSticker(StickerData sticker) {

		sticker.baseHeight = sticker.getRenderBitmap().getHeight();
		sticker.baseWidth = sticker.getRenderBitmap().getWidth();
		sticker.aspectRatio = sticker.baseWidth / sticker.baseHeight;
		sticker.rotation = 0;
		sticker.rawRotation = 0;

		float startX = canvasWidth;
		float startY = canvasHeight;
		startX /= 2f;
		startY /= 2f;


		sticker.scaleX = 1f;
		sticker.scaleY = 1f;

		// The factors divide the half-canvas width by the bitmap width and the half-canvas height
		// by the bitmap height; the smaller one is used, because the comparison is against scaleX
		// set from hFactor.
		float wFactor = (startX / sticker.baseWidth);
		// Canvas 1000x800 and bitmap 400x200 give wFactor 1.25 and hFactor 2.0; 2.0 is set first,
		// 1.25 is smaller and replaces it, for a 500x250 sticker.
		float hFactor = (startY / sticker.baseHeight);


		sticker.setUniformScale(hFactor);
		if (wFactor<sticker.scaleX) {
			sticker.setUniformScale(wFactor);
		}

		sticker.position.set(startX, startY);
	}

	/**
	 * Rescales by comparing this and the previous touch relative to the sticker centre, in bitmap
	 * pixels. Uniform stickers use straight distance: 100 px before and 120 px now multiply both
	 * scales by 1.2. Others compare each axis after turning the vectors into the sticker's
	 * unrotated frame, so dragging along its width changes only scaleX.
	 */
	private void scaleSticker(StickerData sticker){
		Dimensions touch = new Dimensions(touchX - offsetX, touchY - offsetY);
		Dimensions lastTouch = new Dimensions(this.lastTouch.x() - offsetX, this.lastTouch.y() - offsetY);

		Dimensions position = sticker.position;

		Dimensions touchLocal = Dimensions.minus(touch, position);
		Dimensions lastTouchLocal = Dimensions.minus(lastTouch, position);

		if (!sticker.sizeLocked) {
			if (sticker.uniformScale) {
				// Distance-based scale factor
				float currentDist = touchLocal.length();
				float lastDist = lastTouchLocal.length();
				// A previous distance or axis component of zero is skipped to avoid dividing by
				// zero.
				if (lastDist != 0) {
					float scaleFactor = currentDist / lastDist;
					sticker.scaleX *= scaleFactor;
					sticker.scaleY *= scaleFactor;

					dirty = true;
				}
			} else {
				// Axis-aligned scale in local (rotated) space
				Dimensions touchRotated = Dimensions.rotate(touchLocal,-sticker.rotation);
				Dimensions lastTouchRotated = Dimensions.rotate(lastTouchLocal,-sticker.rotation);

				if (lastTouchRotated.x() != 0) {
					sticker.scaleX *= (touchRotated.x() / lastTouchRotated.x());
				}
				if (lastTouchRotated.y() != 0) {
					sticker.scaleY *= (touchRotated.y() / lastTouchRotated.y());
				}
				dirty = true;
			}
		} else {
			showToast(2);
		}

		invalidate();
	}

	/**
	 * The new rotation is rawRotation minus the angle between the current and previous touch
	 * vectors around the sticker centre, so each move adds its small turn to the running total.
	 */
	private void rotateSticker(StickerData sticker){
		Dimensions touch = new Dimensions(touchX - offsetX, touchY - offsetY);
		Dimensions lastTouch = new Dimensions(this.lastTouch.x() - offsetX, this.lastTouch.y() - offsetY);

		Dimensions position = sticker.position;

		Dimensions touchLocal = Dimensions.minus(touch, position);
		Dimensions lastTouchLocal = Dimensions.minus(lastTouch, position);

		boolean magnetic = sticker.rotationSnap;

		if (!sticker.locked) {
			// Angle between vectors for rotation
			float deltaAngle = sticker.rawRotation - Dimensions.angleBetween(touchLocal, lastTouchLocal);

			StickerPose pose = snapRotation(deltaAngle);
			// Snapping only happens when the sticker's rotationSnap flag is set.
			if (pose.snapped && magnetic) {
				sticker.rotation = pose.angle;
				// rawRotation keeps the unsnapped total; holding the snapped angle there would
				// pull each later small turn back into the 3-degree window, so the sticker could
				// not leave a snap.
				sticker.rawRotation = deltaAngle;
			} else {
				sticker.rotation = deltaAngle;
				sticker.rawRotation = deltaAngle;
			}

			dirty = true;
		} else {
			showToast(1);
		}

		invalidate();
	}
	
	/**
	 * One flag per message id: 0 is the move of a sticker locked on both axes, 1 the locked
	 * rotation, 2 the locked size.
	 */
	private boolean[] toastShown = new boolean[]{false, false, false};
	
	/**
	 * Shows the message for an id at most once per five seconds: the flag is set at once and a
	 * background thread clears it after sleeping 5000 ms.
	 */
	private void showToast(int id) {
		if (!toastShown[id]) {
			toastShown[id] = true;
			String text = "";
			switch (id) {
				case 0:
					text = getContext().getString(StringRes.image_grouped);
					break;
				case 1:
					text = getContext().getString(StringRes.image_locked);
					break;
				case 2:
					text = getContext().getString(StringRes.image_no_resize);
					break;
				default:
					text = "";
					break;
			}


			Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

			Thread workingThread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
						toastShown[id] = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			workingThread.start();
		}
	}
	
	/**
	 * Builds a new ARGB_8888 composite the size of the background with stickers drawn on it, or
	 * returns null when there is no background. It also records the composite size that
	 * initSticker and centre snapping use.
	 */
	private Bitmap getBitmap(boolean showSelection) {
		Bitmap outBitmap = null;
		if (this.backBitmap != null) {
			Matrix matrix = new Matrix();
			Bitmap copyBitmap = Bitmap.createBitmap(this.backBitmap, 0, 0,
					this.backBitmap.getWidth(), this.backBitmap.getHeight(), matrix, true);

			backWidth = copyBitmap.getWidth();
			backHeight = copyBitmap.getHeight();

			outBitmap = Bitmap.createBitmap(backWidth, backHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outBitmap);
			canvas.drawBitmap(copyBitmap, 0, 0, null);
			
			
			canvasHeight = canvas.getHeight();
			canvasWidth = canvas.getWidth();

			canvasSize = canvasHeight;
			if (canvasWidth>canvasSize) {
				canvasSize = canvasWidth;
			}
			
			// showSelection adds the selection tint; export passes false.
			drawStickers(canvas, showSelection);

		}
		return outBitmap;
	}
	
	/**
	 * Fits the composite into the view minus padding and returns the target rectangle in view
	 * pixels. It sets scale to bitmap pixels per view pixel and the offsets from the rectangle's
	 * top-left, then refreshes the snap values.
	 */
	private Rect fitBitmapToView(Bitmap bitmap) {
		
		scale = 1f;
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		int widthMax = getWidth() - 2 * padding;
		int heightMax = getHeight() - 2 * padding;
		
		Rect screenRect = null;
		// Both sides fit: scale is the larger ratio, so the image grows until one side fills its
		// space; 490x390 in 980x780 gives 0.5 and a 980x780 rectangle, centred horizontally and
		// kept at the top.
		if ((bitmapWidth <= widthMax) && (bitmapHeight <= heightMax)) { // both width and height are smaller
			
			float widthRatio = (float)bitmapWidth / widthMax;
			float heightRatio = (float)bitmapHeight / heightMax;
			
			scale = widthRatio;
			if (heightRatio > widthRatio) {
				scale = heightRatio;
			}
			
			if (screenSizeGroup >= 3) {
				if (scale < 0.5f) {
					scale = 0.5f;
				} 
			}
			
			int width = (int) (bitmapWidth / scale);
			int extra = (widthMax - width) / 2;
			int xPos = padding + extra;
			int height = (int) (bitmapHeight / scale);
			int yPos = padding;
			
			screenRect = new Rect(xPos, yPos, xPos + width, yPos + height);
			
		} else if (bitmapHeight > heightMax) { // height is too large
			
			// Too tall: the height is fitted first. 1560x1560 in 980x780 gives scale 2.0, width
			// 780 and the rectangle (110,10)-(890,790); if the width still overflows, the width is
			// fitted instead at the top-left padding.
			float adjRatio = (float)bitmapHeight / heightMax;
			scale = adjRatio;
			int width = (int)((double)bitmapWidth / adjRatio);
			int extra = (widthMax - width) / 2;
			int xPos = padding + extra;

			if (width <= widthMax) {
				
				screenRect = new Rect(xPos, padding, xPos + width, padding + heightMax);
				
			} else {
				
				adjRatio = (float)bitmapWidth / widthMax;
				scale = adjRatio;
				int height = (int)((double)bitmapHeight / adjRatio);
				screenRect = new Rect(padding, padding, padding + widthMax, padding + height);
				
			}
			
		} else { // height is smaller then max height
			
			// Only the width overflows: it is fitted and the rectangle stays at the top.
			float adjRatio = (float)bitmapWidth / widthMax;
			scale = adjRatio;
			int height = (int)((double)bitmapHeight / adjRatio);
			screenRect = new Rect(padding, padding, padding + widthMax, padding + height);
			
		}

		// With the 1560x1560 example, offsetX is round(110 * 2) = 220 and offsetY is 20.
		offsetX = Math.round(screenRect.left * scale);
		offsetY = Math.round(screenRect.top * scale);

		updateSnapThreshold();
		
		return screenRect;
	}
	
	/**
	 * lineTolerance and rotateTolerance are converted to bitmap pixels with the current scale,
	 * while handleRadius stays in view pixels because isHandleHit compares it with raw view
	 * touches.
	 */
	private void updateTolerances(){
		lineTolerance = (int) Math.round((double) DisplayUtils.dpToPx(context, 35) * scale);
		handleRadius = DisplayUtils.dpToPx(context, 35);
		rotateTolerance = (int) Math.round((double) DisplayUtils.dpToPx(context, 80) * scale);
	}

	/**
	 * Both values are in bitmap pixels: centerX is half the composite width and the threshold is
	 * 5dp of view pixels times scale.
	 */
	private void updateSnapThreshold() {
		centerX = canvasWidth / 2f;
		snapThreshold = DisplayUtils.dpToPxPrecise(context, 5) * scale;
	}
	
	/**
	 * True when the raw view touch lies within half of handleRadius from the chosen corner, after
	 * the corner is mapped into view pixels.
	 */
	private boolean isHandleHit(StickerData sticker, int handle){
        // Radius for hit detection
        float hitRadius = handleRadius * 0.5f;

		Dimensions[] corners = Dimensions.corners(sticker.position, sticker.baseWidth, sticker.baseHeight, sticker.scaleX, sticker.scaleY, sticker.rotation);
		// Convert to view points
		Dimensions viewPoint = null;
		// Handle indices map to corners: 0 is bottom-right (scale), 1 is top-left (delete), 2 is
		// top-right (rotate) and 3 is bottom-left (flip), matching the bitmaps drawn in
		// drawHandles.
		switch (handle){
			case 0:
				viewPoint = toViewPoint(corners[2]);
				break;
			case 1:
				viewPoint = toViewPoint(corners[0]);
				break;
			case 2:
				viewPoint = toViewPoint(corners[1]);
				break;
			case 3:
				viewPoint = toViewPoint(corners[3]);
				break;
			default:
				return false;
		}
		float distance = distance(rawTouchX, rawTouchY, viewPoint.x(), viewPoint.y());

		if (distance <= hitRadius) {
            return true;
        }
        return false;
    }

	/**
	 * Hit-tests stickers and updates the selection. Mode 0, used on press, clears the selection
	 * when the press misses the selected sticker and all its handles, or re-anchors the drag when
	 * it hits that sticker. Mode 1, used on release, reselects the current sticker or, when none
	 * is selected, picks the one under the finger.
	 */
	private void selectStickerAt(int mode){
		float touchXModified = touchX - offsetX;
		float touchYModified = touchY - offsetY;

		Dimensions touch = new Dimensions(touchXModified, touchYModified);

		long prevId = selectedId;
		long currId = -1;
		// Walks the list in the order left by the last z-order sort, where index 0 is painted on
		// top, and stops at the first body hit: the top-right to bottom-left diagonal or either
		// triangle of the quad. Scale and rotate handle hits record the id but keep searching, so
		// a later sticker's hit replaces them.
		for (int i = 0; i < stickers.size(); i++) {
			StickerData sticker = (StickerData) stickers.get(i);
			if (sticker != null && sticker.getRenderBitmap() != null) {
				Dimensions[] corners = Dimensions.corners(sticker.position, sticker.baseWidth, sticker.baseHeight, sticker.scaleX, sticker.scaleY, sticker.rotation);
				// Check for line hit
				if (isOnSegment(corners[1], corners[3], touch)) {
					currId = sticker.timestamp;
					break;
				}
				// Check for triangle hit (assuming quad is two triangles)
				if (isPointInTriangle(corners[0], corners[1], corners[2], touch)){
					currId = sticker.timestamp;
					break;
				}
				if (isPointInTriangle(corners[0], corners[2], corners[3], touch)){
					currId = sticker.timestamp;
					break;
				}
				// Check for corner handle hits
				if (isHandleHit(sticker,0)){
					currId = sticker.timestamp;
				} else if (isHandleHit(sticker,2)){
					currId = sticker.timestamp;
				}
			}
		}

		// With a sticker selected, pressing another one clears the selection in mode 0, and the
		// release then selects the new one because prevId is -1 by then.
		if (mode == 1) {
            if (prevId > -1) {
                setSelectedStickerId(prevId);
                listener.onSelectionChanged(selectedId);
                invalidate();
            } else if (currId > -1) {
                setSelectedStickerId(currId);
                listener.onSelectionChanged(currId);
                invalidate();
            }
        } else {
            if (prevId > -1){
                if (prevId != currId) { // Another layer was touched (or nothing)
					StickerData sticker = findSticker(prevId);
					boolean scaleHit = isHandleHit(sticker,0);
					boolean deleteHit = isHandleHit(sticker,1);
					boolean rotateHit = isHandleHit(sticker,2);
					boolean flipHit = isHandleHit(sticker,3);
					if (!(scaleHit || deleteHit || rotateHit || flipHit)) { // No handle of the selected layer was touched
						selectedId = -1;
						listener.onSelectionChanged(selectedId);
                        invalidate();
                    }
                } else { // Same layer was touched
					// The drag origin moves to this touch, and startX was refreshed by
					// setSelectedStickerId on the last release, so the next move starts from the
					// sticker's current position.
					StickerData sticker = findSticker(prevId);
					sticker.originX = touchX;
					sticker.originY = touchY;
                }
            }
        }
	}
	
	/**
	 * Vertical line at centerX mapped to view x, spanning the composite's rectangle from top to
	 * bottom.
	 */
	private void drawCenterGuide(Canvas canvas, Rect targetRect) {
		Dimensions start = toViewPoint(new Dimensions(centerX, 0));
		Dimensions p1 = new Dimensions(start.x(), targetRect.top);
		Dimensions p2 = new Dimensions(start.x(), targetRect.bottom);
		canvas.drawLine(p1.x(), p1.y(), p2.x(), p2.y(), guidePaint);
	}
	
	/**
	 * Flips the mirrored flag and always saves a history state; an unknown id does nothing.
	 */
	public void toggleMirrored(long id){
		StickerData sticker = findSticker(id);
		if (sticker!=null){
			sticker.mirrored = !sticker.mirrored;

			saveState(true);
			invalidate();
		}
	}
	
	/**
	 * Linear search by id returning the first match, or null when no sticker has it.
	 */
	public StickerData findSticker(long id){
		StickerData hit = null;
		for (int i = 0; i < stickers.size(); i++) {
			StickerData sticker = (StickerData) stickers.get(i);
			if (sticker.timestamp==id) {
				hit = sticker;
				break;
			}
		}
		return hit;
	}
	
	/**
	 * Undo uses getPreviousState and redo uses getNextState; both replace the stickers list and
	 * the background, and clear the selection.
	 */
	public void undo() {

		HistoryState st = history.getPreviousState();
		if (st!=null){
			selectedId = -1;
			listener.onSelectionChanged(selectedId);
			stickers = st.stickers;
			backBitmap = st.bitmap;
			
			int count = history.getStateCount();
			listener.onHistoryChanged(count);
			
			invalidate();
		}
	}
	
	/**
	 * Removes the first sticker with the id, if any. With useUndo the selection is cleared, a
	 * state saved and the listener told; without it nothing else happens, which lets
	 * replaceSticker swap stickers in one history step.
	 */
	public void removeSticker(long id, boolean useUndo) {
		int del = -1;
		for (int i = 0; i < stickers.size(); i++) {
			StickerData sticker = (StickerData) stickers.get(i);
			if (sticker.timestamp==id) {
				del = i;
				break;
			}
		}
		if (del>-1){
			stickers.remove(del);
		}
		if (useUndo) {
			selectedId = -1;
			saveState(true);
			listener.onSelectionChanged(selectedId);
			invalidate();
		}
	}

	/**
	 * Builds a sticker from the new bitmap with a fresh id, places it with initSticker, then
	 * overwrites its rotation, scale, outline, mirroring, opacity and position with the old
	 * sticker's. Scale is copied as a factor, so a bitmap of another size shows at another size.
	 * The old sticker is removed and the new one added and selected.
	 */
	public StickerData replaceSticker(Bitmap newBitmap, long id, String assetName, String filePath, boolean useUndo){
		StickerData oldSticker = findSticker(id);
		StickerData newSticker = new StickerData();
		
		newSticker.setSourceBitmap(newBitmap);
		// The id comes from the millisecond clock, moved on past the last id given out.
		newSticker.timestamp = lastId = Math.max(System.currentTimeMillis(), lastId + 1);
		newSticker.name = assetName;
		newSticker.filePath = filePath;
		initSticker(newSticker);

		newSticker.rotation = oldSticker.rotation;
		newSticker.rawRotation = oldSticker.rawRotation;
		newSticker.scaleX = oldSticker.scaleX;
		newSticker.scaleY = oldSticker.scaleY;
		newSticker.outlineWidth = oldSticker.outlineWidth;
		newSticker.mirrored = oldSticker.mirrored;
		newSticker.opacityPercent = oldSticker.opacityPercent;
		
		newSticker.position.copyFrom(oldSticker.position);

		removeSticker(id, false);
		stickers.add(newSticker);
		setSelectedStickerId(newSticker.timestamp);
		if (useUndo) {
			saveState(true);
		}
		return newSticker;
	}

	/**
	 * forceSave true always records; false records only after a drag set dirty. Either way dirty
	 * is cleared and the listener gets the new state count.
	 */
	public void saveState(boolean forceSave) {
		if (this.dirty || forceSave) {
			dirty = false;
			history.addState(this.stickers, backBitmap);

			int count = history.getStateCount();
			listener.onHistoryChanged(count);
		}
	}
	
	public void redo() {

		HistoryState st = history.getNextState();
		if (st!=null){
			selectedId = -1;
			listener.onSelectionChanged(selectedId);
			stickers = st.stickers;
			backBitmap = st.bitmap;
			
			int count = history.getStateCount();
			listener.onHistoryChanged(count);
			invalidate();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!this.isInEditMode()) {
			
			// Each frame repaints the screen background, rebuilds the composite at full bitmap
			// size and scales it into targetRect.
			canvas.drawColor(getContext().getResources().getColor(ColorRes.screenBackground));

			// Tolerances are computed with the previous frame's scale and again after
			// fitBitmapToView has set this frame's scale.
			updateTolerances();
			Rect targetRect = null;
				
			Bitmap composite = getBitmap(true);
			if (composite != null) {

				targetRect = fitBitmapToView(composite);
				canvas.drawBitmap(composite, null, targetRect, stickerPaint);
				drawSelected(canvas, targetRect);
				updateTolerances();
			}

		} else {
			canvas.drawColor(Color.WHITE);
		}
	}
	
	/**
	 * Every event stores the first pointer's position both scaled into bitmap units and raw.
	 * getAction is used unmasked, so a second finger's down and up events carry other values and
	 * reach the default branch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchDownTime = System.currentTimeMillis();

		touchX = event.getX(0) * scale;
		touchY = event.getY(0) * scale;
		rawTouchX = event.getX(0);
		rawTouchY = event.getY(0);
		int eventAction = event.getAction();

		switch (eventAction) {


			case MotionEvent.ACTION_DOWN:

				snapped = false;
				selectStickerAt(0);
				break;

			// Release settles the selection with mode 1, ends the drag mode and saves a state only
			// if a drag set dirty; a delete or flip has already saved its own.
			case MotionEvent.ACTION_UP:
				snapped = false;
				if (selectedId > -1) {
					StickerData sticker = findSticker(selectedId);
					// Handle 1 deletes and handle 3 toggles on release, but only if the gesture
					// did not scale. Both removeSticker and toggleMirrored save a history state.
					if (this.isHandleHit(sticker,1)){
						if (dragMode != DRAGMODE_SCALE) {
							removeSticker(selectedId, true);
						}
					} else if (this.isHandleHit(sticker,3)){
						if (dragMode != DRAGMODE_SCALE) {
							toggleMirrored(selectedId);
						}
					}
				}
				selectStickerAt(1);
				dragMode = 0;
				saveState(false);
				break;

			// Moves only act on a selected sticker; once dragMode is set, later moves of the
			// gesture go straight to its handler.
			case MotionEvent.ACTION_MOVE:
				if (selectedId > -1) {
					StickerData sticker = findSticker(selectedId);

					if (dragMode == DRAGMODE_MOVE) {

						moveSticker();

					} else if (dragMode == DRAGMODE_SCALE) {

						scaleSticker(sticker);

					} else if (dragMode == DRAGMODE_ROTATE) {

						rotateSticker(sticker);

					} else {

						// First move of a gesture picks the mode: scale handle first, then rotate
						// handle. When rotation and size are both locked, touching the scale
						// handle only shows both messages.
						if (sticker.locked && sticker.sizeLocked) {
							boolean handleHit = isHandleHit(sticker,0);
							if (handleHit) {
								showToast(1);
								showToast(2);
							}
						} else {
							boolean handleHit = isHandleHit(sticker,0);
							if (handleHit) {
								dragMode = DRAGMODE_SCALE;
								scaleSticker(sticker);
							} else {
								handleHit = isHandleHit(sticker,2);
								if (handleHit) {
									dragMode = DRAGMODE_ROTATE;
									rotateSticker(sticker);
								}
							}
						}
						// Handles 1 and 3 act on release, so the sticker is not moved
						boolean handleHit = isHandleHit(sticker,1);
						if (handleHit) {
							dragMode = 3;
						}
						handleHit = isHandleHit(sticker,3);
						if (handleHit) {
							dragMode = 3;
						}
						// dragMode is still 0 unless a handle set it, so a plain touch, including
						// one on the scale handle of a fully locked sticker, becomes a move.
						if (dragMode<DRAGMODE_SCALE){
							dragMode = DRAGMODE_MOVE;
							moveSticker();
						}
					}
				}

				break;
			default:
				snapped = false;
				break;

		}
		// Stored after handling so the next move measures its change from this event.
		lastTouch = new Dimensions(touchX, touchY);
		touchUpTime = System.currentTimeMillis();
		touchDuration = touchUpTime - touchDownTime;
		return true;
	}
	
	/**
	 * Adds a sticker with a fresh id, centred and fitted by initSticker, and selects it, which
	 * anchors the drag at the current touch and assigns its z-order. useUndo saves a history
	 * state.
	 */
	public StickerData addSticker(Bitmap bitmap, String assetName, String filePath, boolean useUndo) {
		StickerData sticker = new StickerData();
		
		sticker.setSourceBitmap(bitmap);
		// Two stickers added in millisecond 1000 get ids 1000 and 1001.
		sticker.timestamp = lastId = Math.max(System.currentTimeMillis(), lastId + 1);
		sticker.name = assetName;
		sticker.filePath = filePath;
		
		initSticker(sticker);
		
		stickers.add(sticker);
		setSelectedStickerId(sticker.timestamp);
		
		if (useUndo) {
			saveState(true);
		}
		return sticker;
	}
	
	/**
	 * Setting a background always saves a history state, so undo can return to the previous
	 * background and its stickers.
	 */
	public void setBackBitmap(Bitmap bitmap) {
		this.backBitmap = bitmap;
		saveState(true);
	}
	

	public void setBlendViewListener(BlendListener blendEditListener) {
		this.listener = blendEditListener;
	}
	
	public boolean canRedo() {
		return history.canRedo();
	}
	
	public boolean canUndo() {
		return history.canUndo();
	}
	
	/**
	 * Selecting records the current touch as drag origin and the sticker's position as drag start
	 * for moveSticker, and has the sticker assign its z-order against the list. An id above -1 has
	 * to exist, since the sticker is read at once.
	 */
	public void setSelectedStickerId(long id) {

		this.selectedId = id;
		if (id > -1) {
			StickerData sticker = findSticker(id);

			sticker.originX = touchX;
			sticker.originY = touchY;
			startX = sticker.position.x();
			startY = sticker.position.y();

			sticker.assignZOrder(stickers);
		}
	}

	/**
	 * After a 100 ms pause on a background thread, recycles the background and handle bitmaps,
	 * releases each sticker's bitmaps, clears the history and sets the list and history to null.
	 */
	public void releaseResources() {
		Thread workingThread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				BitmapUtils.recycleBitmap(backBitmap);
				backBitmap = null;
				
				BitmapUtils.recycleBitmap(deleteHandle);
				deleteHandle = null;
				
				BitmapUtils.recycleBitmap(scaleHandle);
				scaleHandle = null;

				BitmapUtils.recycleBitmap(rotateHandle);
				rotateHandle = null;

				BitmapUtils.recycleBitmap(flipHandle);
				flipHandle = null;
				
				if (stickers!=null){
					for (int i = 0; i < stickers.size(); i++) {
						StickerData sticker = (StickerData) stickers.get(i);
						sticker.releaseBitmaps();
					}
					stickers = null;
				}
				
				if (history!=null){
					history.clear();
					history = null;
				}
			}
		});
		workingThread.start();
	}
	
	public Bitmap getBackBitmap() {
		return this.backBitmap;
	}

	/**
	 * Returns a new composite at full bitmap resolution, without handles, guides or selection
	 * tint; it is null when there is no background.
	 */
	public Bitmap getBitmapForExport() {
		return getBitmap(false);
	}

	/**
	 * Returns the live list rather than a copy, so changes to it act on the view directly.
	 */
	public ArrayList<StickerData> getStickerArray() {
		return stickers;
	}

}
