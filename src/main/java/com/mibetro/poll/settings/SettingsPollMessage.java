/*
 * Sends an sr request to which this class adds no attributes, then hands each child element of the
 * response to the handler registered under that child's tag name. Registering again under a name
 * replaces the earlier handler. Unlike the poll message, it checks neither the user nor the
 * database before dispatching.
 */
package com.mibetro.poll.settings;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.poll.ServerUpdateHandler;

import java.util.HashMap;
import java.util.Map;

public class SettingsPollMessage extends BaseSingleMessage {

    private final Map<String, com.mibetro.poll.ServerUpdateHandler> _settingsUpdateHandlers =
            new HashMap<String, com.mibetro.poll.ServerUpdateHandler>();

    @Override
    public void fillRequest(XmlRequest request) {
    }

    public String getTagName() {
        return "sr";
    }

    public void handleResponse(XmlResponseElement response) {
        super.handleResponse(response);

        for (XmlResponseElement element: response.getChildren()) {
            String kind = element.getName();
            com.mibetro.poll.ServerUpdateHandler handler = _settingsUpdateHandlers.get(kind);
            handler.handleEvent(element);
        }
    }

    public void setServerUpdateHandler(String kind, ServerUpdateHandler handler) {
        _settingsUpdateHandlers.put(kind, handler);
    }
}
