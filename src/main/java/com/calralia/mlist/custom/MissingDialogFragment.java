package com.calralia.mlist.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calralia.mlist.R;

public class MissingDialogFragment extends DialogFragment {

    private boolean dismissPending;
    /**
     * Static, so it is shared by every instance. onSaveInstanceState() sets it and onResume() clears it.
     */
    private static boolean sCreated;
    private boolean cancelableOnTouch = true;

    @Override
    public void onResume() {
        super.onResume();
        sCreated = false;
    }

    /**
     * Logs "dialog_miss" every time it is built.
     */
    public Dialog createMissingDialog(Context context) {
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("dialog_miss", null);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_missingno);
        builder.setTitle("MISSINGNO.");
        builder.setNegativeButton(R.string.back, null);
        return builder.create();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When wasCreated() has marked a pending dismissal, dismiss() runs instead of configuring the
        // dialog.
        if (dismissPending) dismiss();
        else getDialog().setCanceledOnTouchOutside(cancelableOnTouch);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        sCreated = true;
    }

    /**
     * Stored so onActivityCreated() can apply it when there is no dialog yet. It is applied at once when a dialog
     * exists.
     */
    public void setCancelableOnTouch(boolean canceledOnTouchOutside) {
        cancelableOnTouch = canceledOnTouchOutside;
        Dialog dialog = getDialog();
        if(dialog != null) dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    // Also marks the dialog for dismissal when the flag is not set.
    protected boolean wasCreated() {
        // If sCreated is false, this returns false and sets dismissPending to true.
        return !(dismissPending = !sCreated);
    }
}
