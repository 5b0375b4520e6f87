/*
 * Shows one work order's details as a list of label/value rows, where a row may open another
 * screen or dialog when tapped. DataSource loads the work order through WODataSource and decides
 * once whether to use the primary or secondary layout. It then reads the configured field ids for
 * that layout and expands them into UIField rows. onFillUI(DataSource) pairs each row with a click
 * action in _handlers, which fillItemView and onClick both read. Options menu items are created
 * once and shown or hidden in onPrepareOptionsMenu according to view mode, session rights and
 * status. ETA edits and the copy wizard report back through onOkResult, and secondary-assignee
 * actions pass through the shared GPS check helper.
 */
package com.mibetro.ui.wo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import com.mibetro.MibetroContext;
import com.mibetro.PerfTimer;
import com.mibetro.actions.ActionMessageHelper;
import com.mibetro.actions.ActionType;
import com.mibetro.actions.SecondaryActions;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.queue.OfflineBatchMessage;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.edit.EditDateTimeActivity;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.ParcelableActivityAction;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.dialogs.OkCancelDialog;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.ui.helpers.ExternalActivityStartHelper;
import com.mibetro.common.ui.helpers.UIContactAtHelper;
import com.mibetro.devbrand.R;
import com.mibetro.gps.GpsReason;
import com.mibetro.staticdata.BasicCustomFieldMetaData;
import com.mibetro.staticdata.CustomFieldParentType;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.SiteCustomFieldMetaData;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.WOCustomFieldMetaData;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.customfields.CustomFieldMetadataHolderFactory;
import com.mibetro.ui.customfields.handlers.WOCustomFieldHandler;
import com.mibetro.ui.wo.action.GpsCheckHelperActivity;
import com.mibetro.ui.wo.action.WOActionActivity;
import com.mibetro.ui.wo.action.WOActionWithGpsCheck;
import com.mibetro.ui.wo.action.WoActionWithGpsCheckHelper;
import com.mibetro.ui.wo.equipment.WOEditEquipmentActivity;
import com.mibetro.ui.wo.equipment.WOEquipmentListActivity;
import com.mibetro.ui.wo.history.HistoryMode;
import com.mibetro.ui.wo.history.HistoryWOListModel;
import com.mibetro.ui.wo.invoice.InvoiceActivity;
import com.mibetro.ui.wo.invoice.UpdateInvoiceClassTask;
import com.mibetro.ui.wo.notes.WONotesActivity;
import com.mibetro.ui.wo.signature.WOPrintActivity;
import com.mibetro.ui.wocreate.EditAssignmentActivity;
import com.mibetro.ui.wocreate.ReviewAndConfirmActivity;
import com.mibetro.wo.Field;
import com.mibetro.wo.WOSecondaryStatus;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.update.WOUpdateMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements GpsCheckHelperActivity so GPS-checked actions can reach the helper held here through
 * getGpsCheckHelper.
 */
public class WODetailsActivity extends BaseListActivity<UIField, WODetailsActivity.DataSource> implements GpsCheckHelperActivity {
    /**
     * Boolean extra that opens the read-only historical view, which drops most editing handlers,
     * the primary-only menu items and the ETA row.
     */
    public static final String INTENT_HISTORICAL = "historical";
    /**
     * Boolean extra read by DataSource: when true the primary layout is used even for a secondary
     * assignee. A historical view forces it as well.
     */
    public static final String INTENT_FORCE_PRIMARY_VIEW = "forcePrimary";
    /**
     * StorageId extra naming the work order. Both createWOActivityIntent and createWoDetailsIntent
     * write it, so screens opened from here load the same record.
     */
    public static final String INTENT_WO_STORAGE_ID = "storageWoId";
    public static final String INTENT_WO_CONCURRENCY_ID = "concurrencyWoId";

    /**
     * ChangeEtaAction starts the date-time editor under this code, and onOkResult matches it to
     * apply the returned ETA.
     */
    private static final int EDIT_ETA_REQUEST_CODE = RequestCodes.EDIT_ETA_REQUEST_CODE;
    /**
     * Click action for each row, rebuilt on every onFillUI(DataSource). A row with no entry shows
     * no arrow and ignores taps.
     */
    private Map<UIField, ActivityAction<WODetailsActivity>> _handlers = new HashMap<UIField, ActivityAction<WODetailsActivity>>();
    /**
     * The menu items kept in fields are assigned in onCreateOptionsMenu, which must run before
     * onPrepareOptionsMenu toggles their visibility.
     */
    private MenuItem _openChatMenuItem;
    private MenuItem _menuAcceptSignature;
    /**
     * Created in init for a new screen, or taken over from the previous instance in
     * copyStateFromPreviousActivity, so the same helper object carries across.
     */
    private WoActionWithGpsCheckHelper _woActionWithGpsCheckHelper;
    private MenuItem _menuEditAssignment;
    private MenuItem _menuCopyWo;
    /**
     * Terminology-aware label for the work order entity, used in the title and in user messages.
     */
    private static final TerminologyString WORK_ORDER = new TerminologyString(TerminologyValues.WORK_ORDER);
    private static final String GETCRU_OPEN_CHAT_URL_TEMPLATE = "getcrupros://openDiscussion?publicId=%s&appname=%s";

