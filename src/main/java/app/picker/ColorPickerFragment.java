/*
 * Provides the color page: a ColorPickerView, a preview swatch, a hex text field and four preset
 * swatches. A picker change runs onColorChanged, which clears focus from the hex field and then
 * updates the preview and hex text. Typed hex, and swatch taps, go through setColor into the
 * preview and picker. Focus on the hex field is what tells user typing apart from text set by
 * code: every path that calls showHex clears focus first. getSelectedColor reads the picker, and
 * that is the value the dialog applies.
 */
package app.picker;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;
import com.obletix.view.ColorRoundedRectView;

import app.media.DialogHelper;

import res.LayoutIds;
import res.ViewIds;

public class ColorPickerFragment extends Fragment implements ColorPickerView.OnColorChangedListener {
    private int initialColor = 0;
    /**
     * newInstance replaces this array. It must hold at least four entries, because onCreateView
     * reads indices 0 to 3.
     */
    private int[] swatchColors = new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000};

    private ColorRoundedRectView previewView;
    private EditText hexEditText;
    private ColorPickerView colorPicker;
    private View rootView;
    private FragmentActivity activity;

    /**
     * Only seeds the picker in onCreateView. Later changes live in the picker itself, which
     * getSelectedColor reads.
     */
    private int selectedColor;
    ColorRoundedRectView[] swatchViews = new ColorRoundedRectView[4];

    public ColorPickerFragment() {

    }

    /**
     * Moving focus to the root makes the hex TextWatcher ignore the next setText and lets the
     * focus listener hide the keyboard. Errors, such as views not yet bound, are printed and
     * ignored.
     */
    private void clearEditFocus() {
        try {
            hexEditText.clearFocus();
            rootView.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ColorPickerFragment newInstance(int initialColor, int[] presets) {
        ColorPickerFragment frag = new ColorPickerFragment();
        frag.initialColor = initialColor;
        frag.swatchColors = presets;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        Log.i("ColorPickerFragment", "onCreateView");
        activity = getActivity();

        // The inflated view is kept across calls, so later onCreateView calls reuse it; the view
        // lookups and listeners are set again each time.
        if (rootView == null) {
            rootView = inflater.inflate(LayoutIds.fragment_color_picker, null);
        }

        hexEditText = (EditText) rootView.findViewById(ViewIds.hex_input);
        colorPicker = (ColorPickerView) rootView.findViewById(ViewIds.color_picker_view);
        previewView = (ColorRoundedRectView) rootView.findViewById(ViewIds.color_preview);

        // The listener is registered before setColor, so any callback from that call reaches
        // onColorChanged.
        colorPicker.setOnColorChangedListener(this);
        selectedColor = initialColor;
        colorPicker.setColor(selectedColor, true);

        swatchViews[0] = (ColorRoundedRectView) rootView.findViewById(ViewIds.swatch_1);
        swatchViews[1] = (ColorRoundedRectView) rootView.findViewById(ViewIds.swatch_2);
        swatchViews[2] = (ColorRoundedRectView) rootView.findViewById(ViewIds.swatch_3);
        swatchViews[3] = (ColorRoundedRectView) rootView.findViewById(ViewIds.swatch_4);

        // The bound of 4 matches swatchViews; a shorter swatchColors array throws here.
        for (int i = 0; i < 4; i++) {
            swatchViews[i].setInnerColor(swatchColors[i]);
            final int index = i;
            swatchViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorPickerFragment.this.clearEditFocus();
                    // Reads the color shown by the swatch view, not swatchColors[index].
                    int color = swatchViews[index].getInnerColor();
                    ColorPickerFragment.this.setColor(color);
                    // Focus was cleared above, so this setText is not parsed back as typed input.
                    ColorPickerFragment.this.showHex(color);
                }
            });
        }

        hexEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("ColorPickerFragment", "afterTextChanged");
                // Only react to edits made by the user, not to programmatic updates
                if (hexEditText.hasFocus()) {
                    applyHexInput(editable);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Log.i("ColorPickerFragment", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.i("ColorPickerFragment", "onTextChanged");
            }
        });

        // The Enter key and the IME Done action both apply the text. Both paths return false, so
        // the event is reported as not consumed.
        hexEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean enterPressed;
                Log.i("ColorPickerFragment", "onEditorAction");
                // Either Enter or the Done action applies the typed hex.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log.i("ColorPickerFragment", "KEYCODE_ENTER");
                    enterPressed = true;
                } else {
                    enterPressed = false;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i("ColorPickerFragment", "IME_ACTION_DONE");
                    enterPressed = true;
                }
                if (enterPressed) {
                    try {
                        DialogHelper.hideKeyboard(activity, textView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The text is applied here whether or not the field still has focus.
                    applyHexInput(textView.getText());
                    return false;
                }
                return false;
            }
        });

        hexEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.i("ColorPickerFragment", "onFocusChange hasFocus: " + hasFocus);
                // Focus loss, for example from clearEditFocus, hides the soft keyboard.
                if (!hasFocus) {
                    try {
                        DialogHelper.hideKeyboard(activity, view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onColorChanged(int color) {
        clearEditFocus();
        previewView.setInnerColor(color);
        showHex(color);
    }

    /**
     * The input is trimmed, every '#' is removed, and only exactly six characters are accepted.
     * For example, " #ff8800 " becomes "ff8800", which parses to 0xFFFF8800 (opaque). Three- or
     * eight-digit input is ignored, and non-hex text such as "zzzzzz" makes parseColor throw,
     * which is caught and printed.
     */
    private void applyHexInput(CharSequence input) {
        try {
            String hex = input.toString().trim().replace("#", "");
            if (hex.length() == 6) {
                int color = Color.parseColor("#" + hex);
                setColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHex(int color) {
        // Drops alpha and pads to six digits. For example, 0x80FF8800 becomes "#FF8800" and
        // 0xFF0000FF becomes "#0000FF".
        String hex = String.format("#%06X", (0xFFFFFF & color));
        hexEditText.setText(hex);
    }

    /**
     * Updates the preview and picker but not the hex text; callers that need the text also call
     * showHex.
     */
    public void setColor(int color) {
        previewView.setInnerColor(color);
        colorPicker.setColor(color);
    }

    /**
     * Returns null until onCreateView has bound the picker; the dialog then keeps the line's old
     * color.
     */
    public Integer getSelectedColor() {
        if (colorPicker != null) {
            return this.colorPicker.getColor();
        }
        return null;
    }
}
