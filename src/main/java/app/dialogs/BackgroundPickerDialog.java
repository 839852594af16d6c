/*
 * Shows a modal dialog where the user picks a background color and one of nine aspect ratios, then
 * passes both to a BackgroundSelectListener when OK is pressed. open makes a one-shot instance and
 * calls showDialog, which inflates the layout, finds the views and links four inputs to the color
 * held by the ColorPickerView: dragging the picker, tapping one of four swatches, typing six hex
 * digits, and pressing Done or Enter. Each input moves the preview square and the picker, and OK
 * reports the picker's value. The chosen ratio index lives in a static field, so it carries over
 * to the next dialog opened in the same process.
 */
package app.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.media.DialogHelper;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.obletix.view.ColorRoundedRectView;
import listeners.BackgroundSelectListener;
import res.ColorRes;
import res.StringRes;
import res.ViewIds;
import res.LayoutIds;

public class BackgroundPickerDialog implements ColorPickerView.OnColorChangedListener {

    private View dialogView;
    private EditText hexInput;
    private ColorPickerView colorPicker;
    private ColorRoundedRectView previewView;
    /**
     * Filled in showDialog from four fixed view ids; its length of four also sets how many entries
     * of swatchColors are read.
     */
    ColorRoundedRectView[] swatches = new ColorRoundedRectView[4];

    private final Activity activity;
    private final int initialColor;
    private final BackgroundSelectListener callback;
    /**
     * Set to initialColor in showDialog before the picker is seeded; the OK button reads the
     * picker, not this field.
     */
    private int currentColor;

    private final String title;
    /**
     * Must hold at least four colors, one per swatch in order; swatches[i] is painted with
     * swatchColors[i].
     */
    private int[] swatchColors;

    /**
     * Background colors for the selected and the other ratio images, read from resources in
     * initViews before any image is styled.
     */
    private int selectedTint;
    private int unselectedTint;

    /**
     * Static, so every instance shares it and it outlives each dialog; it starts at 2, the 3:2
     * entry of ratios, and changes only when a ratio image is tapped, even if that dialog is then
     * cancelled.
     */
    private static int selectedRatioIndex = 2;

    /**
     * Indexed in the same order as the ratio images in initViews; the entry at selectedRatioIndex
     * is what OK passes on, e.g. index 1 gives 16/9, about 1.778, and index 6 gives 9/16 = 0.5625.
     */
    private static final float[] ratios = {
            4.0f / 3.0f,          //0
            16.0f / 9.0f,         //1
            3.0f / 2.0f,          //2
            5.0f / 4.0f,          //3
            1.0f,                 //4
            3.0f / 4.0f,          //5
            9.0f / 16.0f,         //6
            2.0f / 3.0f,           //7
            4.0f / 5.0f          //8
    };

    /**
     * Only stores the arguments; no view exists until showDialog inflates the layout, so open is
     * the way in.
     */
    private BackgroundPickerDialog(Activity activity, int currentColor, int[] swatchColors, String title, BackgroundSelectListener callback) {
        this.activity = activity;
        this.initialColor = currentColor;
        this.swatchColors = swatchColors;
        this.callback = callback;
        this.title = title;
    }

    /**
     * Moves focus off hexInput onto the dialog root. The text watcher parses input only while
     * hexInput has focus, so callers run this before writing hex text themselves; any exception is
     * logged and ignored.
     */
    private void resetFocus() {
        try {
            hexInput.clearFocus();
            dialogView.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs dialogView; the tints are read first because styleRatioView uses them in the first
     * styling pass below.
     */
    private void initViews() {
        selectedTint = activity.getResources().getColor(ColorRes.ratioSelected);
        unselectedTint = activity.getResources().getColor(ColorRes.ratioUnselected);

        LinearLayout viewRatios = (LinearLayout) dialogView.findViewById(ViewIds.ratioContainer);
        ImageView imRatio0 = (ImageView) viewRatios.findViewById(ViewIds.ratio4x3Image);
        ImageView imRatio1 = (ImageView) viewRatios.findViewById(ViewIds.ratio16x9Image);
        ImageView imRatio2 = (ImageView) viewRatios.findViewById(ViewIds.ratio3x2Image);
        ImageView imRatio3 = (ImageView) viewRatios.findViewById(ViewIds.ratio5x4Image);
        ImageView imRatio4 = (ImageView) viewRatios.findViewById(ViewIds.ratio1x1Image);
        ImageView imRatio5 = (ImageView) viewRatios.findViewById(ViewIds.ratio3x4Image);
        ImageView imRatio6 = (ImageView) viewRatios.findViewById(ViewIds.ratio9x16Image);
        ImageView imRatio7 = (ImageView) viewRatios.findViewById(ViewIds.ratio2x3Image);
        ImageView imRatio8 = (ImageView) viewRatios.findViewById(ViewIds.ratio4x5Image);

        final ImageView[] imRatios = { imRatio0, imRatio1, imRatio2, imRatio3, imRatio4, imRatio5, imRatio6, imRatio7, imRatio8 };

        // Each image's click handler keeps its own index. Selecting restyles all nine
        // images, so exactly one stays highlighted.
        for(int i=0; i<imRatios.length; i++) {
            final ImageView imRatio = imRatios[i];
            final int index = i;
            // Paints the starting state from the static index, so a ratio chosen in an earlier
            // dialog shows as selected again.
            styleRatioView(i==selectedRatioIndex, imRatio, i);
            imRatio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing focus from the hex field also fires its focus listener, which hides
                    // the keyboard.
                    resetFocus();
                    highlightRatio(imRatios, index);
                    selectedRatioIndex = index;
                }
            });
            imRatio.setClickable(true);
        }

