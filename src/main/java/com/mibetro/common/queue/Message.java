/*
 * Contract for a request that can be sent to the server. It builds its XML using a context, reads
 * the XML or binary reply, reacts to failures and names the work order it depends on.
 */
package com.mibetro.common.queue;

import com.mibetro.MibetroContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.storage.StorageId;
import com.mibetro.queue.ServerFailureException;

public interface Message {
    void setContext(MibetroContext context);

    String getErrorDescription(ServerFailureException e);

    XmlRequest getRequest();

    // for logging
    String getXmlForLogging();

    StorageId getDependentWOStorageId();

    void handleResponse(XmlResponseElement element) throws ServerFailureException;

    void handleError(ServerFailureException e);

    void setBinaryResponse(byte[] data);

    boolean shouldForceSecure();
}
