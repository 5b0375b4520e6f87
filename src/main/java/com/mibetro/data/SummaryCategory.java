/*
 * Defines the summary categories work orders are sorted into, each with a numeric type and a
 * caption, and isValid decides whether a given work order belongs to one. The type numbers do not
 * follow declaration order, so ordinal() and getType differ, e.g. Appointments is declared fifth
 * but has type 2. Categories overlap: a high-priority new work order passes New, Emergency and
 * Alerts.
 */
package com.mibetro.data;

import com.mibetro.staticdata.ActionReason;
import com.mibetro.staticdata.Priority;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;

public enum SummaryCategory
{
    Alerts(0, "Alerts"),
    Emergency(1, "Emergency"),
    New(3, "Waiting for Pickup"),
    Open(4, "Picked Up"),
    Appointments(2, "Appts"),
    OnHold(7, "On Hold"),
    Rejected(5, "Rejected"),
    Completed(6, "Completed"),
    SecondaryWork(9, "Non-Primary work");

    private final int _type;
    private final String _caption;

    private SummaryCategory(int type, String caption)
    {
        _type = type;
        _caption = caption;
    }

    /**
     * Checks whether the work order falls into the Emergency category.
     */
    public static boolean isEmergency(WorkOrder wo)
    {
        return Emergency.isValid(wo);
    }

    /**
     * Always returns false.
     */
    public static boolean isPrimary(WorkOrder wo)
    {
        return false;
    }

    public String getCaption()
    {
        return _caption;
    }

    public int getType()
    {
        return _type;
    }

    /**
     * Cancelled or null work orders belong nowhere; SecondaryWork needs the user to be secondary
     * on an active order, and every other category first requires the user to be primary.
     */
    public boolean isValid(WorkOrder wo)
    {
        if (wo == null)
        {
            return false;
        }

        WOStatus status = wo.getStatus();
        if (status == WOStatus.STATUS_CANCELLED)
        {
            return false;
        }

        // Checked before the primary test below, which would otherwise exclude every secondary
        // work order.
        if (this == SecondaryWork)
        {
            return wo.isCurrentUserSecondary() && wo.isActiveStatus();
        }

        if (!wo.isCurrentUserPrimary())
        {
            return false;
        }

        switch (this)
        {
        case Rejected:
            // attention id 8 marks a rejected work order
            return status == WOStatus.STATUS_NEW && wo.getAttentionId() == ActionReason.NEED_ATTN_REJECTED;
        case New:
            // New and Rejected split the same status on the attention id, so a new work order
            // lands in exactly one of them.
            return status == WOStatus.STATUS_NEW && wo.getAttentionId() != ActionReason.NEED_ATTN_REJECTED;
        case Appointments:
            WorkOrder.AccessType accessType = wo.getAccessType();
            // Needs both an appointment-style access type and a status that is not on hold or
            // completed.
            return (accessType == WorkOrder.AccessType.CallFirst || accessType == WorkOrder.AccessType.Scheduled) &&
                   (status == WOStatus.STATUS_NEW
                    || status == WOStatus.STATUS_OPEN
                    || status == WOStatus.STATUS_OPEN_PAUSED
                    || status == WOStatus.STATUS_OPEN_INPROGRESS
                    || status == WOStatus.STATUS_EN_ROUTE);
        case Open:
            return wo.isPickedUpStatus();
        case OnHold:
            return status == WOStatus.STATUS_ONHOLD;
        case Emergency:
            // Only on hold and completed are excluded, so high-priority work in new, open or en
            // route states counts.
            return wo.getPriorityId() == Priority.HIGH_PRIORITY && status != WOStatus.STATUS_ONHOLD && status != WOStatus.STATUS_COMPLETED;
        case Completed:
            return status == WOStatus.STATUS_COMPLETED;
        case Alerts:
            // Any non-cancelled work order where the user is primary passes.
            return true;
        default:
            return false;
        }
    }
}
