/*
 * Works out an invoice class id for a work order in the background, then applies it on the UI
 * side. makeBackgroundJob returns null unless the default-invoice-class setting is on, the
 * subclass reports the order as completed with an invoice, and a primary assignee exists. If all
 * hold, it reads the class from the current user's settings when the user is that assignee, and
 * otherwise asks the server online for the assignee's class. handleResult then stores any class id
 * and lets the subclass add its own updates to one batch. It saves the work order, sends the batch
 * only if something was queued, and calls performNavigation last.
 */
package com.mibetro.ui.wo.invoice;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.queue.OfflineBatchMessage;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.jcservice.Session;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

public abstract class UpdateInvoiceClassTask<ActivityT extends BaseActivity> extends MibetroAsyncTask<ActivityT, Integer> {
    private final WorkOrder _workOrder;
    /**
     * Written by the anonymous message's handleResponse and read back right after
     * sendMessageOnline returns, so the task returns whatever the response stored by then, or null
     * if nothing did.
     */
    private Integer _classId;

    public abstract boolean isWOCompletedAndHasInvoice(WorkOrder workOrder);

    /**
     * Hook with an empty default; subclasses can change the work order and add messages to the
     * batch, and both are then saved and sent by handleResult.
     */
    public void performWoUpdate(ActivityT activity, WorkOrder workOrder, OfflineBatchMessage batch) {
    }

    public abstract void performNavigation(ActivityT activity, WorkOrder workOrder);

    public UpdateInvoiceClassTask(AsyncTaskKind kind, WorkOrder workOrder) {
        super(kind);
        // Progress UI stays hidden for the local paths and is shown only before the server
        // request.
        dontShowProgressUIOnStart();
        _workOrder = workOrder;
    }

    @Override
    public void handleResult(Integer classId, ActivityT activity) {
        final OfflineBatchMessage uberMessage = new OfflineBatchMessage();
        // A null class id means no class was chosen, so the work order keeps its class and no
        // INVOICE_CLASS update is queued.
        if (classId != null) {
            _workOrder.setInvoiceClassId(classId);
            uberMessage.addMessage(new WOUpdateMessage(_workOrder.getStorageId(),
                            WOUpdateMessage.UpdateField.INVOICE_CLASS, true)
            );
        }
        // Runs after the class update is queued and before updateWO, so subclass edits are saved
        // and batched together.
        performWoUpdate(activity, _workOrder, uberMessage);

        activity.getContext().getWorkOrderManager().updateWO(_workOrder);
        // Skips sending when, for example, the class id was null and the subclass queued nothing.
        if (!uberMessage.isEmpty()) {
            activity.getContext().getMessageManager().sendMessage(uberMessage);
        }

        performNavigation(activity, _workOrder);
    }

    @Override
    public Integer makeBackgroundJob() throws Exception {
        ConcurrencyObject primaryAssignee = getContext().getWorkOrderManager().getWoPrimaryEmployee(_workOrder);
        // 0 stands for "no primary assignee" and fails the check below, so the task returns null.
        final int primaryAssigneeId = primaryAssignee != null ? primaryAssignee.getServerId() : 0;
        final Session session = getContext().getSession();
        if (getContext().getInvoiceManager().isApplyDefaultInvoiceClass() &&
            isWOCompletedAndHasInvoice(_workOrder) && primaryAssigneeId != 0) {
            if (session.getUserId() == primaryAssigneeId) {
                return getContext().getStaticData().getUserSettings(session.getUserId()).getClassId();
            } else {
                showProgressUI();
                final  BaseSingleMessage msg = new BaseSingleMessage(_workOrder.getStorageId()) {
                    @Override
                    public String getTagName() {
                        return "ed";
                    }

                    @Override
                    public void fillRequest(XmlRequest request) {
                        request.attribute("id", primaryAssigneeId);
                    }

                    @Override
                    public void handleResponse(XmlResponseElement response) {
                        super.handleResponse(response);
                        // The class id arrives in the response attribute "xcl" and is kept in the
                        // field because the anonymous message cannot return a value.
                        _classId = response.getIntAttribute("xcl");
                    }
                };
                getContext().getMessageManager().sendMessageOnline(msg);
                return _classId;
            }
        } else {
            return null;
        }
    }
}
