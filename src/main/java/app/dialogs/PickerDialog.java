package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

/**
 * Bottom sheet with three options. Taps report index 0, 1 or 2 to the listener, then dismiss the
 * sheet.
 */
public class PickerDialog extends BottomSheetDialogFragment {

    private Activity activity;
    private PlainChoiceListener listener;
    private View sheetView;
    private int titleResId = StringRes.pickerTitle;

    /**
     * A null title keeps the default pickerTitle resource. With a null listener, every option just
     * closes the sheet.
     */
    public static PickerDialog newInstance(Integer title, PlainChoiceListener listener) {
        PickerDialog sheet = new PickerDialog();
        sheet.listener = listener;
        if(title != null) {
            sheet.titleResId = title;
        }
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("BottomSheetImport", "onCreateView");
        activity = getActivity();
        // A sheet recreated by the system has lost the caller's listener and title: it closes
        // instead of dropping the choice.
        if (savedInstanceState != null && listener == null) {
            dismiss();
        }
        // onDestroyView lets the old view go, so each onCreateView inflates a new one and sets its
        // click handlers.
        if (sheetView == null) {
            sheetView = inflater.inflate(LayoutIds.pickerSheet, container, false);
        }

        TextView titleView = (TextView) sheetView.findViewById(ViewIds.title);
        titleView.setText(titleResId);

        final PickerDialog self = this;
        sheetView.findViewById(ViewIds.firstOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(0); self.dismiss(); } });
        sheetView.findViewById(ViewIds.secondOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(1); self.dismiss(); } });
        sheetView.findViewById(ViewIds.thirdOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(2); self.dismiss(); } });

        return sheetView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old view keeps its parent in the closed dialog and cannot be attached again.
        sheetView = null;
    }

    public interface PlainChoiceListener {
        void select(int index);
    }
}
