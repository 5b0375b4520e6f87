/*
 * Adds a search-by-name filter, used only while the data source reports that it needs a search.
 * The filter is created in init, which must run before createUI, because createUI builds the
 * filter's views into their own container. While needs-search is set, message filters and
 * validation results include the search filter, and onFillUI fills and shows it; otherwise its
 * container stays hidden. A change to any other filter clears the search text. Search filter state
 * is saved and restored under "searchFilter".
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.filters.CommonKnownUIFiltersFactory;
import com.mibetro.common.ui.filters.UIFilterByName;
import com.mibetro.common.ui.filters.ValidationResult;
import com.mibetro.devbrand.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a search-by-name filter that is shown and applied while the data source needs a search.
 */
public abstract class BaseOnlineListSearchActivity<T extends OnlineListDataObject, DataSourceT extends SearchOnlineListDataSource<T>> extends BaseFilteredListActivity<T, DataSourceT> {
    private UIFilterByName _searchFilter;
    private ViewGroup _searchFilterViewContainer;

    /**
     * Uses the parent's default layout, which must contain the search filter container.
     */
    public BaseOnlineListSearchActivity() {
    }

    public BaseOnlineListSearchActivity(int layoutResId) {
        super(layoutResId);
    }

    private boolean isNeedsSearch() {
        return getDataSource().isNeedsSearch();
    }

    @Override
    public void createUI() {
        super.createUI();
        _searchFilterViewContainer = (ViewGroup) findViewById(R.id.base_online_list_search_filter_container);

        if (null == _searchFilterViewContainer) {
            // Fails fast when the layout lacks the search container, instead of failing later on a
            // null container.
            throw new IllegalStateException("base_online_list_search_filter_container is not found on layout");
        }

        _searchFilter.createUI(this, getLayoutInflater(), _searchFilterViewContainer);
        // Hidden until onFillUI decides from the needs-search flag.
        _searchFilterViewContainer.setVisibility(View.GONE);
    }

    @Override
    public void fillMessageFilters(ArrayList<MessageFilter> messageFilters) {
        super.fillMessageFilters(messageFilters);
        // The general filters are added first by super, then the search filter is appended only
        // while a search is required.
        if (isNeedsSearch()) {
            _searchFilter.addMessageFiltersToList(messageFilters);
        }
    }

    @Override
    public void fillValidationResults(List<ValidationResult> validationResults) {
        super.fillValidationResults(validationResults);
        if (isNeedsSearch()) {
            _searchFilter.validate(validationResults);
        }
    }

    public String getPatternSearchAttributeName() {
        // Returns the factory's default attribute name; subclasses can override this to use
        // another attribute.
        return CommonKnownUIFiltersFactory.DEFAULT_SEARCH_PATTERN_XML_ATTRIBUTE;
    }

    @Override
    public void init(Intent activityInitIntent) {
        super.init(activityInitIntent);
        // Built here so that _searchFilter is non-null by the time createUI, restoreUiState and
        // the fill methods use it.
        _searchFilter = CommonKnownUIFiltersFactory.getFilterByName(this);
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        if (isNeedsSearch()) {
            _searchFilter.fillUI();
        }
        // Both calls read the flag live from the data source, so the container follows whatever
        // the last load reported.
        _searchFilterViewContainer.setVisibility(isNeedsSearch() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFilterChanged() {
        super.onFilterChanged();
        // After super clears the needs-search flag, the search text is cleared as well, so an old
        // search term is not sent with the new filter values.
        _searchFilter.clear(); //Clear search
    }

    @Override
    public void restoreUiState(BundleReader reader) {
        super.restoreUiState(reader);
        reader.readMibetroBundleableState("searchFilter", _searchFilter);
    }

    @Override
    public void saveUiState(BundleWriter writer) {
        super.saveUiState(writer);
        writer.writeMibetroBundleableState("searchFilter", _searchFilter);
    }
}
