/*
 * Represents one image in the combine list: its Uri, display name, a small preview bitmap, a
 * lazily decoded full bitmap, a rotation in degrees and a size level that sets the decode limit.
 * Bitmaps the item replaces are recycled, so the item owns its previewBitmap and fullBitmap.
 * loadFullBitmap caches its result, so a new rotation or size level takes effect only after
 * recycleFullBitmap. Items sort by sortKey, and hasTransparency feeds the PNG choice in
 * CombineCache.
 */
package app.combine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.image.BitmapUtils;
import app.image.ImageSizeTier;

import app.media.MediaUtils;
import app.media.Preferences;

import com.obletix.combiner.CombineEditorActivity;

import res.StringRes;

import dialog.ChoiceDialog2;

import java.io.InputStream;

public class CombineItem implements Comparable {
    public String name;
    public Uri uri;
    public Bitmap previewBitmap;
    private Bitmap fullBitmap;
    /**
     * Degrees; rotateClockwise keeps it in 0 to 270 in steps of 90.
     */
    public int rotation = 0;
    /**
     * One step of undo for rotateClockwise.
     */
    private int savedRotation = 0;
    public int maxDimension = 0;
    /**
     * Index into the sample sizes offered for this uri; decodeSizeLimit turns it into a decode
     * limit.
     */
    public int sizeLevel = 0;
    public Integer sortKey = 0;
    public boolean selected = false;
    /**
     * Set once an image has been saved or shared. This field is static, so it is shared by all
     * items.
     */
    public static boolean savedOrShared;
    public boolean hasTransparency = false;
    private String customName;

    /**
     * Sets hasTransparency when the full bitmap has transparent pixels. It is not set by
     * loadPreview. Without a full bitmap it stays false.
     */
    public void updateTransparency() {
        hasTransparency = false;
        if (fullBitmap != null) {
            hasTransparency = BitmapUtils.hasTransparentPixels(fullBitmap);
        }
    }

