/*
 * Holds one image's saved placement in a collage: its file name, a reset vector, scale, angle and
 * position, all public and assigned directly from the constructor arguments.
 */
package com.obletix.collage.data;

import androidx.annotation.Keep;

import com.obletix.data.VectorStore;

@Keep
public class CollageStoreImage {

    public String fileName;
    public  VectorStore resetVector;
    public float scale;
    public float angle;
    public VectorStore position;

    public CollageStoreImage(String fileName, VectorStore resetVector, float scale, float angle, VectorStore position) {
        this.fileName = fileName;
        this.resetVector = resetVector;
        this.scale = scale;
        this.angle = angle;
        this.position = position;
    }


}
