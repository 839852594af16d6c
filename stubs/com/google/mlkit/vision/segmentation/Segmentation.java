// Stand-in for ML Kit selfie segmentation (its model is not served here): the entry point.
// The stand-in segments by a plain colour rule instead of a model:
//  - the background colour is the mean colour of the image's opaque border pixels (the outermost
//    rows and columns; pixels with alpha 0 are left out of the mean);
//  - a pixel's foreground confidence is its RGB distance from that background colour divided by
//    FULL_CONFIDENCE_DISTANCE (0 for the same colour, 1 at or beyond that distance), times its
//    alpha / 255, so fully transparent pixels are 0;
//  - if the border has no opaque pixel, the confidence is alpha / 255 alone.
// The input is first turned upright by its rotation, so the mask matches the upright image.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class Segmentation {
    /** RGB distance (0..441) at and beyond which a pixel is fully foreground. */
    static final float FULL_CONFIDENCE_DISTANCE = 96f;

    private Segmentation() {
    }

    public static Segmenter getClient(SelfieSegmenterOptions options) {
        return new RuleSegmenter();
    }

    /** The plain rule above, on one bitmap. */
    static SegmentationMask segment(Bitmap source, int rotationDegrees) {
        Bitmap bitmap = source;
        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long sumR = 0, sumG = 0, sumB = 0, count = 0;
        for (int y = 0; y < height; y++) {
            boolean borderRow = y == 0 || y == height - 1;
            for (int x = 0; x < width; x++) {
                if (!borderRow && x != 0 && x != width - 1) {
                    continue;
                }
                int c = pixels[y * width + x];
                if ((c >>> 24) == 0) {
                    continue;
                }
                sumR += (c >> 16) & 0xFF;
                sumG += (c >> 8) & 0xFF;
                sumB += c & 0xFF;
                count++;
            }
        }
        boolean hasBackground = count > 0;
        float bgR = hasBackground ? (float) sumR / count : 0f;
        float bgG = hasBackground ? (float) sumG / count : 0f;
        float bgB = hasBackground ? (float) sumB / count : 0f;

        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        FloatBuffer floats = buffer.asFloatBuffer();
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float alpha = (c >>> 24) / 255f;
            float confidence;
            if (!hasBackground) {
                confidence = alpha;
            } else {
                float dr = ((c >> 16) & 0xFF) - bgR;
                float dg = ((c >> 8) & 0xFF) - bgG;
                float db = (c & 0xFF) - bgB;
                float distance = (float) Math.sqrt(dr * dr + dg * dg + db * db);
                confidence = Math.min(1f, distance / FULL_CONFIDENCE_DISTANCE) * alpha;
            }
            floats.put(i, confidence);
        }
        buffer.rewind();
        return new SegmentationMask(buffer, width, height);
    }

    private static final class RuleSegmenter implements Segmenter {
        private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "segmenter");
                thread.setDaemon(true);
                return thread;
            }
        });

        @Override
        public Task<SegmentationMask> process(final InputImage image) {
            final TaskCompletionSource<SegmentationMask> source = new TaskCompletionSource<>();
            try {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            source.setResult(segment(image.getBitmapInternal(), image.getRotationDegrees()));
                        } catch (Exception e) {
                            source.setException(e);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                return Tasks.forException(new IllegalStateException("The segmenter is closed.", e));
            }
            return source.getTask();
        }

        @Override
        public void close() {
            worker.shutdown();
        }
    }
}
