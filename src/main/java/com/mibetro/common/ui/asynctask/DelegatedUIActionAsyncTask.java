package com.mibetro.common.ui.asynctask;

import com.mibetro.common.Log;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;

/**
 * Task whose background job produces a DelegatedUIAction that is then shown on the target activity.
 * Progress is not shown immediately after the task has started; only after a delay.
 */
public abstract class DelegatedUIActionAsyncTask extends MibetroAsyncTask<BaseActivity, DelegatedUIAction<BaseActivity>> {
    public DelegatedUIActionAsyncTask() {
        super(AsyncTaskKind.LOAD);
        // Progress appears only through the 500 ms delayed call, so quick jobs finish without
        // flashing a progress dialog.
        dontShowProgressUIOnStart();
    }

    public DelegatedUIActionAsyncTask(String progressMessage) {
        super(progressMessage);
        dontShowProgressUIOnStart();
    }

    public DelegatedUIActionAsyncTask(AsyncTaskKind kind) {
        super(kind);
        dontShowProgressUIOnStart();
    }

    @Override
    public final void handleResult(DelegatedUIAction<BaseActivity> result, BaseActivity context) {
        // A null action means no UI; it is only logged.
        if (result != null) {
            result.showUI(context);
        } else {
            Log.i(TAG, "delegated action is null for activity" + context);
        }
    }

    @Override
    public final DelegatedUIAction<BaseActivity> makeBackgroundJob() throws Exception {
        // Subclasses get this task's loading context, so data sources load under this task.
        return makeBackgroundJob(getDataSourceLoadingContext());
    }

    public abstract DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception;
}
