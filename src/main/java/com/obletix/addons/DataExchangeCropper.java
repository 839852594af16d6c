/*
 * Static slots shared through the class itself: a listener that receives a custom sticker's image
 * Uri together with a flag for closing the cropper, and the boolean finishCropOnResume, which
 * starts false.
 */
package com.obletix.addons;

import android.net.Uri;

public class DataExchangeCropper {

    public interface CustomStickerListener {
        public void customStickerAdded(Uri imageUri, boolean closeCropper);
    }

    public static CustomStickerListener customStickerListener;


    public static boolean finishCropOnResume;

}
