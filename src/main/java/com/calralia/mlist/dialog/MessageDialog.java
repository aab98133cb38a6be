/*
 * Shows a one-button message dialog built from a title, an icon and either a string resource or a
 * ready string, where a resource id of 0 means none. The static helpers create an instance, fill
 * it through a private setArgs and show it under the tag "DA". The fields are written to the
 * bundle on save and read back in onCreateDialog after a recreation.
 */
package com.calralia.mlist.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.calralia.mlist.R;

/**
 * In-place dialog popup used only to display messages to the user.
 */
public class MessageDialog extends DialogFragment {

	private String messageText;
	private int messageRes;
	private int titleRes;
	private int iconRes;

	private MessageDialog setArgs(int title, int message, int icon) {
		titleRes = title;
		messageRes = message;
		iconRes = icon;
		return this;
	}

	/**
	 * A non-null messageText takes precedence over messageRes when the dialog is built.
	 */
	private MessageDialog setArgs(int title, String message, int icon) {
		titleRes = title;
		messageText = message;
		iconRes = icon;
		return this;
	}

	public static void showIabError(Activity activity, int errorCode) {
		// The numeric code is appended directly after the error label text.
		showDialogText(activity, R.string.error,
        activity.getString(R.string.iab_error) + errorCode, R.drawable.ic_warning);
	}

	public static void showDialog(Activity activity, int title, int message, int icon) {
		MessageDialog dialog = new MessageDialog();
		dialog.setArgs(title, message, icon);
		dialog.show(activity.getFragmentManager(), "DA");
	}

	private static void showDialogText(Activity activity, int title, String message, int icon) {
		MessageDialog dialog = new MessageDialog();
		dialog.setArgs(title, message, icon);
		dialog.show(activity.getFragmentManager(), "DA");
	}

	public static void showMessage(Activity activity, int message, boolean isError) {
		// Errors get the error title and the warning icon; other messages pass 0 for both, so
		// neither is set.
		if (isError)
			showDialogText(activity, R.string.error, activity.getString(message), R.drawable.ic_warning);
		else
			showDialogText(activity, 0, activity.getString(message), 0);
	}

  @Override
	public Dialog onCreateDialog(Bundle savedState) {
		if (savedState != null) {
			iconRes = savedState.getInt("icon");
			titleRes = savedState.getInt("title");
			messageText = savedState.getString("message_string");
			messageRes = savedState.getInt("message");
		}

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (titleRes != 0)
      builder.setTitle(titleRes);
		if (iconRes != 0)
      builder.setIcon(iconRes);
		if (messageText == null) {
			// With no ready text, the message resource is shown unless it equals
			// R.string.ee_missingno_message, in which case the dialog has no message.
			if (messageRes != R.string.ee_missingno_message)
				builder.setMessage(messageRes);
		} else
			builder.setMessage(messageText);
    builder.setPositiveButton(
        titleRes == R.string.ee_missingno ? R.string.back : R.string.ok, null);
    Dialog dialog = builder.create();
		// A tap outside the dialog does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("icon", iconRes);
		bundle.putInt("title", titleRes);
		bundle.putString("message_string", messageText);
		bundle.putInt("message", messageRes);
	}
}
