/*
 * Shows the filter as one label-and-value row. Tapping the row calls the subclass's
 * showPickListDialog, whose result is meant to go to onSelect, which stores the item and updates
 * the row text. Because the selection is stored at once, readFromUI has nothing to read. The row
 * exists only between createFilterView and detachUI, and onSelect and fillUI need it.
 */
package com.mibetro.common.ui.filters;

import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.common.Displayable;
import com.mibetro.common.Tools;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

public abstract class BaseUIFilterWithPredefinedValuesSmall<T extends Displayable> extends BaseUIFilterWithPredefinedValues<T> {
    private DefaultFieldLayout _layout;

    public BaseUIFilterWithPredefinedValuesSmall(String filterName, String xmlAttr,
                                                 MessageFilterMapper<T> messageFilterMapper,
                                                 List<T> values) {
        super(filterName, xmlAttr, messageFilterMapper, values);
    }

    public BaseUIFilterWithPredefinedValuesSmall(String filterName, String xmlAttr,
                                                 MessageFilterMapper<T> messageFilterMapper,
                                                 List<T> values, T fakeEmptyValue) {
        super(filterName, xmlAttr, messageFilterMapper, values, fakeEmptyValue);
    }


    @Override
    public void detachUI() {
        super.detachUI();
        // After this, onSelect and fillUI must not be called until a new view is created, since
        // both write to _layout.
        _layout = null;
    }

    private void updateUiValue(T selectedItem) {
        _layout.setValue(Tools.nvl(selectedItem.getDisplayableName()));
    }

    public void onSelect(T item) {
        setSelectedItem(item);
        updateUiValue(item);
    }

    @Override
    public View createFilterView(final BaseActivity activity, LayoutInflater inflater, final List<T> items) {
        _layout = new DefaultFieldLayout(activity);
        _layout.setLabelAndValueWeights();
        _layout.setLabel(getLabel());
        // items is the full value list, fake empty value included, so picking index 0 clears the
        // filter.
        _layout.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                showPickListDialog(activity, items);
            }
        });
        return _layout;
    }

    /**
     * Nothing to read, because onSelect has already stored the selection.
     */
    @Override
    public void readFromUI() {

    }

    public abstract void showPickListDialog(BaseActivity activity, List<T> items);

    @Override
    public void fillUI(T selectedItem, int position) {
        updateUiValue(selectedItem);
    }
}
