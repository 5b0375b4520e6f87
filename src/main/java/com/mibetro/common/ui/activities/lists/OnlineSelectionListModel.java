/*
 * An abstract, parcelable description of an online selection list: its filters and where they
 * appear, the screen titles, the data source, how items are drawn and what a click does.
 * Subclasses supply the filters, data source, item views and click action. Both list activities
 * receive the model through the INTENT_LIST_MODEL extra and call back into it. Filters are created
 * lazily, at most once per instance, and their state travels through the parcel, through activity
 * results, and through user settings under a key built from the class name. Navigation helpers
 * choose whether the filter screen or the list comes first; with filters before the list, a search
 * that returns exactly one record selects it directly in a background task.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.MibetroBundle;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.serialization.SerializationUtils;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.common.ui.RequestCodes;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.ListDataSource;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFiltersList;

import java.util.ArrayList;
import java.util.List;

/**
 * Click on an item fires handleClickInTask, which specifies either the screen to go to, or immediate selection.
 */
public abstract class OnlineSelectionListModel<T> implements MibetroParcelable {
    protected final String TAG = getClass().getSimpleName();

    public static final String INTENT_LIST_MODEL = "listModel";
    /**
     * Combined with getStateSettingKey, for example "__ui_filter__" plus the subclass's full class
     * name.
     */
    private static final String SETTING_KEY_PREFIX = "__ui_filter__";

    /**
     * May be null until getDataSource creates it through createDataSource.
     */
    private SearchOnlineListDataSource<T> _dataSource;

    private String _listScreenTitle = null;
    private String _filterScreenTitle = null;
    private UIFiltersPosition _filterPosition;
    private List<UIFilter> _uiFilters;

    /**
     * The code passed to Activity with filters to request
     */
    public static final int REQUEST_CODE_FILTER = RequestCodes.ONLINE_SELECTION_MODEL_FILTER;
    /**
     * The code passed to Activity with list to request
     */
    public static final int REQUEST_CODE_LIST = RequestCodes.ONLINE_SELECTION_MODEL_LIST;

    /**
     * INLINE shows the filters on the list screen. BEFORE_LIST opens the filter screen first, and
     * the container enforces non-empty filters. AFTER_LIST shows the list first, with a search
     * menu item that opens the filter screen.
     */
    public enum UIFiltersPosition {
        INLINE, BEFORE_LIST, AFTER_LIST
    }

    public OnlineSelectionListModel(UIFiltersPosition filterPosition, String listScreenTitle) {
        this(filterPosition, listScreenTitle, null, null);
    }

    public OnlineSelectionListModel(UIFiltersPosition filterPosition, String listScreenTitle, String filterScreenTitle) {
        this(filterPosition, listScreenTitle, filterScreenTitle, null);
    }

    public OnlineSelectionListModel(UIFiltersPosition filterPosition, String listScreenTitle, String filterScreenTitle, SearchOnlineListDataSource<T> dataSource) {

        this._filterPosition = filterPosition;
        this._listScreenTitle = listScreenTitle;
        this._filterScreenTitle = filterScreenTitle;
        this._dataSource = dataSource;
    }

    /**
     * Must read in the order writeToParcel writes: position, filter title, list title, data
     * source, subclass fields, then a bundle of filter states. Subclass fields are read before
     * createFilters runs, so createFilters can use them. The saved states are then loaded into the
     * newly created filters.
     */
    public OnlineSelectionListModel(ParcelReader reader) {
        _filterPosition = (UIFiltersPosition) reader.readSerializable();
        _filterScreenTitle = reader.readString();
        _listScreenTitle = reader.readString();
        _dataSource = (SearchOnlineListDataSource<T>) reader.readMibetroParcelable();
        readFromParcelImpl(reader);
        ensureFiltersCreated();
        Bundle b = reader.readBundle();
        MibetroBundle bundle = new MibetroBundle(b);
        bundle.readListStateFromBundle("uiFilters", _uiFilters);
    }

    /**
     * Hook for subclass fields; it must read exactly what writeToParcelImpl wrote, in the same
     * order.
     */
    public void readFromParcelImpl(ParcelReader in) {
    }

    @Override
    public final void writeToParcel(ParcelWriter dest) {
        // Ensures filters exist, so a "uiFilters" bundle is always written for the reading
        // constructor to load.
        ensureFiltersCreated();
        dest.writeSerializable(_filterPosition);
        dest.writeString(_filterScreenTitle);
        dest.writeString(_listScreenTitle);
        dest.writeMibetroParcelable(_dataSource);
        writeToParcelImpl(dest);
        Bundle b = new Bundle();
        MibetroBundle b2 = new MibetroBundle(b);
        b2.writeListStateToBundle("uiFilters", _uiFilters);
        dest.writeBundle(b);
    }

