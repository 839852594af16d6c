// Stand-in for the image cropper library com.theartofdev.edmodo.cropper (not served by any registry):
// the settings that the builder collects and hands to the crop screen.
package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Crop screen settings. Travels inside the launch Intent, so it is Parcelable.
 */
class CropImageOptions implements Parcelable {

    CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
    CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    CropImageView.ScaleType scaleType = CropImageView.ScaleType.FIT_CENTER;
    Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    boolean fixAspectRatio;
    int maxZoom = 4;
    boolean autoZoomEnabled = true;
    float initialCropWindowPaddingRatio = 0.1f;
    boolean allowRotation = true;
    int initialRotation;
    /** 0 means not set: the buttons keep their default text colour. */
    int activityMenuIconColor;
    int borderCornerColor = Color.WHITE;
    /** 0 returns the result to the caller; CropImage.MODE_STICKER hands it to the sticker listener. */
    int mode;

    CropImageOptions() {
    }

    private CropImageOptions(Parcel in) {
        guidelines = CropImageView.Guidelines.values()[in.readInt()];
        cropShape = CropImageView.CropShape.values()[in.readInt()];
        scaleType = CropImageView.ScaleType.values()[in.readInt()];
        outputCompressFormat = Bitmap.CompressFormat.valueOf(in.readString());
        fixAspectRatio = in.readInt() != 0;
        maxZoom = in.readInt();
        autoZoomEnabled = in.readInt() != 0;
        initialCropWindowPaddingRatio = in.readFloat();
        allowRotation = in.readInt() != 0;
        initialRotation = in.readInt();
        activityMenuIconColor = in.readInt();
        borderCornerColor = in.readInt();
        mode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(guidelines.ordinal());
        dest.writeInt(cropShape.ordinal());
        dest.writeInt(scaleType.ordinal());
        dest.writeString(outputCompressFormat.name());
        dest.writeInt(fixAspectRatio ? 1 : 0);
        dest.writeInt(maxZoom);
        dest.writeInt(autoZoomEnabled ? 1 : 0);
        dest.writeFloat(initialCropWindowPaddingRatio);
        dest.writeInt(allowRotation ? 1 : 0);
        dest.writeInt(initialRotation);
        dest.writeInt(activityMenuIconColor);
        dest.writeInt(borderCornerColor);
        dest.writeInt(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
