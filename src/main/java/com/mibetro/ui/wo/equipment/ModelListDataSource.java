/*
 * Online list source of equipment models, restricted by a permanent filter built from the model
 * type id in the constructor. The parcel form writes the base state, then the type, and the
 * private constructor reads them back in the same order.
 */
package com.mibetro.ui.wo.equipment;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.data.ModelType;
import com.mibetro.equipment.Model;
import com.mibetro.filters.KnownMessageFiltersFactory;

import java.util.Arrays;
import java.util.List;

public class ModelListDataSource extends SimpleOnlineListDataSource<Model, ModelListMessage> {
    private final ModelType _type;

    public ModelListDataSource(ModelType type) {
        super(ModelListMessage.class);
        _type = type;
        // A single permanent filter keyed by the type's id; it limits every query this source
        // sends.
        List<MessageFilter> permanentFilters = Arrays.asList(KnownMessageFiltersFactory
                                                             .createModelsFilter(type.getTypeId()));
        setPermanentFilters(permanentFilters);
    }

    private ModelListDataSource(ParcelReader r) {
        super(r);
        // Must follow super(r) so the read order matches writeToParcel.
        _type = (ModelType)r.readSerializable();
    }

    public void writeToParcel(ParcelWriter w) {
        super.writeToParcel(w);
        w.writeSerializable(_type);
    }

}
