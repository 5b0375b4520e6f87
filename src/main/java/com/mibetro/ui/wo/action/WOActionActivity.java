/*
 * Shows the actions a work order allows in its current status and carries out the one the user
 * taps. The nested DataSource loads the work order from its storage id, keeps it for the activity,
 * and builds the action list from the status, the assignment and the session's rights. onClick
 * sends each action one of three ways. Complete, pickup-and-start, start and pause go through the
 * shared GPS check helper. Pickup, en route and clearing attention use an OK/Cancel dialog whose
 * confirmed action sends a message and closes this screen, and the rest open ActionReasonsActivity
 * to collect a reason.
 */
package com.mibetro.ui.wo.action;

import android.content.Intent;
import android.location.Location;

import com.mibetro.MibetroContext;
import com.mibetro.actions.ActionMessageHelper;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.ParcelableActivityAction;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.data.Actions;
import com.mibetro.jcservice.Session;
import com.mibetro.staticdata.ActionReason;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.WoItemDisposition;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WOActionActivity extends BaseListActivity<Actions, WOActionActivity.DataSource> implements GpsCheckHelperActivity {
    public static final int FIX_INTERVAL = 30000;
    public static final String INTENT_ACTION_REASON_ID = "actionReasonId";
    public static final String INTENT_ACTION_COMMENT = "actionComment";
    /**
     * Created in init or handed over in copyStateFromPreviousActivity. onFillUI and
     * doActionWithGpsCheck both use it, so it must be set before the list is filled.
     */
    private WoActionWithGpsCheckHelper _woActionWithGpsCheckHelper;

    @Override
    public void copyStateFromPreviousActivity(final BaseActivity previousActivity) {
        super.copyStateFromPreviousActivity(previousActivity);
        // The cast requires the previous activity to be a WOActionActivity too; any other type
        // throws ClassCastException. The new instance reuses the same helper object, with whatever
        // state it already holds.
        _woActionWithGpsCheckHelper = ((WOActionActivity)previousActivity)._woActionWithGpsCheckHelper;
    }

    @Override
    public WoActionWithGpsCheckHelper getGpsCheckHelper() {
        return _woActionWithGpsCheckHelper;
    }

    @Override
    public void init(final Intent intent) {
        super.init(intent);
        _woActionWithGpsCheckHelper = new WoActionWithGpsCheckHelper(getContext());
    }

    @Override
    public DataSource createDataSource(final Intent intent) {
        // Only the storage id is read here; the work order itself is loaded later, in
        // DataSource.loadDataList.
        StorageId woStorageId = (StorageId)intent.getSerializableExtra("storageWoId");
        return new DataSource(woStorageId);
    }

    /**
     * Relies on the data source having loaded, because getWorkOrder returns null until
     * loadDataList has run. Dialog-confirmed actions use the action's displayable name as the
     * dialog text.
     */
    @Override
    public void onClick(final Actions actionEnum) {
        WorkOrder wo = getDataSource().getWorkOrder();
        StorageId woId = wo.getStorageId();
        Log.d(TAG, "Action: " + actionEnum);
        switch (actionEnum) {
            case ACTION_COMPLETE:
                doActionWithGpsCheck(new CompleteAction(woId), wo);
                break;
            case ACTION_PICKUP:
                showOkCancelDialog(actionEnum.getDisplayableName(), new PickupAction(woId));
                break;
            case ACTION_PICKUP_START:
                doActionWithGpsCheck(new PickupStartAction(woId), wo);
                break;
            case ACTION_EN_ROUTE:
                showOkCancelDialog(actionEnum.getDisplayableName(), new EnRouteAction(woId));
                break;
            case ACTION_START:
                doActionWithGpsCheck(new StartAction(woId), wo);
                break;
            case ACTION_PAUSE:
                doActionWithGpsCheck(new PauseAction(woId), wo);
                break;
            case ACTION_REOPEN:
                // Re-opening is refused here with an alert; when allowed, it falls through to the
                // reason screen exactly like the cases below.
                if (!canReopenWo(wo)) {
                    alert(null, new TerminologyString("You cannot re-open this %s because its Invoice has already been Approved.", TerminologyValues.WORK_ORDER).toString());
                    return;
                }
                //intentionally missed "break"
            case ACTION_CANCEL:
            case ACTION_NEED_ATTENTION:
            case ACTION_ON_HOLD:
            case ACTION_REJECT:
            case ACTION_ACCEPT:
            case ACTION_ACCEPT_PICKUP:
            case ACTION_REJECT_WON:
                showActionReasonActivity(actionEnum);
                break;
            case ACTION_CLEAR_NEED_ATTENTION:
                showOkCancelDialog(actionEnum.getDisplayableName(), new RemoveFlagAction(woId));
                break;
            // Any Actions constant not listed above fails fast here instead of being silently
            // ignored.
            default:
                throw new IllegalStateException("Non-handled action: " + actionEnum);
        }
    }

    /**
     * Without work-order manage rights the result is always false. Otherwise it is false only when
     * the invoice status resolves to Approved, invoices are on for the session and the session
     * lacks invoice-approve rights. For example, manage true, Approved, isInvoices true and
     * isInvoiceApproved false gives false, while the same case with isInvoiceApproved true gives
     * true. An invoice status id the static data cannot resolve (a null lookup) allows re-opening.
     */
    private boolean canReopenWo(final WorkOrder wo) {
        final Session session = getContext().getSession();
        if (!session.isWorkOrderManage()) {
            return false;
        }

        InvoiceStatus invoiceStatus = getContext().getStaticData().getInvoiceStatus(wo.getInvoiceStatusId());
        //check for Approved status
        return !((invoiceStatus != null && invoiceStatus.getState() == InvoiceStatus.State.Approved) && session.isInvoices() && !session.isInvoiceApproved());
    }

    /**
     * Private, yet called from the nested ActivityActionWithGoBack, which Java permits inside the
     * enclosing class.
     */
    private ActionMessageHelper createActionHelper(StorageId woId) {
        return ActionMessageHelper.getInstance(this, woId);
    }

    private void doActionWithGpsCheck(final WOActionWithGpsCheck action, final WorkOrder wo) {
        _woActionWithGpsCheckHelper.doActionWithGpsCheck(WOActionActivity.this, action, wo);
    }

    /**
     * An attention id of 0 is treated as no flag set, so the list offers setting one; any other id
     * offers clearing it instead.
     */
    private static Actions getAttentionCommand(final WorkOrder wo) {
        return (wo.getAttentionId() == 0) ? Actions.ACTION_NEED_ATTENTION : Actions.ACTION_CLEAR_NEED_ATTENTION;
    }

    /**
     * The reason screen receives the Actions constant itself as a serializable extra under
     * "action", and the work order's storage id under "storageWoId".
     */
    private void showActionReasonActivity(final Actions action) {
        Intent intent = new Intent(this, ActionReasonsActivity.class);
        final ConcurrencyObject wo = getDataSource().getWorkOrder();
        intent.putExtra("action", action);
        intent.putExtra("storageWoId", wo.getStorageId());
        startActivity(intent);
    }

    @Override
    public void onFillUI(DataSource source) {
        super.onFillUI(source);
        // Location fetching starts only here, once loading has produced the work order that the
        // helper is given.
        _woActionWithGpsCheckHelper.startGettingLocation(source.getWorkOrder(), true);
    }

    @Override
    public WorkOrder getWorkOrder() {
        return getDataSource().getWorkOrder();
    }

    /**
     * Only the storage id survives parcelling. _workOrder is filled by loadDataList and stays null
     * until then, including after this source is restored from a parcel.
     */
    public static class DataSource extends NonParcelableListDataSource<Actions> {
        private final StorageId _woId;
        private WorkOrder _workOrder;

        public DataSource(StorageId woId) {
            _woId = woId;
        }

        public WorkOrder getWorkOrder() {
            return _workOrder;
        }

        @Override
        public List<Actions> loadDataList(boolean forceReload, DataSourceLoadingContext loadingContext) throws Exception {
            WODataSource woDS = new WODataSource(_woId);
            woDS.loadData(false, loadingContext);
            _workOrder = woDS.getWorkOrder();

            final ArrayList<Actions> actions = new ArrayList<Actions>();
            final WOStatus status = _workOrder.getStatus();
            // Computed once and used both for the reject rule under STATUS_NEW and for the accept
            // choice under STATUS_NEED_ACCEPTING.
            boolean isWoAssigned = loadingContext.getWorkOrderManager().isWoAssigned(_workOrder);
            switch (status) {
                case STATUS_NEW:
                    actions.add(Actions.ACTION_PICKUP);
                    actions.add(Actions.ACTION_PICKUP_START);
                    actions.add(getAttentionCommand(_workOrder));
                    // attention id 8 excludes the reject action
                    if (_workOrder.getAttentionId() != ActionReason.NEED_ATTN_REJECTED &&
                            isWoAssigned) {
                        actions.add(Actions.ACTION_REJECT);
                    }
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_ON_HOLD);
                        actions.add(Actions.ACTION_CANCEL);
                    }
                    break;
                case STATUS_OPEN_INPROGRESS:
                    actions.add(Actions.ACTION_COMPLETE);
                    actions.add(Actions.ACTION_EN_ROUTE);
                    actions.add(Actions.ACTION_PAUSE);
                    actions.add(getAttentionCommand(_workOrder));
                    // Both checks test the same right, so a manager gets On hold followed by
                    // Cancel, after the attention entry.
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_ON_HOLD);
                    }
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_CANCEL);
                    }
                    break;
                case STATUS_OPEN:
                case STATUS_OPEN_PAUSED:
                case STATUS_EN_ROUTE:
                    // These three statuses share one list; en route puts Pause first, where the
                    // other two put En route. For example, STATUS_OPEN_PAUSED gives En route,
                    // Start, Complete, the attention entry, then On hold and Cancel for managers.
                    if (status == WOStatus.STATUS_EN_ROUTE) {
                        actions.add(Actions.ACTION_PAUSE);
                    } else {
                        actions.add(Actions.ACTION_EN_ROUTE);
                    }
                    actions.add(Actions.ACTION_START);
                    actions.add(Actions.ACTION_COMPLETE);

                    actions.add(getAttentionCommand(_workOrder));
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_ON_HOLD);
                        actions.add(Actions.ACTION_CANCEL);
                    }
                    break;
                case STATUS_NEED_ACCEPTING:
                    // An assigned work order offers only Accept and pickup; an unassigned one
                    // offers plain Accept first, then Accept and pickup. Reject and the attention
                    // entry follow in both cases.
                    if (isWoAssigned) {
                        actions.add(Actions.ACTION_ACCEPT_PICKUP);
                    } else {
                        actions.add(Actions.ACTION_ACCEPT);
                        actions.add(Actions.ACTION_ACCEPT_PICKUP);
                    }
                    actions.add(Actions.ACTION_REJECT_WON);
                    actions.add(getAttentionCommand(_workOrder));
                    break;
                // Finished work orders offer Re-open only to managers, plus the attention entry,
                // so a non-manager sees a single row.
                case STATUS_COMPLETED:
                case STATUS_CANCELLED:
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_REOPEN);
                    }
                    actions.add(getAttentionCommand(_workOrder));
                    break;
                // Differs from the finished statuses by also allowing Complete, and Cancel for
                // managers after the attention entry.
                case STATUS_ONHOLD:
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_REOPEN);
                    }
                    actions.add(Actions.ACTION_COMPLETE);
                    actions.add(getAttentionCommand(_workOrder));
                    if (loadingContext.getSession().isWorkOrderManage()) {
                        actions.add(Actions.ACTION_CANCEL);
                    }
                    break;
            }
            return actions;
        }


        /**
         * Reads back what writeToParcel writes, in the same order: the superclass state first,
         * then the storage id.
         */
        private DataSource(ParcelReader parcelReader) {
            super(parcelReader);
            _woId = (StorageId) parcelReader.readSerializable();
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            super.writeToParcel(parcelWriter);
            parcelWriter.writeSerializable(_woId);
        }


    }

    /**
     * Like StartAction and PauseAction, it passes showSuccessQuestion true. WOActionWithGpsCheck
     * therefore always asks for confirmation, and it finishes this screen after the message is
     * sent.
     */
    public static class PickupStartAction extends WOActionWithGpsCheck {
        public PickupStartAction(StorageId woId) {
            super(woId, true, Actions.ACTION_PICKUP_START.getDisplayableName(), true);
        }

        @Override
        public void performWoAction(BaseActivity baseActivity, StorageId woId, Location gpsLocation) {
            ActionMessageHelper.getInstance(baseActivity, woId).pickupAndStart(gpsLocation);
        }

        private PickupStartAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    public static class StartAction extends WOActionWithGpsCheck {
        public StartAction(StorageId woId) {
            super(woId, true, Actions.ACTION_START.getDisplayableName(), true);
        }

        @Override
        public void performWoAction(BaseActivity baseActivity, StorageId woId, Location gpsLocation) {
            ActionMessageHelper.getInstance(baseActivity, woId).start(gpsLocation);
        }

        private StartAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    public static class PauseAction extends WOActionWithGpsCheck {
        public PauseAction(StorageId woId) {
            super(woId, true, Actions.ACTION_PAUSE.getDisplayableName(), true);
        }

        @Override
        public void performWoAction(BaseActivity baseActivity, StorageId woId, Location gpsLocation) {
            ActionMessageHelper.getInstance(baseActivity, woId).pause(gpsLocation);
        }

        private PauseAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    /**
     * Passes showSuccessQuestion false, so it runs without a dialog when the GPS check reports
     * NEAR or SERVER_SIDE_VALIDATION. It never finishes this screen itself; instead it opens
     * CompleteWOActivity.
     */
    public static class CompleteAction extends WOActionWithGpsCheck {
        public CompleteAction(StorageId woId) {
            super(woId, true, Actions.ACTION_COMPLETE.getDisplayableName(), false);
        }


        /**
         * Lists of zero or one item count as done without looking at dispositions. Otherwise each
         * item needs a disposition id found in the static map, and that disposition must be
         * terminal. For three items where one id is missing from the map, the result is false.
         */
        private boolean isAllDispositionDone(final MibetroContext context, final StorageId woId) {
            final List<WOItem> woItems = context.getWorkOrderManager().getWoItems(woId);
            if (woItems.size() <= 1) {
                return true;
            }
            final Map<Integer, WoItemDisposition> dispositionById = context.getStaticData().getDispositionsMap();
            for (WOItem item : woItems) {
                WoItemDisposition disp = dispositionById.get(item.getDispositionId());
                if (disp == null || !disp.isTerminal()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void performWoAction(BaseActivity baseActivity, StorageId woId, Location gpsLocation) {
            Intent intent = new Intent(baseActivity, CompleteWOActivity.class);
            intent.putExtra("storageWoId", woId);
            // Unlike showActionReasonActivity, this puts in the action as its string form, and the
            // location taken during the GPS check travels with the intent.
            intent.putExtra("action", Actions.ACTION_COMPLETE.toString());
            intent.putExtra("gpsLocation", gpsLocation);

            final OnProceedWithCompletion action = new OnProceedWithCompletion(new ActivityIntentWrapper(intent));
            // Incomplete items only add a confirmation step. Confirming runs the same
            // OnProceedWithCompletion that the else branch runs straight away.
            if (!isAllDispositionDone(baseActivity.getContext(), woId)) {
                baseActivity.showOkCancelDialog(new TerminologyString("This %s has incomplete Work items, do you want to proceed with Completion?", TerminologyValues.WORK_ORDER).toString(),
                        action);
            } else {
                action.onAction(baseActivity);
            }
        }

        private CompleteAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    /**
     * Holds the completion intent inside an ActivityIntentWrapper, so the action can be written to
     * a parcel and the screen shown later, once the dialog is confirmed.
     */
    public static class OnProceedWithCompletion extends SimpleActivityAction<BaseActivity> {
        private final ActivityIntentWrapper _intentWrapper;

        public OnProceedWithCompletion(final ActivityIntentWrapper intentWrapper) {
            _intentWrapper = intentWrapper;
        }

        @Override
        public void onAction(final BaseActivity baseActivity) {
            _intentWrapper.showUI(baseActivity);
        }

        /**
         * Mirrors writeToParcel: the superclass state first, then the wrapper.
         */
        private OnProceedWithCompletion(ParcelReader parcelReader) {
            super(parcelReader);
            _intentWrapper = parcelReader.readMibetroParcelable();
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            super.writeToParcel(parcelWriter);
            parcelWriter.writeMibetroParcelable(_intentWrapper);
        }

    }

    public static class EnRouteAction extends ActivityActionWithGoBack {
        public EnRouteAction(StorageId woId) {
            super(woId);
        }

        @Override
        public void doAction(ActionMessageHelper actionHelper) {
            actionHelper.enRoute();
        }

        private EnRouteAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    public static class PickupAction extends ActivityActionWithGoBack {
        public PickupAction(StorageId woId) {
            super(woId);
        }

        @Override
        public void doAction(ActionMessageHelper actionHelper) {
            actionHelper.pickup();
        }

        private PickupAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    public static class RemoveFlagAction extends ActivityActionWithGoBack {
        public RemoveFlagAction(StorageId woId) {
            super(woId);
        }

        @Override
        public void doAction(ActionMessageHelper actionHelper) {
            // The clear-attention action is carried out by sending a need-attention message with
            // ActionReason.FAKE_EMPTY_REASON and the comment "Cleared".
            actionHelper.needAttn(ActionReason.FAKE_EMPTY_REASON, "Cleared");
        }

        private RemoveFlagAction(ParcelReader parcelReader) {
            super(parcelReader);
        }
    }

    /**
     * Base for actions confirmed through the plain OK/Cancel dialog. On confirmation it builds an
     * ActionMessageHelper for the stored id, lets the subclass send its message, then finishes the
     * activity.
     */
    public abstract static class ActivityActionWithGoBack implements ParcelableActivityAction<WOActionActivity> {
        private final StorageId _woStorageId;

        public ActivityActionWithGoBack(StorageId woId) {
            _woStorageId = woId;
        }

        @Override
        public void onAction(WOActionActivity actionActivity) {
            doAction(actionActivity.createActionHelper(_woStorageId));
            actionActivity.finish();
        }

        public abstract void doAction(ActionMessageHelper actionHelper);

        /**
         * Must read the same fields, in the same order, as writeToParcel. Only the storage id is
         * stored, and there is no superclass state because this type implements the interface
         * directly.
         */
        public ActivityActionWithGoBack(ParcelReader parcelReader) {
            _woStorageId = (StorageId) parcelReader.readSerializable();
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            parcelWriter.writeSerializable(_woStorageId);
        }
    }

}
