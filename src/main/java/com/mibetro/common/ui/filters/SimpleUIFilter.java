/*
 * Base for a filter that puts one view into a filter layout and contributes one MessageFilter.
 * createUI asks the subclass for the view and adds it to the given group, and detachUI drops the
 * reference. Bundle state and validation do nothing by default, and the label and XML attribute
 * name are fixed at construction.
 */
package com.mibetro.common.ui.filters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

public abstract class SimpleUIFilter implements UIFilter {

    private final String _label;
    private View _uiView;
    private final String _xmlAttrName;

    public SimpleUIFilter(String label, String xmlAttrName) {
        _label = label;
        _xmlAttrName = xmlAttrName;
    }

    /*** UIFilter ***/

    @Override
    public final void addMessageFiltersToList(List<MessageFilter> filters) {
        // Adds one new filter from createMessageFilter on every call, even when isEmpty is true.
        filters.add(createMessageFilter());
    }

    @Override
    public final void createUI(BaseActivity activity, LayoutInflater layoutInflater, ViewGroup layout) {
        // The view is kept until detachUI clears it.
        _uiView = createFilterView(activity, layoutInflater);
        layout.addView(_uiView);
    }

    @Override
    public void detachUI() {
        _uiView = null;
    }

    @Override
    public void readStateFromBundle(BundleReader reader) {
        //By default do nothing
    }

    public String getLabel() {
        return _label;
    }

    public abstract View createFilterView(BaseActivity activity, LayoutInflater layoutInflater);

    public abstract MessageFilter createMessageFilter();

    public String getXmlAttrName() {
        return _xmlAttrName;
    }

    @Override
    public abstract boolean isEmpty();

    @Override
    public void validate(List<ValidationResult> validationList) {
        //By default do nothing
    }

    @Override
    public void writeStateToBundle(BundleWriter writer) {
        //By default do nothing
    }
}
