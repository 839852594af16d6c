package sticker;

import android.app.Activity;

import constants.StringConstants;
import res.StringRes;

public abstract class CombineLineStore {

    /**
     * Copies localized strings into the static StringConstants fields. Call this before those
     * fields are read. Each call overwrites every field with the text for the Activity's current
     * configuration.
     */
    public static void loadStrings(Activity activity){StringConstants.firstLabel = activity.getString(StringRes.firstLabelText);
        StringConstants.thirdLabel = activity.getString(StringRes.thirdLabelText);
        StringConstants.secondLabel = activity.getString(StringRes.secondLabelText);
        StringConstants.fourteenthLabel = activity.getString(StringRes.fourteenthLabelText);
        StringConstants.fifteenthLabel = activity.getString(StringRes.fifteenthLabelText);
        StringConstants.sixteenthLabel = activity.getString(StringRes.sixteenthLabelText);
        StringConstants.fourthLabel =  activity.getString(StringRes.fourthLabelText);
        StringConstants.fifthLabel = activity.getString(StringRes.fifthLabelText);
        StringConstants.sixthLabel = activity.getString(StringRes.sixthLabelText);
        StringConstants.seventhLabel = activity.getString(StringRes.seventhLabelText);
        StringConstants.eighthLabel = activity.getString(StringRes.eighthLabelText);
        StringConstants.ninthLabel = activity.getString(StringRes.ninthLabelText);
        StringConstants.tenthLabel = activity.getString(StringRes.tenthLabelText);
        StringConstants.eleventhLabel = activity.getString(StringRes.eleventhLabelText);
        StringConstants.twelfthLabel = activity.getString(StringRes.twelfthLabelText);
        StringConstants.thirteenthLabel = activity.getString(StringRes.thirteenthLabelText);
        StringConstants.seventeenthLabel = activity.getString(StringRes.seventhLabelText);
        StringConstants.eighteenthLabel = activity.getString(StringRes.fourthLabelText);
        StringConstants.nineteenthLabel = activity.getString(StringRes.nineteenthLabelText);

    }
}
