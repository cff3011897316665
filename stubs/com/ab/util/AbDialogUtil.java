// Stand-in for the AndBase framework's AbDialogUtil: shows one progress dialog with a message and removes it again.
package com.ab.util;

import android.app.ProgressDialog;
import android.content.Context;

public class AbDialogUtil {

	private static ProgressDialog sDialog;

	public static void showProgressDialog(Context context, int indeterminateDrawable, String message) {
		removeDialog(context);
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		if (indeterminateDrawable != 0) {
			dialog.setIndeterminateDrawable(context.getResources().getDrawable(indeterminateDrawable));
		}
		dialog.setMessage(message);
		dialog.show();
		sDialog = dialog;
	}

	public static void removeDialog(Context context) {
		if (sDialog != null) {
			if (sDialog.isShowing()) {
				sDialog.dismiss();
			}
			sDialog = null;
		}
	}
}
