/*
 * Turns incoming server alerts into records queued on the background dialog service, but only
 * while a user is logged in, and asks that service to post a system notification once alerts have
 * arrived.
 */
package com.mibetro.alert;

import com.mibetro.common.Log;
import com.mibetro.common.core.BaseContext;
import com.mibetro.jcservice.Session;
import com.mibetro.poll.AlertHandler;

public class AlertHandlerImpl implements AlertHandler {
    private static final String TAG = AlertHandlerImpl.class.getSimpleName();
    private final BaseContext _context;
    private final BackgroundDialogService _backgroundDialogService;


    public AlertHandlerImpl(BaseContext context) {
        _context = context;
        _backgroundDialogService = context.getBackgroundDialogService();
    }

    @Override
    public void handle(int woServerId, String text, int reasonOrdinal, int alertAudience, String payloadData) {
        if (_context.isLoggedIn()) {
            Session session = _context.getSession();
            // With audience 0 and a session without work-order management, the alert is stored
            // with woServerId 0, so it has no work order link; in both branches payloadData lands
            // in the service's title parameter.
            if (alertAudience == 0 && !session.isWorkOrderManage()) {
                _backgroundDialogService.addServerAlert(reasonOrdinal, payloadData, text);
            } else {
                _backgroundDialogService.addServerAlert(reasonOrdinal, payloadData, text, woServerId);
            }
        } else {
            Log.i(TAG, "Skip alerts as user is not logged in");
        }
    }

    @Override
    public void onAlertsReceived() {
        _backgroundDialogService.showSystemNotification();
    }
}
