/*
 * Carries out user actions on one work order, which is found by its storage id. Each public action
 * method changes the local work order through the work order manager (status, invoice state,
 * notes, assignee) and builds one action message or a batch of them. It then hands the message to
 * a PrimaryActionAccumulator, whose processAction updates assignee statuses against the status
 * captured at construction, queues the message and asks for a GPS ping when the action came
 * without a location. The three private builders layer on each other, and the simplest one saves
 * the new status at once, so the local record changes before the message is queued.
 * processSecondaryAction follows the same pattern for the current user's secondary status, using a
 * SecondaryActionMessage.
 */
package com.mibetro.actions;

import android.location.Location;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.queue.OfflineBatchMessage;
import com.mibetro.common.queue.OfflineMessage;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.data.Actions;
import com.mibetro.data.Operation;
import com.mibetro.gps.GpsReason;
import com.mibetro.gps.GpsRequestData;
import com.mibetro.staticdata.ActionReason;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.wo.WONote;
import com.mibetro.wo.WONoteMessage;
import com.mibetro.wo.WOSecondaryStatus;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;

/**
 * Helper for ActionMessages. Handles the mechanics needed to send actions for a work order in its context:
 * updates the local WO, sends the action message and pings GPS when no location is known.
 */
public class ActionMessageHelper {
    /**
     * Gives access to the work order, message and static data managers that every action goes
     * through.
     */
    private final MibetroContext _context;
    /**
     * Captured once in the constructor, so if one helper serves several actions, each
     * processAction still compares against this first status.
     */
    private final WOStatus _originalStatus;
    /**
     * Every lookup of the work order goes through getAnyWOByStorageId with this id rather than
     * keeping the work order in a field.
     */
    private final StorageId _woStorageId;

    /* Accumulates the parameters of an action on which processAction will work later  */
    public class PrimaryActionAccumulator {
        /**
         * Required: processAction throws IllegalStateException while this is unset.
         */
        private OfflineMessage _actionMessage;
        /**
         * Also required by processAction; each action method sets it exactly once.
         */
        private GpsReason _gpsReason;
        /**
         * Optional extra text for the GPS request, passed through Tools.nvl before use.
         */
        private String _additionalGpsMessage;
        /**
         * When this stays null, processAction requests a GPS ping for the action.
         */
        private Location _location;

        public PrimaryActionAccumulator setActionMessage(OfflineMessage actionMessage) {
            _actionMessage = actionMessage;
            return this;
        }

        public PrimaryActionAccumulator setGpsReason(GpsReason gpsReason) {
            _gpsReason = gpsReason;
            return this;
        }

        public PrimaryActionAccumulator setLocation(Location location) {
            _location = location;
            return this;
        }

        /**
         * Used by onHold, cancel and needAttn to attach the reason's display name to the GPS
         * request.
         */
        public PrimaryActionAccumulator setGpsReason(GpsReason gpsReason, String message) {
            _gpsReason = gpsReason;
            _additionalGpsMessage = message;
            return this;
        }

        /**
         * Order is validate, update assignee statuses, send the message, then ping GPS; both
         * checks run before any manager call made here.
         */
        public void processAction() {
            if (_actionMessage == null) {
                throw new IllegalStateException("_actionMessage is not set");
            }
            if (_gpsReason == null) {
                throw new IllegalStateException("_gpsReason is not set");
            }

            // Reads the work order as the builders already saved it, then updates assignees
            // relative to the status held since construction.
            WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
            _context.getWorkOrderManager().updateAssigneesStatuses(wo, _originalStatus);

            _context.getMessageManager().sendMessage(_actionMessage);

            /* No location was passed with the action, so we are pinging GPS */
            if (_location == null) {
                // The request bundles the GPS reason, the extra text and the work order's storage
                // id.
                _context.getWorkOrderManager().sendGps(
                        new GpsRequestData(_gpsReason, Tools.nvl(_additionalGpsMessage), _woStorageId),
                        _location
                );
            }

        }

    }


