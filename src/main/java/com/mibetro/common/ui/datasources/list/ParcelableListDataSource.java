/*
 * List data source whose records come from a subclass's loadDataList and, unlike the
 * non-parcelable variant, travel with the parcel. writeToParcel appends the records after the
 * superclass state, and the reader constructor reads them back from that same position. Records
 * are bounded to MibetroParcelable so they can be written as a typed list.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;

import java.util.ArrayList;
import java.util.List;

public abstract class ParcelableListDataSource<T extends MibetroParcelable>
        extends AbstractDataSource
        implements ListDataSource<T> {
    //---------------------------------------------------------------------------
    //	Fields
    //---------------------------------------------------------------------------
    private List<T> _records;

    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public ParcelableListDataSource() {
        super(PersistIsLoadedState.PersistState);
    }

    //---------------------------------------------------------------------------
    //	Properties
    //---------------------------------------------------------------------------
    public final List<T> getRecords() {
        return _records;
    }

    public abstract ArrayList<T> loadDataList(boolean reload, DataSourceLoadingContext context) throws Exception;

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    public ParcelableListDataSource(ParcelReader reader) {
        super(reader);
        // Must come right after super(reader), because writeToParcel writes the records right
        // after the superclass state.
        _records = reader.readTypedList();
    }

    //---------------------------------------------------------------------------
    //	Overridden AbstractDataSource methods
    //---------------------------------------------------------------------------

    public final void loadDataImpl(boolean reload, DataSourceLoadingContext context) throws Exception {
        // Replaces the whole list with the subclass's result on every load; nothing from an
        // earlier load is kept.
        _records = loadDataList(reload, context);
    }

    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeTypedList(_records);
    }
}
