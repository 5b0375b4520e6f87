/*
 * List screen for picking one static-data item as a filter value. A StaticDataFilterModel from the
 * intent supplies the title and the item class whose non-removed entries fill the list. It also
 * supplies an "All" item that is shown as a fixed header. onClick finishes with an IdAndName of
 * the item under INTENT_STATIC_DATA.
 */
package com.mibetro.common.ui.filters;

import android.content.Intent;
import android.view.View;

import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.utils.IdAndName;
import com.mibetro.staticdata.StaticData;

import java.util.List;

public class StaticDataFilterActivity<T extends StaticData>
        extends BaseListActivity<T, StaticDataFilterActivity.DataSource<T>> {

    static public final String INTENT_STATIC_DATA_MODEL = "filterModel";
    static public final String INTENT_STATIC_DATA = "staticData";

    /**
     * Holds the model; writeToParcel writes the superclass state and then the model, the order the
     * private parcel constructor reads them back.
     */
    public static class DataSource<T extends StaticData>
            extends NonParcelableListDataSource<T> {

        private final StaticDataFilterModel<T> _model;

        public DataSource(StaticDataFilterModel<T> model) {
            _model = model;
        }

        private DataSource(ParcelReader reader) {
            super(reader);
            _model = (StaticDataFilterModel<T>) reader.readMibetroParcelable();
        }

        public T getEmptyItem() {
            return _model.getEmptyItem();
        }

        @Override
        public List<T> loadDataList(boolean initialLoading, DataSourceLoadingContext context) throws Exception {
            // Delegates to the model, which reads from the context's static data store.
            return _model.loadStaticDataList(context);
        }

        /*** Parcelable ***/

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_model);
        }
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        // The model is read here only for the title; createDataSource reads the same extra again
        // to build the data source.
        StaticDataFilterModel<T> modal = (StaticDataFilterModel<T>)
                IntentHelper.getParcelableExtra(intent, INTENT_STATIC_DATA_MODEL);
        setTitle(modal.getFilterName());
    }

    @Override
    public DataSource<T> createDataSource(Intent intent) {
        StaticDataFilterModel<T> model = (StaticDataFilterModel<T>) IntentHelper
                .getParcelableExtra(intent, INTENT_STATIC_DATA_MODEL);
        return new DataSource<T>(model);
    }

    @Override
    public void fillItemView(View view, T item) {
        DefaultFieldLayout fieldLayout = (DefaultFieldLayout) view;
        fieldLayout.setLabel(item.getDisplayableName());
        // Each row is a label-only field with an arrow, showing the item's displayable name.
        fieldLayout.setLabelOnlyWeights();
        fieldLayout.setArrow(true);
    }

    @Override
    public T getAlwaysHeaderItem() {
        // The header is the model's empty item: a fresh instance with server id 0 and the name
        // "All".
        return getDataSource().getEmptyItem();
    }

    public void onClick(T item) {
        // Picking the header returns an IdAndName built from that "All" item.
        finishWithOK(IntentHelper.createWithExtra(INTENT_STATIC_DATA, new IdAndName(item)));
    }
}
