/*
 * Tracks a data source's loaded and in-progress flags and load time under one lock, and wraps
 * subclass loading in the final loadData. That method marks the source in progress, clears loaded,
 * runs loadDataImpl, marks it loaded on success, logs and rethrows on failure, and always clears
 * in progress. The chosen PersistIsLoadedState is parcelled first, and only PersistState also
 * saves the loaded flag and timestamp, so with ReLoadAfterRestore a restored source starts out not
 * loaded.
 */
package com.mibetro.common.ui.datasources;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public abstract class AbstractDataSource implements DataSource {
    protected final String TAG = getClass().getSimpleName();
    private final Object _lock = new Object();
    private boolean _inProgress;
    private long _loadedTimestamp;
    private boolean _loaded;

    private PersistIsLoadedState _persistIsLoadedState = PersistIsLoadedState.ReLoadAfterRestore;

    public AbstractDataSource(PersistIsLoadedState persistIsLoadedState) {
        _persistIsLoadedState = persistIsLoadedState;
    }

    /**
     * Reads in the same order writeToParcel writes; subclasses must call it before reading their
     * own fields.
     */
    public AbstractDataSource(ParcelReader in) {
        _persistIsLoadedState = (PersistIsLoadedState) in.readSerializable();
        if (PersistIsLoadedState.PersistState == _persistIsLoadedState) {
            _loaded = in.readBool();
            _loadedTimestamp = in.readLong();
        }
    }

    public final void markAsLoaded() {
        setLoaded(true);
    }

    private void setLoaded(boolean loaded) {
        synchronized (_lock) {
            _loaded = loaded;
            // Clearing the flag also zeroes the timestamp, so an unloaded source reports 0.
            _loadedTimestamp = loaded ? CurrentTimeProvider.currentLocalTime() : 0;
        }
    }

    @Override
    public long getLoadedTimestamp() {
        synchronized (_lock) {
            return _loadedTimestamp;
        }
    }

    public void setInProgress(boolean isLoading) {
        synchronized (_lock) {
            _inProgress = isLoading;
        }
    }

    @Override
    public final boolean isInProgress() {
        synchronized (_lock) {
            return _inProgress;
        }
    }

    @Override
    public final boolean isLoaded() {
        synchronized (_lock) {
            return _loaded;
        }
    }

    @Override
    public final boolean isNotLoaded() {
        synchronized (_lock) {
            return !_loaded;
        }
    }

    @Override
    public final void loadData(boolean refresh, DataSourceLoadingContext context) throws Exception {
        // We are loading now
        setInProgress(true);
        // Clearing first means a failed reload leaves the source not loaded even if an earlier
        // load succeeded.
        setLoaded(false);
        try {
            loadDataImpl(refresh, context);
            setLoaded(true);
        } catch (Exception e) {
            Log.d(TAG, "Loading DataSource " + this + " failed with error.", e);
            throw e;
        } finally {
            setInProgress(false);
        }
    }

    public abstract void loadDataImpl(boolean refresh, DataSourceLoadingContext context) throws Exception;


    @Override
    public void writeToParcel(ParcelWriter out) {
        out.writeSerializable(_persistIsLoadedState);
        if (PersistIsLoadedState.PersistState == _persistIsLoadedState) {
            synchronized (_lock) {
                // A source saved mid-load is written as not loaded, so its restored copy does not
                // claim data it never finished.
                out.writeBool(_inProgress ? false : _loaded);
                out.writeLong(_loadedTimestamp);
            }
        }
    }
}
