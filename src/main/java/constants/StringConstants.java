package constants;

/**
 * The cropper screen's texts, in the app's language; CombineLineStore fills them before each crop.
 */
public abstract class StringConstants {
    public static String firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel, sixthLabel, seventhLabel;
    public static String eighthLabel, ninthLabel, tenthLabel, eleventhLabel, twelfthLabel, thirteenthLabel;
    public static String fourteenthLabel, fifteenthLabel, sixteenthLabel, seventeenthLabel, eighteenthLabel, nineteenthLabel;
}
