/*
 * Fills the static label fields of StringConstants from string resources resolved through the
 * given activity, so the values follow that activity's resources at call time and must be loaded
 * again to pick up different ones.
 */
package sticker;

import android.app.Activity;

import constants.StringConstants;
import res.StringRes;

public abstract class CombineLineStore {

    /**
     * Some resources feed two fields: seventhLabelText sets both freeRatioLabel and freeLabel, and
     * fourthLabelText sets both okLabel and confirmLabel, so changing one of those resources
     * changes both labels.
     */
    public static void loadStrings(Activity activity){StringConstants.backLabel = activity.getString(StringRes.firstLabelText);
        StringConstants.rotateLabel = activity.getString(StringRes.thirdLabelText);
        StringConstants.nextLabel = activity.getString(StringRes.secondLabelText);
        // Fields are assigned one after another, so an exception from getString leaves earlier
        // fields set and later ones unchanged.
        StringConstants.ratio2x3Label = activity.getString(StringRes.fourteenthLabelText);
        StringConstants.ratio5x4Label = activity.getString(StringRes.fifteenthLabelText);
        StringConstants.ratio4x5Label = activity.getString(StringRes.sixteenthLabelText);
        StringConstants.okLabel =  activity.getString(StringRes.fourthLabelText);
        StringConstants.cropHintLabel = activity.getString(StringRes.fifthLabelText);
        StringConstants.cropTitleLabel = activity.getString(StringRes.sixthLabelText);
        StringConstants.freeRatioLabel = activity.getString(StringRes.seventhLabelText);
        StringConstants.ratio16x9Label = activity.getString(StringRes.eighthLabelText);
        StringConstants.ratio9x16Label = activity.getString(StringRes.ninthLabelText);
        StringConstants.ratio1x1Label = activity.getString(StringRes.tenthLabelText);
        StringConstants.ratio3x4Label = activity.getString(StringRes.eleventhLabelText);
        StringConstants.ratio4x3Label = activity.getString(StringRes.twelfthLabelText);
        StringConstants.ratio3x2Label = activity.getString(StringRes.thirteenthLabelText);
        StringConstants.freeLabel = activity.getString(StringRes.seventhLabelText);
        StringConstants.confirmLabel = activity.getString(StringRes.fourthLabelText);
        StringConstants.circleLabel = activity.getString(StringRes.nineteenthLabelText);

    }
}
