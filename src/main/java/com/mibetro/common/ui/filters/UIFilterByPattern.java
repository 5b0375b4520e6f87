/*
 * Filters by a text pattern typed into a labelled edit field and emits a FilterByTextPattern on
 * the given XML attribute. readFromUI and fillUI move the pattern between the field and this
 * object. The field exists only between createFilterView and detachUI. The pattern is kept in a
 * bundle under "pattern".
 */
package com.mibetro.common.ui.filters;

import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.FilterByTextPattern;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

public class UIFilterByPattern extends SimpleUIFilter {

    private String _pattern;
    private boolean _requireNonEmpty;
    private DefaultEditFieldLayout _editText;

    public UIFilterByPattern(String label, String xmlAttrName, boolean requireNonEmpty) {
        super(label, xmlAttrName);
        _requireNonEmpty = requireNonEmpty;
    }

    public UIFilterByPattern(String label, String xmlAttrName) {
        // This constructor leaves _requireNonEmpty at false, so an empty pattern passes
        // validation.
        super(label, xmlAttrName);
    }

    public void clear() {
        // Clears to an empty string rather than null; isEmpty treats both as empty.
        _pattern = "";
    }

    public View createFilterView(BaseActivity activity, LayoutInflater layoutInflater) {
        _editText = new DefaultEditFieldLayout(activity);
        _editText.setWeights(35, 60);
        _editText.setLabel(getLabel());
        return _editText;
    }

    public MessageFilter createMessageFilter() {
        return new FilterByTextPattern(getXmlAttrName(), _pattern);
    }

    @Override
    public void detachUI() {
        super.detachUI();
        _editText = null;
    }

    public void fillUI() {
        _editText.setValue(Tools.nvl(_pattern));
    }

    public boolean isEmpty() {
        return Tools.isEmpty(_pattern);
    }

    public void readFromUI() {
        _pattern = _editText.getValue();
    }

    public void readStateFromBundle(BundleReader bundle) {
        super.readStateFromBundle(bundle);
        _pattern = bundle.getString("pattern");
    }

    public void validate(List<ValidationResult> validationMessages) {
        final String fixedValue = _pattern;
        // When a value is required, an empty pattern fails too: with the flag set, "" has length 0
        // and adds the message. Without the flag only a one-character pattern such as "a" fails.
        if ( (_requireNonEmpty || !Tools.isEmpty(fixedValue)) && fixedValue.length() < 2) {
            validationMessages.add( new ValidationResult( null,
                        "Please, enter at least 2 characters as a search term" ));
        }
    }

    @Override
    public void writeStateToBundle(BundleWriter bundle) {
        super.writeStateToBundle(bundle);
        bundle.putString("pattern", _pattern);
    }

}
