// Stand-in for ML Kit selfie segmentation (its model is not served here): the result of
// Segmenter.process, one float per pixel, row by row, in native byte order: the confidence (0..1)
// that the pixel is foreground. Same size as the (upright) input image.
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;

public class SegmentationMask {
    private final ByteBuffer buffer;
    private final int width;
    private final int height;

    SegmentationMask(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
