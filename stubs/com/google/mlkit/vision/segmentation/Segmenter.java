// Stand-in for ML Kit selfie segmentation (its model is not served here): a segmenter, made by
// Segmentation.getClient. process() works on a background thread and completes the returned Task
// (listeners without an executor run on the main thread). close() frees the worker; process()
// after close() gives a failed Task.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface Segmenter extends Closeable {
    Task<SegmentationMask> process(InputImage image);

    @Override
    void close();
}
