/*
 * Logs the user out in the background and returns to the root of the activity stack on success. An
 * OfflineException instead shows a dialog whose "Proceed" button runs UnsafeLogoutTask. That task
 * calls logout() rather than logoutFromUI() and navigates back whether it succeeds or fails. A
 * ServerFailureException goes to the superclass handler, and any other error still navigates.
 */
package com.mibetro.common.ui.lifecycle;

import android.content.Context;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.asynctask.SimpleAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.dialogs.DialogButton;
import com.mibetro.common.ui.dialogs.PersistentAlertDialog;
import com.mibetro.queue.ServerFailureException;

import java.util.List;

public class LogoutTask extends SimpleAsyncTask {
	private static final String LOGGING_OUT_MESSAGE = "Logging out...";

	/**
	 * The message appends a possible data loss warning to the exception's GUI text, for which the
	 * fixed sentence is passed as fallback; the ParcelReader constructor restores the dialog.
	 */
	public static class LogoutOfflineDialog extends PersistentAlertDialog<MibetroActivity> {
		private LogoutOfflineDialog(OfflineException offlineException) {
			super("No connectivity", getMessage(offlineException));
		}

		private LogoutOfflineDialog(ParcelReader in) {
			super(in);
		}

		private static String getMessage(OfflineException e) {
			return e.getGuiMessage("Sorry - you need to be online to logout.") +
				" If you proceed, some of your recent changes might be lost.";
		}

		@Override
		public void createDialogButtons(Context context, List<DialogButton<? super MibetroActivity>> buttons) {
			buttons.add(new DialogButton<MibetroActivity>("Proceed") {
				@Override
				public void onClick(MibetroActivity activity) {
					activity.executeTask(new UnsafeLogoutTask());
				}
			});
			buttons.add(DialogButton.DISMISS_CANCEL);
		}
	}

	private static void navigateToLogin(MibetroActivity activity) {
		activity.getContext().getLifeCycleActivitiesHelper().navigateToStackRoot(activity.getWrappedActivity(), true, false);
	}

	public LogoutTask() {
		super(LOGGING_OUT_MESSAGE);
	}

	@Override
	public void handleException(Exception e, BaseActivity activity) {
		Log.e(TAG, "Logout Exception happened", e);
		if (e instanceof OfflineException) {
			activity.showDialog(new LogoutOfflineDialog((OfflineException) e));
		} else if (e instanceof ServerFailureException) {
			super.handleException(e, activity);
		} else {
			navigateToLogin(activity);
		}
	}

	@Override
	public void handleResult(BaseActivity activity) {
		navigateToLogin(activity);
	}

	@Override
	public void makeBackgroundJobImpl() throws Exception {
		getContext().logoutFromUI();
	}

	/**
	 * Run only after the user confirms in the offline dialog; both outcomes navigate to the stack
	 * root, so the user always leaves the screen.
	 */
	public static class UnsafeLogoutTask extends SimpleAsyncTask {
		public UnsafeLogoutTask() {
			super(LOGGING_OUT_MESSAGE);
		}

		@Override
		public void handleException(Exception e, BaseActivity activity) {
			Log.e(TAG, "Unsafe logout Exception happened", e);
			navigateToLogin(activity);
		}

		@Override
		public void handleResult(BaseActivity activity) {
			navigateToLogin(activity);
		}

		@Override
		public void makeBackgroundJobImpl() throws Exception {
			getContext().logout();
		}
	}
}
