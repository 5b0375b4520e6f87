/*
 * Adds a group of UI filters above the list and a "Load more" footer button for a searchable
 * online data source. createUI builds the filter views hidden and appends the button, and onFillUI
 * then fills the filters, shows their container and shows the button only while the data source
 * reports more items. Before each load, prepareDataSourceForLoading passes the message filters
 * built from the UI filters to the data source. validateAndLoadData reads the filter views and
 * validates them first. Filter state is saved and restored under the "uiFilters" key, and a filter
 * edit result that a filter accepts clears the data source's needs-search flag.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.mibetro.common.Log;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.datasources.DataSourceLoadingMoreTask;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFiltersList;
import com.mibetro.common.ui.filters.ValidationResult;
import com.mibetro.devbrand.R;

import java.util.ArrayList;
import java.util.List;

/*
 * List activity backed by a searchable online data source.
 *
 * Shows the registered UI filters above the list and a "Load more" footer button
 * while the data source reports more items to load.
 */
public abstract class BaseFilteredListActivity<T, DataSourceT extends SearchOnlineListDataSource<T>> extends BaseListActivity<T, DataSourceT> {
    public static final String MESSAGE_SEARCH_NO_RESULTS =
            "Your search produced no results. Please, refine your search criteria.";
    public static final String MESSAGE_SEARCH_TOO_MANY_RESULTS =
            "The list you have selected contains too many records to download. Please, refine your search criteria.";

    /**
     * Holds the filters registered through addUIFilter; createUI, fillUI, readFromUI, validation,
     * message-filter building and state saving all act on this one list.
     */
    private final UIFiltersList _uiFilters = new UIFiltersList();
    private ViewGroup _filtersViewContainer;
    private Button _moreButton;

    public BaseFilteredListActivity() {
        super(R.layout.base_online_list);
    }

    public BaseFilteredListActivity(int layoutResId) {
        super(layoutResId);
    }

    private boolean hasMoreItems() {
        return getDataSource().hasMoreItems();
    }

    public void addUIFilter(UIFilter uiFilter) {
        _uiFilters.addFilter(uiFilter);
    }

    @Override
    public void createUI() {
        super.createUI();
        _filtersViewContainer = (ViewGroup) findViewById(R.id.base_online_list_filter_container);
        // Kept hidden until onFillUI runs, so the filters do not appear before data has been
        // filled into them.
        _filtersViewContainer.setVisibility(View.GONE);
        _uiFilters.createUI(this, getLayoutInflater(), _filtersViewContainer);

        _moreButton = new Button(this);
        // The button is added as a list footer row, and ListView children need
        // AbsListView.LayoutParams.
        _moreButton.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        _moreButton.setText("Load more");
        // Hidden at first; onFillUI shows it only when the data source says more items exist.
        _moreButton.setVisibility(View.GONE);
        _moreButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                final DataSourceT dataSource = getDataSource();
                // Puts the current message filters on the data source before the task starts, so
                // the next page is requested with the same filters as the rows already shown.
                prepareDataSourceForLoading(dataSource);
                executeTask(new DataSourceLoadingMoreTask<>(getDataSource()));
            }
        });
        _filtersViewContainer.setVisibility(View.GONE);
        addListFooterView(_moreButton);
    }

    /**
     * Appends to the caller's list in place; subclasses override this to add their own filters,
     * and createMessageFilters picks them up through it.
     */
    public void fillMessageFilters(ArrayList<MessageFilter> messageFilters) {
        _uiFilters.addMessageFiltersToList(messageFilters);
    }

    /**
     * Appends each filter's validation result to the given list rather than returning a new one.
     */
    public void fillValidationResults(List<ValidationResult> validationResults) {
        _uiFilters.validate(validationResults);
    }

    @Override
    public String getNoDataText() {
        // When the data source's last load set the needs-search flag, the too-many-results text is
        // shown; otherwise, such as a search that returned nothing, the no-results text is shown.
        return getDataSource().isLastNeedsSearch() ? MESSAGE_SEARCH_TOO_MANY_RESULTS : MESSAGE_SEARCH_NO_RESULTS;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the filter views after the parent has finished its own teardown.
        _uiFilters.detachUI();
    }

    @Override
    public void onFillUI() {
        super.onFillUI();

        _uiFilters.fillUI();
        _filtersViewContainer.setVisibility(View.VISIBLE);
        // Re-evaluated on each fill, so the button disappears once the last page has been loaded.
        _moreButton.setVisibility(hasMoreItems() ? View.VISIBLE : View.GONE);
    }

    public void onFilterChanged() {
        // Any filter change drops the data source's needs-search state, so the next load is
        // treated as a fresh filtered query.
        getDataSource().clearNeedsSearch();
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // handleEditResult returns true only if one of the filters recognised this requestCode;
        // results from other screens fall through to the log line.
        boolean handled = _uiFilters.handleEditResult(requestCode, data);
        if (handled) {
            onFilterChanged();
        } else {
            Log.d(TAG, "Nobody wants to handle filter edit result: requestCode " + requestCode + " data = " + data);
        }
    }

    @Override
    public void restoreUiState(BundleReader reader) {
        super.restoreUiState(reader);
        reader.readMibetroBundleableState("uiFilters", _uiFilters);
    }

    @Override
    public void saveUiState(BundleWriter writer) {
        super.saveUiState(writer);
        // Pulls the current view contents into the filters first, so text entered but not yet read
        // is included in the saved state.
        _uiFilters.readFromUI();
        writer.writeMibetroBundleableState("uiFilters", _uiFilters);
    }

    public void validateAndLoadData() {
        _uiFilters.readFromUI();
        List<ValidationResult> errors = validate();
        // A null or empty result list counts as valid; otherwise only the first error's message is
        // shown and nothing is loaded.
        if (errors != null && errors.size() != 0) {
            showValidationError(errors.get(0).getErrorMessage());
        } else {
            loadDataAndUpdateUI(false);
        }
    }

    private List<ValidationResult> validate() {
        // Builds a fresh list through the overridable fill method, so results added by subclasses
        // are included.
        final List<ValidationResult> validationResults = new ArrayList<ValidationResult>();
        fillValidationResults(validationResults);
        return validationResults;
    }

    private List<MessageFilter> createMessageFilters() {
        final ArrayList<MessageFilter> filters = new ArrayList<MessageFilter>();
        fillMessageFilters(filters);
        return filters;
    }

    @Override
    public void prepareDataSourceForLoading(DataSourceT dataSource) {
        super.prepareDataSourceForLoading(dataSource);
        // Runs after the parent's preparation and replaces the data source's UI filters with a
        // list built from the current filter state.
        dataSource.setUiFilters(createMessageFilters());
    }

    @Override
    public boolean isEnforceLoadOnBack() {
        return false;
    }
}
