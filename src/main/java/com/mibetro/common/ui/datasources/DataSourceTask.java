/*
 * Async task base that loads one data source in the background through the inherited
 * loadDataSource, using the force-refresh flag, and returns that same instance as its result.
 * Subclasses only implement handleResult, which receives the loaded source and the activity;
 * exceptions from loading propagate out of makeBackgroundJob.
 */
package com.mibetro.common.ui.datasources;

import com.mibetro.common.Tools;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.ActivityWithDataSource;

public abstract class DataSourceTask<E extends ActivityWithDataSource, D extends DataSource  >extends MibetroAsyncTask<E, D> {

    protected final D _dataSource;
    protected final boolean _forceRefresh;

    public DataSourceTask(D dataSource, boolean forceRefresh) {
        super("Loading data");
        _dataSource = dataSource;
        _forceRefresh = forceRefresh;
    }

    public D getDataSource() {
        return _dataSource;
    }

    @Override
    public D makeBackgroundJob() throws Exception {
        loadDataSource(_dataSource, _forceRefresh);
        return _dataSource;
    }

    @Override
    public String toString() {
        return Tools.getShortClassName(this) + "{" +
                "_dataSource=" + _dataSource +
                ", _forceRefresh=" + _forceRefresh +
                '}';
    }

    @Override
    public abstract void handleResult(D result, E activity);
}
