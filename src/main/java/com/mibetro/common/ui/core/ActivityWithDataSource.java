/*
 * Binds an activity to one data source object. onCreate builds the source from the launch intent,
 * applies any saved data state, builds the UI and may let a subclass interrupt; onResumeImpl then
 * either queues a loading task or fills the UI from a source that is already loaded. The source
 * moves to a new instance after a configuration change through copyStateFromPreviousActivity, and
 * through saved instance state through saveDataState and restoreDataState, which keep whichever
 * copy has the newer load timestamp. _activityState records whether the activity was started
 * forward, restored, or returned to with a result, and that decides whether a loaded source is
 * loaded again on resume.
 */
package com.mibetro.common.ui.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mibetro.common.Log;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.datasources.DataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingTask;

public abstract class ActivityWithDataSource<DataSourceT extends DataSource> 
		extends BaseActivity {

	/**
	 * Result of {@link #interruptPostFirstCreate()}.
	 * Stop - resuming of the activity is skipped until the next pause.
	 */
    public enum InterruptionResult {
        Continue,
        Stop,
    }

    public static final String DATASOURCE_INTENT_KEY = "data_source";

    private DataSourceT _dataSource;
    private final Handler _uiThreadHandler = new Handler();

    protected static final String STATE_KEY_DATA_HOLDER = "dataHolder";


    /**
     * Reset to Continue on every create and pause, and set from interruptPostFirstCreate only on a
     * forward create, so a Stop blocks onResumeImpl until the next pause.
     */
    private InterruptionResult _interruptionResult = InterruptionResult.Continue;

    /**
     * Private, and this class never sets it back to FORWARD, so once restored or returned to, the
     * activity keeps that state for later resumes.
     */
    private ActivityState _activityState = ActivityState.FORWARD;

    /**
     * Passing false keeps alerts blocked on each resume until the data source is found loaded and
     * markReadyForAlerts runs.
     */
    public ActivityWithDataSource() {
        super(false);
    }

    public void prepareDataSourceForLoading(DataSourceT dataSource) {
    	// Do nothing
    }

    @Override
    public boolean canCreateMenu() {
    	// Menus wait for loaded data; _dataSource is already set here because onCreate assigns it
    	// before super.onCreate.
    	return _dataSource.isLoaded();
    }
    
    public void init(Intent intent) {
    	// Do nothing
    }

    public abstract DataSourceT createDataSource(Intent intent);

	public abstract void createUI();

	public InterruptionResult interruptPostFirstCreate() {
        return InterruptionResult.Continue;
    }
	public void readDataFromDataSource(DataSourceT dataSource) {
		// Do nothing
	}
	
	/**
	 * The argument must be non-null since isLoaded is called on it; only a source that is already
	 * loaded is read into the activity and unlocks alerts here.
	 */
	public final void setDataSource(DataSourceT dataSource) {
		if(_dataSource != dataSource) {			
			Log.d(TAG, "Replace " + _dataSource + " with " + dataSource);
		}
		_dataSource = dataSource;
		if(_dataSource.isLoaded()) {
			readDataFromDataSource(dataSource);
			markReadyForAlerts();
		}
	}
	
	public final DataSourceT getDataSource() {
		return _dataSource;
	}

	@Override
	public final void loadDataAndUpdateUI() {
        loadDataAndUpdateUI(false);
	}
	
	@Override
	public void saveDataState(BundleWriter bundleWriter) {
		super.saveDataState(bundleWriter);
        bundleWriter.putMibetroParcelable("dataSource", _dataSource);
	}
	
	@Override
	public void restoreDataState(BundleReader bundleReader) {
		super.restoreDataState(bundleReader);
        // Also reached from onRestoreInstanceState, so a late restore still disables the
        // first-create interruption and the forward path.
        _activityState = ActivityState.RESTORE;
        DataSource restoredDataSource = (DataSource) bundleReader.getMibetroParcelable("dataSource");
        // Same instance: there is nothing to merge.
        if(_dataSource == restoredDataSource) {
            Log.d(TAG, "Skip restore DataSource state because it the same as current data source.");
        } else {
            // The restored copy wins only if the current source is idle and the restored timestamp
            // is strictly newer, e.g. restored 2000 against current 1500 replaces it, while equal
            // timestamps keep the current source.
            if ((!_dataSource.isInProgress()) && (restoredDataSource.getLoadedTimestamp() > _dataSource.getLoadedTimestamp())) {
                Log.d(TAG, "Restoring DataSource state " + _dataSource);
                _dataSource = (DataSourceT) restoredDataSource;
            } else {
                Log.d(TAG, "Skip restore DataSource state because it is already loaded or loading: " + _dataSource
                        + " loading = " + _dataSource.isInProgress() + "; loaded = " + _dataSource.isLoaded()
                        + "; restored timestamp = " + restoredDataSource.getLoadedTimestamp()
                        + "; original timestamp = " + _dataSource.getLoadedTimestamp());
            }
        }
	}
	
	public boolean isEnforceLoadOnBack() {
		return true;
	}

	/**
	 * Lets the subclass adjust the source first, then queues a DataSourceLoadingTask for this
	 * activity on the global task queue, passing the flag through unchanged.
	 */
	public final void loadDataAndUpdateUI(boolean overwriteLocalChanges) {
		prepareDataSourceForLoading(_dataSource);
        executeTask(new DataSourceLoadingTask(_dataSource, overwriteLocalChanges));
	}
	
	public void onFillUI(DataSourceT dataSource) {
    	Log.d(TAG, _activityState.toString());
		// Invalidating the action bar makes the framework ask canCreateMenu again now that
		// isLoaded has changed.
		getActionBarWrapper().invalidate();
    }
    
    public void onFillUI() {
    	DataSourceT dataSource = getDataSource();
        // Filling the UI from an unloaded source fails fast with IllegalStateException instead of
        // drawing partial data.
        if (dataSource.isLoaded()) {
        	onFillUI(dataSource);
        } else {
        	throw new IllegalStateException("DataSource " + dataSource + " is not loaded in onFillUI");
        }
    }

	@Override
	public void copyStateFromPreviousActivity(BaseActivity previousBaseActivity) {
		super.copyStateFromPreviousActivity(previousBaseActivity);
		@SuppressWarnings("unchecked")
		DataSourceT dataSource = ((ActivityWithDataSource<DataSourceT>) previousBaseActivity).getDataSource();
		Log.d(TAG, "Use previous dataSource " + dataSource + " loading = " + dataSource.isInProgress() + "; loaded = " + dataSource.isLoaded());
		// Runs inside super.onCreate, after the source was created from the intent, so the
		// retained instance's source, loaded or still loading, replaces that fresh one.
		setDataSource(dataSource);
	}

	@Override
	public void onResumeImpl() {
		super.onResumeImpl();
		if(InterruptionResult.Stop == _interruptionResult) {
			Log.d(TAG, "Stop resuming because it is prohibited");
			return;
		}
		if(!_dataSource.isInProgress()) {
		    // Reload when the source was never loaded, or when returning with an activity result
		    // and isEnforceLoadOnBack keeps its default true; a FORWARD or RESTORE state with
		    // loaded data just refills the UI.
		    if (_dataSource.isNotLoaded() || (ActivityState.BACKWARD == _activityState && isEnforceLoadOnBack())) {
		        loadDataAndUpdateUI();
		    } else {
		        Log.i(TAG, "onResume: DataSource is loaded and state is " + _activityState);
				onFillUI();
		        markReadyForAlerts();
		    }
		} else {
			Log.i(TAG, "Skip resume because DataSource is loading " + _dataSource);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android delivers the result before onResume, so the next onResumeImpl sees BACKWARD and
		// reloads.
		_activityState = ActivityState.BACKWARD;
	}

	@Override
	public void onPause() {
		super.onPause();
		_interruptionResult = InterruptionResult.Continue;
	}

	public final void performOnUiThread(Runnable runnable) {
        // Runs inline on the main thread; otherwise it posts to a Handler made in the field
        // initializer, which binds to the looper of the thread that constructed the activity.
        if (Thread.currentThread() == this.getMainLooper().getThread()) {
            runnable.run();
        } else {
            _uiThreadHandler.post(runnable);
        }
	}

	public final void rebuildUI() {
		// Can be called from any thread; onFillUI still throws if the source is not loaded when
		// the runnable runs.
		performOnUiThread(new Runnable() {
			@Override
			public void run() {
				onFillUI();
			}
		});
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		_interruptionResult = InterruptionResult.Continue;
		// init and createDataSource run before super.onCreate so _dataSource exists when restored
		// data state and copyStateFromPreviousActivity work on it.
		init(getIntent());
		_dataSource = createDataSource(getIntent());
		if(null != savedInstanceState) {
			_activityState = ActivityState.RESTORE;
			// Records the saved index so onRestoreInstanceState, given the same bundle later,
			// skips a second restore; a false result here means the index was already used and is
			// treated as an error.
			if(restoreSavedStateIndex(savedInstanceState)) {
	            callRestoreDataState(savedInstanceState);
		    } else {
		    	throw new IllegalStateException("Unexpectedly restoreSavedStateIndex in onCreate returned false");
		    }
		}
		super.onCreate(savedInstanceState);
		createUI();
		if(null != savedInstanceState) {
            // UI state is applied only after createUI has built the views it refers to.
            callRestoreUiState(savedInstanceState);
		}  
		// Only a fresh forward start may interrupt; restored creates keep Continue.
		if(ActivityState.FORWARD == _activityState) {
			_interruptionResult = interruptPostFirstCreate();
			if(InterruptionResult.Stop == _interruptionResult) {
				Log.d(TAG, "Stopping onCreate because of interruption");
			}
		}
	}

}
