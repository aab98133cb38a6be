/*
 * Shows the tap-action setting as a single checkbox and two labels that name what a short press
 * and a long press do. Clicking the checkbox flips the stored tap mode and swaps the labels. It
 * also refreshes the summary of the settings fragment found under the tag "PG" and logs an event
 * with the new mode. The setting is saved on each click, so the back button only closes the
 * dialog.
 */
package com.calralia.mlist.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.Settings;
import com.calralia.mlist.custom.ToolbarActivity;

/**
 * Custom dialog that allows inline edition of the
 * TAP to check/selection setting.
 */
public class TapActionDialog extends DialogFragment {

    private TextView shortPressView;
    private TextView longPressView;
    private String checkedLabel;
    private String uncheckedLabel;

    /**
     * The two labels are always opposite. With check true, the short press shows the select label
     * and the long press the check label; with check false it is the reverse.
     */
    protected void updateLabels(boolean check) {
        shortPressView.setText(check ? uncheckedLabel : checkedLabel);
        longPressView.setText(check ? checkedLabel : uncheckedLabel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        checkedLabel = getString(R.string.pref_tap_action_check);
        uncheckedLabel = getString(R.string.pref_tap_action_select);

        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tap_action, null);

        shortPressView = (TextView) customView.findViewById(R.id.short_press);
        longPressView = (TextView) customView.findViewById(R.id.long_press);
        final CheckedTextView checkbox = (CheckedTextView) customView.findViewById(R.id.checkbox);

        // Looked up once when the dialog is created and reused by every later click.
        final Settings.SettingsFragment settings =
                (Settings.SettingsFragment) getFragmentManager().findFragmentByTag("PG");
        boolean checkMode = MedApplication.getSettingsStore().isTapMode();

        updateLabels(checkMode);

        checkbox.setChecked(checkMode);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new mode is the opposite of the checkbox's current state, encoded as 1 for
                // checked and 0 for unchecked. The checkbox, labels and stored setting all receive
                // this same value, so they stay in step.
                int newTapMode = !checkbox.isChecked() ? 1 : 0;

                checkbox.setChecked(newTapMode != 0);
                updateLabels(newTapMode != 0);

                MedApplication.getSettingsStore().setTapMode(newTapMode != 0);
                settings.updateTapModeSummary();

                Bundle bundle = new Bundle(1);
                // The logged value is the integer form, so 1 means the checkbox became checked.
                bundle.putInt("mode", newTapMode);
                ((ToolbarActivity) getActivity()).logEvent("tap_mode_changed", bundle);
            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.pref_title_tap_action);
        dialog.setNegativeButton(R.string.back, null);
        dialog.setView(customView);

        Dialog tapActionDialog = dialog.create();
        tapActionDialog.setCanceledOnTouchOutside(true);

        return tapActionDialog;
    }
}