    @Override
    public void createUI() {
        super.createUI();

        // Placeholder title shown until data loads; onFillUI(DataSource) replaces it with one that
        // includes the work order number.
        setTitle(WORK_ORDER + " Details");
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        // A new helper for a freshly started screen. copyStateFromPreviousActivity overwrites it
        // when state is carried from an earlier instance.
        _woActionWithGpsCheckHelper = new WoActionWithGpsCheckHelper(getContext());
    }

    @Override
    public void copyStateFromPreviousActivity(BaseActivity prevActivity) {
        super.copyStateFromPreviousActivity(prevActivity);
        // The cast requires the previous activity to be a WODetailsActivity; any other type throws
        // ClassCastException.
        _woActionWithGpsCheckHelper = ((WODetailsActivity) prevActivity)._woActionWithGpsCheckHelper;
    }

    @Override
    public WoActionWithGpsCheckHelper getGpsCheckHelper() {
        return _woActionWithGpsCheckHelper;
    }

    @Override
    public void onOkResult(int requestCode, Intent intent) {
        super.onOkResult(requestCode, intent);
        // ETA editor result: the work order may be absent if data is not loaded yet, in which case
        // the result is dropped.
        if (requestCode == EDIT_ETA_REQUEST_CODE) {
            WorkOrder workOrder = getWorkOrder();
            if (workOrder == null){
                return;
            }
            Long presetEta = EditDateTimeActivity.getEditDateTimeResult(intent);
            workOrder.setEta(presetEta);
            // The new ETA is saved through the work order manager before the update message is
            // built. The WOUpdateMessage then names only the ETA field for this storage id.
            getContext().getWorkOrderManager().updateWO(workOrder);
            Log.d("CHANGE DATE", "Work order ETA (after DB update): " + workOrder.getEta());
            WOUpdateMessage message = new WOUpdateMessage(workOrder.getStorageId(), WOUpdateMessage.UpdateField.ETA);
            getContext().getMessageManager().sendMessage(message);
        }
        // A separate check rather than an else, so each request code is tested on its own. The
        // copy wizard's result is handled entirely by ReviewAndConfirmActivity.
        if (requestCode == ReviewAndConfirmActivity.WO_WIZARD_REQUEST_CODE) {
            ReviewAndConfirmActivity.handleCreateWoWizardResult(this, intent);
        }
    }

