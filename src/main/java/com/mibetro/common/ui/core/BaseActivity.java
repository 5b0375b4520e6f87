/*
 * Base activity that passes lifecycle, menu selection, dialog, permission and progress calls to a
 * MibetroActivityHelper and adds its own saved-state scheme with separate data and UI bundles.
 * onSaveInstanceState stamps each save with an index from a process-wide counter, and
 * restoreSavedStateIndex refuses an index this instance already restored, so data restored early
 * in a subclass's onCreate is not restored again in onRestoreInstanceState. The instance retains
 * itself across configuration changes, and the next instance's copyStateFromPreviousActivity moves
 * queued async tasks to it. Plain startActivity goes through startActivityForResult with a
 * placeholder request code, and onResume reaches onResumeImpl only when the helper does not demand
 * a logout and the activity is not finishing.
 */
package com.mibetro.common.ui.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroBundle;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.RequestCodes;
import com.mibetro.common.ui.actionbar.ActionBarWrapper;
import com.mibetro.common.ui.asynctask.AsyncTasksQueue;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.dialogs.AbstractPersistentDialog;
import com.mibetro.common.ui.dialogs.ErrorDialog;
import com.mibetro.common.ui.dialogs.OkCancelDialog;
import com.mibetro.common.ui.dialogs.PersistentAlertDialog;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.ui.permissions.PermissionRequestMode;

public abstract class BaseActivity extends AppCompatActivity implements MibetroActivity {

    /**
     * A caller passing -1 gets START_ACTIVITY_FAKE_REQUEST_CODE instead; see
     * startActivityForResult.
     */
    public static final int EMPTY_REQUEST_CODE = -1;
	public static final int START_ACTIVITY_FAKE_REQUEST_CODE = RequestCodes.START_ACTIVITY_FAKE_REQUEST_CODE;
    /**
     * Uses the runtime subclass name, so log lines name the concrete activity.
     */
    protected final String TAG = getClass().getSimpleName();

    private static final String STATE_KEY_STATE_INDEX = "STATE_KEY_STATE_INDEX";

    private static final String STATE_DATA_KEY = "STATE_DATA_KEY";
    private static final String STATE_UI_KEY = "STATE_UI_KEY";

    /**
     * Static, so it is shared by every instance in the process; the seed is the clock modulo
     * 100000, e.g. a clock value of 123456789 starts the counter at 56789.
     */
    private static int _savedStateCounter = (int)(System.currentTimeMillis() % 100000);
    /**
     * -1 means nothing restored yet; saved indexes start from the non-negative seed and grow, so
     * they differ from -1 unless the counter wraps.
     */
    private int _currentRestoredStateIndex = -1;

	private final MibetroActivityHelper<BaseActivity> _activityHelper = new MibetroActivityHelper<BaseActivity>(this);
	/**
	 * When true, each onResumeImpl marks the activity ready for alerts; when false, each resume
	 * clears the flag until markReadyForAlerts is called.
	 */
	private final boolean _isReadyForAlertsAtOnce;

	public BaseActivity(boolean isReadyForAlertsAtOnce) {
		_isReadyForAlertsAtOnce = isReadyForAlertsAtOnce;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Subclass resume logic in onResumeImpl is skipped entirely when the helper asks for a
		// logout or the activity is finishing.
		if (_activityHelper.checkMustStopUIAndLogout()) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		onResumeImpl();
	}

	public void onResumeImpl() {
		_activityHelper.setReadyForAlerts(_isReadyForAlertsAtOnce);
		_activityHelper.onResume();
	}

