/*
 * Shows the attributes of the equipment on one work order and lets the user edit their values
 * unless the screen was opened as historical. DataSource.loadDataList chains three loads: the work
 * order gives the equipment id and name, an online request for that equipment's attribute values
 * also returns the model id, and static data then gives every attribute defined for that model.
 * Each defined attribute is paired with its value, or with null when it has none. Tapping a row
 * opens an equipment custom-field editor, and an empty list shows a dialog whose only button is
 * FINISH_OK.
 */
package com.mibetro.ui.wo.equipment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mibetro.common.filters.CommonKnownMessageFiltersFactory;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.ParcelableListDataSource;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.dialogs.DialogButton;
import com.mibetro.common.ui.dialogs.PersistentAlertDialog;
import com.mibetro.staticdata.EquipmentAttribute;
import com.mibetro.ui.customfields.CustomFieldMetadataHolderFactory;
import com.mibetro.ui.customfields.handlers.EquipmentCustomFieldHandler;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WOEquipmentAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WOEditEquipmentActivity extends BaseWOEquipmentActivity<WOEditEquipmentActivity.DataSource> {

    /**
     * List message for attribute values that also keeps the model id, which the server sends as
     * the custom response attribute "xm" beside the records.
     */
    public static class EquipmentAttributeValuesMessage extends SimpleOnlineListMessage<WOEquipmentAttribute> {
        private int _modelId;

        public EquipmentAttributeValuesMessage() {
            super("aa", WOEquipmentAttribute.class, "ai");
        }

        public int getModelId() {
            return _modelId;
        }

        @Override
        public void handleCustomResponseAttributes(XmlResponseElement xml) {
            super.handleCustomResponseAttributes(xml);
            // The base handler runs first, and only then is the model id taken; until a response
            // is handled the field keeps its default of 0.
            _modelId = xml.getIntAttribute("xm");
        }

    }

    /**
     * Fetches the stored attribute values of one equipment, using a permanent server-id filter
     * built from the id given to the constructor, and remembers the model id carried by the
     * response.
     */
    public static class OnlineEquipmentAttributeValuesDataSource
            extends SimpleOnlineListDataSource<WOEquipmentAttribute, EquipmentAttributeValuesMessage> {

        private final int _equipmentId;
        private int _modelId;

        public OnlineEquipmentAttributeValuesDataSource(int equipmentId) {
            super(EquipmentAttributeValuesMessage.class);
            _equipmentId = equipmentId;
            setPermanentFilters(Arrays.asList(new MessageFilter[]{
                    CommonKnownMessageFiltersFactory.createFilterByServerId(equipmentId)
            }));
        }

        /**
         * Reads the base state first, then the equipment id and model id, in exactly the order
         * writeToParcel writes them; changing one order without the other corrupts a restored
         * instance.
         */
        private OnlineEquipmentAttributeValuesDataSource(ParcelReader reader) {
            super(reader);
            _equipmentId = reader.readInt();
            _modelId = reader.readInt();
        }

        public int getModelId() {
            return _modelId;
        }

        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeInt(_equipmentId);
            writer.writeInt(_modelId);
        }

        @Override
        public void onHandleResponse(EquipmentAttributeValuesMessage response) {
            super.onHandleResponse(response);
            // The model id is set only after a response is handled, so getModelId is meaningful
            // only once loadData has run or a parcelled instance was restored.
            _modelId = response.getModelId();
        }

    }

    /**
     * List of attribute/value holders for the work order's equipment; equipment id, name and model
     * id are only known after loadDataList, and they are parcelled so a recreated activity keeps
     * them.
     */
    public static class DataSource extends ParcelableListDataSource<AttributeDataHolder> {

        private final StorageId _woId;
        private final boolean _readOnly;
        private int _equipmentId;
        private String _equipmentName;
        private int _modelId;

        public DataSource(StorageId woId, boolean readOnly) {
            _woId = woId;
            _readOnly = readOnly;
        }

        /**
         * Read order is model id, read-only flag, work order id, equipment id, name, matching
         * writeToParcel field for field.
         */
        private DataSource(ParcelReader reader) {
            super(reader);
            _modelId = reader.readInt();
            _readOnly = reader.readBool();
            _woId = (StorageId) reader.readSerializable();
            _equipmentId = reader.readInt();
            _equipmentName = reader.readString();
        }

        public int getEquipmentId() {
            return _equipmentId;
        }

        public String getEquipmentName() {
            return _equipmentName;
        }

        public boolean isReadOnly() {
            return _readOnly;
        }

        public ArrayList<AttributeDataHolder> loadDataList(
                boolean manual, DataSourceLoadingContext context) throws Exception {

            // The work order must load first because the attribute request below is filtered by
            // its equipment id.
            WODataSource ds_workOrder = new WODataSource(_woId);
            ds_workOrder.loadData(manual, context);
            _equipmentId = ds_workOrder.getWorkOrder().getEquipmentId();
            _equipmentName = ds_workOrder.getWorkOrder().getEquipment();

            OnlineEquipmentAttributeValuesDataSource ds_attributeValues =
                    new OnlineEquipmentAttributeValuesDataSource(_equipmentId);
            ds_attributeValues.loadData(manual, context);
            // The model id comes from the attribute-values response, not from the work order, so
            // the static attribute lookup depends on that online call.
            _modelId = ds_attributeValues.getModelId();

            List<EquipmentAttribute> allAttributes = context.getStaticData().getEquipmentAttributesByModelId(_modelId);
            List<WOEquipmentAttribute> attributeValues = ds_attributeValues.getRecords();

            ArrayList<AttributeDataHolder> dataList = new ArrayList<AttributeDataHolder>();
            // Outer loop over the model's defined attributes keeps their order; the inner loop
            // takes the first value with the same server id. Example: defined attributes 5 and 7
            // with values only for 7 give holders (5, null) and (7, value of 7); values whose id
            // matches no defined attribute are dropped.
            for (EquipmentAttribute attribute : allAttributes) {
                WOEquipmentAttribute value = null;
                for (WOEquipmentAttribute _value : attributeValues) {
                    if (attribute.getServerId() == _value.getServerId()) {
                        value = _value;
                        break;
                    }
                }
                dataList.add(new AttributeDataHolder(attribute, value));
            }

            return dataList;
        }

        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeInt(_modelId);
            writer.writeBool(_readOnly);
            writer.writeSerializable(_woId);
            writer.writeInt(_equipmentId);
            writer.writeString(_equipmentName);
        }
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder builder) {
        super.onCreateOptionsMenu(builder);
        builder.addRefreshMenuItem();
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        // The "historical" extra defaults to false, so the screen is editable unless the caller
        // sets it; a new StorageId is built from the id and its local flag.
        StorageId woId = (StorageId) getIntent().getSerializableExtra("storageWoId");
        boolean readOnly = getIntent().getBooleanExtra("historical", false);
        return new DataSource(new StorageId(woId.getId(), woId.isLocalId()), readOnly);
    }

    @Override
    public void fillItemView(View view, final AttributeDataHolder item) {
        super.fillItemView(view, item);
        ((DefaultFieldLayout) view).setArrow(!getDataSource().isReadOnly());
    }

    @Override
    public void onClick(AttributeDataHolder item) {
        // Read-only screens ignore taps, matching the hidden arrow set in fillItemView.
        if (getDataSource().isReadOnly()) {
            return;
        }
        // The full attribute definition is looked up in static data by the row's metadata id, and
        // the editor is opened for the current equipment with the UPDATE action and the row's
        // current value.
        int metaDataId = item.getMetaDataId();
        EquipmentAttribute attribute = getContext().getStaticData().getEquipmentAttribute(metaDataId);
        new EquipmentCustomFieldHandler(CustomFieldMetadataHolderFactory.getMetaDataHolder(attribute), item,
                getDataSource().getEquipmentId(), EquipmentAction.UPDATE)
            .showEditScreen(this, item.getValue());
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        setTitle(dataSource.getEquipmentName() + " Attributes");
        // No defined attributes for the model leaves the list empty, and the dialog is then the
        // only thing the user can act on.
        if (getDataSource().getRecords().isEmpty()) {
            showDialog(new NoEquipmentAttributesDialog());
        }
    }

    /**
     * Dialog with an empty title; the ParcelReader constructor lets the persistent dialog be
     * rebuilt from its parcelled state.
     */
    public static class NoEquipmentAttributesDialog extends PersistentAlertDialog<WOEditEquipmentActivity> {
        private NoEquipmentAttributesDialog() {
            super("", "Equipment doesn't have any attributes");
        }

        private NoEquipmentAttributesDialog(ParcelReader reader) {
            super(reader);
        }

        @Override
        public void createDialogButtons(Context context, List<DialogButton<? super WOEditEquipmentActivity>> buttons) {
            buttons.add(DialogButton.FINISH_OK);
        }
    }

}
