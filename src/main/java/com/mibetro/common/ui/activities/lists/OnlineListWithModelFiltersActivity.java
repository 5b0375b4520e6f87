/*
 * A filter-editing screen for an OnlineSelectionListModel. init reads the model from the intent,
 * restores saved filter values from settings as the list screen does, and sets the filter-screen
 * title when the model has one. createUI builds a UIFiltersList from the model, lays out its
 * controls, wires the Search and Clear buttons, and adds any extra buttons the model supplies.
 * Search reads and validates the controls, then calls the model's onApplyFilters, which either
 * opens the list or returns the model to the list screen. Filter control state is saved and
 * restored apart from the model itself.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.EmptyDataSource;
import com.mibetro.common.ui.filters.UIFiltersList;
import com.mibetro.common.ui.filters.ValidationResult;
import com.mibetro.devbrand.R;

import java.util.ArrayList;

public class OnlineListWithModelFiltersActivity extends ActivityWithEmptyDataSource {

    private static final String UI_FILTERS_BUNDLE_KEY = "UIFilters";

    /**
     * Built from the model in createUI; restoreUiState, saveUiState, onOkResult and onDestroy all
     * use it, so they rely on createUI having run.
     */
    private UIFiltersList _uiFilters;
    private OnlineSelectionListModel<?> _listModel;
    private View _searchBtn;
    private View _clearBtn;


    /**
     * The model's buttons are inserted at positions 0, 1, 2… in order, so they come before any
     * children the container already has. For example, two buttons A and B become the first two
     * children, A first. The container is hidden when there are none. When buttons exist, the soft
     * keyboard starts hidden.
     */
    private void createAdditionalButtons(ViewGroup view) {
        ArrayList<Button> buttons = new ArrayList<Button>();
        _listModel.createAdditionalFilterButtons(buttons, this);
        view.setVisibility(buttons.isEmpty() ? View.GONE : View.VISIBLE);
        int index = 0;
        for (Button son : buttons) {
            view.addView(son, index);
            index++;
        }
        if (!buttons.isEmpty()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * clear resets the filter values and fillUI then shows them. The menu's Clear action and the
     * Clear button both call this.
     */
    public void clearFilters() {
        _uiFilters.clear();
        _uiFilters.fillUI();
    }

    @Override
    public void createUI() {
        setContentView(R.layout.online_list_filters);
        final ViewGroup filterContainer = (ViewGroup) findViewById(R.id.base_online_list_filter_container);
        // A new container is made for each UI creation, so controls are never reused across
        // activity instances.
        _uiFilters = _listModel.createFiltersContainer();
        _uiFilters.createUI(this, getLayoutInflater(), filterContainer);
        _searchBtn = findViewById(R.id.online_list_filters_search_btn);
        _searchBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                validateFiltersAndLoadData();
            }
        });
        _clearBtn = findViewById(R.id.online_list_filters_clear_btn);
        _clearBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                clearFilters();
            }
        });
        final ViewGroup buttonsContainer = (ViewGroup) findViewById(R.id.base_online_list_buttons_container);
        createAdditionalButtons(buttonsContainer);
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        _listModel = IntentHelper.getParcelableExtra(intent, OnlineSelectionListModel.INTENT_LIST_MODEL);
        boolean loadState = _listModel.restoreFiltersFromSettings(getContext().getUserSettingsManager());
        if (!loadState) {
            _listModel = IntentHelper.getParcelableExtra(intent, OnlineSelectionListModel.INTENT_LIST_MODEL);
        }
        // Tools.isEmpty guards the title, so a null or empty filter title keeps the activity's
        // default title.
        if (!Tools.isEmpty(_listModel.getFilterScreenTitle())) {
            setTitle(_listModel.getFilterScreenTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder b) {
        super.onCreateOptionsMenu(b);
        b.add(R.string.filter_clear_label, new ActivityAction<OnlineListWithModelFiltersActivity>() {
            @Override
            public void onAction(OnlineListWithModelFiltersActivity activity) {
                activity.clearFilters();
            }
        });
        // Adding the model's items after the built-in Clear action lets subclasses append their
        // own entries.
        _listModel.onCreateFiltersOptionsMenu(getContext(), b);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The filter controls are detached after the base teardown, since the container was
        // attached in createUI.
        _uiFilters.detachUI();
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Results are offered in a fixed order: first to the filter controls (edits from their own
        // sub-screens), then to the model. After that, only BEFORE_LIST forwards a result to the
        // caller, such as a selection coming back from the list this screen opened. With other
        // positions, an unhandled result leaves this screen open.
        if (_uiFilters.handleEditResult(requestCode, data)) {
            return;
        }
        if (_listModel.handleFiltersOkResult(this, requestCode, data)) {
            return;
        }

        if (_listModel.isFilterBeforeList()) {
            if (data != null) {
                Log.d(TAG, "Passing further back data = " + data.getExtras());
            }
            finishWithOK(data);
        }
    }

    
    @Override
    public void restoreDataState(BundleReader state) {
        super.restoreDataState(state);
        _listModel = state.getMibetroParcelable("listModel");
    }
    
    @Override
    public void restoreUiState(BundleReader inState) {
    	super.restoreUiState(inState);
        // Reads into the container created by createUI, so this depends on the UI already being
        // built.
        inState.readMibetroBundleableState(UI_FILTERS_BUNDLE_KEY, _uiFilters);
    }

    @Override
    public void saveDataState(BundleWriter outState) {
        super.saveDataState(outState);
        outState.putMibetroParcelable("listModel", _listModel);
    }
    
    @Override
    public void saveUiState(BundleWriter outState) {
        super.saveUiState(outState);
        // The controls are read first, so the saved state includes edits the user has not yet
        // submitted.
        _uiFilters.readFromUI();
        outState.writeMibetroBundleableState(UI_FILTERS_BUNDLE_KEY, _uiFilters);
    }
    
    public void validateFiltersAndLoadData() {
        _uiFilters.readFromUI();
        ArrayList<ValidationResult> results = new ArrayList<>();
        _uiFilters.validate(results);
        // Only the first failure is shown. For example, if two filters fail validation, only the
        // message of results.get(0) appears.
        if (results.size() == 0) {
            _listModel.onApplyFilters(this);
        } else {
            showValidationError(results.get(0).getErrorMessage());
        }
    }

    @Override
    public void onFillUI(EmptyDataSource dataSource) {
        super.onFillUI(dataSource);
        _uiFilters.fillUI();
    }
}
