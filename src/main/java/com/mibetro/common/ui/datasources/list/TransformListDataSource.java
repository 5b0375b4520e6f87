/*
 * Wraps another list data source, presents its records mapped through transform, and delegates
 * loading, progress and loaded state to that inner source. It holds no records itself: getRecords
 * runs transform on the inner records on every call, so the result is recomputed each time and
 * reflects the inner source's current list. Parceling writes and reads only the inner source.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;

import java.util.List;

public abstract class TransformListDataSource<SourceT, ResultT, InnerDS extends ListDataSource<SourceT>>
        implements ListDataSource<ResultT> {
    private final InnerDS _innerDataSource;

    public abstract List<ResultT> transform(List<SourceT> sourceRecords);

    public final InnerDS getInnerDataSource() {
        return _innerDataSource;
    }

    public long getLoadedTimestamp() {
        return _innerDataSource.getLoadedTimestamp();
    }

    @Override
    public final List<ResultT> getRecords() {
        return transform(_innerDataSource.getRecords());
    }

    @Override
    public boolean isInProgress() {
        return _innerDataSource.isInProgress();
    }

    @Override
    public boolean isLoaded() {
        return _innerDataSource.isLoaded();
    }

    @Override
    public boolean isNotLoaded() {
        return _innerDataSource.isNotLoaded();
    }

    @Override
    public void loadData(boolean reload, DataSourceLoadingContext context) throws Exception {
        // Hands the inner source to the context to load; this wrapper has no load step of its own,
        // and the reload flag is passed through.
        context.loadDataSource(_innerDataSource, reload);
    }

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    public TransformListDataSource(InnerDS source) {
        _innerDataSource = source;
    }

    public TransformListDataSource(ParcelReader reader) {
        _innerDataSource = reader.readMibetroParcelable();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeMibetroParcelable(_innerDataSource);
    }
}
