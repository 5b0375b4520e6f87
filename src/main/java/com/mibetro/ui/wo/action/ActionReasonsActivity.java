/*
 * Collects a reason and a comment for the work order action passed in the "action" extra, runs
 * that action through ActionMessageHelper, then goes back to WODetailsActivity. The reason field
 * is shown only for actions that require a reason, and its label turns red while no reason is
 * chosen. Picking an item in the PersistentPickListDialog sets the holder's reasonId through
 * OnChooseActionReasonListener. The DataHolder keeps reasonId and comment across state saves.
 * fillDataHolder copies the comment field into it before the dialog opens, before validation and
 * saving, and before the back check. A reasonId of 0 means no reason is chosen.
 */
package com.mibetro.ui.wo.action;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.mibetro.actions.ActionMessageHelper;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.data.Actions;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.ActionReason;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.ui.wo.WODetailsActivity;

import java.util.List;

public class ActionReasonsActivity extends ActivityWithEmptyDataSource {
    public static final String INTENT_ACTION = "action";

    private Actions _action;
    private EditText _commentField;
    private DefaultFieldLayout _reasonField;
    private DataHolder _dataHolder;
    private StorageId _storageId;

    @Override
    public void createUI() {
        setContentView(R.layout.actions_reasons);
        // Uses _action, which init reads from the intent; both the title and the visibility of the
        // reason field come from it.
        setTitle(_action.getDisplayableName());
        _reasonField = (DefaultFieldLayout) findViewById(R.id.action_reason);
        _reasonField.setVisibility(_action.isRequiresReasonSelection() ? View.VISIBLE : View.GONE);
        _reasonField.setLabel("Reason");
        _reasonField.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // Copies the typed comment into the holder before the dialog opens, so the holder
                // matches the field while a reason is being picked.
                fillDataHolder();
                // The offered reasons come from static data for the code of the action's first
                // action type.
                List<ActionReason> actionReasons = getContext().getStaticData().getActionReasonsToSelect(_action.getFirstActionType().getCode());
                showDialog(PersistentPickListDialog.createDialog("Choose action reason", actionReasons, new OnChooseActionReasonListener()));
            }
        });
        _commentField = (EditText) findViewById(R.id.action_reason_text);
        Button btn = (Button) findViewById(R.id.action_reason_btn);
        btn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                fillDataHolder();
                if (isValid()) {
                    // The action runs before navigation; if validation fails nothing is executed
                    // and the screen stays.
                    executeSelectedTask();
                    Intent intent = new Intent(ActionReasonsActivity.this, WODetailsActivity.class);
                    // Reopen takes no reason in executeSelectedTask, so no reason id is sent for
                    // it.
                    if (_action != Actions.ACTION_REOPEN)
                        intent.putExtra("actionReasonId", _dataHolder.reasonId);
                    intent.putExtra("actionComment", _dataHolder.comment);
                    setResult(RESULT_OK, intent);
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above a running
                    // WODetailsActivity in the task; the same intent has also been set as this
                    // activity's result.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("storageWoId", _storageId);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        _action = (Actions) getIntent().getSerializableExtra(INTENT_ACTION);
        _storageId = (StorageId) getIntent().getSerializableExtra("storageWoId");
    }

    private boolean isValid() {
        // Blocks only actions that need a reason and have none; the comment is never required.
        if (_action.isRequiresReasonSelection() && _dataHolder.isActionReasonEmpty()) {
            showValidationError("Choose Action Reason");
            return false;
        }
        return true;
    }

    public static class DataHolder implements MibetroParcelable {
        /**
         * Server id of the chosen ActionReason; 0 means none has been chosen.
         */
        public int reasonId;
        public String comment;

        public DataHolder() {
        }

        /**
         * Reads reasonId and then comment, the same order writeToParcel writes them.
         */
        private DataHolder(ParcelReader in) {
            reasonId = in.readInt();
            comment = in.readString();
        }

        public boolean isActionReasonEmpty() {
            return reasonId == 0;
        }

        /**
         * True only when neither a reason nor comment text is present; the back warning depends on
         * it.
         */
        public boolean isEmpty() {
            return isActionReasonEmpty() && Tools.isEmpty(comment);
        }

        public void writeToParcel(ParcelWriter out) {
            out.writeInt(reasonId);
            out.writeString(comment);
        }
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        // Created only when none exists, so a holder restored by restoreDataState is kept.
        if (_dataHolder == null)
            _dataHolder = new DataHolder();
        String reasonValue;
        // A reasonId of 0 shows "N/A"; any other id is looked up in static data for its display
        // name.
        if (_dataHolder.isActionReasonEmpty())
            reasonValue = "N/A";
        else
            reasonValue = getContext().getStaticData().getActionReason(_dataHolder.reasonId).getDisplayableName();
        _reasonField.setValue(reasonValue);
        updateReasonRequiredState();
        _commentField.setText(_dataHolder.comment);
    }

    private void updateReasonRequiredState() {
        int color = Color.BLACK;
        if (_action.isRequiresReasonSelection() && _dataHolder.isActionReasonEmpty())
            color = Color.RED;
        _reasonField.getLabelView().setTextColor(color);
    }

    @Override
    public void saveDataState(BundleWriter bundle) {
        super.saveDataState(bundle);
        fillDataHolder();
        bundle.putMibetroParcelable("dataHolder", _dataHolder);
    }

    @Override
    public void restoreDataState(BundleReader bundle) {
        super.restoreDataState(bundle);
        _dataHolder = (DataHolder) bundle.getMibetroParcelable("dataHolder");
    }

    @Override
    public boolean shouldWarnBeforeBack() {
        fillDataHolder();
        return _dataHolder != null && !_dataHolder.isEmpty();
    }

    private void fillDataHolder() {
        if (_dataHolder == null)
            return;

        _dataHolder.comment = _commentField.getStringValue();
    }

    private void executeSelectedTask() {
        final StaticDataManager staticData = getContext().getStaticData();
        // Looks up the work order by the passed storage id and gives the helper that work order's
        // own storage id.
        ActionMessageHelper instance = ActionMessageHelper.getInstance(this, getContext().getWorkOrderManager().getAnyWOByStorageId(_storageId).getStorageId());
        switch (_action) {
            // Cancel and reject-WON share one helper call, which is also given the action itself.
            case ACTION_CANCEL:
            case ACTION_REJECT_WON:
                instance.cancel(_action, staticData.getActionReason(_dataHolder.reasonId), _dataHolder.comment);
                break;
            case ACTION_NEED_ATTENTION:
                instance.needAttn(staticData.getActionReason(_dataHolder.reasonId), _dataHolder.comment);
                break;
            case ACTION_ON_HOLD:
                instance.onHold(staticData.getActionReason(_dataHolder.reasonId), _dataHolder.comment);
                break;
            case ACTION_REOPEN:
                instance.reopen(_dataHolder.comment);
                break;
            // Reject goes through needAttn with the rejected reason from static data, so it does
            // not depend on a chosen reason.
            case ACTION_REJECT:
                instance.needAttn(staticData.getRejectedActionReason(), _dataHolder.comment);
                break;
            case ACTION_ACCEPT:
                instance.acceptUnassigned(_dataHolder.comment);
                break;
            case ACTION_ACCEPT_PICKUP:
                instance.acceptAndPickup(_dataHolder.comment);
                break;
            // Any action not listed above throws here, after validation has already passed.
            default:
                throw new IllegalStateException("Unexpected action " + _action);
        }
    }

    public static class OnChooseActionReasonListener implements PersistentPickListDialog.OnItemClickListener<ActionReasonsActivity, ActionReason> {
        public OnChooseActionReasonListener() {
        }

        public void onClick(ActionReasonsActivity owner, ActionReason item) {
            // Only the server id is kept, so the int survives parceling; the label color is then
            // recomputed because a reason now exists.
            owner._dataHolder.reasonId = item.getServerId();
            owner._reasonField.setValue(item.getDisplayableName());
            owner.updateReasonRequiredState();
        }
    }
}
