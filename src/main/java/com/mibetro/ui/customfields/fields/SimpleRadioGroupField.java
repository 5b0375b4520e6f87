/*
 * Base for fields picked from a fixed set of radio buttons. createUI builds a "*None*" button
 * followed by one button per UIValue from getUIValues, and tags each button with the value to
 * store. fillDataHolder reads the checked button's tag, and onFillUI checks the matching button,
 * or None when no value matches. createUI must run first, because the other two methods use the
 * group, list and values it sets up.
 */
package com.mibetro.ui.customfields.fields;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mibetro.ui.customfields.CustomFieldActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleRadioGroupField implements CustomField {
    private List<RadioButton> _radioItems;
    private RadioGroup _group;
    private UIValue[] _values;
    private boolean _includeNone = true;

    public void createUI(final CustomFieldActivity customFieldActivity) {
        customFieldActivity.setContentView(com.mibetro.devbrand.R.layout.custom_field_pick_list);
        _group = (RadioGroup) customFieldActivity.findViewById(com.mibetro.devbrand.R.id.custom_field_radio_group);
        _values = getUIValues();
        _radioItems = new ArrayList<>(_values.length + 1);
        if (_includeNone) {
            RadioButton radio = new RadioButton(customFieldActivity);
            radio.setText("*None*");
            radio.setTag("");
            _radioItems.add(radio);
        }
        for (UIValue value : _values) {
            RadioButton radio = new RadioButton(customFieldActivity);
            radio.setText(value.uiValue);
            radio.setTag(value.serverValue);
            _radioItems.add(radio);
        }
        for (RadioButton radio : _radioItems) {
            // The buttons get no explicit ids; RadioGroup gives a generated id to each child that
            // has none when it is added, and the getId calls in onFillUI rely on that.
            _group.addView(radio);
        }
    }

    /**
     * Returns the index in _values, not in _radioItems, of the first value whose serverValue
     * equals the holder's value, or -1 when none does.
     */
    private int findSelectedValueIndex(CustomFieldActivity.DataHolder dataHolder) {
        for (int i = 0; i < _values.length; i++) {
            if (_values[i].serverValue.equals(dataHolder.getValue())) {
                return i;
            }
        }
        return -1;
    }

    public void fillDataHolder(CustomFieldActivity.DataHolder dataHolder) {
        int id = _group.getCheckedRadioButtonId();
        RadioButton checkedRadioButton = (RadioButton) _group.findViewById(id);
        // With nothing checked the id is -1 and no view is found, so an empty string is stored,
        // the same result as picking None.
        dataHolder.setValue(checkedRadioButton == null ? "" : (String) checkedRadioButton.getTag());
    }

    public void onFillUI(CustomFieldActivity.DataHolder dataHolder) {
        int selectedIndex = findSelectedValueIndex(dataHolder);
        if (selectedIndex == -1) {
            if (_includeNone) {
                _group.check(_radioItems.get(0).getId());
            } else {
                _group.check(-1);
            }
        } else {
            if (_includeNone) {
                // Shifts past the None button: for BooleanField, a holder value of "1" matches
                // index 1 and checks _radioItems[2], the Yes button.
                ++selectedIndex;
            }
            _group.check(_radioItems.get(selectedIndex).getId());
        }
    }

    public abstract UIValue[] getUIValues();

    public static class UIValue {
        public final String uiValue;
        public final String serverValue;

        public UIValue(String value) {
            this(value, value);
        }

        public UIValue(String uiValue, String serverValue) {
            this.uiValue = uiValue;
            this.serverValue = serverValue;
        }
    }
}
