/*
 * Screen for completing a work order: it collects a completion comment and a repair code, lets the
 * user go to equipment screens, and on save runs an invoice-class update task whose navigation
 * hook sends the completion with the GPS location and opens the work-order details screen. Form
 * state lives in a DataHolder. onFillUI creates it and prefills it from the work-done note, or
 * restoreDataState brings it back. fillDataHolder copies the comment field into it before each
 * save, state save, back check or jump to another screen. The repair code is picked in
 * RepairCodesActivity and returned through onOkResult.
 */
package com.mibetro.ui.wo.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.Button;

import com.mibetro.actions.ActionMessageHelper;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.queue.OfflineBatchMessage;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.WorkFlowSettings;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.ui.wo.equipment.WOEditEquipmentActivity;
import com.mibetro.ui.wo.equipment.WOEquipmentListActivity;
import com.mibetro.ui.wo.invoice.UpdateInvoiceClassTask;
import com.mibetro.wo.WONote;
import com.mibetro.wo.WorkOrder;

public class CompleteWOActivity extends ActivityWithDataSource<WODataSource> {
    /**
     * Intent extra key holding the work order's StorageId, read in createDataSource; the same
     * literal string is used when this class starts other work-order screens.
     */
    public static final String INTENT_WO_ID = "storageWoId";

    /**
     * Request code for the repair-code picker, matched in onOkResult to tell its result apart from
     * others.
     */
    private static final int REPAIR_CODES = RequestCodes.COMPLETE_WO_REPAIR_CODES;

    private DefaultFieldLayout _equipmentField;
    private EditText _commentField;
    private DefaultFieldLayout _repairField;
    /**
     * Null until onFillUI creates it or restoreDataState restores it; fillDataHolder and
     * shouldWarnBeforeBack allow for null, the other readers here do not check.
     */
    private DataHolder _dataHolder;

    /**
     * Comment text is held in the field, not in the holder, so it must be copied in before the
     * holder is validated, persisted or left behind for another screen; before the holder exists
     * this does nothing.
     */
    private void fillDataHolder() {
        if (_dataHolder == null) {
            return;
        }
        _dataHolder.comment = _commentField.getStringValue();
    }

    /**
     * The repair code counts as empty when its id is 0, and it only blocks saving when the
     * workflow settings require it.
     */
    private boolean isRepairCodeRequiredAndEmpty(DataHolder dataHolder) {
        return getContext().getStaticData().getWorkFlowSettings().getRepairCodeRequired() && dataHolder.isRepairCodeEmpty();
    }

    /**
     * Checks run in order and stop at the first failure, so an empty comment with a missing
     * required repair code reports only the comment error.
     */
    private boolean isValid(DataHolder dataHolder) {
        if (Tools.isEmpty(dataHolder.comment)) {
            showValidationError("Empty value is not allowed");
            return false;
        }
        if (isRepairCodeRequiredAndEmpty(dataHolder)) {
            showValidationError("Please select Repair Code");
            return false;
        }

        return true;
    }

    /**
     * GPS fix handed in through the "gpsLocation" extra in init; it may be null when the extra is
     * absent.
     */
    private Location _location;
    private void onSave() {
        fillDataHolder();
        if (!isValid(_dataHolder)) {
            return;
        }
        // Captured as a final local so the anonymous task below can read it later.
        final String noteText = _commentField.getStringValue();

        // The task is built on the current work order; the overrides below supply its invoice
        // check, its navigation and its update step.
        executeTask(new UpdateInvoiceClassTask<BaseActivity>(AsyncTaskKind.SAVE, getDataSource().getWorkOrder()) {
            @Override
            public boolean isWOCompletedAndHasInvoice(WorkOrder workOrder) {
                // Any work order with an invoice is treated as completed-with-invoice here,
                // whatever its status.
                return workOrder.hasInvoice();
            }

            @Override
            public void performNavigation(BaseActivity callingActivity, WorkOrder workOrder) {
                ActionMessageHelper messageHelper = ActionMessageHelper.getInstance(callingActivity, workOrder.getStorageId());
                // Location with an empty provider name; with no fix passed in, latitude and
                // longitude go out as 0 and 0.
                Location location = new Location("");
                double lat = _location == null ? 0 : _location.getLatitude();
                double lng = _location == null ? 0 : _location.getLongitude();
                location.setLatitude(lat);
                location.setLongitude(lng);
                // Repair code id is 0 when none was chosen, which isValid only allows when the
                // code is not required.
                messageHelper.complete(_dataHolder.repairCodeId, noteText, location);
                callingActivity.getContext().getRatingManager().handleWoCompletion();
                Intent intent = new Intent(callingActivity, WODetailsActivity.class);
                // With CLEAR_TOP, an existing details screen in the back stack is brought forward
                // and the screens above it, this one included, are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("storageWoId", workOrder.getStorageId());
                callingActivity.startActivity(intent);
            }

            @Override
            public void performWoUpdate(BaseActivity callingActivity, WorkOrder workOrder, OfflineBatchMessage message) {
                super.performWoUpdate(callingActivity, workOrder, message);

            }
        });
    }

