/*
 * Bundles several messages into one request under the batch tag and splits the server's reply back
 * over them by position. Each child's request is appended in list order, and the n-th child
 * element of the reply goes to the n-th message. Only the first failure is passed to handleError
 * and rethrown. Error texts from all failing children are joined into one description that
 * survives parceling.
 */
package com.mibetro.common.queue;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.JCServiceException;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.jcservice.XsCode;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.queue.ServerFailureException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class GenericBatchMessage<T extends Message> extends BaseMessage {
    public static final String BATCH_TAG = "b";
    /**
     * Order matters: it must match the order of the reply's child elements.
     */
    protected List<T> _messages = new ArrayList<T>();
    /**
     * Empty until a child fails; kept in the parcel so it can still be shown after the batch is
     * restored.
     */
    private String _errorDescription = "";

    public GenericBatchMessage() {
    }

    public GenericBatchMessage(ParcelReader reader) {
        _errorDescription = reader.readString();
    }

    public void addMessage(T message) {
        _messages.add(message);
    }

    public final void fillRequest(XmlRequest request) {
        for (final T message : _messages) {
            // Children need the batch's context before they build their requests.
            message.setContext(getContext());
            try {
                request.addChild(message.getRequest());
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to add XML for message " + message, e);
                // Rethrowing makes the batch's own getRequest fail as well.
                throw e;
            }
        }
    }

    /**
     * Returns the first non-null work order ID in list order, or null for an empty batch or one
     * whose children have no such ID.
     */
    public StorageId getDependentWOStorageId() {
        for (final T message : _messages) {
            message.setContext(getContext());
            StorageId storageId = message.getDependentWOStorageId();
            if (storageId != null) {
                return storageId;
            }
        }
        return null;
    }

    public final String getErrorDescription(ServerFailureException e) {
        return _errorDescription;
    }

    public final String getTagName() {
        return BATCH_TAG;
    }

    public void handleResponse(XmlResponseElement element) throws ServerFailureException {
        element.requireStartTag(BATCH_TAG);
        ServerFailureException serverException = null;
        try {
            // Work orders that already had a failing child in this reply.
            Set<StorageId> errorDependentWOIds = new HashSet<StorageId>();
            Iterator<XmlResponseElement> responseIterator = element.getChildren().iterator();
            Iterator<T> requestIterator = _messages.iterator();
            while (requestIterator.hasNext()) {
                T message = requestIterator.next();
                // Pairs by position; the loop is driven by the request list, not by the reply.
                XmlResponseElement response = responseIterator.next();
                StorageId dependentWOStorageId = message.getDependentWOStorageId();
                // skip messages whose work order already failed in this batch
                if (dependentWOStorageId != null && errorDependentWOIds.contains(dependentWOStorageId)) {
                    // Such children get neither handleResponse nor handleError, and add no error
                    // text.
                    continue;
                }
                ServerFailureException exception = parseMessageXsCode(response);
                if (exception != null) {
                    // only the first failure is handled and rethrown later
                    if (serverException == null) {
                        serverException = exception; // it can be used to rethrow exception later
                        // Example: A and B share one work order and C has another; if A and C
                        // fail, only A gets handleError, B is skipped, and the description holds
                        // A's and C's texts on two lines.
                        message.handleError(exception);
                    }
                    if (dependentWOStorageId != null) {
                        errorDependentWOIds.add(dependentWOStorageId);
                    }
                    String msgErrorDescription = message.getErrorDescription(exception);
                    if (!Tools.isEmpty(msgErrorDescription)) {
                        if (Tools.isEmpty(_errorDescription)) {
                            _errorDescription = msgErrorDescription;
                        } else {
                            _errorDescription += "\n" + msgErrorDescription;
                        }
                    }
                } else {
                    message.handleResponse(response);
                }
            }
        } finally {
            if (serverException != null) {
                // Thrown only after every child has been visited; if another exception escapes the
                // loop after a failure was recorded, this one replaces it.
                throw serverException;
            }
        }
    }

    private static ServerFailureException parseMessageXsCode(XmlResponseElement response) throws JCServiceException {
        XsCode xsCode = response.getXsResult();
        // Both success codes count as success; any other code becomes a failure carrying that
        // code.
        if (xsCode != XsCode.SUCCESS && xsCode != XsCode.SUCCESS_CONTENT_OUT_OF_SYNC) {
            return new ServerFailureException(xsCode);
        }
        return null;
    }

    /**
     * Unlike the single-message default, an empty batch does not force a secure connection.
     */
    public boolean shouldForceSecure() {
        for (final T message : _messages) {
            if (message.shouldForceSecure()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isEmpty() {
        return _messages.size() == 0;
    }

    public void writeToParcel(ParcelWriter writer) {
        // Children are not written here; subclasses write them after this string.
        writer.writeString(_errorDescription);
    }
}
