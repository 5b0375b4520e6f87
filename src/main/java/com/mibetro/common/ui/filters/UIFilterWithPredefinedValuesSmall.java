/*
 * Lets the user pick one of the predefined values from a PickList dialog titled with the filter's
 * label, and hands the picked item to the base class's onSelect.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.ui.controls.PickList;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

/**
 * Picks one value from a PickList dialog. T must be both MibetroParcelable and Displayable.
 */
public class UIFilterWithPredefinedValuesSmall <T extends MibetroParcelable & Displayable> extends BaseUIFilterWithPredefinedValuesSmall<T> {

    public UIFilterWithPredefinedValuesSmall(String label, String xmlAttrName, MessageFilterMapper<T> mapper, final List< T > values) {
        super(label, xmlAttrName, mapper, values);
    }

    public UIFilterWithPredefinedValuesSmall(String label, String xmlAttrName, MessageFilterMapper<T> mapper, final List< T > values, T defSel) {
        super(label, xmlAttrName, mapper, values, defSel);
    }

    public void showPickListDialog(BaseActivity activity, List<T> values) {
        PickList.show(activity, getLabel(), values, new PickList.OnItemClickListener<T>() {
            // Each tap forwards the item as it is; what happens after selection is left to
            // onSelect.
            public void onClick(T item) {
                onSelect(item);
            }
        });
    }
}