    /**
     * The work order is read straight away and its status dereferenced, so the storage id must
     * resolve to an existing work order.
     */
    private ActionMessageHelper(MibetroContext context, StorageId woStorageId) {
        _context = context;
        _woStorageId = woStorageId;
        WorkOrder wo = context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        _originalStatus = wo.getStatus();
    }

    public static ActionMessageHelper getInstance(BaseActivity activity, StorageId woStorageId) {
        return new ActionMessageHelper(activity.getContext(), woStorageId);
    }

    /** Accept unassigned work order WITHOUT pickup
     *
     * @param userNote userNote
     */
    public void acceptUnassigned(String userNote) {
        // Accepting without pickup applies only to a work order with no primary employee, that is
        // getEmployeeId() returning 0.
        Tools.assertTrue("Accept expects unassigned WO", !isWoAssigned());
        new PrimaryActionAccumulator()
                .setActionMessage(acceptImpl(userNote))
                .setGpsReason(GpsReason.ACCEPT_REASON)
                .processAction();

    }


    /**
     * Accept WO AND pick up.
     * An already assigned WO is only accepted.
     * @param userNote userNote
     */
    public void acceptAndPickup(String userNote) {
        // An assigned work order sends only the accept; an unassigned one sends accept and pickup
        // as one batch, both under ACCEPT_PICKUP_REASON.
        OfflineMessage actionMessage;
        if (isWoAssigned()) {
            actionMessage = acceptImpl(userNote);
        } else {
            OfflineBatchMessage batchMessage = new OfflineBatchMessage();
            // acceptImpl runs first, so it checks assignment before pickupImpl changes the record
            // and picks STATUS_NEW for the unassigned case.
            batchMessage.addMessage(acceptImpl(userNote));

            // Accept goes before pickup in the batch.
            batchMessage.addMessage(pickupImpl());

            actionMessage = batchMessage;
        }
        new PrimaryActionAccumulator()
                .setActionMessage(actionMessage)
                .setGpsReason(GpsReason.ACCEPT_PICKUP_REASON)
                .processAction();

    }

    private ActionMessage acceptImpl(String userNote) {
        // For example, a work order with a primary employee moves to STATUS_OPEN, and one without
        // moves to STATUS_NEW.
        WOStatus status = isWoAssigned() ? WOStatus.STATUS_OPEN : WOStatus.STATUS_NEW;
        return createActionMessage(
                ActionType.ACCEPT,
                status,
                userNote,
                null, WONote.NoteType.ACCEPT);
    }

    public void pickup() {
        new PrimaryActionAccumulator()
                .setActionMessage(pickupImpl())
                .setGpsReason(GpsReason.PICK_UP_REASON)
                .processAction();
    }

    /**
     * Builds a PICKUP message, which also moves the work order to STATUS_OPEN and saves it.
     */
    private ActionMessage pickupImpl() {

        ActionMessage actionMessage = createSimpleActionMessage(ActionType.PICKUP, WOStatus.STATUS_OPEN);

        // The server gets the previous primary employee (0 if none)
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        // The previous primary employee is read before pickupWoForAction changes the record, so
        // the message carries the former owner.
        ConcurrencyObject employee = _context.getWorkOrderManager().getWoPrimaryEmployee(wo);
        if (employee != null) {
            actionMessage.setOldEmployeeId(employee.getServerId());
        } else {
            actionMessage.setOldEmployeeId(0);
        }
        _context.getWorkOrderManager().pickupWoForAction(wo);
        return actionMessage;
    }

    /**
     * Batch order matters: pickup saves STATUS_OPEN, then startImpl saves STATUS_OPEN_INPROGRESS
     * over it, and the start message carries the location and distance.
     */
    public void pickupAndStart(Location location) {
        OfflineBatchMessage batch = new OfflineBatchMessage();
        batch.addMessage(pickupImpl());
        batch.addMessage(startImpl(location));

        new PrimaryActionAccumulator()
                .setActionMessage(batch)
                .setGpsReason(GpsReason.PICK_UP_AND_START_REASON)
                .setLocation(location)
                .processAction();
    }

