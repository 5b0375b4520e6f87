/*
 * Callback receiving one server update element, chosen by its tag name.
 */
package com.mibetro.poll;

import com.mibetro.common.jcservice.XmlResponseElement;

public interface ServerUpdateHandler {
    void handleEvent(XmlResponseElement event);
}
