/*
 * Shows the line items of one work order and lets the user mark each one done or not done. The
 * activity builds its DataSource from the work order StorageId in the launching intent. The
 * DataSource loads the order through a wrapped WODataSource and, on a forced online load, also
 * requests fresh order details; it then reads the items from the work order manager. Each row
 * shows an item's category, service and comment, and toggling its checkbox writes the item locally
 * and queues an update message. The wrapped WODataSource also decides whether the checkboxes are
 * enabled and supplies the work order number for the title.
 */
package com.mibetro.ui.wo;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.data.Operation;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.wo.WODetailsMessage;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WOItemMessage;
import com.mibetro.wo.WorkOrder;

import java.util.List;

public class WOItemsActivity extends BaseListActivity<WOItem, WOItemsActivity.DataSource> {
    public static class DataSource extends NonParcelableListDataSource<WOItem> {
        private final WODataSource _woDataSource;

        public DataSource(WODataSource woDataSource) {
            _woDataSource = woDataSource;
        }

        /**
         * Restores from a parcel; the fields must be read in the same order writeToParcel writes
         * them: the base state first, then the wrapped WODataSource.
         */
        private DataSource(ParcelReader reader) {
            super(reader);
            _woDataSource = (WODataSource) reader.readMibetroParcelable();
        }

        public WODataSource getWoDataSource() {
            return _woDataSource;
        }

        /**
         * The work order has to be loaded first because getWorkOrder depends on it. The details
         * request is sent only when forceOnline is set, and it is sent before the items are read.
         */
        public List<WOItem> loadDataList(boolean forceOnline, DataSourceLoadingContext loadContext) throws Exception {
            _woDataSource.loadData(forceOnline, loadContext);
            WorkOrder wo = _woDataSource.getWorkOrder();
            if (forceOnline) {
                loadContext.sendMessageOnline(new WODetailsMessage(wo.getStorageId(), wo.getLocalId()));
            }
            return loadContext.getWorkOrderManager().getWoItems(wo);
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_woDataSource);
        }
    }

    public View createItemView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.wo_item_item, null);
    }

    public void fillItemView(View view, final WOItem woItem) {
        DefaultFieldLayout categoryField = (DefaultFieldLayout) view.findViewById(R.id.item_category);
        DefaultFieldLayout serviceField = (DefaultFieldLayout) view.findViewById(R.id.item_service);
        DefaultFieldLayout descriptionField = (DefaultFieldLayout) view.findViewById(R.id.item_description);

        TextView isDoneNameField = (TextView) view.findViewById(R.id.wo_item_item_done_title);
        CheckBox isDoneValueField = (CheckBox) view.findViewById(R.id.wo_item_item_done_switch);
        // Clearing the listener before setChecked below matters when this view was bound before:
        // the old listener would otherwise fire for the item the row showed earlier, change its
        // disposition and send an update message.
        isDoneValueField.setOnCheckedChangeListener(null);

        String categoryValue = woItem.getAssetName();
        String serviceValue = woItem.getTaskName();
        String descriptionValue = woItem.getComment();
        // Only the done disposition id counts as done; any other id, including null, leaves the
        // box unchecked, because equals is called on the constant.
        boolean isDone = WOItem.WOITEM_DONE_DESPOSITION_ID.equals(woItem.getDispositionId());

        categoryField.setLabel(new TerminologyString(TerminologyValues.CATEGORY).toString());
        categoryField.setValue(categoryValue);

        serviceField.setLabel(new TerminologyString(TerminologyValues.SERVICE).toString());
        serviceField.setValue(serviceValue);

        descriptionField.setLabel("Description");
        descriptionField.setValue(descriptionValue);

        isDoneValueField.setChecked(isDone);
        isDoneNameField.setText("Done");

        // When the work order is read-only, the box still shows the state but cannot be toggled.
        isDoneValueField.setEnabled(!getDataSource().getWoDataSource().isSimpleReadOnly());

        isDoneValueField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checked maps to the done id and unchecked to the not-done id. The item is stored
            // locally first and then an UPDATE message is queued.
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    woItem.setDispositionId(WOItem.WOITEM_DONE_DESPOSITION_ID);
                } else {
                    woItem.setDispositionId(WOItem.WOITEM_NOT_DONE_DESPOSITION_ID);
                }

                getContext().getWorkOrderManager().updateWoItem(woItem);
                WOItemMessage message = new WOItemMessage(Operation.UPDATE, woItem);
                getContext().getMessageManager().sendMessage(message);
            }
        });
    }

    /**
     * Tapping a row does nothing; edits happen only through the checkbox.
     */
    public void onClick(WOItem woItem) {
    }

    /**
     * The launching intent must carry a StorageId under "storageWoId". A new StorageId is built
     * from its id and local flag.
     */
    public DataSource createDataSource(Intent intent) {
        StorageId oldStorageId = (StorageId) getIntent().getSerializableExtra("storageWoId");
        StorageId storageId = new StorageId(oldStorageId.getId(), oldStorageId.isLocalId());
        WODataSource woDataSource = new WODataSource(storageId);
        return new DataSource(woDataSource);
    }

    public void onCreateOptionsMenu(MenuBuilder builder) {
        builder.addRefreshMenuItem();
    }

    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        // The title is the work order number, two spaces, then "Line Items".
        setTitle(dataSource.getWoDataSource().getWorkOrder().getNumber() + "  " + "Line Items");
    }
}