        TextView tvRatio0 = (TextView) dialogView.findViewById(ViewIds.ratio1x1Text);
        TextView tvRatio1 = (TextView) dialogView.findViewById(ViewIds.ratio4x3Text);
        TextView tvRatio2 = (TextView) dialogView.findViewById(ViewIds.ratio3x4Text);
        TextView tvRatio3 = (TextView) dialogView.findViewById(ViewIds.ratio16x9Text);
        TextView tvRatio4 = (TextView) dialogView.findViewById(ViewIds.ratio9x16Text);
        TextView tvRatio5 = (TextView) dialogView.findViewById(ViewIds.ratio5x4Text);
        TextView tvRatio6 = (TextView) dialogView.findViewById(ViewIds.ratio4x5Text);
        TextView tvRatio7 = (TextView) dialogView.findViewById(ViewIds.ratio3x2Text);
        TextView tvRatio8 = (TextView) dialogView.findViewById(ViewIds.ratio2x3Text);

        tvRatio0.setText(StringRes.ratioLabel1x1);
        tvRatio1.setText(StringRes.ratioLabel4x3);
        tvRatio2.setText(StringRes.ratioLabel3x4);
        tvRatio3.setText(StringRes.ratioLabel16x9);
        tvRatio4.setText(StringRes.ratioLabel9x16);
        tvRatio5.setText(StringRes.ratioLabel5x4);
        tvRatio6.setText(StringRes.ratioLabel4x5);
        tvRatio7.setText(StringRes.ratioLabel3x2);
        tvRatio8.setText(StringRes.ratioLabel2x3);
    }

    /**
     * Accepts input with or without '#' and surrounding spaces, and parses only when exactly six
     * characters remain: ' #ff8800 ' becomes 'ff8800' and is applied as #ff8800, while 'fff' or an
     * eight-digit value is ignored. Six characters that are not hex make Color.parseColor throw;
     * that is logged and the color stays as it was.
     */
    private void applyHex(CharSequence s) {
        try {
            String hex = s.toString().trim().replace("#", "");
            if (hex.length() == 6) {
                setColor(Color.parseColor("#" + hex));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update hex text in [hexInput].
     */
    private void updateHexText(int color) {
        // Masks off the alpha byte and pads to six uppercase digits, e.g. 0xFF336699 gives
        // '#336699', which is the form applyHex accepts.
        String hex = String.format("#%06X", 0xFFFFFF & color);
        hexInput.setText(hex);
    }

    /**
     * Builds and shows the dialog; every other method relies on the view fields it fills, so it
     * runs once per instance, right after construction in open.
     */
    private void showDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialogView = activity.getLayoutInflater().inflate(LayoutIds.colorRatioDialog, null);
        if(title != null) dialog.setTitle(title);
        dialog.setView(dialogView);

        hexInput = (EditText) dialogView.findViewById(ViewIds.hexInput);
        colorPicker = (ColorPickerView) dialogView.findViewById(ViewIds.colorPicker);
        previewView = (ColorRoundedRectView) dialogView.findViewById(ViewIds.colorPreview);
        // Registered, and hexInput and previewView found, before the picker is seeded below with
        // true, which asks it to report the color to onColorChanged; that call fills the preview
        // and the hex text.
        colorPicker.setOnColorChangedListener(this);
        currentColor = initialColor;
        colorPicker.setColor(currentColor, true);

        swatches[0] = (ColorRoundedRectView) dialogView.findViewById(ViewIds.swatchOne);
        swatches[1] = (ColorRoundedRectView) dialogView.findViewById(ViewIds.swatchTwo);
        swatches[2] = (ColorRoundedRectView) dialogView.findViewById(ViewIds.swatchThree);
        swatches[3] = (ColorRoundedRectView) dialogView.findViewById(ViewIds.swatchFour);

        for(int i=0; i<swatches.length; i++) {
            final ColorRoundedRectView cView = swatches[i];
            final int index = i;
            // Reads swatchColors[i] for i from 0 to 3; a shorter array throws here.
            cView.setInnerColor(swatchColors[i]);
            cView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFocus();
                    // Takes the color back from the swatch view; setColor moves picker and
                    // preview, and the hex text is written after focus has left hexInput, so it is
                    // not parsed again.
                    int color = swatches[index].getInnerColor();
                    setColor(color);
                    updateHexText(color);
                }
            });
        }

        // 2. Text change
        hexInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("ColorDialogRatio","beforeTextChanged");
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.i("ColorDialogRatio","onTextChanged");
            }

            public void afterTextChanged(Editable s) {
                Log.i("ColorDialogRatio","afterTextChanged");
                // Only typing counts: text written by updateHexText arrives after resetFocus has
                // taken focus away, so it is not fed back into the picker.
                if (hexInput.hasFocus()) {
                    applyHex(s);
                }
            }
        });

        // 3. Keyboard Enter
        hexInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                Log.i("ColorDialogRatio","onEditorAction");
                boolean enterPressed = false;
                // A hardware Enter arrives as a key event, the soft keyboard's Done as actionId;
                // either one closes the keyboard and applies the current text.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log.i("ColorDialogRatio","KEYCODE_ENTER");
                    enterPressed = true;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i("ColorDialogRatio","IME_ACTION_DONE");
                    enterPressed = true;
                }

                if (enterPressed) {
                    try {
                        DialogHelper.hideKeyboard(activity, v);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    applyHex(v.getText());
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // still runs.
                return false;
            }
        });

        // 4. Lose focus (clicking outside)
        hexInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("ColorDialogRatio","onFocusChange hasFocus: "+hasFocus);
                if (!hasFocus) {
                    try {
                        DialogHelper.hideKeyboard(activity, v);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs after the hex listeners and before the buttons are wired; it needs dialogView and
        // sets up the ratio row.
        initViews();

        LinearLayout btnOk = (LinearLayout) dialogView.findViewById(ViewIds.buttonOk);
        LinearLayout btnCancel = (LinearLayout) dialogView.findViewById(ViewIds.buttonCancel);

        btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Reports the picker's color, which every input path updates, together with the ratio
            // at the shared static index; Cancel below reports nothing.
            int newColor = colorPicker.getColor();
            float ratio = ratios[selectedRatioIndex];
            callback.onBackgroundSelected(newColor, ratio);
            dialog.dismiss();
        } });
        btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } });
        dialog.show();
    }

    /**
     * Restyles every image so that only selectedIndex carries the selected tint.
     */
    private void highlightRatio(ImageView[] imRatios, int selectedIndex) {
        for(int i=0; i<imRatios.length; i++) {
            boolean selected = (i == selectedIndex);
            styleRatioView(selected, imRatios[i], i);
        }
    }

    private void styleRatioView(boolean selected, ImageView imRatio, int i) {
        if(selected) {
            imRatio.setBackgroundColor(selectedTint);
        } else {
            imRatio.setBackgroundColor(unselectedTint);
        }
    }

    /** Color selected in Picker */
    @Override
    public void onColorChanged(int color) {
        // Called when the user drags the picker and once from the seeding in showDialog; focus is
        // cleared before the text is written so the watcher skips it.
        resetFocus();
        previewView.setInnerColor(color);
        updateHexText(color);
    }

    /** Init/reset color via code */
    public void setColor(int color) {
        // Updates preview and picker but not the hex text, so applyHex can call it while the user
        // is still typing without overwriting their input.
        previewView.setInnerColor(color);
        colorPicker.setColor(color);
    }

    public static void open(Activity activity, int currentColor, int[] swatchColors, String title, BackgroundSelectListener callback) {
        new BackgroundPickerDialog(activity, currentColor, swatchColors, title, callback).showDialog();
    }
}
