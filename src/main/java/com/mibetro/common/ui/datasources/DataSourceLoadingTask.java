/*
 * Applies a loaded source to its activity: set it, fill the UI, and only then mark the activity
 * ready for alerts.
 */
package com.mibetro.common.ui.datasources;

import com.mibetro.common.ui.core.ActivityWithDataSource;

public class DataSourceLoadingTask extends DataSourceTask<ActivityWithDataSource<DataSource>, DataSource> {

    public DataSourceLoadingTask(DataSource dataSource, boolean forceRefresh) {
        super(dataSource, forceRefresh);
    }

    @Override
    public void handleResult(DataSource result, ActivityWithDataSource<DataSource> activity) {
        activity.setDataSource(result);
        activity.onFillUI();
        activity.markReadyForAlerts();
    }
}
