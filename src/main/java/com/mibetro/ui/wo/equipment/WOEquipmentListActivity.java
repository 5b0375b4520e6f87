/*
 * Lets the user choose the equipment of one work order from an online equipment list filtered by
 * that work order's server id. A fixed "*None*" header row with id 0 stands for having no
 * equipment. Tapping a row saves the choice through the work order manager and finishes with OK.
 * The Add action opens a model selection list whose click handler starts WOAddEquipmentActivity
 * for the chosen model and this work order, and an OK result from that selection also finishes
 * this screen. Before the list loads, the data source loads the work order so the title can show
 * its number.
 */
package com.mibetro.ui.wo.equipment;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.filters.FilterByWOServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.activities.lists.SelectionListActivity;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.data.ModelType;
import com.mibetro.devbrand.R;
import com.mibetro.equipment.Equipment;
import com.mibetro.equipment.Model;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.wo.WODataSource;

import java.util.Arrays;

public class WOEquipmentListActivity extends BaseOnlineListSearchActivity<Equipment, WOEquipmentListActivity.DataSource> {

    /**
     * Request code that onOkResult compares against to recognise the result of the model selection
     * list.
     */
    private static final int SHOW_MODEL_LIST = RequestCodes.WO_EQUIPMENT_SHOW_MODEL_LIST;

    public static class EquipmentListMessage extends SimpleOnlineListMessage<Equipment> {
        public EquipmentListMessage() {
            super("eq", Equipment.class, "a");
        }
    }

    /**
     * Equipment list data source that also loads the work order number for the title; the work
     * order id is kept and parcelled so the Add flow can pass it on.
     */
    public static class DataSource extends SimpleOnlineListDataSource<Equipment, EquipmentListMessage> {

        private final StorageId _woId;
        private String _woNumber;

        public DataSource(StorageId woId) {
            super(EquipmentListMessage.class);
            _woId = woId;
            setPermanentFilters(Arrays.asList(new MessageFilter[]{
                    new FilterByWOServerId(woId)
            }));
        }

        /**
         * Reads the work order id and then the number, the same order writeToParcel uses.
         */
        private DataSource(ParcelReader reader) {
            super(reader);
            _woId = (StorageId) reader.readSerializable();
            _woNumber = reader.readString();
        }

        public StorageId getWoId() {
            return _woId;
        }

        public String getWoNumber() {
            return _woNumber;
        }

        public void loadDataImpl(boolean manual, DataSourceLoadingContext context) throws Exception {
            WODataSource workOrderDS = new WODataSource(_woId);
            // The work order is loaded through the loading context before the list, so _woNumber
            // is set by the time onFillUI runs.
            context.loadDataSource(workOrderDS, false);
            _woNumber = workOrderDS.getWorkOrder().getNumber();
            super.loadDataImpl(manual, context);
        }

        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeSerializable(_woId);
            writer.writeString(_woNumber);
        }
    }

    @Override
    public String getPatternSearchAttributeName() {
        return "d";
    }

    /**
     * The click handler carries the work order id because the selection list starts the next
     * activity itself rather than returning to this screen first.
     */
    private void onAddEquipment() {
        new SelectionListActivity.Configuration<Model>()
                .setTitleObjectName(getString(R.string.wo_equipment_model_list))
                .setListDataSource(new ModelListDataSource(ModelType.EQUIPMENT))
                .setCustomShowActivityClickHandler(
                        new CreateActivityHandler(getDataSource().getWoId()))
                .startActivityForResult(this, SHOW_MODEL_LIST);
    }

    /**
     * Parcelable click handler: writeToParcel and the ParcelReader constructor must handle the
     * same single field in the same way so the handler survives being passed with the
     * configuration.
     */
    public static class CreateActivityHandler implements
            SelectionListActivity.ShowActivityClickHandler<Model> {

        private StorageId _woId;

        public CreateActivityHandler(StorageId woId) {
            _woId = woId;
        }

        @SuppressWarnings("unused")
        private CreateActivityHandler(ParcelReader reader) {
            _woId = (StorageId) reader.readSerializable();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeSerializable(_woId);
        }

        @Override
        public Intent createNextActivity(Context context, Model model) {
            // The add screen receives the model's server id, its displayable name and the work
            // order id under the extra names "modelId", "modelName" and "storageWoId".
            Intent intent = new Intent(context, WOAddEquipmentActivity.class);
            intent.putExtra("modelId", model.getServerId());
            intent.putExtra("modelName", model.getDisplayableName());
            intent.putExtra("storageWoId", _woId);
            return intent;
        }
    }

    @Override
    public void createUI() {
        super.createUI();
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder builder) {
        super.onCreateOptionsMenu(builder);

        builder.addRefreshMenuItem();

        builder.addActionBar(R.string.menu_add, R.drawable.ic_menu_add, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                onAddEquipment();
            }
        });
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Only the model selection result closes this screen; other request codes get just the
        // base handling.
        if (requestCode == SHOW_MODEL_LIST) {
            finishWithOK();
        }
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        StorageId woId = (StorageId) intent.getSerializableExtra("storageWoId");
        return new DataSource(woId);
    }

    @Override
    public Equipment getAlwaysHeaderItem() {
        // Placeholder row, not a server record; its id of 0 is the marker that onClick checks for.
        Equipment item = new Equipment();
        item.setEquipmentName("*None*");
        item.setEquipmentId(0);
        return item;
    }

    @Override
    public void onClick(Equipment item) {
        // A tapped row with id 0 is saved as null rather than as the placeholder object; any
        // listed equipment whose id is 0 would be treated the same way.
        getContext().getWorkOrderManager().saveWorkOrderEquipment(getDataSource().getWoId(),
                                                                  item.getEquipmentId() == 0 ? null : item);
        finishWithOK();
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        // The title relies on the number loaded in loadDataImpl.
        setTitle(dataSource.getWoNumber() + " Equipment");
    }

}
