// Stand-in for ML Kit selfie segmentation (its model is not served here): options of the
// segmenter. The stand-in's plain rule (see Segmentation) is the same in both modes.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
    /** For a stream of camera frames (the default). */
    public static final int STREAM_MODE = 1;
    /** For single, unrelated images. */
    public static final int SINGLE_IMAGE_MODE = 2;

    private final int detectorMode;

    private SelfieSegmenterOptions(int detectorMode) {
        this.detectorMode = detectorMode;
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions(detectorMode);
        }
    }
}
