/*
 * A list screen whose item views, titles, filters, menu and item clicks are all handled by an
 * OnlineSelectionListModel taken from the launching intent. init loads the model and restores
 * saved filter values from user settings. When the model's filters are INLINE, init adds them to
 * the screen; for any other position they are turned into message filters for the query. The data
 * source comes from the model with the current filters applied, and the filters are saved back to
 * settings before each load. A result from the filter screen replaces the model; other OK results
 * go to the model first and are then passed back to the caller.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.mibetro.common.Log;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFiltersList;

import java.util.ArrayList;

public class OnlineListWithModelActivity<T extends OnlineListDataObject> extends BaseFilteredListActivity<T, SearchOnlineListDataSource<T>> {

    /**
     * Set only when filters come after the list; onPrepareOptionsMenu retitles it from the current
     * filter values.
     */
    private MenuItem _searchMenuItem = null;
    private OnlineSelectionListModel<T> _listModel;

    private void updateTitle() {
        _listModel.fillListScreenTitle(this);
    }

    @Override
    public View createItemView(LayoutInflater inflater) {
        return _listModel.createItemView(this, getLayoutInflater());
    }

    @Override
    public void createUI() {
        super.createUI();
        updateTitle();
    }

    @Override
    public void fillMessageFilters(ArrayList<MessageFilter> filters) {
        super.fillMessageFilters(filters);
        // Inline filters are already added as UI filters in init, so only the other positions add
        // the model's filters here as message filters.
        if (!_listModel.isInlineFilters()) {
            UIFiltersList.addMessageFiltersToList(filters, _listModel.getUiFilters());
        }
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        _listModel = IntentHelper.getParcelableExtra(intent, OnlineSelectionListModel.INTENT_LIST_MODEL);
        // restoreFiltersFromSettings returns false only when reading settings threw. In that case
        // a fresh copy is read from the intent, so a partly restored filter list is not kept.
        boolean loadState = _listModel.restoreFiltersFromSettings(getContext().getUserSettingsManager());
        if (!loadState) {
            _listModel = IntentHelper.getParcelableExtra(intent, OnlineSelectionListModel.INTENT_LIST_MODEL);
        }
        _listModel.onListActivityInit(getContext());
        // Only INLINE places the model's filter controls on this screen; BEFORE_LIST and
        // AFTER_LIST edit them in OnlineListWithModelFiltersActivity.
        if (_listModel.isInlineFilters()) {
            for (UIFilter uiFilter : _listModel.getUiFilters()) {
                addUIFilter(uiFilter);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder m) {
        super.onCreateOptionsMenu(m);
        if (_listModel.isRefreshMenuItem()) {
            m.addRefreshMenuItem();
        }
        // The filter menu item is built from a new filter container, so its label reflects the
        // filter values at this moment.
        if (_listModel.isFilterAfterList()) {
            _searchMenuItem = m.addFilterMenuItem(_listModel.createFiltersContainer());
        }
        _listModel.onCreateListOptionsMenu(getContext(), m);
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        updateTitle();
    }

    @Override
    public void onOkResult(int requestCode, Intent intent) {
        super.onOkResult(requestCode, intent);

        // A filter-screen result carries the edited model written by onApplyFilters; it replaces
        // the current one and is not forwarded to the caller.
        if (OnlineSelectionListModel.REQUEST_CODE_FILTER == requestCode) {
            _listModel = IntentHelper.getParcelableExtra(intent, OnlineSelectionListModel.INTENT_LIST_MODEL);
            return;
        }
        // If the model does not handle the result, it is handed back with finishWithOK, so a
        // selection made on a deeper screen travels up through this list.
        if (_listModel.handleListOkResult(this, requestCode, intent)) {
            return;
        }

        if (intent != null) {
            Log.d(TAG, "Passing further back data = " + intent.getExtras());
        }
        finishWithOK(intent);
    }

    @Override
    public void onPrepareOptionsMenu() {
        super.onPrepareOptionsMenu();
        if (_searchMenuItem != null) {
            _searchMenuItem.setTitle(MenuBuilder.getSearchTitleId(_listModel.createFiltersContainer()));
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Only AFTER_LIST opens the filter screen from search; for other positions false leaves
        // the request unhandled.
        if (_listModel.isFilterAfterList()) {
            _listModel.showFiltersActivity(this);
            return true;
        }
        return false;
    }

    
    @Override
    public void restoreDataState(BundleReader state) {
        super.restoreDataState(state);
        // The model is kept under "listModel" so edited filters and titles survive recreation;
        // saveDataState writes the same key.
        _listModel = state.getMibetroParcelable("listModel");
    }
    
    @Override
    public void saveDataState(BundleWriter outState) {
        super.saveDataState(outState);
        outState.putMibetroParcelable("listModel", _listModel);
    }
    
    @Override
    public SearchOnlineListDataSource<T> createDataSource(Intent intent) {
        // getDataSource reuses the model's data source or creates one, and sets it to the current
        // filters either way.
        return _listModel.getDataSource();
    }

    @Override
    public void fillItemView(View view, T item) {
        _listModel.fillItemView(view, item, this);
    }

    @Override
    public void onClick(T item) {
        _listModel.onClick(this, item);
    }

    @Override
    public void prepareDataSourceForLoading(SearchOnlineListDataSource<T> dataSource) {
        super.prepareDataSourceForLoading(dataSource);
        // Saving here keeps the settings in step with the filter values each load actually used.
        _listModel.saveFiltersToSettings(getContext().getUserSettingsManager());
    }

    @Override
    public boolean isEnforceLoadOnBack() {
        return true;
    }
}