    public void showSizeChooser(final Activity activity) {
        try {
            String originalStr = activity.getString(StringRes.sizeOriginal);
            String mediumStr = activity.getString(StringRes.sizeMedium);
            String maxQualityStr = activity.getString(StringRes.sizeMaxQuality);
            String[] optionsFull = new String[]{originalStr, mediumStr, maxQualityStr};

            // The number of sample sizes caps how many of the three labels are offered.
            int[] fileSizesInMb = MediaUtils.getSampleSizes(uri, activity);

            int sizeTier = ImageSizeTier.getSizeTier();
            int sizes = fileSizesInMb.length;
            // lower tiers only offer the first size
            if (sizeTier <= 2) {
                sizes = 1;
            }

            CharSequence[] options = new CharSequence[sizes];
            for (int i=0; i<sizes; i++) {
                options[i] = optionsFull[i];
            }

            // sizeLevel is the preselected choice; the listener casts activity to
            // CombineEditorActivity, so the activity passed in must be one.
            ChoiceDialog2 dialog = new ChoiceDialog2(activity, sizes, sizeLevel, new ChoiceDialog2.QualityDialogListener() {
                @Override
                public void qualityChanged(int newLevel, boolean applyToAll) {
                    sizeLevel = newLevel;
                    CombineEditorActivity combineEditorActivity = (CombineEditorActivity) activity;
                    if (applyToAll) {
                        combineEditorActivity.applyQualityLevel(newLevel);
                    } else {
                        combineEditorActivity.notifyDataSetChanged();
                        combineEditorActivity.saveImageList();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next loadFullBitmap decodes again, with the current rotation and size level.
     */
    public void recycleFullBitmap() {
        if (fullBitmap != null) {
            fullBitmap.recycle();
            fullBitmap = null;
        }
    }

    /**
     * Decodes once and caches; on failure it returns null and fullBitmap stays null, so a later
     * call tries again.
     */
    public Bitmap loadFullBitmap(Context context) {
        if (fullBitmap == null) {
            try {
                int maxShortSide = decodeSizeLimit();
                Bitmap bitmapSample = MediaUtils.decodeSampled(uri, maxShortSide, context);

                if (rotation != 0) {
                    Bitmap bitmap = BitmapUtils.rotate(bitmapSample, rotation);
                    // Once rotated, the sample is recycled and replaced by the rotated result.
                    bitmapSample.recycle();
                    bitmapSample = bitmap;
                }

                fullBitmap = bitmapSample;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fullBitmap;
    }

    @Override
    public int compareTo(Object another) {
        CombineItem otherComparable = (CombineItem) another;
        return compareSortKey(otherComparable);
    }

    public int compareSortKey(CombineItem otherComparable) {
        return sortKey.compareTo(otherComparable.sortKey);
    }

    public String getDisplayName() {
        String displayName = name;
        if (customName != null) {
            displayName = customName;
        }
        return displayName;
    }

    /**
     * Same decode as loadPreview, but the bitmap goes to the caller and the item keeps nothing;
     * null on failure.
     */
    public Bitmap loadThumbnail(Context context) {
        Bitmap sizedBitmap = null;
        try {
            Bitmap sampledBmp = MediaUtils.decodeSampled(uri, 128, context);
            if (sampledBmp == null) {
                return null;
            }

            if (rotation != 0) {
                Bitmap rotatedBmp = BitmapUtils.rotate(sampledBmp, rotation);
                sampledBmp.recycle();
                sampledBmp = rotatedBmp;
            }
            sizedBitmap = sampledBmp;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sizedBitmap;
    }

    public boolean loadPreview(Context context) {
        boolean bitmapLoaded = false;

        // The old preview is recycled only after the new one is ready, so a failed load leaves the
        // current preview in place.
        Bitmap oldPreviewBitmap = previewBitmap;

        try {
            Bitmap sampledBmp = MediaUtils.decodeSampled(uri, 128, context);
            if (sampledBmp == null) {
                return false;
            }

            if (rotation != 0) {
                Bitmap rotatedBmp = BitmapUtils.rotate(sampledBmp, rotation);
                sampledBmp.recycle();
                sampledBmp = rotatedBmp;
            }
            previewBitmap = sampledBmp;
            bitmapLoaded = true;

            if (oldPreviewBitmap != null) {
                oldPreviewBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmapLoaded;
    }

    /**
     * Reads only the image bounds, via inJustDecodeBounds, to set maxDimension to the longer side,
     * e.g. 3000 by 4000 gives 4000. Then sizeLevel is 0 below tier 3, otherwise
     * settingsDefaultQuality when given or else the quality preference, clamped to the last sample
     * index; e.g. a default of 2 with two sample sizes gives 1.
     */
    public void readDimensions(Context context, Integer settingsDefaultQuality) {
        BitmapFactory.Options optionsReadSize = new BitmapFactory.Options();
        optionsReadSize.inJustDecodeBounds = true;
        InputStream inputStreamReSize;
        try {
            inputStreamReSize = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStreamReSize, null, optionsReadSize);
            int width = optionsReadSize.outWidth;
            int height = optionsReadSize.outHeight;
            maxDimension = width;
            if (height>width) {
                maxDimension = height;
            }
            inputStreamReSize.close();

            int sizeTier = ImageSizeTier.getSizeTier();
            int[] fileSizesInMb = MediaUtils.getSampleSizes(uri, context);
            int defaultSizeLevel = Preferences.getQualityMode(context);
            sizeLevel = 0;
            if (sizeTier >= 3) {
                Integer defaultQuality = defaultSizeLevel;
                if (settingsDefaultQuality!=null) {
                    defaultQuality = settingsDefaultQuality;
                }
                sizeLevel = defaultQuality;

                // this value mustn't be greater than the list size. Correct the value if it gets out of range
                if (fileSizesInMb.length-1 < sizeLevel) {
                    sizeLevel = fileSizesInMb.length-1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes ownership of resultBitmap and recycles the previous preview.
     */
    public void setPreview(Context context, Bitmap resultBitmap) {
        Bitmap oldBmp = previewBitmap;
        previewBitmap = resultBitmap;
        if (oldBmp != null) {
            oldBmp.recycle();
        }
    }

    /**
     * Advances 90 degrees and wraps, e.g. 270 becomes 0; the prior value is kept for
     * restoreRotation, which undoes only the latest step.
     */
    public int rotateClockwise(Context context) {
        savedRotation = rotation;
        rotation = (rotation + 90) % 360;
        return rotation;
    }

    public void restoreRotation(Context context) {
        rotation = savedRotation;
    }

    /**
     * sizeLevel 1 gives 2048, 2 gives 8192 and any other value 1024, passed to decodeSampled as
     * maxShortSide.
     */
    private int decodeSizeLimit() {
        int maxShortSide = 1024;
        if (sizeLevel == 1) {
            maxShortSide = 2048;
        } else if (sizeLevel == 2) {
            maxShortSide = 8192;
        }
        return maxShortSide;
    }

    /**
     * Lowers settingsSizeLevel to the last index of the available sample sizes, e.g. 2 with two
     * sizes gives 1; values already in range are kept. If the lookup fails the array is empty, the
     * limit is -1 and sizeLevel ends at -1, which decodeSizeLimit maps to 1024.
     */
    public void clampSizeLevel(Context context, int settingsSizeLevel) {
        int[] fileSizesInMb = new int[0];
        try {
            fileSizesInMb = MediaUtils.getSampleSizes(uri, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int listIndex = fileSizesInMb.length-1;
        while(settingsSizeLevel > listIndex) {
            settingsSizeLevel--;
        }
        sizeLevel = settingsSizeLevel;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }
}
