/*
 * Produces a finished image by decoding the source within a size limit, drawing it onto a new
 * ARGB_8888 bitmap and painting the stickers over it in z-order. generate() runs the steps:
 * loadBaseBitmap fills the result field, then drawStickers gives each sticker its own transform,
 * opacity and optional faded edge from addStrokeBorder. getMaxTextureSize picks the 1024 or 2048
 * limit, which also sets the position scale returned by getScale. The returned bitmap belongs to
 * the caller, while result is held until recycleResult.
 */
package app.blend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import app.image.BitmapUtils;
import app.image.ImageSizeTier;
import app.media.Preferences;

import sticker.Dimensions;

import java.util.ArrayList;
import java.util.Collections;

public class BlendImageGenerator {

	/**
	 * The caller's list itself, which drawStickers sorts in place, so its order has changed after
	 * generate().
	 */
	private ArrayList stickers;
	private Bitmap result;
	private String sourcePath;
	private int sourceIndex;
	private Paint paint;
	private Context context;

	public BlendImageGenerator(String sourcePath, int sourceIndex, ArrayList stickers, Context context) {
		this.sourcePath = sourcePath;
		this.sourceIndex = sourceIndex;
		this.stickers = stickers;
		this.context = context;
	}

	/**
	 * Draws the lowest zOrder first so that higher ones end up on top; a sticker whose file fails
	 * to decode is skipped.
	 */
	private void drawStickers(Canvas dstCanvas) {
		float sizeRatio = getScale();

		// define the drawing
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// The comparator puts the highest zOrder first, which is why the loop below walks the list
		// backwards.
		Collections.sort(stickers, StickerData.ZORDER_COMPARATOR);

		for (int i = stickers.size() - 1; i >= 0; i--) {

			Log.i("BlendImageGenerator", "drawStickers i: " + i);

			StickerData stickerData = (StickerData) stickers.get(i);
			if (stickerData == null) continue;
			Log.i("BlendImageGenerator", "stickerData != null");

			Bitmap stickerBitmap = loadStickerBitmap(stickerData);
			if (stickerBitmap == null) continue;
			Log.i("BlendImageGenerator", "stickerBitmap != null");

			float stickerSizeRatio = 1f;
			float baseSize = stickerData.baseWidth;
			float stickerSize = stickerBitmap.getWidth();

			float decodedRatio = stickerSize / baseSize;
			// Doubles a sticker decoded near its base width when drawing at the 2048 limit.
			// Example: baseWidth 300 and decoded width 300 give ratio 1, so it is drawn at twice
			// its scale; decoded width 600 gives 2 and keeps a factor of 1.
			if (sizeRatio > 1.9f && decodedRatio < 1.9f) {
				stickerSizeRatio = 2f;
			}

			Matrix transformMatrix = new Matrix();
			transformMatrix.reset();
			// Moving the bitmap centre to the origin first makes the scale and rotation act about
			// the sticker's centre, and the last translate then puts that centre at the scaled
			// position.
			transformMatrix.postTranslate(-stickerBitmap.getWidth() / 2.0f, -stickerBitmap.getHeight() / 2.0f);
			transformMatrix.postScale(stickerData.scaleX * stickerSizeRatio, stickerData.scaleY * stickerSizeRatio);
			transformMatrix.postRotate(Dimensions.toDegrees(stickerData.rotation));
			float stickerPosX = stickerData.position.x() * sizeRatio;
			float stickerPosY = stickerData.position.y() * sizeRatio;
			transformMatrix.postTranslate(stickerPosX, stickerPosY);

			// Opacity goes through the shared paint and is set back to 255 after the draw so it
			// does not carry over to the next sticker.
			paint.setAlpha(stickerData.getAlpha());

			Bitmap stickerBitmapRender = addStrokeBorder(stickerData, stickerBitmap);
			dstCanvas.drawBitmap(stickerBitmapRender, transformMatrix, paint);

			paint.setAlpha(255);
		}
	}

	private int getMaxTextureSize() {
		int textureMaxSize = 2048;
		if (ImageSizeTier.getSizeTier() <= 1) {
			textureMaxSize = 1024;
		}
		int qualityMode = Preferences.getQualityMode(context);
		if (qualityMode == 0) {
			textureMaxSize = 1024;
		}

		return textureMaxSize;
	}

