/*
 * Represents one image in the combine list: its source Uri, its names, a rotation in degrees, a
 * quality level that sets the maximum decoded edge, and a sortKey used for ordering. Bitmaps come
 * at three levels: a fresh one per getBitmap call, one kept by getCachedBitmap until
 * clearCachedBitmap, and 128-pixel thumbnails. Rotation is applied after decoding. Quality is
 * clamped to the number of options IntentHelper.getQualityOptions3 reports for the Uri.
 */
package com.obletix.combiner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obletix.dialogs.QualityDialog;
import com.obletix.graphics.ImageHelper;
import com.obletix.graphics.RenderHelper;
import com.obletix.help.IntentHelper;
import com.obletix.help.SettingsHelper;
import com.obletix.imagecombiner.R;

import java.io.InputStream;

public class CombineImageData implements Comparable<CombineImageData>{
	
	public Uri uriToLoadBitmap;
	public Bitmap thumbnail;
	public String displayName;
	public int rotation = 0;
	private int lastRotation = 0;

	public int imageSize = 0;
	public int quality = 0;
	public Integer sortKey = 0;
	public static boolean hasCombinedImageBeenSavedShared;
	private Bitmap cachedBitmap;

	public boolean wasCropped = false;
	
	private String displayNameUi;
	
	/**
	 * Quality 1 gives 2048, quality 2 gives 8192, and 0 or any other value (including negatives)
	 * gives 1024.
	 */
	private int getMaxSizeForQuality() {
				
		int maxEdgePixels = 1024;
		if (quality == 2) {
			maxEdgePixels = 8192;
		}
		else if (quality == 1) {
			maxEdgePixels = 2048;
		}

		return maxEdgePixels;
	}
	
