/*
 * Shows the predefined enum values in a PickList dialog titled with the filter's label and passes
 * the tapped value to the base class's onSelect.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.Displayable;
import com.mibetro.common.ui.controls.PickList;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

/**
 * Same pick-list flow as UIFilterWithPredefinedValuesSmall, but for enum values. T is bounded by
 * Enum, not MibetroParcelable.
 */
public class UIFilterWithPredefinedValuesSmallEnum<T extends Enum<T> & Displayable> extends BaseUIFilterWithPredefinedValuesSmall<T> {

    public UIFilterWithPredefinedValuesSmallEnum(String label, String xmlAttrName, MessageFilterMapper<T> mapper, List<T> values) {
        super(label, xmlAttrName, mapper, values);
    }

    public UIFilterWithPredefinedValuesSmallEnum(String label, String xmlAttrName, MessageFilterMapper<T> mapper, List<T> values, T defSel) {
        super(label, xmlAttrName, mapper, values, defSel);
    }

    public void showPickListDialog(BaseActivity activity, List<T> values) {
        PickList.show(activity, getLabel(), values, new PickList.OnItemClickListener<T>() {
            // The listener keeps no state; each tap calls onSelect with the value that was tapped.
            public void onClick(final T item) {
                onSelect(item);
            }
        });
    }
}
