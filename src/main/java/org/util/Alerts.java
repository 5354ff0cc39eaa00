package org.util;

import android.app.AlertDialog;
import android.content.Context;

public class Alerts {

	/**
	 * Shows a dialog with the given message, title and icon, and an OK button that closes it.
	 */
	public static void showAlert(Context context, String message, String title, int iconId) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(iconId)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
