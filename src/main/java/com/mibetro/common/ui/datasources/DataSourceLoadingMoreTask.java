/*
 * Download-kind task that adds more results to an online search list source. The background step
 * calls loadMoreData with the task's context and message manager, and afterwards the same source
 * is set back on the activity and the UI refilled. The result is Void because the data stays in
 * the source.
 */
package com.mibetro.common.ui.datasources;

import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;

public final class DataSourceLoadingMoreTask<ActivityT extends ActivityWithDataSource<D>, D extends SearchOnlineListDataSource>
        extends MibetroAsyncTask<ActivityT, Void> {
    private final D _dataSource;

    public DataSourceLoadingMoreTask(D dataSource) {
        super(AsyncTaskKind.DOWNLOAD);
        _dataSource = dataSource;
    }

    @Override
    public Void makeBackgroundJob() throws Exception {
        _dataSource.loadMoreData(getContext(), getContext().getMessageManager());
        return null;
    }

    @Override
    public void handleResult(Void aVoid, ActivityT activity) {
        activity.setDataSource(_dataSource);
        activity.onFillUI();
    }
}