    @Override
    public WorkOrder getWorkOrder() {
        return getDataSource().getWorkOrder();
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menu) {
        super.onCreateOptionsMenu(menu);

        // The chat item is hidden in onPrepareOptionsMenu whenever the discussion id is empty, so
        // a tap always has an id to pass to the external app.
        _openChatMenuItem = menu.add(R.string.menu_open_getcru_chat, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                ExternalActivityStartHelper.startGetCruApp(activity, getWorkOrder().getAppCenterDiscussionId(), activity.getString(R.string.app_name));
            }
        });

        menu.addRefreshMenuItem();
        menu.addMyWorkMenuItem();
        menu.add(R.string.menu_get_route, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                showLocationOnMap();
            }
        });
        _menuEditAssignment = menu.add(R.string.menu_edit_assignment, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                // The provider carries only the storage id, not the WorkOrder. The assignment
                // screen is started without expecting a result.
                EditAssignmentActivity.WOEmployeeInfoProvider provider = new EditAssignmentActivity.WOEmployeeInfoProvider(getDataSource().getWoId());
                Intent intent = new Intent(WODetailsActivity.this, EditAssignmentActivity.class);
                IntentHelper.putExtra(intent, "provider", provider);
                startActivity(intent);
            }
        });
        // Send is added only for a live primary view. Because the menu is built once, this item is
        // never toggled later as the others are.
        if (!getDataSource().isHistoricalView() && getDataSource().isPrimaryView()) {
            menu.add(R.string.menu_send, new ActivityAction<BaseActivity>() {
                @Override
                public void onAction(BaseActivity activity) {
                    startWOBasedActivity(WOMailToActivity.class);
                }
            });
        }
        
        // The title substitutes the work order abbreviation into the string resource. The wizard
        // receives a copy built from the current work order, and its result returns to onOkResult
        // under WO_WIZARD_REQUEST_CODE.
        _menuCopyWo = menu.add(new TerminologyString(getString(R.string.menu_copy_wo), TerminologyValues.ABBR_WO).toString(), new ActivityAction<BaseActivity>() {
             public void onAction(final BaseActivity activity) {
				 Intent intent = new Intent(WODetailsActivity.this, ReviewAndConfirmActivity.class); 			
				 IntentHelper.putExtra(intent, "data", CreateWOData.copyExistingWo(getContext(), getWorkOrder()));
				 startActivityForResult(intent, ReviewAndConfirmActivity.WO_WIZARD_REQUEST_CODE);
			 }
        });
        // Opens the print screen for signature capture; whether it is visible is decided in
        // onPrepareOptionsMenu.
        _menuAcceptSignature = menu.add(R.string.menu_accept_signature, new ActivityAction<BaseActivity>() {
            public void onAction(final BaseActivity activity) {
                startWOBasedActivity(WOPrintActivity.class);
            }
        });
    }

    /**
     * Reached from both the route menu item and the LOCATION row. An empty location shows a
     * validation error instead of opening the map.
     */
    private void showLocationOnMap() {
        String location = getDataSource().getWorkOrder().getLocation();
        if (Tools.isEmpty(location)) {
            showValidationError(WORK_ORDER.toString() + "'s location is not specified");
        } else {
            ExternalActivityStartHelper.showRouteOnMap(this, location);
        }
    }

    /**
     * Fire-and-forget launch of a screen that works on this same work order and view mode.
     */
    private void startWOBasedActivity(Class<? extends Activity> activityClass) {
        startActivity(createWOActivityIntent(activityClass));
    }

    /**
     * Passes the storage id and the historical flag, so the target screen loads the same record in
     * the same read-only or live mode.
     */
    private Intent createWOActivityIntent(Class<? extends Activity> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra(INTENT_WO_STORAGE_ID, getDataSource().getWoId());
        intent.putExtra(INTENT_HISTORICAL, getDataSource().isHistoricalView());
        return intent;
    }

    @Override
    public void onPrepareOptionsMenu() {
        super.onPrepareOptionsMenu();
        // Assumes the work order is already loaded; the menu fields set in onCreateOptionsMenu are
        // used directly.
        WorkOrder workOrder = getDataSource().getWorkOrder();
        _openChatMenuItem.setVisible(!Tools.isEmpty(workOrder.getAppCenterDiscussionId()));
        WOStatus state = workOrder.getStatus();
        // Signature capture is offered for any status except needs-accepting, new and cancelled;
        // for example, a completed work order qualifies.
        boolean signatureAcceptable = state != WOStatus.STATUS_NEED_ACCEPTING
                && state != WOStatus.STATUS_NEW
                && state != WOStatus.STATUS_CANCELLED;

        _menuAcceptSignature.setVisible(!getDataSource().isHistoricalView()
                && getDataSource().isPrimaryView()
                && signatureAcceptable);

        _menuEditAssignment.setVisible(canEditAssignment());
        _menuCopyWo.setVisible(canCopyWo());
    }

    /**
     * True for a historical view or a secondary assignee's view, where primary-only actions are
     * withheld.
     */
    private boolean isPrimaryActionsProhibited() {
        return getDataSource().isHistoricalView() || !getDataSource().isPrimaryView();
    }

    /**
     * Needs a live primary view, the session's work order manage right, and a status other than
     * cancelled, completed or needs-accepting.
     */
    private boolean canEditAssignment() {
        return !isPrimaryActionsProhibited() &&
                getContext().getSession().isWorkOrderManage()
                && getWorkOrder().getStatus() != WOStatus.STATUS_CANCELLED && getWorkOrder().getStatus() != WOStatus.STATUS_COMPLETED && getWorkOrder().getStatus() != WOStatus.STATUS_NEED_ACCEPTING;
    }
    
    /**
     * Needs a live primary view (the same test as isPrimaryActionsProhibited, written inline), a
     * full-product session, and any status except needs-accepting.
     */
    private boolean canCopyWo() {
    	if (getDataSource().isHistoricalView() || !getDataSource().isPrimaryView()) return false;
        if (!getContext().getSession().isFullProduct()) return false;
        return getWorkOrder().getStatus() != WOStatus.STATUS_NEED_ACCEPTING;
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        return new DataSource(intent);
    }


    @Override
    public void fillItemView(View view, UIField item) {
        // List rows are expected to be DefaultFieldLayout views; any other view type throws
        // ClassCastException.
        DefaultFieldLayout layout = (DefaultFieldLayout) view;
        layout.setLabel(item.getLabel());
        layout.setValue(item.getValue());
        // The arrow appears exactly when onFillUI(DataSource) registered a handler for this row.
        boolean hasClickAction = _handlers.get(item) != null;
        layout.setArrow(hasClickAction);
    }

    @Override
    public void onClick(UIField item) {
        // Rows without a handler are inert, so tapping them does nothing.
        ActivityAction<WODetailsActivity> onClickAction = _handlers.get(item);
        if (onClickAction != null) {
            onClickAction.onAction(this);
        }
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        // Paired with the start in prepareDataSourceForLoading, so the timer spans loading through
        // filling the UI.
        PerfTimer.WO_DETAILS_SCREEN_UPDATE.stop();
    }

    @Override
    public void prepareDataSourceForLoading(DataSource dataSource) {
        // Started before super so the measured span includes the base preparation.
        PerfTimer.WO_DETAILS_SCREEN_UPDATE.start();
        super.prepareDataSourceForLoading(dataSource);
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        // Cleared first so handlers from an earlier load, which captured the older WorkOrder
        // instance, do not survive a refresh.
        _handlers.clear();
        for (UIField field : dataSource.getRecords()) {
            ActivityAction<WODetailsActivity> handler = getHandler(getContext(), field, dataSource.getWorkOrder(), dataSource.isHistoricalView());
            if (handler != null) {
                _handlers.put(field, handler);
            }
        }
        // The map is filled before super.onFillUI, so any row drawn from it through fillItemView
        // finds its handler.
        super.onFillUI(dataSource);
        // For example, work order number 1234 in historical mode gives the title "1234 Historical
        // Details".
        setTitle(dataSource.getWorkOrder().getNumber() + (dataSource.isHistoricalView() ? " Historical" : "") + " Details");
    }

    /**
     * Returns null when a row should not react to taps. Inner actions keep the WorkOrder passed
     * here, so they act on the instance loaded when the handlers were built.
     */
    private static ActivityAction<WODetailsActivity> getHandler(final MibetroContext context, final UIField field, final WorkOrder workOrder, boolean isHistorical) {
        // Among custom fields, only those whose parent type is the work order are editable, and
        // only in a live view. Site custom fields never get a handler.
        if (field.isCustom()) {
            if (!isHistorical && CustomFieldParentType.WORK_ORDER == field.getCustomFieldMetadata().getParentType()) {
                return new ActivityAction<WODetailsActivity>() {
                    @Override
                    public void onAction(WODetailsActivity activity) {
                        // A field that has no stored value yet opens the editor with null.
                        activity.createCustomFieldHandler(field.getCustomFieldMetadata()).showEditScreen(activity, field.getCustomFieldValue() == null ? null : field.getCustomFieldValue().getValue());
                    }
                };
            }
            return null;
        }
        switch (field.getField()) {
            case NOTES:
                return new SimpleShowHandler(WONotesActivity.class);
            case STATUS:
                // Status opens the action screen, except in the read-only historical view.
                return isHistorical ? null : new SimpleShowHandler(WOActionActivity.class);
            case SECONDARY_STATUS:
                if (isHistorical) {
                    return null;
                } else {
                    return new ActivityAction<WODetailsActivity>() {
                        @Override
                        public void onAction(WODetailsActivity activity) {
                            // Secondary actions require the work order to be picked up. Once it
                            // is, location fetching starts when the dialog opens, before the user
                            // chooses an action.
                            if (!workOrder.isPickedUpStatus()) {
                                activity.showValidationError(TerminologyString.format("Primary assignee must Pick Up this %s before you can start.", TerminologyValues.WORK_ORDER));
                            } else {
                                activity.startGettingLocation(workOrder);
                                activity.showDialog(PersistentPickListDialog.createDialog("Choose action",
                                        SecondaryActions.getSecondaryActionsMenuItemTexts(workOrder, context.getStaticData()),
                                        new OnChooseActionListener(workOrder.getStorageId())));
                            }
                        }
                    };
                }
            case DESCRIPTION:
                return new SimpleShowHandler(WOItemsActivity.class);
            case SECONDARY_ASSIGNEE:
                return new SimpleShowHandler(WOAssigneesActivity.class);
            case PRIMARY_ASSIGNEE:
                // The assignee list opens from the primary row only when the manager reports the
                // work order as assigned.
                return context.getWorkOrderManager().isWoAssigned(workOrder) ? new SimpleShowHandler(WOAssigneesActivity.class) : null;
            case CUSTOMER:
                return new SimpleShowHandler(WOCustomerDetailsActivity.class);
            case CONTACT_NUMBER:
                // Both branches build the same action and differ only in whether calling or
                // emailing the contact is allowed. Each also needs canHandleContact. At tap time
                // the show action may still be null, and then nothing happens.
                if (workOrder.canCallContact() && UIContactAtHelper.canHandleContact(workOrder.getContactNumber())) {
                    return new ActivityAction<WODetailsActivity>() {
                        @Override
                        public void onAction(WODetailsActivity activity) {
                            DelegatedUIAction<BaseActivity> showAction = UIContactAtHelper.getShowContactAtOrNull(workOrder.getContactNumber());
                            if (showAction != null) {
                                showAction.showUI(activity);
                            }
                        }
                    };
                } else
                if (workOrder.canEmailContact() && UIContactAtHelper.canHandleContact(workOrder.getContactNumber())) {
                    return new ActivityAction<WODetailsActivity>() {
                        @Override
                        public void onAction(WODetailsActivity activity) {
                            DelegatedUIAction<BaseActivity> showAction = UIContactAtHelper.getShowContactAtOrNull(workOrder.getContactNumber());
                            if (showAction != null) {
                                showAction.showUI(activity);
                            }
                        }
                    };
                }
                return null;
            case WORK_DONE:
                return isHistorical ? null : new SimpleShowHandler(WOWorkDoneActivity.class);
            case INVOICES:
                // An invoiceable work order always opens the invoice screen, even in historical
                // mode. Otherwise a live view can offer a yes/no prompt whose
                // MakeInvoiceableAction starts makeWOInvoicable, provided the invoice manager
                // allows it.
                if (workOrder.isInvoiceable()) {
                    return new SimpleShowHandler(InvoiceActivity.class);
                } else if (isHistorical) {
                    return null;
                } else if (context.getInvoiceManager().canMakeInvoiceable(workOrder)) {
                    return new ActivityAction<WODetailsActivity>() {
                        @Override
                        public void onAction(WODetailsActivity activity) {
                            OkCancelDialog okCancelDialog = new OkCancelDialog("Do you want to make this " + WORK_ORDER.toString() + " invoiceable?", new MakeInvoiceableAction());
                            okCancelDialog.setYesNoStyle();
                            activity.showDialog(okCancelDialog);
                        }
                    };
                }
                return null;
            case ETA:
                // The ETA is editable only in a live view, by the primary assignee, while the
                // status is active.
                return isHistorical || !workOrder.isCurrentUserPrimary() || !workOrder.isActiveStatus() ? null : new ChangeEtaAction();
            case EQUIPMENT:
                if (isHistorical) {
                    // An equipment id of 0 means no equipment is attached. Historical mode can
                    // only open attributes for attached equipment. A live view without equipment
                    // goes straight to the equipment list, and with equipment shows a four-choice
                    // dialog.
                    return workOrder.getEquipmentId() == 0 ? null : new SimpleShowHandler(WOEditEquipmentActivity.class);
                } else {
                    return workOrder.getEquipmentId() == 0 ?
                            new SimpleShowHandler(WOEquipmentListActivity.class) :
                            new ActivityAction<WODetailsActivity>() {
                                @Override
                                public void onAction(final WODetailsActivity activity) {
                                    String items[] = { "Edit Attributes", "Change Equipment", "Equipment History", "Cancel" };
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("Choose action");
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The index follows the items array. Index 3,
                                            // "Cancel", matches no case, so the dialog simply
                                            // closes.
                                            switch (which) {
                                                case 0:
                                                    Intent intent = activity.createWOActivityIntent(WOEditEquipmentActivity.class);
                                                    activity.startActivity(intent);
                                                    break;
                                                case 1:
                                                    activity.startWOBasedActivity(WOEquipmentListActivity.class);
                                                    break;
                                                case 2:
                                                    // Opens the work order history for this equipment
                                                    // id, tied to the current work order's storage id.
                                                    new HistoryWOListModel(HistoryMode.EQUIPMENT, workOrder.getEquipmentId(), workOrder.getStorageId()).showFirstActivity(activity);
                                            }
                                        }
                                    });
                                    builder.create().show();
                                }
                            };
                }
            case LOCATION:
                return new ActivityAction<WODetailsActivity>() {
                    @Override
                    public void onAction(WODetailsActivity activity) {
                        activity.showLocationOnMap();
                    }
                };
            case SITE:
                // Site history is offered only in a live view with a non-empty site. It lists
                // history in LOCATION mode keyed on the work order's local id.
                if (isHistorical || Tools.isEmpty(workOrder.getSite())) {
                    return null;
                }
                return new ActivityAction<WODetailsActivity>() {
                    @Override
                    public void onAction(WODetailsActivity activity) {
                        new HistoryWOListModel(HistoryMode.LOCATION, workOrder.getLocalId(), workOrder.getStorageId()).showFirstActivity(activity);
                    }
                };
        }
        // Any standard field not handled in the switch, such as the description sub-rows, gets no
        // handler.
        return null;
    }

    private WOCustomFieldHandler createCustomFieldHandler(BasicCustomFieldMetaData customFieldMetadata) {
        // Uses getWorkOrder() at tap time rather than the instance captured in getHandler, paired
        // with the metadata holder for this field's metadata.
        return new WOCustomFieldHandler(getWorkOrder(), CustomFieldMetadataHolderFactory.getMetaDataHolder(customFieldMetadata));

    }

    private void startGettingLocation(WorkOrder workOrder) {
        // Delegates to the shared helper, which SECONDARY_STATUS calls before showing the
        // secondary action list.
        _woActionWithGpsCheckHelper.startGettingLocation(workOrder, false);
    }

    private void makeWOInvoicable() {
        // Runs as a SAVE task on the current work order. The overrides below decide the
        // completed-state test, the data changes and the screen to open afterwards.
        executeTask(new UpdateInvoiceClassTask<WODetailsActivity>(AsyncTaskKind.SAVE, getWorkOrder()) {

            @Override
            public boolean isWOCompletedAndHasInvoice(WorkOrder workOrder) {
                // This check rests on status alone: any work order with status COMPLETED returns
                // true.
                return WOStatus.STATUS_COMPLETED == workOrder.getStatus();
            }

            @Override
            public void performWoUpdate(WODetailsActivity activity, WorkOrder workOrder, OfflineBatchMessage batchMessage) {
                // After the base update, an empty invoice is created if none exists, so
                // updateTotals has an invoice to work on. The INVOICEABLE message is added to the
                // same offline batch as the base update.
                super.performWoUpdate(activity, workOrder, batchMessage);
                if (!workOrder.hasInvoice()) {
                    activity.getContext().getWorkOrderManager().createEmptyInvoice(workOrder);
                }
                workOrder.setInvoiceable(true);
                // A newly invoiceable work order starts in the NotPrepared invoice state.
                workOrder.setInvoiceStatusId(InvoiceStatus.State.NotPrepared.toInt());
                activity.getContext().getInvoiceManager().updateTotals(workOrder);
                batchMessage.addMessage(new WOUpdateMessage(workOrder.getStorageId(), WOUpdateMessage.UpdateField.INVOICEABLE, true));
            }

            @Override
            public void performNavigation(WODetailsActivity activity, WorkOrder workOrder) {
                // After saving, the invoice screen opens for the same work order and view mode.
                activity.startWOBasedActivity(InvoiceActivity.class);
            }
        });
    }

    public static Intent createWoDetailsIntent(Context context, StorageId storageId, boolean isHistorical) {
        // Both arguments are required; null throws IllegalArgumentException before any intent is
        // built.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (storageId == null) {
            throw new IllegalArgumentException("woId is null");
        }
        Intent intent = new Intent(context, WODetailsActivity.class);
        intent.putExtra(INTENT_WO_STORAGE_ID, storageId);
        intent.putExtra(INTENT_HISTORICAL, isHistorical);
        // The data URI carries the path segments wo/id/<id>/local/<true|false>, for example
        // wo/id/42/local/true. Intents for different work orders, or for a local versus a server
        // id, therefore differ in data, and Intent.filterEquals treats them as distinct.
        intent.setData(new Uri.Builder().scheme("mibetro").appendPath("wo").appendPath("id").appendPath(String.valueOf(storageId.getId())).appendPath("local").appendPath(String.valueOf(storageId.isLocalId())).build());
        return intent;
    }

    /**
     * Wraps WODataSource for the work order itself and adds the layout choice. The
     * primary/secondary choice is made on the first load and then kept, including across
     * parcelling.
     */
    public static class DataSource extends NonParcelableListDataSource<UIField> {
        private final WODataSource _woDataSource;
        /**
         * Null until the first loadDataList. After that it stays fixed for this data source, so
         * reloads keep the same layout.
         */
        private Boolean _primaryView;
        private final boolean _forcePrimaryDetails;

        @SuppressWarnings({"unchecked"})
        private DataSource(ParcelReader reader) {
            super(reader);
            _woDataSource = (WODataSource) reader.readMibetroParcelable();
            _primaryView = (Boolean) reader.readSerializable();
            _forcePrimaryDetails = reader.readBool();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_woDataSource);
            writer.writeSerializable(_primaryView);
            writer.writeBool(_forcePrimaryDetails);
        }

        public DataSource(Intent intent) {
            _woDataSource = new WODataSource(intent);
            // A historical view always forces the primary layout.
            _forcePrimaryDetails = intent.getBooleanExtra(INTENT_FORCE_PRIMARY_VIEW, false) || _woDataSource.isHistoricalView();
        }

        @Override
        public List<UIField> loadDataList(boolean isRestore, DataSourceLoadingContext context) throws Exception {
            _woDataSource.loadData(isRestore, context);
            WorkOrder workOrder = _woDataSource.getWorkOrder();
            // Decided only once; a value restored from a parcel is reused rather than recomputed.
            if (_primaryView == null) {
                // For example, a secondary assignee without the force flag gets false, which
                // selects layout 10.
                _primaryView = _forcePrimaryDetails || !(workOrder.isCurrentUserSecondary());
            }
            // Details area ids: 8 for the primary view, 10 for the secondary view
            String[] fields = context.getStaticData().getDetailsArea(
                    _primaryView ? 8 : 10);

            PerfTimer.WO_DETAILS_SCREEN_UPDATE.print("After getConfigView().getDetailsAreaFields");
            // Rows are chosen and expanded first, then every row reads its displayed values from
            // the same WorkOrder.
            List<UIField> uiFields = getVisibleFields(context, fields, workOrder);
            for (UIField field : uiFields) {
                field.fillValues(context, workOrder);
            }
            return uiFields;
        }

        private List<UIField> getVisibleFields(DataSourceLoadingContext context, String[] fields, WorkOrder workOrder) {
            WorkOrderManager woManager = context.getWorkOrderManager();
            // With more than one item, DESCRIPTION stays a single row. With zero or one item, it
            // is split into category, service and comments rows.
            boolean isMultipleItems = woManager.getWoItems(workOrder).size() > 1;
            PerfTimer.WO_DETAILS_SCREEN_UPDATE.print("After isMultipleItems");
            boolean hasSecondaryAssignee = !woManager.getWoSecondaryEmployees(workOrder).isEmpty();
            PerfTimer.WO_DETAILS_SCREEN_UPDATE.print("After hasSecondaryAssignee");
            Map<Integer, WOCustomFieldMetaData> woCustomFields = context.getStaticData().getWOCustomFieldMetaData();
            PerfTimer.WO_DETAILS_SCREEN_UPDATE.print("After woCFs");
            Map<Integer, SiteCustomFieldMetaData> siteCustomFields = context.getStaticData().getSiteCustomFieldMetaData();
            PerfTimer.WO_DETAILS_SCREEN_UPDATE.print("After siteCFs");
            boolean isHistoricalView = isHistoricalView();
            List<UIField> result = new ArrayList<UIField>();
            // Ids beginning with 'w' name a work order custom field and those beginning with 's' a
            // site custom field, both by the number after the letter; for example, "w12" looks up
            // work order custom field 12. Anything else is a standard field id. Unknown ids are
            // logged and skipped. An empty id throws at charAt(0), and a non-numeric suffix throws
            // NumberFormatException.
            for (String fieldStr : fields) {
                if (fieldStr.charAt(0) == 'w') {
                    BasicCustomFieldMetaData customFieldMetadata = woCustomFields.get(Integer.parseInt(fieldStr.substring(1)));
                    if (customFieldMetadata != null) {
                        result.add(UIField.fromCustomField(customFieldMetadata));
                    } else {
                        Log.i(TAG, "Skip unknown WO field '" + fieldStr + "'");
                    }
                } else if (fieldStr.charAt(0) == 's') {
                    BasicCustomFieldMetaData customFieldMetadata = siteCustomFields.get(Integer.parseInt(fieldStr.substring(1)));
                    if (customFieldMetadata != null) {
                        result.add(UIField.fromCustomField(customFieldMetadata));
                    } else {
                        Log.i(TAG, "Skip unknown WO field '" + fieldStr + "'");
                    }
                } else {
                    Field field = Field.fromIdString(fieldStr);
                    if (field == null) {
                        Log.i(TAG, "Skip unknown WO field " + fieldStr);
                    } else {
                        // Visibility is checked before expansion, so a hidden DESCRIPTION or
                        // ASSIGNEES adds none of its sub-rows.
                        if (!isFieldVisible(field, context, workOrder, isHistoricalView)) {
                            continue;
                        }
                        if (Field.DESCRIPTION == field && !isMultipleItems) {
                            result.add(UIField.fromWOFieldId(Field.DESCRIPTION_CATEGORY));
                            result.add(UIField.fromWOFieldId(Field.DESCRIPTION_SERVICE));
                            result.add(UIField.fromWOFieldId(Field.DESCRIPTION_COMMENTS));
                        } else if (Field.ASSIGNEES == field) {
                            // ASSIGNEES always yields the primary row. The secondary row is added
                            // only when secondary employees exist.
                            result.add(UIField.fromWOFieldId(Field.PRIMARY_ASSIGNEE));
                            if (hasSecondaryAssignee) {
                                result.add(UIField.fromWOFieldId(Field.SECONDARY_ASSIGNEE));
                            }
                        } else {
                            result.add(UIField.fromWOFieldId(field));
                        }
                    }
                }
            }
            return result;
        }

        private boolean isFieldVisible(Field field, BaseContext context, WorkOrder workOrder, boolean isHistoricalView) {
            // Only four fields have conditions; every other field is visible. ACTION_REASON needs
            // an attention id above 0, SCHEDULE_DATE needs a non-zero start date, and INVOICES
            // needs an invoiceable work order or the session's invoices right.
            switch (field) {
                case ETA:
                    return !isHistoricalView;
                case INVOICES:
                    return workOrder.isInvoiceable() || context.getSession().isInvoices();
                case ACTION_REASON:
                    return workOrder.getAttentionId() > 0;
                case SCHEDULE_DATE:
                    return workOrder.getStartDate() != 0;
            }
            return true;
        }

        public WorkOrder getWorkOrder() {
            return _woDataSource.getWorkOrder();
        }

        public boolean isHistoricalView() {
            return _woDataSource.isHistoricalView();
        }

        public boolean isPrimaryView() {
            // Must be called after loadDataList or a restore has set _primaryView; while the field
            // is null, unboxing throws NullPointerException.
            return _primaryView;
        }

        public StorageId getWoId() {
            return _woDataSource.getWoId();
        }
    }

    /**
     * A parcelable action that opens the given screen for this work order through
     * startWOBasedActivity. The target class is written to the parcel so the handler survives it.
     */
    public static class SimpleShowHandler implements
            ParcelableActivityAction<WODetailsActivity> {
        private Class<? extends Activity> _activityClass;

        public SimpleShowHandler(
                Class<? extends Activity> activityClass) {
            _activityClass = activityClass;
        }

        @SuppressWarnings({"unchecked"})
        public SimpleShowHandler(ParcelReader reader) {
            // Reads the class written by writeToParcel below.
            _activityClass = reader.readSerializedClassObject();
        }

        @Override
        public void onAction(WODetailsActivity activity) {
            activity.startWOBasedActivity(_activityClass);
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeSerializedClassObject(_activityClass);
        }
    }

    /**
     * Given to the yes/no prompt in the INVOICES handler. Its onAction starts makeWOInvoicable on
     * the activity it receives.
     */
    public static class MakeInvoiceableAction extends SimpleActivityAction<WODetailsActivity> {
        public MakeInvoiceableAction() {
        }

        public MakeInvoiceableAction(ParcelReader reader) {
            super(reader);
        }

        @Override
        public void onAction(WODetailsActivity activity) {
            activity.makeWOInvoicable();
        }
    }


    /**
     * Opens the date-time editor preloaded with the current ETA. It holds no state, so the reader
     * constructor reads nothing, and the edited value comes back to onOkResult under
     * EDIT_ETA_REQUEST_CODE.
     */
    public static class ChangeEtaAction extends SimpleActivityAction<WODetailsActivity> {
        public ChangeEtaAction() {
        }

        public ChangeEtaAction(ParcelReader reader) {
        }

        @Override
        public void onAction(WODetailsActivity activity) {
            WorkOrder workOrder = activity.getWorkOrder();
            EditDateTimeActivity.DateTimeConfig config = new EditDateTimeActivity.DateTimeConfig(activity.getString(R.string.eta), workOrder.getEta(), false);
            EditDateTimeActivity.showEditScreen(activity, config, EDIT_ETA_REQUEST_CODE);
        }
    }

    /**
     * A GPS-checked action that records SECONDARY_END with status NOT_WORKING and the pause
     * reason, then reloads the screen. It is labelled with SECONDARY_END's display name.
     */
    public static class SecondaryPauseAction extends WOActionWithGpsCheck {
        public SecondaryPauseAction(StorageId workOrderId) {
            super(workOrderId, false, SecondaryActions.SECONDARY_END.getDisplayableName(), false);
        }

        private SecondaryPauseAction(ParcelReader reader) {
            super(reader);
        }

        @Override
        public void performWoAction(BaseActivity activity, StorageId woId, Location location) {
            ActionMessageHelper.getInstance(activity, woId).processSecondaryAction(ActionType.SECONDARY_END, WOSecondaryStatus.NOT_WORKING, GpsReason.SECONDARY_PAUSE_REASON, location);
            activity.loadDataAndUpdateUI();
        }
    }

    /**
     * A GPS-checked action that records SECONDARY_START with status WORKING and the start reason,
     * then reloads the screen so the new secondary status shows.
     */
    public static class SecondaryStartAction extends WOActionWithGpsCheck {
        public SecondaryStartAction(StorageId workOrderId) {
            super(workOrderId, false, SecondaryActions.SECONDARY_START.getDisplayableName(), false);
        }

        private SecondaryStartAction(ParcelReader reader) {
            super(reader);
        }

        @Override
        public void performWoAction(BaseActivity activity, StorageId woId, Location location) {
            ActionMessageHelper.getInstance(activity, woId).processSecondaryAction(ActionType.SECONDARY_START, WOSecondaryStatus.WORKING, GpsReason.SECONDARY_START_REASON, location);
            activity.loadDataAndUpdateUI();
        }
    }

    /**
     * Holds only the storage id so it can be kept by the persistent pick-list dialog. Start and
     * end go through the GPS check, while en route is recorded at once with no location. Any other
     * action throws IllegalArgumentException.
     */
    public static class OnChooseActionListener implements PersistentPickListDialog.OnItemClickListener<WODetailsActivity, SecondaryActions.ActionMenuItem> {
        private final StorageId _woId;

        public OnChooseActionListener(StorageId woId) {
            _woId = woId;
        }

        @Override
        public void onClick(WODetailsActivity activity, SecondaryActions.ActionMenuItem item) {
        	ActionMessageHelper actionMessageHelper = ActionMessageHelper.getInstance(activity, _woId);
            // Reads the work order from the current data source at tap time, for the GPS check
            // helper.
            WorkOrder workOrder = activity.getDataSource().getWorkOrder();
            switch (item.getAction()) {
                case SECONDARY_START:
                    activity.doActionWithGpsCheck(new SecondaryStartAction(_woId), workOrder);
                    break;
                case SECONDARY_END:
                    activity.doActionWithGpsCheck(new SecondaryPauseAction(_woId), workOrder);
                    break;
                case SECONDARY_EN_ROUTE:
                    actionMessageHelper.processSecondaryAction(ActionType.SECONDARY_EN_ROUTE, WOSecondaryStatus.EN_ROUTE, GpsReason.SECONDARY_EN_ROUTE_REASON, null);
                    activity.loadDataAndUpdateUI();
                    break;
                default:
                    throw new IllegalArgumentException("Secondary action '" + item.getAction() + "' is unknown.");
            }
        }
    }

    /**
     * Gives OnChooseActionListener access to the private helper field; the helper receives this
     * activity, the action and the work order.
     */
    private void doActionWithGpsCheck(WOActionWithGpsCheck action, WorkOrder workOrder) {
        _woActionWithGpsCheckHelper.doActionWithGpsCheck(this, action, workOrder);
    }
}
