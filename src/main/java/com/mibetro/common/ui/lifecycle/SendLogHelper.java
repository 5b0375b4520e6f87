/*
 * Starts a LogTask on the activity only when external storage reports mounted; otherwise shows a
 * warning dialog with a single dismiss action.
 */
package com.mibetro.common.ui.lifecycle;

import android.os.Environment;

import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.dialogs.PersistentAlertDialog;

public class SendLogHelper {
	public static void sendLog(BaseActivity activity) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			activity.executeTask(new LogTask<>(activity.getBaseContext()));
		} else {
			activity.showDialog(PersistentAlertDialog.dismissDialog("Warning", "Please insert SD card to use this function"));
		}
	}
}