    public void start(Location location) {
        new PrimaryActionAccumulator()
                .setActionMessage(startImpl(location))
                .setGpsReason(GpsReason.START_REASON)
                .setLocation(location)
                .processAction();

    }

    /**
     * Sets STATUS_OPEN_INPROGRESS and attaches the location, plus a distance when the work order
     * has a location.
     */
    private ActionMessage startImpl(Location location) {
        return createActionMessageWithDistance(ActionType.START, WOStatus.STATUS_OPEN_INPROGRESS, location);
    }

    public void pause(Location location) {
        // Sets STATUS_OPEN_PAUSED; a non-null location suppresses the GPS ping in processAction.
        ActionMessage actionMessage = createActionMessageWithDistance(ActionType.PAUSE, WOStatus.STATUS_OPEN_PAUSED, location);
        new PrimaryActionAccumulator()
                .setActionMessage(actionMessage)
                .setGpsReason(GpsReason.PAUSE_REASON)
                .setLocation(location)
                .processAction();

       
    }

    public void onHold(ActionReason reason, String userNote) {
        // The reason must be non-null, because its display name is read for the GPS text and is
        // prefixed to the note text.
        ActionMessage actionMessage = createActionMessage(ActionType.ONHOLD, WOStatus.STATUS_ONHOLD, userNote, reason,
                WONote.NoteType.ON_HOLD);
        new PrimaryActionAccumulator()
                .setActionMessage(actionMessage)
                .setGpsReason(GpsReason.ON_HOLD_REASON, reason.getDisplayableName())
                .processAction();

    }

    public void needAttn(ActionReason reason, String userNote) {
        // A null status leaves the work order's status unchanged, because
        // createSimpleActionMessage only sets a status that is non-null.
        ActionMessage actionMessage = createActionMessage(
                ActionType.NEED_ATTN,
                null,
                userNote, reason, WONote.NoteType.ATTENTION);
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        // The attention flag is stored on the local work order and saved separately from the
        // message.
        wo.setAttentionId(reason.getServerId());
        _context.getWorkOrderManager().updateWO(wo);

        PrimaryActionAccumulator accumulator = new PrimaryActionAccumulator()
                .setActionMessage(actionMessage);

        // The GPS reason depends on the reason: the rejected server id gives REJECT_REASON, the
        // FAKE_EMPTY_REASON instance gives CANCEL_FLAG_REASON, and any other reason gives
        // SET_FLAG_REASON with its display name.
        if (reason.getServerId() == ActionReason.NEED_ATTN_REJECTED) { // Reject special status
            accumulator.setGpsReason(GpsReason.REJECT_REASON);
        } else if (reason == ActionReason.FAKE_EMPTY_REASON) { // Flag is unset
            accumulator.setGpsReason(GpsReason.CANCEL_FLAG_REASON);
        } else {
            accumulator.setGpsReason(
                    GpsReason.SET_FLAG_REASON, reason.getDisplayableName());
        }
        accumulator.processAction();
    }

    public void reopen(String userNote) {
        // Reopening moves the work order back to STATUS_NEW, with an optional REOPEN note.
        ActionMessage actionMessage = createActionMessage(ActionType.REOPEN, WOStatus.STATUS_NEW, userNote,
                null, WONote.NoteType.REOPEN);
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        // If the invoice was approved before Reopen
        // We set InvoiceStatus = "Prepared"
        StaticDataManager StaticDataManager = _context.getStaticData();
        InvoiceStatus invoiceStatus = StaticDataManager.getInvoiceStatus(wo.getInvoiceStatusId());
        // An unknown invoice status id gives null here, and the invoice status is then left as it
        // is.
        if (invoiceStatus != null && invoiceStatus.getState() == InvoiceStatus.State.Approved) {
            wo.setInvoiceStatusId(StaticDataManager.getBasicInvoiceStatusId(InvoiceStatus.State.Prepared));
            _context.getWorkOrderManager().updateWO(wo);
        }
        new PrimaryActionAccumulator()
                .setActionMessage(actionMessage)
                .setGpsReason(GpsReason.REOPEN_REASON)
                .processAction();
    }

