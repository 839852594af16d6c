/*
 * Pairs a bitmap with its file name, display name, rotation and quality. The constructor stores
 * the rotation and keeps a copy of the bitmap turned by that angle, and rotateImageRight turns it
 * a further 90 degrees, recycling the previous bitmap. getShortName builds an uppercase name of at
 * most 40 characters once and caches it.
 */
package com.obletix.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.obletix.help.GraficniHelper;
import com.obletix.help.TextHelper;

public class BitmapWithString {
	
	public int quality = 0;

	private int rotation = 0;
	public String fileName;
	private String displayName;
	private String shortName;
	public Bitmap bitmapData;
	

	public BitmapWithString(Bitmap bitmapData, String fileName,
			String displayName, int rotation, int quality) {
		this.fileName = fileName;
		this.displayName = displayName;
		this.rotation = rotation;
		this.bitmapData = GraficniHelper.rotateBitmap(bitmapData, (float) rotation);
		this.quality = quality;
	}
	
	public int getRotation() {
		return rotation;
	}

	public String getShortName() {
		if (shortName != null) {
			return shortName;
		} else {
			shortName = TextHelper.getStringMaxLenght(displayName, 40)
					.toUpperCase();
		}
		return shortName;
	}
	
	public int rotateImageRight(){
		Bitmap rotated = GraficniHelper.rotateBitmap(bitmapData, 90);
		// The old bitmap is recycled only after the rotated copy exists, because the rotation
		// reads from it.
		bitmapData.recycle();
		bitmapData = rotated;
		
		// Keeps the angle below 360 when it starts in that range: 270 + 90 gives 0.
		rotation = (rotation + 90) % 360;
		Log.i("BitmapWithString", "new rotation: " + rotation);
		return rotation;
	}

	
}
