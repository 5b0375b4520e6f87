/*
 * Gives GPS-check code a screen's check helper and its work order.
 */
package com.mibetro.ui.wo.action;

import com.mibetro.wo.WorkOrder;

public interface GpsCheckHelperActivity {
    WoActionWithGpsCheckHelper getGpsCheckHelper();

    WorkOrder getWorkOrder();
}