	private Bitmap loadStickerBitmap(StickerData stickerData) {
		int textureMaxSize = getMaxTextureSize();

		Bitmap stickerBitmap = BitmapUtils.decodeSampledFile(stickerData.filePath, 0, textureMaxSize);

		// A mirrored sticker is flipped horizontally, the same as getRenderBitmap does.
		if (stickerBitmap != null && stickerData.mirrored) {
			stickerBitmap = BitmapUtils.flipHorizontal(stickerBitmap);
		}

		return stickerBitmap;
	}

	// Erases a blurred band along the bitmap edges; the band width is a percentage of half the long side.
	private Bitmap addStrokeBorder(StickerData stickerData, Bitmap stickerBitmap) {
		Bitmap workBitmap = stickerBitmap;

		// With an outlineWidth of 0 or less the input bitmap itself is returned; otherwise a new
		// bitmap is returned and the input is not drawn on.
		if (stickerData.outlineWidth > 0) {
			Matrix transformMatrix = new Matrix();
			Bitmap outlineBitmap = Bitmap.createBitmap(workBitmap, 0, 0, workBitmap.getWidth(), workBitmap.getHeight(), transformMatrix, true);

			int width = outlineBitmap.getWidth();
			int height = outlineBitmap.getHeight();

			int longSide;
			if (height > width) {
				longSide = height;
			} else {
				longSide = width;
			}

			Bitmap stickerOutlineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			stickerOutlineBitmap.setHasAlpha(true);
			Canvas outlineBmpCanvas = new Canvas(stickerOutlineBitmap);

			outlineBmpCanvas.drawBitmap(outlineBitmap, 0f, 0f, null);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);

			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setColor(Color.RED);
			paint.setDither(true);
			paint.setStrokeJoin(Paint.Join.BEVEL);

			// Example: a 400x200 bitmap with outlineWidth 10 gives longSide 400, a stroke of 200 *
			// 0.1 = 20 px and a blur radius of about 6.7; each stroke is centred on an edge line,
			// so about half of it falls inside the bitmap.
			float strokeWidth = longSide/2f * (stickerData.outlineWidth / 100f);

			paint.setAntiAlias(true);
			paint.setStrokeWidth(strokeWidth);

			paint.setMaskFilter(new BlurMaskFilter(strokeWidth / 3f, BlurMaskFilter.Blur.NORMAL));
			outlineBmpCanvas.drawLine(0, 0, width, 0, paint);
			outlineBmpCanvas.drawLine(0, 0, 0, height, paint);
			outlineBmpCanvas.drawLine(0, height, width, height, paint);
			outlineBmpCanvas.drawLine(width, 0, width, height, paint);

			workBitmap = stickerOutlineBitmap;
		}

		return workBitmap;
	}

	/**
	 * Decodes with twice the limit as bound, scales the long side down to the limit and recycles
	 * the intermediate decode; a failed decode leaves result null.
	 */
	private void loadBaseBitmap() {
		int textureMaxSize = getMaxTextureSize();

		Bitmap bitmap = BitmapUtils.decodeSampledFile(sourcePath, 0, textureMaxSize * 2);

		Bitmap resizedBitmap = null;
		if (bitmap != null) {
			resizedBitmap = BitmapUtils.scaleLongSide(bitmap, textureMaxSize);
			bitmap.recycle();
			bitmap = null;
		}
		result = resizedBitmap;
	}

	public void recycleResult() {
		if (result != null) {
			result.recycle();
			result = null;
		}
	}

	public Bitmap generate() {
		loadBaseBitmap();

		Bitmap dstBitmap = null;
		if (result != null) {
			Matrix matrix = new Matrix();
			Bitmap backgroundBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);

			dstBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas dstCanvas = new Canvas(dstBitmap);
			dstCanvas.drawBitmap(backgroundBitmap, 0f, 0f, null);

			drawStickers(dstCanvas);
		}

		return dstBitmap;
	}

	private float getScale() {
		float sizeRatio = 1;
		if (getMaxTextureSize() > 1024) {
			sizeRatio = 2;
		}
		return sizeRatio;
	}
}
