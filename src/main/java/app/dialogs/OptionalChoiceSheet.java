/*
 * Shows a bottom sheet with three or four options, reports the tapped one's index to an
 * OptionalChoiceListener, then closes. newInstance keeps the listener, title and extra-option flag
 * in fields, and onCreateView reads them to set the title and attach the click handlers.
 */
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

public class OptionalChoiceSheet extends BottomSheetDialogFragment {

    private Activity activity;
    private OptionalChoiceListener listener;
    private boolean showExtraOption;
    private View sheetView;
    /**
     * Default title, replaced in newInstance only when a non-null resource id is passed.
     */
    private int titleResId = StringRes.pickerTitle;

    /**
     * Use this rather than the constructor; the values it sets are held only in fields, not in the
     * fragment's arguments.
     */
    public static OptionalChoiceSheet newInstance(Integer title, boolean showExtraOption, OptionalChoiceListener listener) {
        OptionalChoiceSheet sheet = new OptionalChoiceSheet();
        sheet.listener = listener;
        if(title != null) {
            sheet.titleResId = title;
        }
        sheet.showExtraOption = showExtraOption;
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
        // the handlers to it.
        if (sheetView == null) {
            sheetView = inflater.inflate(LayoutIds.optionalChoiceSheet, container, false);
        }

        TextView titleView = (TextView) sheetView.findViewById(ViewIds.title);
        titleView.setText(titleResId);

        final OptionalChoiceSheet self = this;
        // Indices follow the tap target: first 0, second 1, third 2, alternate 3; each tap calls
        // the listener only when one is set and always dismisses.
        sheetView.findViewById(ViewIds.firstOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(0); self.dismiss(); } });
        sheetView.findViewById(ViewIds.secondOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(1); self.dismiss(); } });
        sheetView.findViewById(ViewIds.thirdOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(2); self.dismiss(); } });

        // Without the flag the alternate option is hidden with GONE, so it takes no space and
        // index 3 is never reported.
        if(showExtraOption) {
            sheetView.findViewById(ViewIds.alternateOption).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener != null) listener.select(3); self.dismiss(); } });
        } else {
            sheetView.findViewById(ViewIds.alternateOption).setVisibility(View.GONE);
        }


        return sheetView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old view keeps its parent in the closed dialog and cannot be attached again.
        sheetView = null;
    }

    public interface OptionalChoiceListener {
        void select(int index);
    }
}
