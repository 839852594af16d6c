/*
 * Copies localized labels from the activity's string resources into static fields of
 * LocalizedStringsCropper. The fields keep these values until they are assigned again, so each
 * call overwrites them with the texts for the current activity's resources.
 */
package com.obletix.data;

import android.app.Activity;

import com.obletix.addons.LocalizedStringsCropper;
import com.obletix.imagecombiner.R;

public class LibraryHelper {

	public static void prepareDataForCropper(Activity activity) {

		LocalizedStringsCropper.back = activity.getString(R.string.back);
		LocalizedStringsCropper.next = activity.getString(R.string.nextStep);
		LocalizedStringsCropper.rotateLower = activity.getString(R.string.rotateLower);
		LocalizedStringsCropper.ok = activity.getString(R.string.Ok);

		LocalizedStringsCropper.cropAsMuch = activity.getString(R.string.cropAsMuch);
		LocalizedStringsCropper.cropImage = activity.getString(R.string.cropImage);
		LocalizedStringsCropper.openRatio = activity.getString(R.string.openRatio);
        LocalizedStringsCropper.ratio169 = activity.getString(R.string.ratio169);
        LocalizedStringsCropper.ratio916 = activity.getString(R.string.ratio916);
        LocalizedStringsCropper.ratio11 = activity.getString(R.string.ratio11);
        LocalizedStringsCropper.ratio34 = activity.getString(R.string.ratio34);
        LocalizedStringsCropper.ratio43 = activity.getString(R.string.ratio43);

        // The circle and ellipse labels have no strings of their own here: circle takes the 1:1
        // ratio text and ellipse takes the open-ratio text.
        LocalizedStringsCropper.ratioCircle = activity.getString(R.string.ratio11);
        LocalizedStringsCropper.ratioEllipse = activity.getString(R.string.openRatio);

	}
}
