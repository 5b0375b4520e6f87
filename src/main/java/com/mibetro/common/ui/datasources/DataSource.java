package com.mibetro.common.ui.datasources;

import com.mibetro.common.serialization.MibetroParcelable;

/**
 * DataSource is an abstraction for a piece of data that must be loaded before showing UI.
 * DataSources are loaded using a specified {@link DataSourceLoadingContext}.
 * <p/>
 * A DataSource is also MibetroParcelable. This means it can save and restore its state in writeToParcel.
 */
public interface DataSource extends MibetroParcelable {

    /**
     * Local time of the last successful load, or 0 when not loaded.
     */
    long getLoadedTimestamp();

    /**
     * forceRefresh asks for fresh data rather than anything reused.
     */
    void loadData(boolean forceRefresh, DataSourceLoadingContext context) throws Exception;

    boolean isInProgress();

    boolean isLoaded();

    boolean isNotLoaded();

}