	/**
	 * The dialog lists as many labels as there are quality options only when
	 * RenderHelper.getQualityLevel() exceeds 2; otherwise it offers only the first, low, option.
	 * The listener casts activity to CombineEditorActivity, so it must be shown from that
	 * activity. Any exception is printed and no dialog appears.
	 */
	public void chooseQaulity(final Activity activity) {
		try {
			String lowRes = activity.getString(R.string.low);
			String highRes = activity.getString(R.string.high);
			String nativeRes = activity.getString(R.string.nativeExp);
				
			CharSequence[] modeFull = new CharSequence[3];
			modeFull[0] = lowRes;
			modeFull[1] = highRes;
			modeFull[2] = nativeRes;
			
			int[] qualityOptions = IntentHelper.getQualityOptions3(uriToLoadBitmap, activity);
			int maxQuality = 1;
			if (RenderHelper.getQualityLevel() > 2) {
				maxQuality = qualityOptions.length;
			}

			CharSequence[] modeSmall = new CharSequence[maxQuality];

			for (int i = 0; i < modeSmall.length; i++) {
				modeSmall[i] = modeFull[i];
			}
			
			QualityDialog.QualityDialogListener modeListener = new QualityDialog.QualityDialogListener() {
				@Override
				public void qualityChanged(int quality, boolean forAll) {
					CombineImageData.this.quality = quality;
					CombineEditorActivity combineEditorActivity = (CombineEditorActivity)activity;
					if (forAll) {
						combineEditorActivity.changeQualityToAllImages(quality);
					}
					else {
						combineEditorActivity.refreshList02();
						combineEditorActivity.saveListToCacheInBackground();
					}
				}
			};
			QualityDialog dialog = new QualityDialog(activity, modeSmall.length, quality, modeListener);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * After rotation or quality changes, this must be called before getCachedBitmap will decode a
	 * new bitmap.
	 */
	public void clearCachedBitmap() {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	public int compareTo(CombineImageData tempData) {
		return this.sortKey.compareTo(tempData.sortKey);
	}
	
	/**
	 * Each call decodes a new bitmap that the caller owns. Returns null if decoding or rotation
	 * throws.
	 */
	public Bitmap getBitmap(Context activity) {
		Bitmap out = null;
		try {
			int maxEdgePixels = getMaxSizeForQuality();

			Bitmap preview = IntentHelper.getBitmapPreviewFromUri(uriToLoadBitmap, maxEdgePixels, activity);
			if (rotation != 0) {
				Bitmap rotPreview = ImageHelper.rotateBitmap(preview, rotation);
				// The unrotated source is recycled once the rotated copy exists, so only one
				// bitmap is returned.
				preview.recycle();
				preview = rotPreview;
			}
			
			out = preview;
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return out;
	}

	public Bitmap getCachedBitmap(Context activity) {
		// Decodes only once; later calls return the same bitmap even after rotation or quality
		// changes. If decoding fails, the field stays null and the next call retries.
		if (cachedBitmap == null) {
			try {
				int maxEdgePixels = getMaxSizeForQuality();

				Bitmap preview = IntentHelper.getBitmapPreviewFromUri(uriToLoadBitmap, maxEdgePixels, activity);
				if (rotation != 0) {
					Bitmap rotPreview = ImageHelper.rotateBitmap(preview, rotation);
					preview.recycle();
					preview = rotPreview;
				}
				
				cachedBitmap = preview;
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		return cachedBitmap;
	}

	public String getDisplayNameUi() {
		return displayNameUi == null ? displayName : displayNameUi;
	}

	/**
	 * Like makeThumnbnail, but it returns the 128-pixel bitmap to the caller instead of storing
	 * it.
	 */
	public Bitmap getThumnbnail(Context activity) {
		Bitmap out = null;
		try {
			int maxEdgePixels = 128;
			
			Bitmap preview = IntentHelper.getBitmapPreviewFromUri(uriToLoadBitmap, maxEdgePixels, activity);
			if (preview == null) {
				return null;
			}
			
			if (rotation != 0) {
				Bitmap rotPreview = ImageHelper.rotateBitmap(preview, rotation);
				preview.recycle();
				preview = rotPreview;
			}

			out = preview;

		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return out;
	}

	public boolean makeThumnbnail(Context activity) {
		boolean ret = false;
		// The previous thumbnail is recycled only after a new one is assigned, so on failure the
		// old thumbnail stays usable.
		Bitmap tempBm = thumbnail;
		try {
			int maxEdgePixels = 128;
			
			Bitmap preview = IntentHelper.getBitmapPreviewFromUri(uriToLoadBitmap, maxEdgePixels, activity);
			if (preview == null) {
				return false;
			}
			
			if (rotation != 0) {
				Bitmap rotPreview = ImageHelper.rotateBitmap(preview, rotation);
				preview.recycle();
				preview = rotPreview;
			}

			thumbnail = preview;
			ret = true;
			if (tempBm != null) {
				tempBm.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return ret;
	}
	
	public void readSizeSetQuality(Context activity, Integer lastQuality) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true; 

			InputStream is = activity.getContentResolver().openInputStream(uriToLoadBitmap);
			BitmapFactory.decodeStream(is, null, options);
			
			
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			// imageSize is the longer edge; for example, 3000×4000 gives 4000.
			imageSize = imageWidth;
			if (imageHeight > imageWidth) {
				imageSize = imageHeight;
			}
			is.close();
			
			int maxQuality = RenderHelper.getQualityLevel();
			int[] qualityOptions = IntentHelper.getQualityOptions3(uriToLoadBitmap, activity);
			int queryQuality = SettingsHelper.getDefaultQuality(activity);
			// Quality stays 0 unless the render level is at least 3. In that case lastQuality wins
			// over the saved default, and the result is capped at the last option index; for
			// example, lastQuality 2 with two options gives 1.
			quality = 0;

			if (maxQuality >= 3) {
				quality = queryQuality;
				if (lastQuality != null) {
					quality = lastQuality;
				}
				if ((qualityOptions.length - 1) < quality) {
					quality = qualityOptions.length - 1;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The old thumbnail is recycled, so callers must not keep using it.
	 */
	public void replaceThumbnail(Context activity, Bitmap newThumb) {
		Bitmap tempBm = thumbnail;
		thumbnail = newThumb;
		if (tempBm != null) {
			tempBm.recycle();
		}
	}

	public void revertRotation(Context activity) {
		// Only one step is remembered, so calling this twice does not go back further.
		rotation = lastRotation;
	}
	
	public int rotateImageRight(Context activity) {
		lastRotation = rotation;
		// Steps through 0, 90, 180 and 270 and wraps: 270 + 90 = 360, and 360 % 360 = 0.
		rotation = (rotation + 90) % 360;
		return rotation;
	}

	public void setDisplayNameUi(String displayNameUi) {
		this.displayNameUi = displayNameUi;		
	}

	public void tryToChangeQuality(Context ctx, int wantQuality) {
		int maxQuality = 0;

		int[] qualityOptions = new int[0];
		try {
			qualityOptions = IntentHelper.getQualityOptions3(uriToLoadBitmap, ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the lookup throws, the array stays empty, maxQuality becomes -1, and the loop below
		// lowers quality to -1.
		maxQuality = qualityOptions.length - 1;
		
		int newQuality = wantQuality;
		// Lowers the request to the highest available level; for example, wantQuality 2 with two
		// options gives 1.
		while(newQuality > maxQuality) {
			newQuality--;
		}
		
		quality = newQuality;
	}


	public void tryToChangeQuality_OLD(Context ctx, int wantQuality) {
		int maxQuality = 0;

		int[] qualityOptions = new int[0];
		try {
			qualityOptions = IntentHelper.getQualityOptions3(uriToLoadBitmap, ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		maxQuality = qualityOptions.length - 1;
		
		// Unlike tryToChangeQuality, a request above the maximum leaves quality unchanged.
		if (wantQuality <= maxQuality) {
			quality = wantQuality;			
		}
	}
	

}
