/*
 * Shows and edits the timer duration kept in TimePrefs. The bar works in minutes while the stored
 * value is seconds, and every bar change is saved at once. Start calls back to set the timer and
 * then to close the panel; the down arrow only closes it.
 */
package com.selmevel.relaxingnaturesounds.ui.detailsmelodies.fragment.settimer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.utils.MyUtils;
import com.selmevel.relaxingnaturesounds.utils.TimePrefs;

/**
 * The sleep timer panel: a duration in whole minutes, saved in TimePrefs as seconds, and a button
 * that starts the timer with it.
 */
public class SetTimerFragment extends Fragment {

    public interface CallbackSetTimmerDownButton {
        void setTimmerDownButtonClicked();

        void setTimmer();
    }

    private final CallbackSetTimmerDownButton callback;

    public SetTimerFragment(CallbackSetTimmerDownButton callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_timer, container, false);
        TimePrefs timePrefs = TimePrefs.getInstance(requireContext());
        TextView time = view.findViewById(R.id.textView_setTimer_time);
        SeekBar minutes = view.findViewById(R.id.seekBar_setTimer_minutes);
        time.setText(MyUtils.secToTimeForDetailsScreen(timePrefs.getTime()));
        // Integer division drops leftover seconds, so 150 stored seconds show as 2 minutes. The
        // progress is set before the listener is attached, so opening the panel saves nothing.
        minutes.setProgress((int) (timePrefs.getTime() / 60));
        minutes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A bar at 0 still stores one minute: 0 gives 60 seconds and 15 gives 900.
                long seconds = Math.max(1, progress) * 60L;
                timePrefs.saveTime(seconds);
                time.setText(MyUtils.secToTimeForDetailsScreen(seconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        view.findViewById(R.id.textView_setTimer_start).setOnClickListener(v -> {
            // The bar has already saved the duration, so the host is only told to set the timer
            // and then to close the panel.
            callback.setTimmer();
            callback.setTimmerDownButtonClicked();
        });
        view.findViewById(R.id.imageView_setTimer_down).setOnClickListener(v -> callback.setTimmerDownButtonClicked());
        return view;
    }
}
