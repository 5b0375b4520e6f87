/*
 * List data source whose records come from a subclass's loadDataList and are never written to a
 * parcel. loadDataImpl stores the returned list as it is, and getRecords hands back that same
 * list. The parcel constructor restores only superclass state, and the superclass is given
 * ReLoadAfterRestore rather than PersistState.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;

import java.util.List;

public abstract class NonParcelableListDataSource<T>
        extends AbstractDataSource
        implements ListDataSource<T> {
    //---------------------------------------------------------------------------
    //	Fields
    //---------------------------------------------------------------------------
    private List<T> _records;

    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public NonParcelableListDataSource() {
        super(PersistIsLoadedState.ReLoadAfterRestore);
    }

    //---------------------------------------------------------------------------
    //	Properties
    //---------------------------------------------------------------------------
    public final List<T> getRecords() {
        return _records;
    }

    public abstract List<T> loadDataList(boolean reload, DataSourceLoadingContext context)
            throws Exception;

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    public NonParcelableListDataSource(ParcelReader reader) {
        super(reader);
    }

    //---------------------------------------------------------------------------
    //	Overridden AbstractDataSource methods
    //---------------------------------------------------------------------------
    public final void loadDataImpl(boolean reload, DataSourceLoadingContext context) throws Exception {
        // Stores the subclass's list by reference without copying it; the reload flag and the
        // context are passed through unchanged.
        _records = loadDataList(reload, context);
    }
}
