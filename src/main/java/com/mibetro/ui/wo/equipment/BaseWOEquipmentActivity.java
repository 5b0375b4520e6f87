/*
 * Base list screen that shows equipment attributes as label and value rows. AttributeDataHolder
 * merges an attribute's metadata with the work order's stored value, if there is one, and can be
 * parcelled. fillItemView renders each holder: booleans as Yes/No, a missing value as N/A, and
 * required labels in red. EquipmentAction maps NEW and UPDATE to integer codes.
 */
package com.mibetro.ui.wo.equipment;

import android.view.View;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.datasources.list.ListDataSource;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.staticdata.EquipmentAttribute;
import com.mibetro.wo.WOEquipmentAttribute;

public abstract class BaseWOEquipmentActivity<DataSourceType extends ListDataSource<BaseWOEquipmentActivity.AttributeDataHolder>>
    extends BaseListActivity<BaseWOEquipmentActivity.AttributeDataHolder, DataSourceType> {

    public BaseWOEquipmentActivity() {
        // The default constructor uses the shared equipment edit layout.
        super(R.layout.wo_edit_equipment);
    }

    public BaseWOEquipmentActivity(int layoutResourceId) {
        super(layoutResourceId);
    }

    /**
     * One attribute row. Metadata fields always come from EquipmentAttribute; value, concurrency
     * id and server id come only from a work-order attribute.
     */
    public static class AttributeDataHolder implements MibetroParcelable {
        private String _label;
        private int _metaDataId;
        private int _serverId;
        private int _cid;
        private String _value;
        private CustomFieldType _dataType;
        private boolean _required;

        public AttributeDataHolder(EquipmentAttribute equipmentAttribute) {
            this(equipmentAttribute, null);
        }

        /**
         * When woEquipmentAttribute is null, _cid and _serverId stay 0 and _value stays null,
         * which fillItemView shows as N/A.
         */
        public AttributeDataHolder(EquipmentAttribute equipmentAttribute,
                                   WOEquipmentAttribute woEquipmentAttribute) {
            _label = equipmentAttribute.getDisplayableName();
            _metaDataId = equipmentAttribute.getServerId();
            _dataType = equipmentAttribute.getType();
            _required = equipmentAttribute.isRequired();

            if (woEquipmentAttribute != null) {
                _cid = woEquipmentAttribute.getConcurrencyId();
                _value = woEquipmentAttribute.getDisplayableName();
                _serverId = woEquipmentAttribute.getServerId();
            }
        }

        /**
         * Fields are read in the same order writeToParcel writes them: label, metadata id, type
         * code, required flag, then a presence flag for the three optional fields.
         */
        private AttributeDataHolder(ParcelReader r) {
            _label = r.readString();
            _metaDataId = r.readInt();
            _dataType = CustomFieldType.fromInt(r.readInt());
            _required = r.readBool();
            // The optional fields exist only if _value was non-null when written; otherwise _cid
            // and _serverId come back as 0 even if they were set.
            if (r.readBool()) {
                _cid = r.readInt();
                _value = r.readString();
                _serverId = r.readInt();
            }
        }

        public int getCid() {
            return _cid;
        }

        public CustomFieldType getDataType() {
            return _dataType;
        }

        public String getLabel() {
            return _label;
        }

        public int getMetaDataId() {
            return _metaDataId;
        }

        public int getServerId() {
            return _serverId;
        }

        public String getValue() {
            return _value;
        }

        public boolean isRequired() {
            return _required;
        }

        public void setCid(int cid) {
            _cid = cid;
        }

        public void setDataType(CustomFieldType dataType) {
            _dataType = dataType;
        }

        public void setLabel(String label) {
            _label = label;
        }

        public void setMetaDataId(int metaDataId) {
            _metaDataId = metaDataId;
        }

        public void setServerId(int serverId) {
            _serverId = serverId;
        }

        public void setValue(String value) {
            _value = value;
        }

        @Override
        public void writeToParcel(ParcelWriter w) {
            w.writeString(_label);
            w.writeInt(_metaDataId);
            // _dataType must be non-null here, or toInt throws.
            w.writeInt(_dataType.toInt());
            w.writeBool(_required);
            w.writeBool(_value != null);
            if (_value != null) {
                w.writeInt(_cid);
                w.writeString(_value);
                w.writeInt(_serverId);
            }
        }
    }

    @Override
    public void fillItemView(View view, AttributeDataHolder listItem) {
        DefaultFieldLayout fieldLayout = (DefaultFieldLayout) view;

        fieldLayout.setLabelAndValueWeights();
        fieldLayout.setLabel(listItem.getLabel());
        // Boolean values are stored as "0" or "1". Example: "1" shows Yes, while "true" throws
        // IllegalStateException.
        if (listItem.getValue() != null) {
            if (listItem.getDataType() == CustomFieldType.BOOL) {
                if ("0".equals(listItem.getValue())) {
                    fieldLayout.setValue("No");
                }
                else if ("1".equals(listItem.getValue())) {
                    fieldLayout.setValue("Yes");
                }
                else {
                    throw new IllegalStateException("Unexpected value " + listItem.getValue() +
                        " for boolean attribute.");
                }
            }
            else {
                fieldLayout.setValue(listItem.getValue());
            }
        }
        else {
            fieldLayout.setValue("N/A");
        }

        if (listItem.isRequired()) {
            // Opaque red ARGB marks required attributes; 0xff000000 below is opaque black.
            fieldLayout.getLabelView().setTextColor(0xffff0000);
        }
        else {
            fieldLayout.getLabelView().setTextColor(0xff000000);
        }
    }

    public enum EquipmentAction {
        NEW(0), UPDATE(1);
        private int code;

        private EquipmentAction(int code) {
            this.code = code;
        }

        /**
         * Linear search over the values. Example: 1 returns UPDATE, while 2 throws
         * IllegalArgumentException.
         */
        public static EquipmentAction getFromInt(int code) {
            for (EquipmentAction item : values()) {
                if (item.code == code) {
                    return item;
                }
            }
            throw new IllegalArgumentException("Unexpected action code");
        }

        public int toInt() {
            return code;
        }
    }
}
