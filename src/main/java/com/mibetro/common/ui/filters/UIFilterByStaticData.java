/*
 * Filters by one item chosen from a static data model, holds the choice as an IdAndName and emits
 * a FilterByParentServerId with its id. The model's empty item is captured once in the constructor
 * and serves as both the starting and the cleared selection. The nested Editor passes the model to
 * StaticDataFilterActivity and stores the IdAndName returned under "staticData", the same key used
 * for the bundle.
 */
package com.mibetro.common.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.utils.IdAndName;
import com.mibetro.staticdata.StaticData;

public class UIFilterByStaticData<T extends StaticData> extends SimpleUIFilterWithEditor<UIFilterByStaticData.Editor> {

    private final IdAndName _emptyItem;
    private IdAndName _currentSelection = null;

    public UIFilterByStaticData( String filterLabel, StaticDataFilterModel<T> model, String modelId) {
        super( filterLabel, new UIFilterByStaticData.Editor(model), modelId );
        _emptyItem = new IdAndName(model.getEmptyItem());
        _currentSelection = _emptyItem;
    }

    public void clear() {
        _currentSelection = _emptyItem;
    }

    public MessageFilter createMessageFilter() {
        return new FilterByParentServerId( getXmlAttrName(), _currentSelection.getId() );
    }

    public String getValue() {
        return _currentSelection.getDisplayableName();
    }

    public boolean isEmpty() {
        // Compares ids, not objects, so any selection whose id equals the empty item's id counts
        // as empty, including one restored from a bundle.
        return _currentSelection.getId() == _emptyItem.getId();
    }

    @Override
    public void readStateFromBundle(BundleReader bundle) {
        super.readStateFromBundle(bundle);
        // Only the current selection is restored; _emptyItem stays as built from the model in the
        // constructor.
        _currentSelection = (IdAndName) bundle.getMibetroParcelable("staticData");
    }

    public void setFilterData(final IdAndName item ) {
        _currentSelection = item;
    }

    @Override
    public void writeStateToBundle(BundleWriter bundle) {
        super.writeStateToBundle(bundle);
        bundle.putMibetroParcelable("staticData", _currentSelection);
    }


    public static class Editor<T extends StaticData> extends SimpleFilterEditor<UIFilterByStaticData<T>> {

        private final StaticDataFilterModel<T> _filterModel;

        public Editor(StaticDataFilterModel<T> filterModel) {
            this._filterModel = filterModel;
        }

        public Intent createEditIntent(UIFilterByStaticData<T> filter, Context context) {
            final Intent intent = new Intent(context, StaticDataFilterActivity.class);
            // The intent carries only the model, not the filter's current selection.
            IntentHelper.putExtra(intent, "filterModel", _filterModel);
            return intent;
        }

        public void handleEditResult(UIFilterByStaticData<T> filter, Intent intent) {
            filter.setFilterData( (IdAndName) IntentHelper.getParcelableExtra(intent, "staticData") );
        }
    };

}
