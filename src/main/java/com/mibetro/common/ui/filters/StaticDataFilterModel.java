/*
 * Parcelable description of a static-data filter: the class of items to list and the filter's
 * display name. It builds the "All" placeholder item and loads the item list. writeToParcel writes
 * the class and then the name, the order the reader constructor reads them.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.staticdata.StaticData;

import java.util.List;

public class StaticDataFilterModel<T extends StaticData> implements MibetroParcelable {

    private Class<T> _clazz;
    private String _filterName;

    public StaticDataFilterModel(Class<T> clazz, String filterName) {
        _clazz = clazz;
        _filterName = filterName;
    }

    public StaticDataFilterModel(ParcelReader reader) {
        _clazz = (Class<T>) reader.readSerializedClassObject();
        _filterName = reader.readString();
    }

    public T getEmptyItem() {
        // Creates a new placeholder on each call, with server id 0 and the name "All".
        T result = Tools.newInstance(_clazz);
        result.setServerId(0);
        result.setDisplayableName("All");
        return result;
    }

    public String getFilterName() {
        return _filterName;
    }

    public List<T> loadStaticDataList(DataSourceLoadingContext context) {
        // Only items not marked as removed are returned.
        return context.getStaticData().getAllNonRemoved(_clazz);
    }

    /*** MibetroParcelable ***/

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeSerializedClassObject(_clazz);
        writer.writeString(_filterName);
    }
}
