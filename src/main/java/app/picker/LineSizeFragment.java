/*
 * Provides the size page: an IndicatorSeekBar with sixteen custom tick labels. The size field
 * carries the value given to newInstance, and onStart pushes it into the bar. onStop and getSize
 * copy the bar's progress back into the field, so a page rebuilt by the pager shows the user's
 * last choice.
 */
package app.picker;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.warkiz.widget.IndicatorSeekBar;

import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

public class LineSizeFragment extends Fragment {
    private IndicatorSeekBar seekBar;
    private FragmentActivity activity;
    /**
     * getSize returns this -1 if no size was given and the bar was never bound.
     */
    private int size = -1;
    private View rootView;

    public static LineSizeFragment newInstance(int size) {
        LineSizeFragment frag = new LineSizeFragment();
        frag.size = size;
        return frag;
    }

    private void bindSeekBar() {
        seekBar = (IndicatorSeekBar) rootView.findViewById(ViewIds.line_size_seek_bar);

        String zeroLabel = "0/" + activity.getString(StringRes.zero_size_label);
        // Sixteen labels; the first combines "0/" with a string resource.
        String[] ticks = new String[]{zeroLabel, "1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5", "5.5", "6", "6.5", "7", "7.5", "8"};

        seekBar.customTickTexts(ticks);
        seekBar.setIndicatorTextFormat("${TICK_TEXT}");
    }

    /**
     * Once the bar is bound, this reads its progress and caches it. Before that, it returns the
     * value from newInstance.
     */
    public Integer getSize() {
        if (seekBar != null) {
            size = seekBar.getProgress();
        }
        return size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        Log.i("LineSizeFragment", "onCreateView");
        activity = getActivity();

        // The inflated view is reused on later calls; bindSeekBar still runs each time.
        if (rootView == null) {
            rootView = inflater.inflate(LayoutIds.fragment_line_size, null);
        }

        bindSeekBar();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // -1 means no size was passed in
        if (size != -1) {
            applySize();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the user's choice, so the next onStart applies it and not the size given at start.
        size = seekBar.getProgress();
    }

    private void applySize() {
        seekBar.setProgress(this.size);
    }
}