    public void cancel(Actions actions, ActionReason reason, String userNote) {
        // The action type comes from actions.getFirstActionType() rather than a fixed value.
        ActionMessage actionMessage = createActionMessage(
                actions.getFirstActionType(),
                WOStatus.STATUS_CANCELLED,
                userNote,
                reason, WONote.NoteType.CANCEL);

        WorkOrder wo=_context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        // A cancelled work order is always marked not invoiceable, while its invoice status
        // changes only when it is prepared or not prepared.
        wo.setInvoiceable(false);

        StaticDataManager staticDataManager = _context.getStaticData();
        InvoiceStatus woInvoiceStatus = staticDataManager.getInvoiceStatus(wo.getInvoiceStatusId());
        if (woInvoiceStatus != null && woInvoiceStatus.isPreparedOrNotPrepared()) {
            wo.setInvoiceStatusId(staticDataManager.getBasicInvoiceStatusId(InvoiceStatus.State.Cancelled));
        }
        // Saved once after both changes, whether or not the invoice status changed.
        _context.getWorkOrderManager().updateWO(wo);

        new PrimaryActionAccumulator()
                .setActionMessage(actionMessage)
                .setGpsReason(GpsReason.CANCEL_REASON, reason.getDisplayableName())
                .processAction();
    }

    public void complete(int repairCodeId, String userNote, Location location) {
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        WONote note = _context.getWorkOrderManager().getCompletionNote(wo);
        note.setNoteText(userNote);
        // The operation is decided before updateWoNote saves the note, so a note with localId 0
        // goes to the server as INSERT and any other note as UPDATE.
        Operation operation = (note.getLocalId() == 0) ? Operation.INSERT : Operation.UPDATE;
        // The note is updated even if it is empty. Only a note with 0 localId
        // is passed to the server as Insert
        _context.getWorkOrderManager().updateWoNote(note);
        WONoteMessage completionNoteMessage;
        completionNoteMessage = new WONoteMessage(operation, note);

        // The completion message carries STATUS_COMPLETED, the location and distance, the repair
        // code and the note message.
        ActionMessage actionMessage = createActionMessageWithDistance(
                ActionType.COMPLETE,
                WOStatus.STATUS_COMPLETED, location);
        actionMessage.setRepairCodeId(repairCodeId);
        actionMessage.setNoteMessage(completionNoteMessage);

        WorkOrder theWorkOrder;
        // Re-read after the builder saved the completed status; the invoice date is set to now
        // only when the work order has an invoice.
        theWorkOrder = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        if (theWorkOrder.hasInvoice()) {
            theWorkOrder.setInvoiceDateToNow();
            _context.getWorkOrderManager().updateWO(theWorkOrder);
        }
        new PrimaryActionAccumulator()
                .setActionMessage(actionMessage)
                .setGpsReason(GpsReason.COMPLETE_REASON)
                .setLocation(location)
                .processAction();
    }

    public void enRoute() {
        new PrimaryActionAccumulator()
                .setActionMessage(createSimpleActionMessage(ActionType.EN_ROUTE, WOStatus.STATUS_EN_ROUTE))
                .setGpsReason(GpsReason.EN_ROUTE_REASON)
                .processAction();
    }

    /**
     * Sends special Secondary action message and updates the current user's secondary status
     */
    public void processSecondaryAction(ActionType actionType, WOSecondaryStatus newWOSecondaryStatus,
                                       GpsReason gpsReason, Location location) {
        // Unlike primary actions, this changes the secondary status, saves the work order and
        // queues the message directly, without an accumulator.
        Log.d("Current Server Time : ", DateTools.formatDateTime_Debug(_context.currentServerTime()));

        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        // The message must be built before setCurrentUserSecondaryStatus, because its constructor
        // records the current secondary status as the old one.
        SecondaryActionMessage actionMessage = new SecondaryActionMessage(wo, actionType, _context.currentServerTime());
        // The distance is null when either the given location or the work order's location is
        // missing.
        actionMessage.setLocationAndDistance(location, (location == null || !wo.hasLocation())  ? null
                : wo.getDistance(location));

        // Update secondary statuses locally
        WOSecondaryStatus originalSecondaryStatus = wo.getCurrentUserSecondaryStatus();
        wo.setCurrentUserSecondaryStatus(newWOSecondaryStatus);
        _context.getWorkOrderManager().updateAssigneesStatusesSecondary(wo, originalSecondaryStatus);
        _context.getWorkOrderManager().updateWO(wo);
        _context.getMessageManager().sendMessage(actionMessage);

        // If we have no location we Ping
        if (location == null) {
            // This overload takes the reason and storage id only, with no extra text.
            _context.getWorkOrderManager().sendGps(gpsReason, _woStorageId);
        }
    }