    public void writeToParcelImpl(ParcelWriter dest) {
    }

    /**
     * createFilters runs only while _uiFilters is null, so the list is made at most once; a null
     * result throws instead of leaving the model without filters.
     */
    private void ensureFiltersCreated() {
        if (_uiFilters != null) {
            return;
        }
        _uiFilters = createFilters();
        if (_uiFilters == null) {
            throw new IllegalStateException("createFilters returned null");
        }
    }

    // Virtual methods - model properties

    public boolean isRefreshMenuItem() {
        return false;
    }

    public void onListActivityInit(MibetroContext context) {
    }

    public abstract View createItemView(Context context, LayoutInflater inflater);

    public void createAdditionalFilterButtons(List<Button> buttons, BaseActivity activity) {

    }

    // Virtual methods

    public abstract List<UIFilter> createFilters();

    public abstract SearchOnlineListDataSource<T> createDataSource();

    public abstract void fillItemView(View itemView, T object, MibetroActivity activity);

    /**
     * Called inside the background job of a DelegatedUIActionAsyncTask, from onClick and from the
     * single-record shortcut in createShowListActivityInTask.
     */
    public abstract DelegatedUIAction<BaseActivity> handleClickInTask(T object, DataSourceLoadingContext loadingContext) throws Exception;

    public boolean handleFiltersOkResult(BaseActivity a, int request, Intent data) {
        return false;
    }

    public boolean handleListOkResult(BaseActivity a, int request, Intent data) {
        return false;
    }

    public void onCreateFiltersOptionsMenu(MibetroContext context, MenuBuilder b) {
    }

    public void onCreateListOptionsMenu(MibetroContext context, MenuBuilder b) {
    }

    // Properties

    public final SearchOnlineListDataSource<T> getDataSource() {
        // Each call rebuilds the data source's filters from the current filter values, even when
        // the data source came from a parcel.
        if (_dataSource == null) {
            _dataSource = createDataSource();
        }
        _dataSource.setUiFilters(createMessageFilters());
        return _dataSource;
    }

    private List<MessageFilter> createMessageFilters() {
        ArrayList<MessageFilter> filters = new ArrayList<>();
        // With no filters created yet, the data source gets an empty filter list.
        if (_uiFilters != null) {
            UIFiltersList.addMessageFiltersToList(filters, _uiFilters);
        }
        return filters;
    }

    public final UIFiltersPosition getFilterPosition() {
        return _filterPosition;
    }

    public String getFilterScreenTitle() {
        return _filterScreenTitle;
    }

    /**
     * Overriding this to return null or an empty string turns off saving and restoring filters in
     * settings.
     */
    public String getStateSettingKey() {
        return getClass().getName();
    }

    public List<UIFilter> getUiFilters() {
        ensureFiltersCreated();
        return _uiFilters;
    }

    /**
     * By default, true only for BEFORE_LIST; the auto-selection in showListActivity and
     * createShowListActivityInTask depends on this.
     */
    public boolean isAutoSelectSingleItem() {
        return isFilterBeforeList();
    }

    public final boolean isFilterAfterList() {
        return UIFiltersPosition.AFTER_LIST == getFilterPosition();
    }

    public final boolean isFilterBeforeList() {
        return UIFiltersPosition.BEFORE_LIST == getFilterPosition();
    }

