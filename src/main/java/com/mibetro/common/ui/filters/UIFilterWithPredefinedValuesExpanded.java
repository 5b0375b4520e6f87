/*
 * Shows the predefined values as a radio group, one button per value with the value stored as the
 * button's tag, and moves the selection between the buttons and the filter. fillUI checks a button
 * by position, so positions must follow the order of the values list that built the group.
 * readFromUI reads back the tag of the checked button.
 */
package com.mibetro.common.ui.filters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mibetro.common.Displayable;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UIFilterWithPredefinedValuesExpanded<T extends Displayable> extends BaseUIFilterWithPredefinedValues<T> {

    RadioGroup _group;
    List<RadioButton> _radioButtons;


    public UIFilterWithPredefinedValuesExpanded(String label, String xmlAttrName, MessageFilterMapper< T > mapper, List< T > values) {
        super(label, xmlAttrName, mapper, values);
    }
    
    public UIFilterWithPredefinedValuesExpanded(String label, String xmlAttrName, MessageFilterMapper<T> mapper, List<T> values, T defSel) {
        super(label, xmlAttrName, mapper, values, defSel);
    }

    @Override
    public View createFilterView(BaseActivity activity, LayoutInflater layoutInflater, List<T> values) {
        _group = new RadioGroup(activity);
        _radioButtons = new ArrayList<RadioButton>();
        for (T v : values) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(v.getDisplayableName());
            radioButton.setTag(v);
            _radioButtons.add(radioButton);
            _group.addView(radioButton);
        }
        return _group;
    }

    @Override
    public void detachUI() {
        super.detachUI();
        _group = null;
        _radioButtons = null;
    }

    public void fillUI(T selectedItem, int selectedItemPos) {
        if (selectedItem != null) {
            // Nothing is checked when there is no selected item; otherwise the position is used as
            // an index into the buttons.
            _radioButtons.get(selectedItemPos).setChecked(true);
        }
    }

    public void readFromUI() {
        for (RadioButton radioButton : _radioButtons) {
            if (radioButton.isChecked()) {
                // If no button is checked, the loop finds nothing and the selection stays as it
                // was.
                setSelectedItem((T) radioButton.getTag());
                break;
            }
        }
    }

}
