/*
 * Screen for adding a new piece of equipment of a chosen model to a work order. createDataSource
 * takes the work-order id, model id and model name from the intent. DataSource loads one empty
 * holder per model attribute from static data. Tapping a row opens the custom-field editor, and
 * onOkResult puts the edited holder back by metadata id. Save copies the name input into the data
 * source and validates it, then CreateEquipmentTask sends WONewEquipmentMessage online and
 * finishes with the work-order id as its result.
 */
package com.mibetro.ui.wo.equipment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XsCode;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.asynctask.SimpleAsyncTask;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.ParcelableListDataSource;
import com.mibetro.devbrand.R;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.staticdata.EquipmentAttribute;
import com.mibetro.ui.customfields.CustomFieldMetadataHolderFactory;
import com.mibetro.ui.customfields.handlers.EditCustomFieldHandler;
import com.mibetro.ui.customfields.handlers.EquipmentCustomFieldHandler;
import com.mibetro.wo.WONewEquipmentMessage;

import java.util.ArrayList;
import java.util.List;

// The equipment name is prefilled with the model name by default.
public class WOAddEquipmentActivity extends BaseWOEquipmentActivity<WOAddEquipmentActivity.DataSource> {
    private EditText _nameInput;
    private TextView _nameLabel;
    private Button _saveButton;

