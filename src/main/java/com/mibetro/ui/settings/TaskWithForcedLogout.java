/*
 * Background task that logs out any active session, then navigates the activity back to its stack
 * root, passing whether a logout happened. Subclasses call the parent's background job before
 * their own work.
 */
package com.mibetro.ui.settings;

import com.mibetro.MibetroContext;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;

public class TaskWithForcedLogout extends MibetroAsyncTask<BaseActivity, Void> {
    /**
     * Set only in the background job and read afterwards in handleResult.
     */
    private boolean _wasLoggedIn;
    public TaskWithForcedLogout(String message) {
        super(message);
    }

    public TaskWithForcedLogout(AsyncTaskKind taskKind) {
        super(taskKind);
    }

    @Override
    public void handleResult(Void aVoid, BaseActivity baseActivity) {
        baseActivity.getContext().getLifeCycleActivitiesHelper().navigateToStackRoot(baseActivity, _wasLoggedIn, false);
    }

    @Override
    public Void makeBackgroundJob() throws Exception {
        final MibetroContext context = getContext();
        if (context.isLoggedIn()) {
            _wasLoggedIn = true;
            context.logout();
        }
        return null;
    }
}
