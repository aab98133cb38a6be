/*
 * Asks the user whether to rate the app and records the answer as a number in the settings store.
 * One shared click listener handles all three buttons. Only the positive button also opens the
 * app's store page through openRatePage, which falls back from the market URI to a web URL and
 * finally to an error toast.
 */
package com.calralia.mlist.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.support.ToastHelper;

/**
 * Dialog that asks if the user would like to rate the app.
 * If he rates it, will redirect to the Google's Play Store.
 */
public class RateDialog extends DialogFragment {

    /**
     * A single listener serves all three buttons and tells them apart by the button id passed to
     * onClick.
     */
    private final DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Each button stores a different value: -1 here, -2 for the neutral button and
                    // 3 for the negative one.
                    MedApplication.getSettingsStore().setRateAppCount(-1);
                    openRatePage(getActivity());
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    MedApplication.getSettingsStore().setRateAppCount(-2);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    MedApplication.getSettingsStore().setRateAppCount(3);
                    break;
            }
        }
    };

    /**
     * Static, so other screens can open the rate page with any context. The market URI is tried
     * first. If no activity handles it, the same intent is retried with the web URL, and the toast
     * appears only when both attempts fail.
     */
    public static void openRatePage(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(context.getString(R.string.app_uri_market)));

        if (!tryStartActivity(context, i)) {
            i.setData(Uri.parse(context.getString(R.string.app_url_google_play)));
            if (!tryStartActivity(context, i)) {
                ToastHelper.showToast(R.string.error_play_store, false);
            }
        }
    }

    /**
     * Turns the missing-handler exception into false so openRatePage can chain its fallbacks; any
     * other exception from startActivity still propagates.
     */
    private static boolean tryStartActivity(Context context, Intent i) {
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_rate);
        builder.setPositiveButton(R.string.rate, clickListener);
        builder.setNeutralButton(R.string.rate_neutral_button, clickListener);
        builder.setNegativeButton(R.string.later, clickListener);
        Dialog dialog = builder.create();
        // A touch outside the dialog does not close it, so such a touch never records an answer.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
