/*
 * Builds the poll request and dispatches its response. fillRequest adds the device id and lets a
 * fresh ErrorReporter add its content; handleResponse then resets those errors, drops the response
 * unless it belongs to the current user and database, and routes each child. p blocks fan out to
 * update handlers registered by tag name, alert elements go to the alert handler, and that handler
 * gets one onAlertsReceived call after the loop if any alert was seen.
 */
package com.mibetro.poll;

import com.mibetro.common.ErrorReporter;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.jcservice.Session;

import java.util.HashMap;
import java.util.Map;

public class PollMessage extends BaseSingleMessage {
    private final Map<String, ServerUpdateHandler> _serverUpdateHandlers
            = new HashMap<String, ServerUpdateHandler>();
    private AlertHandler _alertHandler;
    private ErrorReporter _errorReporter;

    /**
     * Returns false without a session; otherwise xe and db must equal the session's user id and
     * database id, e.g. session user 17, database 3 accepts xe=17 db=3 but rejects db=4.
     */
    private boolean checkUserAndCompany(XmlResponseElement p) {
        Session session = getContext().getSession();
        if (session == null) return false;

        int userId = p.getIntAttribute("xe");
        int databaseId = p.getIntAttribute("db");
        return session.getUserId() == userId
                && session.getDatabaseId() == databaseId;
    }

    /**
     * xw defaults to 0 for alerts without a work order; xat is passed as priority and a as
     * attention, matching the handler's parameter order, and the element's text becomes the alert
     * text.
     */
    private void processAlert(XmlResponseElement alert) {
        if (_alertHandler != null) {
            int workOrderId = alert.getIntAttribute("xw", 0);
            String siteName = alert.getAttributeValue("n");
            int attention = alert.getIntAttribute("a");
            int priority = alert.getIntAttribute("xat");
            String text = alert.nextText();
            _alertHandler.handle(workOrderId, siteName, priority, attention, text);
        }
    }

    /**
     * Each child of the p element is looked up by its tag name; kinds with no registered handler
     * are only logged.
     */
    private void processServerUpdates(XmlResponseElement p) {
        p.requireStartTag("p");
        for (XmlResponseElement element : p.getChildren()) {
            String kind = element.getName();
            ServerUpdateHandler handler = _serverUpdateHandlers.get(kind);
            if (handler != null)
                handler.handleEvent(element);
            else
                Log.d(TAG, "Unknown update kind '" + kind + "'");
        }
    }

    public void fillRequest(XmlRequest request) {
        Session session = getContext().getSession();
        if (session != null) {
            request.attribute("d", session.getCredentials().getDeviceId());
        }
        _errorReporter = new ErrorReporter(getContext().getAndroidContext());
        _errorReporter.fillRequest(request);
    }

    public String getTagName() {
        return "poll";
    }

    public void handleResponse(XmlResponseElement response) {
        super.handleResponse(response);

        // Reset comes before the user check, so errors are cleared even when the rest of the
        // response is ignored; the null check covers a response handled without fillRequest having
        // run.
        if (_errorReporter != null) {
            _errorReporter.resetErrors();
        }

        if (!checkUserAndCompany(response))
            return;

        boolean isAlert = false;

        for (XmlResponseElement element : response.getChildren()) {
            String tagName = element.getName();
            if ("p".equals(tagName))
                processServerUpdates(element);
            else if ("alert".equals(tagName)) {
                isAlert = true;
                processAlert(element);
            } else
                Log.d(TAG, "Unexpected tag '" + tagName + "'");
        }

        if (isAlert && _alertHandler != null) {
            _alertHandler.onAlertsReceived();
        }
    }

    public void setAlertHandler(AlertHandler alertHandler) {
        _alertHandler = alertHandler;
    }

    /**
     * One handler per kind; registering the same kind again replaces the earlier handler.
     */
    public void setServerUpdateHandler(String kind, ServerUpdateHandler handler) {
        _serverUpdateHandlers.put(kind, handler);
    }
}
