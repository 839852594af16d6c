/*
 * Static helpers that decode images from content URIs or files at a reduced sample size, read EXIF
 * rotation and MIME type, scale, rotate, flip and crop bitmaps, test for transparency, and recycle
 * bitmaps either now or after a delay. Both decode methods first read only the image bounds, pass
 * them to calculateInSampleSize, and then decode again with the chosen power-of-two sample size.
 * Most methods return a new bitmap and leave the input intact; decodeSampledFile recycles its
 * intermediate decode, and the recycle helpers free bitmaps the caller passes in.
 */
package app.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class BitmapUtils {

    /**
     * Halves both dimensions together and doubles the sample level until both fit within reqSize.
     * For 4000 by 3000 with reqSize 1000, this goes to 2000 by 1500 at level 2, then to 1000 by
     * 750 at level 4, which is returned. If no level fits within 100 halvings, it falls back to 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int width = options.outWidth;
        int height = options.outHeight;

        int dimension = width;
        int remainingDimension = height;

        int sampleLevel = 1;
        for (int i = 1; i <= 100; i++) {
            if (dimension <= reqSize && remainingDimension <= reqSize) return sampleLevel;
            dimension /= 2;
            remainingDimension /= 2;
            sampleLevel *= 2;
        }

        return 1;
    }

    /**
     * Fills the whole bitmap with the color, then clears a rounded rectangle with the same bounds,
     * so the color remains only in the corner areas outside the rounded edge. Returns null for a
     * non-positive width or height, or for a radius that is not above zero; that test also rejects
     * NaN.
     */
    public static Bitmap createRoundedRect(int width, int height, int color, float radius){
        if (width <= 0 || height <= 0 || !(radius > 0)){
            return null;
        }
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        c.drawRect(0f, 0f, width, height, paint);
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
        c.drawRoundRect(new RectF(0f, 0f, width, height), radius, radius, clearPaint);
        return b;
    }

    /**
     * Returns the tightest crop around pixels with nonzero alpha, or null when every pixel is
     * fully transparent.
     */
    public static Bitmap cropTransparent(Bitmap bitmap){
        // The bounds start inverted, with the start past the last pixel and the max at -1, so the
        // first visible pixel sets all four.
        int startX = bitmap.getWidth();
        int startY = bitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < bitmap.getHeight(); y++){
            for (int x = 0; x < bitmap.getWidth(); x++){
                int alpha = (bitmap.getPixel(x, y) >> 24) & 0xFF;
                if (alpha > 0){  // visible pixel
                    if (x < startX){
                        startX = x;
                    }
                    if (x > maxX){
                        maxX = x;
                    }
                    if (y < startY){
                        startY = y;
                    }
                    if (y > maxY){
                        maxY = y;
                    }
                }
            }
        }
        // The bounds stay inverted only when no pixel had nonzero alpha.
        if (maxX < startX || maxY < startY){
            return null;
        }
        // The bounds are inclusive, hence the +1: visible pixels spanning x 3 to 7 give a width of
        // 5.
        return Bitmap.createBitmap(bitmap, startX, startY, (maxX - startX)+1, (maxY - startY)+1);
    }
    /**
     * Decodes only the image header and returns the part of the reported MIME type after the
     * slash, for example png from image/png. It returns null when the stream cannot be opened or
     * read, when no type is reported, or when the type has no slash.
     */
    public static String getMimeSubtype(Context context, Uri imageUri){

        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth, outHeight and outMimeType
        // without allocating pixels.
        options.inJustDecodeBounds = true;

        Exception exception = null;

        try (InputStream inputStream = cr.openInputStream(imageUri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e){
            exception = e;
            e.printStackTrace();
        }
        if (exception != null){
            return null;
        }
        String mimeType = options.outMimeType;
        if (mimeType != null){
            String[] mimeInfo = mimeType.split("/");
            if (mimeInfo.length > 1){
                return mimeInfo[1];
            } else{
                return null;
            }
        }
        return null;
    }

    public static int getMaxDimension(Bitmap bitmap){
        if (bitmap != null){
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > height){
                return width;
            } else {
                return height;
            }
        }
        return 0;
    }

    /**
     * The vector's intrinsic size is divided by shrinkFactor using integer division, so a 48 by 48
     * vector with a factor of 2 renders at 24 by 24. Setting the drawable bounds to the canvas
     * size makes the vector draw scaled to fit.
     */
    public static Bitmap vectorToBitmap(Context context, int vectorResource, int shrinkFactor){
        VectorDrawable vectorDrawable = (VectorDrawable) ContextCompat.getDrawable(context, vectorResource);
        Bitmap b = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth() / shrinkFactor,
                vectorDrawable.getIntrinsicHeight() / shrinkFactor,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        vectorDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
        vectorDrawable.draw(c);
        return b;
    }
    /**
     * Returns null when the URI cannot be opened or decoded; failures are printed, not thrown.
     */
    public static Bitmap decodeSampledUri(Context context, Uri uri, int reqSize) {
        InputStream imageStream = null;
        Bitmap bitmap = null;
        try {
            imageStream = context.getContentResolver().openInputStream(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            int sampleSize = calculateInSampleSize(options, reqSize);
            // The bounds pass consumes the stream, so it is closed and the URI is opened again for
            // the full decode.
            imageStream.close();
            imageStream = context.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (imageStream != null){
                try {
                    imageStream.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    /**
     * Scales so the longer side becomes maxSize while keeping the aspect ratio, and it upscales as
     * well as downscales. For 4000 by 3000 with maxSize 1000, the factor is 0.25 and the result is
     * 1000 by 750. A null input gives a null output.
     */
    public static Bitmap scaleLongSide(Bitmap source, int maxSize){
        Bitmap output = null;
        if (source != null){
            float scaledWidth;
            float scaledHeight;
            float scaleFactor;

            float width = source.getWidth();
            float height = source.getHeight();

            if (width > height){
                scaleFactor = maxSize / width;
            } else {
                scaleFactor = maxSize / height;
            }
            scaledWidth = Math.round(scaleFactor * width);
            scaledHeight = Math.round(scaleFactor * height);

            output = scaleMatrix(source, (int) scaledWidth, (int) scaledHeight);
        }
        return output;
    }
    public static Bitmap scaleMatrix(Bitmap bitmap, int newWidth, int newHeight){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // When the size is unchanged, the method still returns a new immutable copy, so callers
        // always receive a bitmap distinct from the input.
        if (width == newWidth && height == newHeight){
            return bitmap.copy(bitmap.getConfig(), false);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }
    /**
     * Uses the same sizing as scaleLongSide, but the result is drawn through drawScaled onto a new
     * ARGB_8888 bitmap with bitmap filtering.
     */
    public static Bitmap scaleKeepAspect(Bitmap source, int newSize){
        Bitmap output = null;
        if (source != null){
            float scaledWidth;
            float scaledHeight;
            float scaleFactor;

            float width = source.getWidth();
            float height = source.getHeight();

            if (width > height){
                scaleFactor = newSize / width;
            } else {
                scaleFactor = newSize / height;
            }
            scaledWidth = Math.round(scaleFactor * width);
            scaledHeight = Math.round(scaleFactor * height);

            output = drawScaled(source, (int) scaledWidth, (int) scaledHeight);
        }
        return output;
    }
    public static Bitmap drawScaled(Bitmap src, int targetWidth, int targetHeight){
        Bitmap dest = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        float scaleX = (float) targetWidth / src.getWidth();
        float scaleY = (float) targetHeight / src.getHeight();
        // The source is drawn with its center at the destination center, and the matrix scales
        // about that same point. Its left edge, at pivotX minus half its width, therefore maps to
        // the destination's left edge, and the scaled source covers the destination.
        float pivotX = targetWidth / 2f;
        float pivotY = targetHeight / 2f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(dest);
        canvas.setMatrix(scaleMatrix);

        canvas.drawBitmap(src, pivotX - src.getWidth() / 2, pivotY - src.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }
    /**
     * Samples during decoding as decodeSampledUri does, then rotates by rotationAngle degrees.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledFile(String imageFilePath, int rotationAngle, int reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFilePath, options);

        int sampleSize = calculateInSampleSize(options, reqSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, options);

        if (bitmap != null && rotationAngle != 0){
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotationAngle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
            // The unrotated decode is recycled once the rotated copy exists, so only the returned
            // bitmap stays alive.
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }
    public static boolean hasTransparentPixels(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Copies every pixel into one array that all band tasks read and none write.
        int[] all = new int[width * height];
        bitmap.getPixels(all, 0, width, 0, 0, width, height);

        final int availableProcessors = Runtime.getRuntime().availableProcessors();

        // Splits the columns into one band per available processor, and the last band also takes
        // the remainder. Width 1000 on 3 processors gives bands of 333, 333 and 334 columns. With
        // fewer columns than processors, the band width is 0 and the last band covers the whole
        // image.
        int sectionWidth = width / availableProcessors;

        List sectionFutures = new ArrayList<Future<Boolean>>(availableProcessors);

        for (int i = 0; i < availableProcessors; i++) {
            final int start = i * sectionWidth;
            final int end = i == availableProcessors - 1 ? width : start + sectionWidth;
            Callable<Boolean> task = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (int y = 0; y < height; y++) {
                        for (int x = start; x < end; x++) {
                            // The unsigned shift leaves the alpha byte; any value below 255,
                            // whether partly or fully transparent, counts.
                            if ((all[y * width + x] >>> 24) < 255) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            // Creates a new single-thread executor for each band and shuts it down once the band's
            // task is in, so its thread ends when the task does.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future future = executor.submit(task);
            executor.shutdown();
            sectionFutures.add(future);
        }
        try {
            // Futures are checked in submission order, and the method returns at the first band
            // that reports a non-opaque pixel. An interrupt or a task failure is printed and
            // yields false.
            for (Object futureObj : sectionFutures){
                Future<Boolean> future = (Future<Boolean>) futureObj;
                Boolean hasTransparent = future.get();
                if (hasTransparent){
                    return true;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean isPng(Context context, Uri uri){
        String mime = getMimeSubtype(context, uri);
        return mime != null && mime.equals("png");
    }
    public static Bitmap flipHorizontal(Bitmap bitmap){
        if (bitmap != null){
            Matrix matrix = new Matrix();
            // Scaling x by -1 about the center mirrors the image left to right within the same
            // bounds. A null input gives a null output.
            matrix.postScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return null;
    }
    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Normal, missing, mirrored or
     * transposed orientations give 0, and so does any read failure.
     */
    public static int getExifRotation(Context context, Uri uri){
        InputStream inputStream = null;
        int rotation = 0;
        try{
            inputStream = context.getContentResolver().openInputStream(uri);
            ExifInterface ei = new ExifInterface(inputStream);

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
            return rotation;
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            if (inputStream != null){
                try{
                    inputStream.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Recycles every bitmap in the list on a new thread after delayMillis. An interrupt during the
     * wait ends the sleep early, and recycling goes ahead. Each element must be a non-null Bitmap,
     * and none may be used once recycled. A null or empty list starts no thread.
     */
    public static void recycleAllDelayed(ArrayList bitmaps, long delayMillis){
        if (bitmaps != null && bitmaps.size() > 0){
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < bitmaps.size(); i++){
                        Bitmap b = (Bitmap) bitmaps.get(i);
                        b.recycle();
                    }
                }
            })).start();
        }
    }
    /**
     * A single-bitmap form of recycleAllDelayed, with the same wait and interrupt behavior; a null
     * bitmap starts no thread.
     */
    public static void recycleDelayed(Bitmap bitmap, long delayMillis){
        if (bitmap != null){
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bitmap.recycle();
                }
            })).start();
        }
    }
    public static void recycleBitmap(Bitmap bitmap){
        if (bitmap != null){
            bitmap.recycle();
        }
    }
    /**
     * Only a rotation above zero is applied; zero or a negative angle returns the same bitmap
     * object, not a copy.
     */
    public static Bitmap rotate(Bitmap bitmap, float rotation){
        if (rotation > 0f){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
