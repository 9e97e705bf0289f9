/*
 * Inflates the settings screen and wires its feedback entry to open FeedbackActivity; the fragment
 * keeps no state.
 */
package com.selmevel.relaxingnaturesounds.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.ui.feedback.FeedbackActivity;

public class SettingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // A fresh view is inflated each time, so the listener is attached on every onCreateView.
        view.findViewById(R.id.textView_setting_feedback).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), FeedbackActivity.class)));
        return view;
    }
}
