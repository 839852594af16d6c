/*
 * Holds the saved settings of one collage: its id, file name, line and border colors, line width,
 * border percent and a map of per-image state keyed by Integer, all set once by the constructor.
 */
package com.obletix.collage.data;

import androidx.annotation.Keep;

import java.util.HashMap;

@Keep
public class CollageStoreData {

    public int collageId;
    public String fileName;
    public int lineColor;
    public int borderColor;

    public int lineWidth;
    public HashMap<Integer, CollageStoreImage> imagesMap;
    public int borderPercent;

    public CollageStoreData(int collageId, String fileName, int lineColor, int borderColor, int lineWidth, HashMap<Integer, CollageStoreImage> imagesMap, int borderPercent) {
        this.collageId = collageId;
        this.fileName = fileName;
        this.lineColor = lineColor;
        this.borderColor = borderColor;
        this.lineWidth = lineWidth;
        // The caller's map is stored as given, so later changes to it are seen here.
        this.imagesMap = imagesMap;
        this.borderPercent = borderPercent;
    }

}
