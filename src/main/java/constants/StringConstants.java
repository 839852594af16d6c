package constants;

/**
 * The cropper screen's texts, in the app's language; CombineLineStore fills them before each crop.
 */
public abstract class StringConstants {
    public static String backLabel, nextLabel, rotateLabel, okLabel, cropHintLabel, cropTitleLabel, freeRatioLabel;
    public static String ratio16x9Label, ratio9x16Label, ratio1x1Label, ratio3x4Label, ratio4x3Label, ratio3x2Label;
    public static String ratio2x3Label, ratio5x4Label, ratio4x5Label, freeLabel, confirmLabel, circleLabel;
}