    public boolean isFiltersListNonEmpty() {
        ensureFiltersCreated();
        for (UIFilter filter : _uiFilters) {
            if (!filter.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isInlineFilters() {
        return UIFiltersPosition.INLINE == getFilterPosition();
    }

    public void configureFiltersContainer(UIFiltersList container) {
        for (UIFilter uiFilter : getUiFilters()) {
            container.addFilter(uiFilter);
        }
        container.setEnforceNonEmpty(isFilterBeforeList());
    }

    /**
     * A new container is returned each call; onCreateOptionsMenu, onPrepareOptionsMenu and the
     * filter screen each build their own.
     */
    public UIFiltersList createFiltersContainer() {
        final UIFiltersList uiFiltersContainer = new UIFiltersList();
        configureFiltersContainer(uiFiltersContainer);
        return uiFiltersContainer;
    }

    public void fillListScreenTitle(BaseActivity activity) {
        activity.setTitle(_listScreenTitle);
    }

    // Public methods

    public final DelegatedUIAction<BaseActivity> createShowListActivityInTask(DataSourceLoadingContext loadingContext) throws Exception {
        // With auto-select on, the records are loaded here inside the task. With exactly one
        // record, that record is treated as clicked. For example, 1 result calls handleClickInTask
        // on it, while 0 or 3 results open the list screen.
        if (!isAutoSelectSingleItem()) {
            return listActivityIntentWrapper();
        }
        ListDataSource<T> loadResults = getDataSource();
        loadingContext.loadDataSource(loadResults, false);
        if (loadResults.getRecords().size() == 1) {
            return handleClickInTask(loadResults.getRecords().get(0), loadingContext);
        }
        return listActivityIntentWrapper();
    }

	public final ActivityIntentWrapper filterActivityIntentWrapper() {
		Intent i = new Intent();
		// The model itself goes into the intent, so the opened screen gets it with its current
		// filter values and titles.
		IntentHelper.putExtra(i, INTENT_LIST_MODEL, this);
		return new ActivityIntentWrapper(i, OnlineListWithModelFiltersActivity.class, REQUEST_CODE_FILTER);
	}

    public final ActivityIntentWrapper firstActivityIntentWrapper() {
        return isFilterBeforeList() ? filterActivityIntentWrapper() : listActivityIntentWrapper();
    }

    public final ActivityIntentWrapper listActivityIntentWrapper() {
        Intent i = new Intent();
        IntentHelper.putExtra(i, INTENT_LIST_MODEL, this);
        return new ActivityIntentWrapper(i, OnlineListWithModelActivity.class, REQUEST_CODE_LIST);
    }

    public final void onApplyFilters(BaseActivity activity) {
        // Filters are saved before leaving. For BEFORE_LIST the filter screen goes on to the list;
        // otherwise it finishes with the model as the result, which the list screen reads under
        // REQUEST_CODE_FILTER.
        saveFiltersToSettings(activity.getContext().getUserSettingsManager());
        if (isFilterBeforeList()) {
            showListActivity(activity);
        } else {
            Intent data = new Intent();
            IntentHelper.putExtra(data, INTENT_LIST_MODEL, this);
            activity.finishWithOK(data);
        }
    }

    public final void onClick(final BaseActivity activity, final T object) {
        activity.executeTask(new DelegatedUIActionAsyncTask() {
            @Override
            public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception {
                return handleClickInTask(object, loadingContext);
            }
        });
    }

    /**
     * Returns true also when there is no setting key; false only when reading threw, after
     * logging.
     */
    public final boolean restoreFiltersFromSettings(UserSettingsManager settingsManager) {
        try {
            String key = getDecoratedSettingKey();
            if (key != null) {
                settingsManager.readBundleableState(key, SerializationUtils.createBundleableListWrapper(_uiFilters));
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to restore filters state.", e);
        }
        return false;
    }

    private String getDecoratedSettingKey() {
        String stateSettingKey = getStateSettingKey();
        return Tools.isEmpty(stateSettingKey) ? null : SETTING_KEY_PREFIX + stateSettingKey;
    }

    public final void saveFiltersToSettings(UserSettingsManager settingsManager) {
        String key = getDecoratedSettingKey();
        if (key != null) {
            settingsManager.saveBundleableState(key, SerializationUtils.createBundleableListWrapper(_uiFilters));
        }
    }

    public void setFilterScreenTitle(String filterScreenTitle) {
        this._filterScreenTitle = filterScreenTitle;
    }

    public void setListScreenTitle(String listScreenTitle) {
        this._listScreenTitle = listScreenTitle;
    }

    public final void showFiltersActivity(BaseActivity activity) {
        filterActivityIntentWrapper().showUI(activity);
    }

    public final void showFirstActivity(BaseActivity activity) {
        // For BEFORE_LIST the filter screen opens first; otherwise the list opens through
        // showListActivity, which still applies any overridden isAutoSelectSingleItem.
        if (isFilterBeforeList()) {
            firstActivityIntentWrapper().showUI(activity);
        } else {
            showListActivity(activity);
        }
    }

    public final void showListActivity(final BaseActivity activity) {
        // Auto-selection must load records before it can choose a screen, so it runs as a
        // background task instead of opening the list at once.
        if (isAutoSelectSingleItem()) {
            activity.executeTask(new DelegatedUIActionAsyncTask() {
                @Override
                public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception {
                    return createShowListActivityInTask(loadingContext);
                }
            });
        } else {
            listActivityIntentWrapper().showUI(activity);
        }
    }
}
