/*
 * Static String slots for cropper button texts and ratio labels; each is null until some code
 * assigns it.
 */
package com.obletix.addons;

public class LocalizedStringsCropper {
    public static String next, back, ok, rotateLower, openRatio, cropImage;
    public static String cropAsMuch;

    //Ratios
    public static String ratio43, ratio169, ratio11, ratio34, ratio916, ratioCircle, ratioEllipse;

}
