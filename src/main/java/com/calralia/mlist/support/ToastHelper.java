package com.calralia.mlist.support;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.widget.Toast;

import com.calralia.mlist.MedApplication;

/**
 * Reuses a single toast, so a new message replaces the shown one instead of
 * waiting in the queue.
 */
public class ToastHelper {
	
	private static Toast toast;
	private static int yOffset;
	
	@SuppressLint("ShowToast")
	private static void createToast() {
		// Uses the application context, so the shared toast does not hold on to an activity.
		toast = Toast.makeText(MedApplication.getAppContext(), "", Toast.LENGTH_SHORT);
		// Stores the default bottom offset, so a non-centered message goes back to the normal
		// position after a centered one.
		yOffset = toast.getYOffset();
	}
	
	/**
	 * Shows message to the user
	 * @param id string resource id of the message
	 * @param centered if true show the message in the middle of the screen
	 */
	public static void showToast(int id, boolean centered) {
		if(toast == null) {
			createToast();
		}
		toast.setText(id);
		// Gravity is set on every call because the same toast is shared by all messages.
		if(centered) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setGravity(Gravity.BOTTOM, 0, yOffset);
		}
		toast.show();
	}
	
	public static void showMessage(CharSequence displayMessage) {
		if(toast == null) {
			createToast();
		}
		toast.setText(displayMessage);
		toast.setGravity(Gravity.BOTTOM, 0, yOffset);
		toast.show();
	}
}
