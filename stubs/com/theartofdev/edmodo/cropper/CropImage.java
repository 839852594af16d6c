// Stand-in for the image cropper library com.theartofdev.edmodo.cropper (not served by any registry):
// the entry point that starts the crop screen, reads its result and cuts a bitmap to an oval.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {

    /** Request code of every crop screen started by {@link ActivityBuilder#start}. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Launch mode that hands the cropped file to the sticker listener and keeps the screen open. */
    static final int MODE_STICKER = 2;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_OPTIONS = "com.theartofdev.edmodo.cropper.OPTIONS";
    static final String EXTRA_RESULT = "com.theartofdev.edmodo.cropper.RESULT";

    private CropImage() {
    }

    /** Starts building a crop of the image at the given file:// or content:// Uri. */
    public static ActivityBuilder activity(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return new ActivityBuilder(uri);
    }

    /** The result that the crop screen put into its result Intent, or null if there is none. */
    @SuppressWarnings("deprecation")
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        data.setExtrasClassLoader(ActivityResult.class.getClassLoader());
        return data.getParcelableExtra(EXTRA_RESULT);
    }

    /**
     * Returns a new ARGB bitmap of the same size in which everything outside the oval inscribed in
     * the bitmap's bounds is transparent. The given bitmap is left as it is.
     */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** Collects the crop screen settings; every setter returns the builder. */
    public static final class ActivityBuilder {

        private final Uri source;
        private final CropImageOptions options = new CropImageOptions();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            options.cropShape = cropShape;
            return this;
        }

        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            options.scaleType = scaleType;
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.outputCompressFormat = format;
            return this;
        }

        /** When true the crop window keeps a 1:1 aspect ratio. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /** Largest zoom factor that auto zoom may reach; at least 1. */
        public ActivityBuilder setMaxZoom(int maxZoom) {
            if (maxZoom < 1) {
                throw new IllegalArgumentException("maxZoom must be at least 1");
            }
            options.maxZoom = maxZoom;
            return this;
        }

        /** When true the view zooms in on a small crop window and out on a large one. */
        public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
            options.autoZoomEnabled = autoZoomEnabled;
            return this;
        }

        /** Fraction (0 to 0.5) of the image left outside the first crop window on each side. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            if (ratio < 0f || ratio >= 0.5f) {
                throw new IllegalArgumentException("ratio must be in [0, 0.5)");
            }
            options.initialCropWindowPaddingRatio = ratio;
            return this;
        }

        /** Shows or hides the rotate button. */
        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            options.allowRotation = allowRotation;
            return this;
        }

        /** Clockwise rotation in degrees applied to the image when it is loaded. */
        public ActivityBuilder setInitialRotation(int degrees) {
            options.initialRotation = ((degrees % 360) + 360) % 360;
            return this;
        }

        /** Text colour of the screen's buttons. */
        public ActivityBuilder setActivityMenuIconColor(int color) {
            options.activityMenuIconColor = color;
            return this;
        }

        /** Colour of the crop window's corner marks. */
        public ActivityBuilder setBorderCornerColor(int color) {
            options.borderCornerColor = color;
            return this;
        }

        /**
         * Opens the crop screen with startActivityForResult and request code 203. Mode 0 returns
         * the crop to the caller; mode 2 hands it to the sticker listener instead.
         */
        public void start(Activity activity, int mode) {
            options.mode = mode;
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_OPTIONS, options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What the crop screen returns: the file:// Uri of the cropped image. */
    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {

        ActivityResult(Uri uri) {
            super(uri);
        }

        private ActivityResult(Parcel in) {
            super(Uri.CREATOR.createFromParcel(in));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            Uri.writeToParcel(dest, getUri());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
