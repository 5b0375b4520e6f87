/*
 * Base for messages that the queue turns into XML requests. getRequest wraps whatever a subclass
 * writes in fillRequest inside the subclass's tag, closes the document and keeps a copy for
 * logging. The context must be set through setContext before getRequest or handleError use it. On
 * a server failure, handleError clears the linked work order's error state. If that work order
 * already exists on the server, it also hands a details message for it to the message manager.
 */
package com.mibetro.common.queue;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.storage.StorageId;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.wo.WODetailsMessage;

public abstract class BaseMessage implements Message {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * No need to serialize context
     */
    private transient MibetroContext _context;

    /**
     * Null until getRequest has run once; each later call overwrites it.
     */
    private String _xmlForLogging;

    public final MibetroContext getContext() {
        return _context;
    }

    public XmlRequest getRequest() {
        String tagName = getTagName();
        final XmlRequest request = new XmlRequest();
        request.startTag(tagName);
        fillRequest(request);
        request.endTag(tagName);
        request.endDocument();
        // Captured after the tags and document are closed, so it holds the full request.
        _xmlForLogging = request.getXmlForLogging();
        return request;
    }

    public abstract String getTagName();

    /**
     * Fill request XML between the message's start and end tags.
     */
    public abstract void fillRequest(XmlRequest request);

    public final String getXmlForLogging() {
        return _xmlForLogging;
    }

    public void handleResponse(XmlResponseElement element) throws ServerFailureException {
        // by default do nothing
    }

    public void handleError(ServerFailureException e) {
        StorageId woStorageId = getDependentWOStorageId();
        if (woStorageId != null) {
            _context.getWorkOrderManager().clearWoOnServerError(woStorageId);
            // Work orders not yet created on the server get no details request.
            if (_context.getWorkOrderManager().getAnyWOByStorageId(woStorageId).isCreatedOnServer()) {
                WODetailsMessage msg = new WODetailsMessage(woStorageId, true);
                msg.setContext(_context);
                // Calling getRequest here is what fills the logging text that this line prints.
                Log.d(TAG, "Send wo details message after error: " + msg.getRequest().getXmlForLogging());
                _context.getMessageManager().sendMessage(msg);
            } else {
                Log.d(TAG, "Skip wo details message after error for new WO");
            }
        }
    }

    public void setBinaryResponse(byte[] data) {
        if (data != null) {
            Log.i(TAG, "Got response binary data of size " + data.length);
        }
    }

    public final void setContext(MibetroContext context) {
        _context = context;
    }

    /**
     * Defaults to requiring a secure connection; subclasses may return false.
     */
    public boolean shouldForceSecure() {
        return true;
    }
}