    /**
     * Checks the name first, then each required attribute in list order, and shows only the first
     * error found.
     */
    private boolean validateEquipment() {
        DataSource dataSource = getDataSource();
        if (Tools.isEmpty(dataSource.getEquipmentName())) {
            showValidationError("Empty equipment name is not allowed");
            return false;
        }

        // Records reflect holders already replaced by onOkResult, so edited values are seen here.
        for (AttributeDataHolder attrHolder : dataSource.getRecords()) {
            if (attrHolder.isRequired() && Tools.isEmpty(attrHolder.getValue())) {
                showValidationError("Empty " + attrHolder.getLabel() + " is not allowed");
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the model, work-order id and editable equipment name next to the attribute list, so
     * they survive parcelling with it.
     */
    public static class DataSource extends ParcelableListDataSource<AttributeDataHolder> {
        private final int _modelId;
        private final String _modelName;
        private final StorageId _woId;
        private String _equipmentName;

        public DataSource(StorageId woId, int modelId, String modelName) {
            _modelName = modelName;
            _equipmentName = _modelName;
            _modelId = modelId;

            _woId = woId;
        }


        /**
         * Reads model id, model name, equipment name and work-order id after the base state,
         * matching writeToParcel.
         */
        private DataSource(ParcelReader reader) {
            super(reader);
            _modelId = reader.readInt();
            _modelName = reader.readString();
            _equipmentName = reader.readString();
            _woId = (StorageId) reader.readSerializable();
        }

        public String getEquipmentName() {
            return _equipmentName;
        }

        public int getModelId() {
            return _modelId;
        }


        public StorageId getWoId() {
            return _woId;
        }

        @Override
        public ArrayList<AttributeDataHolder> loadDataList(boolean isRequerySource,
                DataSourceLoadingContext loadingContext) throws Exception {
            ArrayList<AttributeDataHolder> attributeDataHolders = new ArrayList<AttributeDataHolder>();
            if (attributeDataHolders.isEmpty()) {
                List<EquipmentAttribute> modelAttributes = loadingContext.getStaticData().
                        getEquipmentAttributesByModelId(_modelId);
                for (EquipmentAttribute ma : modelAttributes) {
                    attributeDataHolders.add(new AttributeDataHolder(ma));
                }
            }
            return attributeDataHolders;
        }

        public void setEquipmentName(String equipmentName) {
            _equipmentName = equipmentName;
        }

        public void writeToParcel(ParcelWriter w) {
            super.writeToParcel(w);
            w.writeInt(_modelId);
            w.writeString(_modelName);
            w.writeString(_equipmentName);
            w.writeSerializable(_woId);
        }

    }


    /**
     * Non-static inner task, so it reads the enclosing activity's data source and finishes that
     * activity.
     */
    public class CreateEquipmentTask extends SimpleAsyncTask {

        public CreateEquipmentTask() {
            super("Creating equipment...");
        }

        @Override
        public void makeBackgroundJobImpl() throws Exception {

            // Only attributes with a non-empty value are sent. Example: three attributes with one
            // filled in give a list of one.
            ArrayList<AttributeDataHolder> attributeDataHolders = new ArrayList<AttributeDataHolder>();
            for (AttributeDataHolder attDataHolder : WOAddEquipmentActivity.this.getDataSource().getRecords()) {
                if (!Tools.isEmpty(attDataHolder.getValue())) {
                    attributeDataHolders.add(attDataHolder);
                }
            }
            WONewEquipmentMessage msg = new WONewEquipmentMessage(WOAddEquipmentActivity.this.getDataSource().getWoId(),
                    WOAddEquipmentActivity.this.getDataSource().getModelId(),
                    WOAddEquipmentActivity.this.getDataSource().getEquipmentName(), attributeDataHolders);
            // Sent online from the background job; a failure is thrown and reaches
            // handleException.
            getContext().getMessageManager().sendMessageOnline(msg);
        }

        @Override
        public void handleResult(BaseActivity a) {

            Intent resultIntent = new Intent();
            // Returns the work-order id under the same "storageWoId" key that createDataSource
            // reads.
            resultIntent.putExtra("storageWoId", WOAddEquipmentActivity.this.getDataSource().getWoId());
            WOAddEquipmentActivity.this.setResult(Activity.RESULT_OK, resultIntent);
            WOAddEquipmentActivity.this.finish();

        }

        @Override
        public void handleException(Exception e, BaseActivity a) {
            if (e instanceof ServerFailureException) {
                ServerFailureException sfe  = (ServerFailureException) e;
                // Only a server error carrying DUPLICATE_NAME is shown as an alert here; every
                // other exception goes to the base handler.
                if (sfe.getCode() == XsCode.SERVER_ERROR && sfe.getXsc() == ServerFailureException.DUPLICATE_NAME) {
                    String title = sfe.getShortCodeDescription();
                    // A missing short description is replaced by an empty title.
                    if (Tools.isEmpty(title)) title = "";
                    String message = sfe.getCodeDescription(null);
                    WOAddEquipmentActivity.this.alert(title, message);
                    return;
                }
            }
            super.handleException(e, a);
        }
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        _nameLabel.setVisibility(View.VISIBLE);
        _nameInput.setVisibility(View.VISIBLE);
        // Prefills only an empty input, so text the user has typed is not overwritten when the UI
        // is filled again.
        if (Tools.isEmpty(_nameInput.getStringValue())) {
            _nameInput.setText(getDataSource().getEquipmentName());
        }
        _saveButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void createUI() {
        super.createUI();
        _nameLabel = (TextView)findViewById(R.id.equipment_name_label);
        _nameInput = (EditText) findViewById(R.id.equipment_name);

        // The save button is built in code and stays hidden until onFillUI makes it visible; it is
        // added as the list footer.
        _saveButton = new Button(this);
        _saveButton.setVisibility(View.GONE);
        _saveButton.setText(getString(R.string.save));
        _saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                // The name is copied into the data source before validation, so validateEquipment
                // and CreateEquipmentTask see the current input.
                getDataSource().setEquipmentName(_nameInput.getStringValue());

                if( validateEquipment()) {
                    executeTask(new CreateEquipmentTask());
                }
            }
        });

        addListFooterView(_saveButton);
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Only results from the custom-field screen are handled here; the edited holder arrives
        // inside the returned handler.
        if (requestCode == EditCustomFieldHandler.SHOW_CUSTOM_FIELD_SCREEN) {
            EquipmentCustomFieldHandler attrHandler = (EquipmentCustomFieldHandler) IntentHelper.getParcelableExtra(data, "resultHandler");
            AttributeDataHolder resultItem = attrHandler.getAttribute();
            Log.d(TAG, "id = " + resultItem.getMetaDataId() + " value= '" + resultItem.getValue() + "'");

            int size = getDataSource().getRecords().size();
            List<AttributeDataHolder> attributeDataHolders = getDataSource().getRecords();
            // Matches on metadata id and replaces that entry in the list from getRecords; a result
            // with no matching row throws IllegalStateException.
            for (int resultIndex = 0; resultIndex < size; ++resultIndex) {
                if (resultItem.getMetaDataId()  == attributeDataHolders.get(resultIndex).getMetaDataId()) {
                    attributeDataHolders.set(resultIndex, resultItem);
                    return;
                }
            }
            throw new IllegalStateException("AttributeDataHolder not found for attributeId = " + resultItem.getMetaDataId());
        }
    }

    @Override
    public DataSource createDataSource(Intent startingIntent) {
        StorageId woStorageId = (StorageId)getIntent().getSerializableExtra("storageWoId");
        // Uses model id 0 when the intent has none.
        int modelId = getIntent().getIntExtra("modelId", 0);
        String modelName = getIntent().getStringExtra("modelName");
        return new DataSource(woStorageId, modelId, modelName);
    }

    /**
     * Adds a row arrow on top of the base rendering, since every row opens an editor.
     */
    @Override
    public void fillItemView(View view, AttributeDataHolder listItem) {
        super.fillItemView(view, listItem);
        ((DefaultFieldLayout) view).setArrow(true);
    }

    /**
     * Looks up the attribute metadata by id and opens the editor with the current value and
     * EquipmentAction.NEW; the edited value comes back through onOkResult.
     */
    public void onClick(AttributeDataHolder item) {
        EquipmentAttribute eqpAttr = getContext().getStaticData().getEquipmentAttribute(item.getMetaDataId());
        new EquipmentCustomFieldHandler(CustomFieldMetadataHolderFactory.getMetaDataHolder(eqpAttr), item, 0 , EquipmentAction.NEW)
                .showEditScreen(this, item.getValue());
    }

    public boolean isEnforceLoadOnBack() {
        return false;
    }

}