    @Override
    public void createUI() {
        // The findViewById calls below rely on ids defined in this layout.
        setContentView(R.layout.action_details);

        final WorkFlowSettings workFlowSettings = getContext().getStaticData().getWorkFlowSettings();

        {
            _commentField = (EditText) findViewById(R.id.complete_comment_text);
        }

        {
            _equipmentField = (DefaultFieldLayout) findViewById(R.id.complete_equipment);
            _equipmentField.setLabel("Equipment");
            _equipmentField.setArrow(true);

            // With equipment attached the user chooses between editing attributes and changing
            // equipment; with none attached the equipment list opens directly.
            _equipmentField.setOnClickListener(new SafeClickListener() {
                @Override
                public void handle() {
                    // Keeps typed comment text in the holder before leaving for another screen.
                    fillDataHolder();

                    final WorkOrder workOrder = getDataSource().getWorkOrder();

                    // An equipment id of 0 means no equipment is attached.
                    if (workOrder.getEquipmentId() != 0) {
                        final String[] items = {"Edit Attributes", "Change Equipment", "Cancel"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(CompleteWOActivity.this);
                        builder.setTitle("Choose action");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Item 2 (Cancel) has no case, so choosing it only closes the
                                // dialog.
                                switch (item) {
                                    case 0: {
                                        Intent intent = new Intent(CompleteWOActivity.this, WOEditEquipmentActivity.class);
                                        intent.putExtra("storageWoId", workOrder.getStorageId());

                                        startActivity(intent);
                                        break;
                                    }

                                    case 1: {
                                        Intent intent = new Intent(CompleteWOActivity.this, WOEquipmentListActivity.class);
                                        intent.putExtra("storageWoId", workOrder.getStorageId());

                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        Intent intent = new Intent(CompleteWOActivity.this, WOEquipmentListActivity.class);
                        intent.putExtra("storageWoId", workOrder.getStorageId());

                        startActivity(intent);
                    }
                }
            });
        }
        {
            _repairField = (DefaultFieldLayout) findViewById(R.id.complete_repair);
            // Only hides the field; the required check in isValid reads a separate setting.
            _repairField.setVisibility(workFlowSettings.isRepairCodeInvisible() ? View.GONE : View.VISIBLE);
            _repairField.setLabel(new TerminologyString(TerminologyValues.REPAIR_CODE).toString());
            _repairField.setArrow(true);

            _repairField.setOnClickListener(new SafeClickListener() {
                @Override
                public void handle() {
                    fillDataHolder();

                    Intent intent = new Intent(CompleteWOActivity.this, RepairCodesActivity.class);
                    // The chosen code comes back in onOkResult under REPAIR_CODES.
                    startActivityForResult(intent, REPAIR_CODES);
                }
            });
        }

        {
            final Button btnComplete = (Button) findViewById(R.id.complete_btn);
            btnComplete.setOnClickListener(new SafeClickListener() {
                @Override
                public void handle() {
                    onSave();
                }
            });
        }
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        // Stored for the completion message built in onSave.
        _location = (Location) getIntent().getParcelableExtra("gpsLocation");
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);

        menuBuilder.addSaveMenuItem(new ActivityAction<CompleteWOActivity>() {
            public void onAction(CompleteWOActivity activity) {
                activity.onSave();
            }
        });
    }

    @Override
    public void onOkResult(int requestCode, Intent intent) {
        super.onOkResult(requestCode, intent);
        if (requestCode == REPAIR_CODES) {
            // Picker result extra holds the chosen leaf code id; the default 0 keeps the code
            // marked as empty.
            _dataHolder.repairCodeId = intent.getIntExtra(RepairCodesActivity.INTENT_REPAIR_CODE_PARENT_ID, 0);
            Log.w(TAG, "_repairCodeId = " + _dataHolder.repairCodeId);
        }
    }

    @Override
    public void restoreDataState(BundleReader dataHolder) {
        super.restoreDataState(dataHolder);
        // A restored holder keeps onFillUI from building a fresh one, so saved comment and code
        // survive recreation.
        _dataHolder = (DataHolder) dataHolder.getMibetroParcelable("dataHolder");
    }

    @Override
    public void saveDataState(BundleWriter dataHolder) {
        super.saveDataState(dataHolder);

        // Latest typed comment is copied in before the holder is written to the bundle.
        fillDataHolder();
        dataHolder.putMibetroParcelable("dataHolder", _dataHolder);
    }

    @Override
    public boolean shouldWarnBeforeBack() {
        fillDataHolder();
        // Warns only when a comment was typed or a repair code was picked.
        return _dataHolder != null && !_dataHolder.isEmpty();
    }

    @Override
    public WODataSource createDataSource(Intent intent) {
        StorageId storageId = (StorageId) getIntent().getSerializableExtra(INTENT_WO_ID);
        // A new StorageId is built from the extra's id and local flag before it is handed to the
        // data source.
        storageId = new StorageId(storageId.getId(), storageId.isLocalId());

        return new WODataSource(storageId, false);
    }

    @Override
    public void onFillUI(WODataSource dataSource) {
        super.onFillUI(dataSource);

        final WorkOrder workOrder = dataSource.getWorkOrder();
        final StaticDataManager staticData = getContext().getStaticData();

        // Prefill happens only on first fill; after a restore the saved values are kept.
        if (_dataHolder == null) {
            _dataHolder = new DataHolder();

            final WONote copied = getContext().getWorkOrderManager().getWorkDoneNote(workOrder);
            if (copied != null) {
                _dataHolder.comment = copied.getNoteText();
            }
        }

        _commentField.setText(_dataHolder.comment);

        _equipmentField.setValue(Tools.isEmpty(workOrder.getEquipment()) ? "N/A" : workOrder.getEquipment());

        // Shows "N/A" for id 0, otherwise the display name of the code looked up by id in static
        // data.
        _repairField.setValue(_dataHolder.isRepairCodeEmpty() ? "N/A" : staticData.getRepairCode(_dataHolder.repairCodeId)
                .getDisplayableName());

        // Label turns red while a required repair code is still missing, black otherwise.
        _repairField.getLabelView().setTextColor(isRepairCodeRequiredAndEmpty(_dataHolder) ? Color.RED : Color.BLACK);
    }

    /**
     * Parcelable form state: repair code id (0 = none chosen) and comment text.
     */
    public static class DataHolder implements MibetroParcelable {
        public int repairCodeId;
        public String comment;

        public boolean isEmpty() {
            // Empty only when both the repair code and the comment are blank.
            return isRepairCodeEmpty() && Tools.isEmpty(comment);
        }

        public boolean isRepairCodeEmpty() {
            return repairCodeId == 0;
        }

        public DataHolder() {
        }

        /**
         * Writes int then string; the private constructor below must read in the same order.
         */
        @Override
        public void writeToParcel(ParcelWriter dest) {
            dest.writeInt(repairCodeId);
            dest.writeString(comment);
        }

        private DataHolder(ParcelReader src) {
            repairCodeId = src.readInt();
            comment = src.readString();
        }
    }
}
