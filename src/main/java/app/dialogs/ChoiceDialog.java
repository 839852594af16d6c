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
 * Bottom sheet offering three options. The tapped option's index goes to the listener, then the
 * sheet closes.
 */
public class ChoiceDialog extends BottomSheetDialogFragment {

    private Activity activity;
    private ThreeChoiceListener listener;
    private View sheetView;
    private int titleResId = StringRes.choiceTitle;

    /**
     * A null title keeps the default choiceTitle resource. The listener may be null, in which case
     * taps only dismiss.
     */
    public static ChoiceDialog newInstance(Integer title, ThreeChoiceListener listener) {
        ChoiceDialog sheet = new ChoiceDialog();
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
        // onDestroyView lets the old view go, so each onCreateView inflates a new one and attaches
        // the click handlers to it.
        if (sheetView == null) {
            sheetView = inflater.inflate(LayoutIds.choiceSheet, container, false);
        }

        TextView titleView = (TextView) sheetView.findViewById(ViewIds.title);
        titleView.setText(titleResId);

        final ChoiceDialog self = this;
        sheetView.findViewById(ViewIds.firstOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(0); self.dismiss(); } });
        // Index 1 comes from the alternateOption view, not secondOption.
        sheetView.findViewById(ViewIds.alternateOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(1); self.dismiss(); } });
        sheetView.findViewById(ViewIds.thirdOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(2); self.dismiss(); } });

        return sheetView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old view keeps its parent in the closed dialog and cannot be attached again.
        sheetView = null;
    }

    public interface ThreeChoiceListener {
        void select(int index);
    }
}
