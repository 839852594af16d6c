/*
 * Removes the background from a picture using the ML Kit selfie segmenter. segment copies the
 * input into a mutable ARGB_8888 bitmap and runs the segmenter in single-image mode. On success,
 * it hands the mask to applyThreshold, which clears background pixels on a new thread and passes
 * the edited copy to the listener. Failures reach the listener through onError, and the input
 * bitmap is never modified.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;

public class ImageMasker {
    private Segmenter segmenter;

    Listener listener;

    public interface Listener{
        void onError(Exception e);
        void onResult(Bitmap bitmap);
    }

    public ImageMasker(Listener listener) {
        this.listener = listener;
    }
    /**
     * Reads one float per pixel, in row order, from the buffer's current position. The value is
     * inverted: a raw 0.2 gives a background intensity of 204, which clears the pixel at threshold
     * 128, while a raw 0.8 gives 51 and keeps the pixel.
     */
    private void applyThreshold(final ByteBuffer maskBuffer, final int maskWidth, final int maskHeight,
                                final Bitmap bitmap, final int threshold){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                for (int y = 0; y < maskHeight; y++) {
                    for (int x = 0; x < maskWidth; x++) {
                        float rawFloatValue = maskBuffer.getFloat();
                        float backgroundIntensity = (1f - rawFloatValue) * 255;
                        if (backgroundIntensity >= threshold) {
                            bitmap.setPixel(x, y, Color.TRANSPARENT);
                        }
                    }
                }
                // onResult runs on this worker thread, not on the thread that called segment.
                if (listener != null){
                    listener.onResult(bitmap);
                }
            }
        })).start();
    }
    public void segment(Bitmap inputBitmap, int threshold) {
        SelfieSegmenterOptions options =
                new SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE).build();

        // A new segmenter client is created on every call and stored in the field.
        segmenter = Segmentation.getClient(options);

        final Bitmap bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        segmenter.process(image).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // A failed task has no result; the failure listener reports it.
                if (!task.isSuccessful()) {
                    return;
                }
                SegmentationMask mask = (SegmentationMask) task.getResult();
                // The threshold and the bitmap are captured from the segment call, and the mask is
                // handed over, so each request keeps its own values.
                applyThreshold(mask.getBuffer(), mask.getWidth(), mask.getHeight(), bitmap, threshold);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (listener != null){
                    listener.onError(e);
                }
            }
        });

    }
}
