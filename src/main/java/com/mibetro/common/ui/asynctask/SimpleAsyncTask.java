/*
 * Adapts MibetroAsyncTask for jobs that produce no result, with BaseActivity as the page type.
 * Subclasses implement a void background job and a result handler that takes only the page, and
 * the final bridge methods return null and drop the Void result.
 */
package com.mibetro.common.ui.asynctask;

import com.mibetro.common.ui.core.BaseActivity;

public abstract class SimpleAsyncTask extends MibetroAsyncTask<BaseActivity, Void> {

    public SimpleAsyncTask(final AsyncTaskKind taskKind) {
        super(taskKind);
    }

    public SimpleAsyncTask(final String progressMessage) {
        super(progressMessage);
    }

    abstract public void makeBackgroundJobImpl() throws Exception;

    final public Void makeBackgroundJob() throws Exception {
        makeBackgroundJobImpl();
        // Void has no instances, so null is the only possible result.
        return null;
    }

    abstract public void handleResult(BaseActivity page);

    public final void handleResult(final Void dummy, final BaseActivity page) {
        handleResult(page);
    }
}