	public void copyStateFromPreviousActivity(BaseActivity previousBaseActivity) {
		AsyncTasksQueue.getGlobalQueue().reattachTasks(previousBaseActivity, this);
	}

	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		// The whole instance is retained so that the next instance's onCreate can fetch it with
		// getLastCustomNonConfigurationInstance and copy its state.
		return this;
	}

    /**
	 * When overriding you should not forget to call this method in your own implementation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added; the logout branch still calls
        // super.onCreate, which Android requires, but skips helper setup and state copying.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (_activityHelper.checkMustStopUIAndLogout()) {
			super.onCreate(savedInstanceState);
			return;
		}
		super.onCreate(savedInstanceState);
		_activityHelper.onCreate (savedInstanceState);
		
		// Non-null only after a configuration change, when the previous instance returned itself
		// from onRetainCustomNonConfigurationInstance.
		BaseActivity previousBaseActivity = (BaseActivity) getLastCustomNonConfigurationInstance();
		if (previousBaseActivity != null) {
			copyStateFromPreviousActivity(previousBaseActivity);
		} else {
			Log.d(TAG, "Previous Activity is null");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_activityHelper.onActivityResult(requestCode, resultCode, data);
		// The helper sees every result, and onOkResult is called only for RESULT_OK.
		if (RESULT_OK == resultCode) {
			onOkResult(requestCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (shouldWarnBeforeBack()) {
			showGoBackWithDataWarning();
		} else {
			super.onBackPressed();
		}
	}


    public boolean canCreateMenu() {
        return true;
    }

    public void onPrepareOptionsMenu() {
        // Do nothing
    }

    public boolean shouldWarnBeforeBack() {
		return false;
	}

    public void onCreateOptionsMenu(MenuBuilder menu) {
        // By default do nothing.
    }

	/**
	 * Builds the options menu through {@link #onCreateOptionsMenu(MenuBuilder)} when the menu can be created.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	    // A finishing activity gets no menu; otherwise the menu shows when the superclass wants it
	    // or the subclass added at least one item through the MenuBuilder.
	    if (isFinishing()) return false;
		if (canCreateMenu()) {
		    MenuBuilder menuBuilder = new MenuBuilder(this, menu);
		    onCreateOptionsMenu(menuBuilder);

            return super.onCreateOptionsMenu(menu) || menuBuilder.isContainsItems();
		} else {
			return false;
		}
    }
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
	    if (isFinishing()) return false;
		if (canCreateMenu()) {
			// Same gating as creation, so the subclass hook runs only while canCreateMenu is true.
			onPrepareOptionsMenu();
			return super.onPrepareOptionsMenu(menu);
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper gets the first chance to consume the item.
		if (_activityHelper.onOptionsItemSelected(item)) return true;
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows dialog with error message
	 * @param errorString Error message
	 */
    public final void error(String errorString) {
        showDialog(new ErrorDialog(errorString, false));
    }

	/**
	 * Shows dialog with error message
	 * @param messageResId Error message resource id
	 */
	public final void error(int messageResId) {
		error(getResources().getString(messageResId));
	}
	
	/**
	 * Shows dialog with alert message
	 */
    public final void alert(String alertString) {
        alert(null, alertString);
    }

    public final void alert(String alertTitle, String alertString) {
        showDialog(PersistentAlertDialog.dismissDialog(alertTitle, alertString));
    }


	/**
	 * Shows dialog with warning message
	 * @param warningString Warning message
	 */
	public final void warning(String warningString) {
		alert("Warning", warningString);
	}

	public boolean isRootStackActivity() {
		return false;
	}
	
	public boolean isPreLoginActivity() {
		return false;
	}

	@Override
	public void loadDataAndUpdateUI() {
		// Do nothing
	}
	
	/**
	 * Shows dialog with question and OK, Cancel buttons
	 * @param text Question text
	 * @param okName Text of the OK button
	 * @param onOkAction Action performed on OK
	 */
	public final <SomeActivity extends BaseActivity> void showOkCancelDialog(String text, String okName, ParcelableActivityAction<SomeActivity> onOkAction) {
		showDialog(new OkCancelDialog(text, onOkAction).setOkName(okName));
	}

    public final <SomeActivity extends BaseActivity> void showOkCancelDialog(String text,  ParcelableActivityAction<SomeActivity> onOkAction) {
        showDialog(new OkCancelDialog(text, onOkAction));
    }
	
	public final void showGoBackWithDataWarning() {
		showOkCancelDialog("If you go back, you will lose your changes.", "Proceed", new GoBackAction());
	}
	
	/**
	 * Enqueues the task in the global {@link AsyncTasksQueue} for this activity.
	 * 
	 * @param task Task itself
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <Result, ActivityT extends BaseActivity>  void executeTask(MibetroAsyncTask<ActivityT, Result> task) {
		// Unchecked cast: the task's declared activity type has to match this activity's actual
		// class.
		AsyncTasksQueue.getGlobalQueue().enqueueTask((ActivityT) this, task);
	}


	/**
	 * Restores state, saved in {@link #saveDataState(BundleWriter)}
	 * @param bundleReader Bundle reader
	 */
	public void restoreDataState(BundleReader bundleReader) {
		// DO nothing
	}
	
	public final void callRestoreDataState(Bundle savedInstanceState) {
		// Reads the sub-bundle that onSaveInstanceState wrote under STATE_DATA_KEY.
		Bundle dataState = savedInstanceState.getBundle(STATE_DATA_KEY);
		restoreDataState(new MibetroBundle(dataState));
	}

	public final void callRestoreUiState(Bundle savedInstanceState) {
		Bundle uiState = savedInstanceState.getBundle(STATE_UI_KEY);
		restoreUiState(new MibetroBundle(uiState));
	}

	public void onOkResult(int aRequestCode, Intent aData) {
		// Do nothing
	}
	
    public void saveDataState(BundleWriter bundleWriter) {
    	// Do nothing
    }
    

	public final void finishWithOK() {
	    finishWithOK(new Intent());
	}

	/**
	 * Performs finishing with {@link Activity#RESULT_OK} status.
	 */
	public final void finishWithOK(Intent data) {
		setResult(RESULT_OK, data);
        // An activity hosted inside another has a non-null getParent, and that host gets the same
        // RESULT_OK so its own caller sees it.
        if (getParent() != null) {
            getParent().setResult(RESULT_OK, data);
        }
		finish();
	}

	public final boolean restoreSavedStateIndex(Bundle savedInstanceState) {
		// getInt yields 0 when the key is absent.
		final int stateIndex = savedInstanceState.getInt(STATE_KEY_STATE_INDEX);
		// The same saved state must not be restored twice
		if(_currentRestoredStateIndex == stateIndex) {
			Log.i(TAG, "Skip restoring data state for state index " + stateIndex + " global counter " + _savedStateCounter);
			return false;
		}
		_currentRestoredStateIndex = stateIndex;
        return true;
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// For a subclass that already restored this bundle in onCreate, this is a no-op.
		if(restoreSavedStateIndex(savedInstanceState)) {
            callRestoreDataState(savedInstanceState);
            callRestoreUiState(savedInstanceState);
		}
	}

	public void restoreUiState(BundleReader uiBundleReader) {
		_activityHelper.onRestoreData(uiBundleReader);
	}
	
	public void saveUiState(BundleWriter uiBundleWriter) {
		_activityHelper.onSaveData(uiBundleWriter);
	}

    @Override
    public final Activity getWrappedActivity() {
        return this;
    }

	/**
	 * Saves data and UI state under a new state index
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pre-increment gives each save a fresh index, so a restore of this bundle is accepted
		// once per instance.
		outState.putInt(STATE_KEY_STATE_INDEX, ++_savedStateCounter);
       
        // Data and UI live in separate sub-bundles so a subclass can restore data before its views
        // exist and UI state after they are built.
        Bundle dataState = new Bundle();
        saveDataState(new MibetroBundle(dataState));
        outState.putBundle(STATE_DATA_KEY, dataState);
       
        Bundle uiState = new Bundle();
        saveUiState(new MibetroBundle(uiState));
        outState.putBundle(STATE_UI_KEY, uiState);
	}

	public void onShowOrUpdateProgress() {
		// Do nothing
	}
    
	@Override
	public final void onShowOrUpdateProgress(String message) {
		_activityHelper.onShowOrUpdateProgress(message);
	}
	
	@Override
	public void onHideProgress() {
		_activityHelper.onHideProgress();
	}

    public final boolean isLoggedIn() {
		return _activityHelper.isLoggedIn();
	}
    
    @Override
    public final MibetroContext getContext() {
    	return _activityHelper.getContext();
    }
    
    public final void goToAppRootActivity() {
        _activityHelper.goToAppRootActivity();
    }

    public final ActionBarWrapper getActionBarWrapper() {
        return _activityHelper.getActionBarWrapper();
    }

	public final void showValidationError(String errorsString) {
		alert("Error", errorsString);
	}
	
	/**
	 * Finishes the activity when the user confirms the back warning; the ParcelReader constructor
	 * is the counterpart used to rebuild the action from a parcel.
	 */
	public static class GoBackAction extends SimpleActivityAction<BaseActivity> {
        public GoBackAction() {
        	super();
        }

        public GoBackAction(ParcelReader parcelReader) {
            super(parcelReader);
        }

		@Override
		public void onAction(BaseActivity activity) {
			activity.finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Falls back to the framework only when the helper does not claim the request.
		if (!_activityHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void removePermissionRequest(int requestCode) {
		_activityHelper.removePermissionRequest(requestCode);
	}

    @Override
    public <ActivityT extends BaseActivity> void checkRequestPermissionForAction(Permission permission, ParcelableActivityAction<ActivityT> action) {
        // Defaults: no failure action, and the permission is requested instantly.
        checkRequestPermissionForAction(permission, action, null, PermissionRequestMode.REQUEST_INSTANTLY);
    }

    @Override
    public <ActivityT extends BaseActivity> void checkRequestPermissionForAction(Permission permission, ParcelableActivityAction<ActivityT> action, ParcelableActivityAction<ActivityT> onRequestFailed, PermissionRequestMode requestMode) {
        _activityHelper.checkRequestPermissionForAction(permission, (ParcelableActivityAction) action, (ParcelableActivityAction) onRequestFailed, requestMode);
    }

	@Override
	public final MibetroActivity getMibetroParent() {
		// The parent must implement MibetroActivity, or be null.
		return (MibetroActivity) getParent();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
    	// Android delivers no result for a negative request code, so -1 is swapped for the
    	// placeholder code to keep onActivityResult firing.
    	if (requestCode == EMPTY_REQUEST_CODE) {
    		Log.i(TAG, "Substitute empty request code with a fake one");
    		requestCode = START_ACTIVITY_FAKE_REQUEST_CODE;
    	}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every plain start gets a result callback, which lets subclasses react in
		// onActivityResult when the started activity returns.
		startActivityForResult(intent, START_ACTIVITY_FAKE_REQUEST_CODE);
	}

	@Override
	public void markReadyForAlerts() {
		Log.d(TAG, "Mark activity as ready for alerts");
		_activityHelper.setReadyForAlerts(true);
	}

	@Override
	public void markNotReadyForAlerts() {
		Log.d(TAG, "Mark activity as not ready for alerts");
		_activityHelper.setReadyForAlerts(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		_activityHelper.onPause();
	}

	@Override
	public final void showDialog(AbstractPersistentDialog dialog) {
    	_activityHelper.showDialog(dialog);
	}
	
	public final void showAlert(AlertDialog.Builder alertDialogBuilder) {
		_activityHelper.showAlert(alertDialogBuilder);
	}
}
