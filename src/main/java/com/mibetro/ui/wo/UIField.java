/*
 * Wraps one work-order field for display, either a built-in Field or a custom field described by
 * metadata; each factory sets exactly one of the two. fillValues then works out the label and the
 * formatted value from the given context and work order, keeping the raw custom value too. The
 * getters return those results. Ordering uses the custom metadata's order number.
 */
package com.mibetro.ui.wo;

import com.mibetro.common.core.BaseContext;
import com.mibetro.staticdata.BasicCustomFieldMetaData;
import com.mibetro.ui.customfields.CustomFieldUtils;
import com.mibetro.wo.BaseCustomField;
import com.mibetro.wo.Field;
import com.mibetro.wo.WorkOrder;

public class UIField implements Comparable<UIField> {
    private final Field _field;
    private final BasicCustomFieldMetaData _customFieldMetadata;
    private String _label;
    private String _value;
    private BaseCustomField _customFieldValue;

    private UIField(Field field, BasicCustomFieldMetaData customFieldMetadata) {
        _field = field;
        _customFieldMetadata = customFieldMetadata;
    }

    public static UIField fromWOFieldId(Field field) {
        return new UIField(field, null);
    }

    public static UIField fromCustomField(BasicCustomFieldMetaData customFieldMetadata) {
        return new UIField(null, customFieldMetadata);
    }

    public boolean isCustom() {
        return _customFieldMetadata != null;
    }

    /**
     * Must run before getLabel or getValue, which return null until then. Calling it again with
     * another work order overwrites the label, the value and the custom value.
     */
    public void fillValues(BaseContext context, WorkOrder workOrder) {
        if (isCustom()) {
            _customFieldValue = CustomFieldUtils.getCustomFieldByMetadata(context.getDBHelper(), workOrder, _customFieldMetadata);

            _label = _customFieldMetadata.getDisplayableName();
            _value = CustomFieldUtils.formatValue(_customFieldMetadata, _customFieldValue);

        } else {
            _label = _field.getFieldUIName(context.getStaticData());
            _value = context.getWorkOrderManager().formatFieldValue(workOrder, _field);
        }
    }

    @Override
    public int compareTo(UIField uiField) {
        // Compares metadata order numbers: orders 3 and 5 give a negative result, so the first
        // sorts earlier. Both sides must be custom fields, because each one's metadata is read.
        return new Integer(_customFieldMetadata.getOrder()).compareTo(
                new Integer(uiField._customFieldMetadata.getOrder()));
    }

    public BasicCustomFieldMetaData getCustomFieldMetadata() {
        return _customFieldMetadata;
    }

    public BaseCustomField getCustomFieldValue() {
        return _customFieldValue;
    }

    public Field getField() {
        return _field;
    }

    public String getLabel() {
        return _label;
    }

    public String getValue() {
        return _value;
    }
}
