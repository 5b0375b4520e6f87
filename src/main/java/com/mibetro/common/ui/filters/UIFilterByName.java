/*
 * Binds a free-text search box to a pattern that becomes a FilterByName on the attribute the
 * search activity names. Both the keyboard search action and the search button go through
 * onSearch. That method copies the text into the pattern, hides the soft keyboard and asks the
 * activity to validate and reload. The input field exists only between createFilterView and
 * detachUI, so fillUI, readFromUI and onSearch need the view to be created first. The pattern
 * itself survives in a bundle under "pattern".
 */
package com.mibetro.common.ui.filters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.FilterByName;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.devbrand.R;

import java.util.List;

public class UIFilterByName extends SimpleUIFilter {

    private static final String FILTER_LABEL = "Search";

    private String _pattern = null;
    private BaseOnlineListSearchActivity _activity;
    private EditText _inputField;

    public UIFilterByName(BaseOnlineListSearchActivity _activity) {
        super(FILTER_LABEL, _activity.getPatternSearchAttributeName());
        this._activity = _activity;
    }

    /**
     * The pattern is read before the reload so that the new query uses the text just typed.
     */
    private void onSearch() {
        _pattern= _inputField.getStringValue();
        InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_inputField.getWindowToken(), 0);
        _activity.validateAndLoadData();
    }

    public void clear() {
        _pattern = null;
    }

    @Override
    public View createFilterView(BaseActivity activity, LayoutInflater layoutInflater) {

        final LinearLayout fl = (LinearLayout) layoutInflater.inflate(R.layout.filter_by_name, null);

        _inputField = (EditText) fl.findViewById(R.id.filter_by_name_edit_text);
        _inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions lets the
                // default editor handling run.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    onSearch();
                    return true;
                }
                return false;
            }
        });

        Button searchButton = (Button) fl.findViewById(R.id.filter_by_name_search_btn);
        searchButton.setOnClickListener( new SafeClickListener(){
            public void handle() {
            onSearch();
            }
        });


        return fl;
    }

    public MessageFilter createMessageFilter() {
        return new FilterByName(_pattern, getXmlAttrName());
    }

    @Override
    public void detachUI() {
        super.detachUI();
        // Dropping the reference stops the filter holding on to a view that is gone; later UI
        // calls need createFilterView to run again.
        _inputField = null;
    }

    public void fillUI() {
        _inputField.setText(_pattern);
    }

    public boolean isEmpty() {
        // Uses the same emptiness test as validate, so a cleared null pattern is both empty and
        // valid.
        return Tools.isEmpty(_pattern);
    }

    public void readFromUI() {
        _pattern = _inputField.getStringValue();
    }

    public void readStateFromBundle(BundleReader bundle) {
        super.readStateFromBundle(bundle);
        _pattern = bundle.getString("pattern");
    }

    public void setFilterData(String pattern) {
        _pattern = pattern;
    }

    public void validate(List<ValidationResult> validationMessages) {
        // Null or empty patterns pass; only a pattern of exactly one character is rejected. For
        // example, "a" adds a message while "" and "ab" do not.
        if (!Tools.isEmpty(_pattern) && _pattern.length() < 2) {
            validationMessages.add(new ValidationResult(FILTER_LABEL,
                    "Please, enter at least 2 characters as a search term"));
        }
    }

    @Override    
    public void writeStateToBundle(BundleWriter bundle) {
        super.writeStateToBundle(bundle);
        bundle.putString("pattern", _pattern);
    }

}
