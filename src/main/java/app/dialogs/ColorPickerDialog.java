/*
 * Shows a modal dialog for choosing one color and passes it to a ColorSelectListener when OK is
 * pressed. open makes a one-shot instance and calls buildDialog, which inflates the layout, finds
 * the views and links four inputs to the color held by the ColorPickerView: dragging the picker,
 * tapping one of four swatches, typing six hex digits, and pressing Done or Enter. Each input
 * moves the preview square and the picker; OK reports the picker's value and Cancel closes with no
 * callback.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.media.DialogHelper;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.obletix.view.ColorRoundedRectView;
import listeners.ColorSelectListener;
import res.LayoutIds;
import res.ViewIds;

public class ColorPickerDialog implements ColorPickerView.OnColorChangedListener {

    private View dialogView;
    private EditText hexInput;
    private ColorPickerView colorPicker;
    private ColorRoundedRectView previewView;
    ColorRoundedRectView[] swatches = new ColorRoundedRectView[4];

    private final Activity activity;
    private final int initialColor;
    private final ColorSelectListener callback;
    /**
     * Copied from initialColor in buildDialog before the picker is seeded; OK reads the picker,
     * not this field.
     */
    private int currentColor;

    private final String title;
    /**
     * Needs at least four entries, one per swatch in order; swatches[i] is painted with
     * swatchColors[i].
     */
    private int[] swatchColors;

    private ColorPickerDialog(Activity activity, int currentColor, int[] swatchColors, String title, ColorSelectListener callback) {
        this.activity = activity;
        this.initialColor = currentColor;
        this.swatchColors = swatchColors;
        this.callback = callback;
        this.title = title;
    }

    /**
     * Takes focus off hexInput so the text watcher, which parses only focused input, skips the
     * text written right after; failures are logged and ignored.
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
     * Strips spaces and any '#', and parses only when six characters remain: ' #00aaff ' sets
     * #00aaff, while '0af' is ignored. Non-hex characters make Color.parseColor throw; the
     * exception is logged and the color is left unchanged.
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
        // Drops the alpha byte and pads to six uppercase digits, e.g. 0x80102030 gives '#102030'.
        String hex = String.format("#%06X", 0xFFFFFF & color);
        hexInput.setText(hex);
    }

    /**
     * Fills every view field the other methods use, so it runs once, from open, before any
     * callback can arrive.
     */
    private void buildDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialogView = activity.getLayoutInflater().inflate(LayoutIds.colorDialog, null);
        if(title != null) dialog.setTitle(title);
        dialog.setView(dialogView);

        hexInput = (EditText) dialogView.findViewById(ViewIds.hexInput);
        colorPicker = (ColorPickerView) dialogView.findViewById(ViewIds.colorPicker);
        previewView = (ColorRoundedRectView) dialogView.findViewById(ViewIds.colorPreview);
        // Set up before the picker is seeded with true, which asks it to report the color to
        // onColorChanged and so fill preview and hex text; hexInput and previewView are found
        // first for that reason.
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
            cView.setInnerColor(swatchColors[i]);
            cView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFocus();
                    // Takes the color back from the swatch view; focus was reset first, so the hex
                    // text written next is not parsed again.
                    int color = swatches[index].getInnerColor();
                    setColor(color);
                    updateHexText(color);
                }
            });
        }

        // 2. Text change
        hexInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("ColorDialog","beforeTextChanged");
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.i("ColorDialog","onTextChanged");
            }

            public void afterTextChanged(Editable s) {
                Log.i("ColorDialog","afterTextChanged");
                // Typed text is applied live once six digits are there; text set by code arrives
                // without focus and is skipped.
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
                Log.i("ColorDialog","onEditorAction");
                boolean enterPressed = false;
                // Enter from a key event and the soft keyboard's Done action both close the
                // keyboard and apply the text; returning false leaves the action to the default
                // handling as well.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log.i("ColorDialog","KEYCODE_ENTER");
                    enterPressed = true;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i("ColorDialog","IME_ACTION_DONE");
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
                return false;
            }
        });

        // 4. Lose focus (clicking outside)
        hexInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("ColorDialog","onFocusChange hasFocus: "+hasFocus);
                if (!hasFocus) {
                    try {
                        DialogHelper.hideKeyboard(activity, v);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout btnOk = (LinearLayout) dialogView.findViewById(ViewIds.buttonOk);
        LinearLayout btnCancel = (LinearLayout) dialogView.findViewById(ViewIds.buttonCancel);

        btnOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The picker holds the latest color from every input path, so it is what the listener
            // receives.
            int newColor = colorPicker.getColor();
            callback.onColorSelected(newColor);
            dialog.dismiss();
        } });
        btnCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } });

        dialog.show();
    }

    /** Color selected in Picker */
    @Override
    public void onColorChanged(int color) {
        // Fires when the user drags the picker and once from the seeding in buildDialog.
        resetFocus();
        previewView.setInnerColor(color);
        updateHexText(color);
    }

    /** Init/reset color via code */
    public void setColor(int color) {
        // Leaves the hex text alone, so applyHex can call it while the user types.
        previewView.setInnerColor(color);
        colorPicker.setColor(color);
    }

    public static void open(Activity activity, int currentColor, int[] swatchColors, String title, ColorSelectListener callback) {
        new ColorPickerDialog(activity, currentColor, swatchColors, title, callback).buildDialog();
    }
}