    /**
     * Builds the simple message, which saves any new status, and then adds the reason's server id.
     * A note is attached only when noteType is non-null and the combined note text is non-empty.
     */
    private ActionMessage createActionMessage(
            ActionType actionType,
            WOStatus newWOStatus,
            String userNote,
            ActionReason reason,
            WONote.NoteType noteType) {
        ActionMessage actionMessage = createSimpleActionMessage(actionType, newWOStatus);
        // For example, a reason named "Parts" with the note "waiting" gives "Parts - waiting", and
        // the same reason with an empty note gives "Parts".
        userNote = getActionNoteText(userNote, reason);
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        if (reason != null) {
            actionMessage.setReasonId(reason.getServerId());
        }
        if (noteType != null && !Tools.isEmpty(userNote)) {
            WONoteMessage noteMessage = _context.getWorkOrderManager().createNewTextNoteMessage(wo, userNote, noteType);
            noteMessage.setContext(_context);
            actionMessage.setNoteMessage(noteMessage);
        }
        return actionMessage;
    }

    private ActionMessage createActionMessageWithDistance(
        ActionType actionType,
        WOStatus newWOStatus,
        Location location) {
        ActionMessage actionMessage = createSimpleActionMessage(actionType, newWOStatus);
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        // For example, a null location, or a work order without a location, gives a null distance;
        // otherwise the distance comes from wo.getDistance.
        Double distance = (location == null || !wo.hasLocation()) ? null : wo.getDistance(location);
        actionMessage.setLocationAndDistance(location, distance);
        return actionMessage;
    }

    /**
     * Every primary action message starts here: it takes the current server time as the timestamp,
     * sets the status when one is given and saves the work order in all cases.
     */
    private ActionMessage createSimpleActionMessage(ActionType actionType, WOStatus newWOStatus) {
        Log.d("Current Server Time : ", DateTools.formatDateTime_Debug(_context.currentServerTime()));
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        ActionMessage actionMessage = new ActionMessage(wo, actionType, _context.currentServerTime());
        actionMessage.setContext(_context);
        if (newWOStatus != null) {
            wo.setStatusId(newWOStatus);
        }

        /* Update the WO for Dependent Statuses */
        _context.getWorkOrderManager().updateWO(wo);
        return actionMessage;
    }

    private static String getActionNoteText(String userNote, ActionReason actionReason) {
        // No reason, or the empty placeholder reason, leaves the user's note unchanged, even when
        // it is empty or null.
        if (actionReason == null || actionReason == ActionReason.FAKE_EMPTY_REASON) {
            return userNote;
        }
        String reasonName = actionReason.getDisplayableName();
        String noteText = reasonName;
        if (!Tools.isEmpty(userNote)) {
            noteText = reasonName + " - " + userNote;
        }
        return noteText;
    }

    /**
     * Returns the primary employee's server id, or 0 when none is assigned; isWoAssigned treats 0
     * as unassigned.
     */
    private int getEmployeeId() {
        WorkOrder wo = _context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        ConcurrencyObject woEmployee = _context.getWorkOrderManager().getWoPrimaryEmployee(wo);
        if (woEmployee != null) {
            return woEmployee.getServerId();
        }
        return 0;
    }

    public final boolean isWoAssigned() {
        return getEmployeeId() != 0;
    }

}
