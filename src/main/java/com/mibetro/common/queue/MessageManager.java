/*
 * Background service that keeps outgoing messages as RawMessage rows in a database queue and sends
 * them one at a time, oldest ID first, while the client is logged in. Online messages wait until
 * the queue is drained and are then sent directly without being stored. Offline failures raise a
 * shared counter that lengthens the loop's sleep between attempts, and any attempt that does not
 * end offline resets it. When a message fails on the server or in processing, queued messages tied
 * to the same work order are deleted. Login failures are recorded so that waiting online senders
 * stop.
 */
package com.mibetro.common.queue;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.ErrorReporter;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.JCServiceException;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.jcservice.RequestsSequence;
import com.mibetro.common.jcservice.ServerResponseWrapper;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.persistence.DeleteBuilder;
import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.common.persistence.Where;
import com.mibetro.common.services.BaseBackgroundLoopingService;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;
import com.mibetro.jcservice.Client;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.queue.ServerFailureException;

import java.util.List;

public class MessageManager extends BaseBackgroundLoopingService<MibetroContext> implements IMessageManagerEx {

    /**
     * Retry delays in seconds, indexed by the offline failure count; capped at the last value
     */
    private static final int[] OFFLINE_INTERVALS = {
            0,
            1,
            2,
            3,
            4,
            5,
            7,
            10,
            15,
            20,
            30,
            45,
            60,
            90,
            120,
            150,
            200,
            300};
    /**
     * Set on any login failure and read by online senders polling from other threads; this class
     * never clears it.
     */
    private volatile LoginFailureException _loginFailureException = null;
    /**
     * True while sendMessageOnline waits for the queue to drain.
     */
    private volatile boolean _hasMessageWaitingForQueue = false;

    /**
     * Guarded by _offlineLock together with _lastOfflineException, because senders poll these
     * values while the loop updates them.
     */
    private int _offlineCounter = 0;
    private OfflineException _lastOfflineException = null;
    private final Object _offlineLock = new Object();

    public MessageManager(MibetroContext context, Context appContext) {
        super(context, appContext);
    }

    private void _logError(Exception e, Message message) {
        // Each step guards against a null message or a failing getter, so the original error is
        // still logged.
        String messageClassName = (message != null) ? message.getClass().toString() : "null";
        String messageXml = "null";
        try {
            messageXml = (message != null) ? message.getXmlForLogging() : messageXml;
        } catch (RuntimeException e1) {
            Log.e(TAG, "Failed to getXmlForLogging for " + messageClassName, e1);
            messageXml = "error";
        }
        Log.e(TAG, "Unexpected error for '" + messageClassName + "', request '" + messageXml + "'", e);
    }

    private void handleLoginException(LoginFailureException e) {
        // Stored before the dialog is added, so waiting online senders see it on their next poll.
        _loginFailureException = e;
        getContext().getBackgroundDialogService().addLogoutError(e);
    }

    /**
     * Remove queued messages that depend on the failed message's work order
     */
    private void deleteDependedMessages(Message failedMessage) {
        if (failedMessage == null) {
            Log.e(TAG, "deleteDependedMessages: failedMessage is null)");
            return;
        }
        StorageId woStorageId = failedMessage.getDependentWOStorageId();
        // Messages with no work order leave the queue untouched.
        if (woStorageId != null) {
            deleteDependentMessages(woStorageId);
        }
    }

    private void deleteDependentMessages(StorageId woStorageId) {
        DeleteBuilder deleteBuilder = getDBHelper().deleteBuilder(RawMessage.class);
        Where where = deleteBuilder.where();
        // The work order is looked up so that rows stored under either of its IDs are matched.
        // Without a known work order, only the column that matches the kind of ID in the storage
        // ID is checked.
        ConcurrencyObject wo = getContext().getWorkOrderManager().getAnyWOByStorageId(woStorageId);
        if (wo != null) {
            // first delete by local ID
            where.eq("dependWOLocalId", wo.getLocalId());
            Log.i(TAG, "Clearing messages by local ID " + wo.getLocalId());
            // A work order created on the server may also have rows under its server ID; the two
            // conditions are joined with or.
            if (wo.isCreatedOnServer()) {
                where.or().eq("dependWOServerId", wo.getServerId());
                Log.i(TAG, "Clearing messages by server ID " + wo.getServerId());
            }
        } else {
            where.eq(woStorageId.isLocalId() ? "dependWOLocalId" : "dependWOServerId",
                    woStorageId.getId());
            Log.i(TAG, "Clearing messages by storage ID " + woStorageId);
        }
        int deleted = deleteBuilder.delete();
        Log.d(TAG, "Removed " + deleted + " failed and depended messages from Queue");
    }

    public List<Integer> getDependedIDs() {
        // Returns the work order local ID column of every queued row, with no filtering.
        return getDBHelper().queryBuilder(RawMessage.class).queryForSpecificIntColumn("dependWOLocalId");
    }

    public boolean isEmpty() {
        // Empty means the oldest-first query returns no row.
        return next() == null;
    }

    public int getOfflineCounter() {
        synchronized (_offlineLock) {
            return _offlineCounter;
        }
    }

    @Override
    public long getSleepInterval() {
        // 10 minutes sleep when not logged in.
        if (!getContext().getClient().isLoggedIn()) {
            return 10 * 60 * 1000;
        }
        // Example: after 7 offline failures the index is 7, giving 10 seconds; from 17 failures
        // on, the last entry caps it at 300 seconds, and the result is in milliseconds.
        return OFFLINE_INTERVALS[Math.min(getOfflineCounter(), OFFLINE_INTERVALS.length - 1)] * 1000;
    }

    private void incrementOfflineDelay(OfflineException e) {
        synchronized (_offlineLock) {
            // Each offline failure moves one step further along the delay table.
            _offlineCounter++;
            // Kept so waiting online senders can rethrow the actual offline cause.
            _lastOfflineException = e;
        }
    }

    private void resetOfflineDelayAfterSuccess() {
        Log.i(TAG, "resetOfflineDelayAfterSuccess " + _offlineCounter);
        synchronized (_offlineLock) {
            _offlineCounter = 0;
            _lastOfflineException = null;
        }
    }

    private void showError(String title, String description) {
        getContext().getBackgroundDialogService().addError(title, description);
    }

    public void sendMessage(OfflineMessage message) {
        message.setContext(getContext());
        // Stored first, then the loop is woken so it can pick the row up without waiting out its
        // sleep.
        getDBHelper().getDaoWrapper(RawMessage.class).create(new RawMessage(message));
        Log.i(TAG, "Put message " + message + " into queue.");
        wakeUp(); // wake myself up
    }

    public void sendMessageOnline(com.mibetro.common.queue.Message message) throws ServerFailureException, LoginFailureException, OfflineException {
        // first, block until we have empty queue
        if (!isAlive()) {
            // we are not started yet and, hence, we don't have queue processing.
            Log.i(TAG, "Send message " + message + " directly because HttpQueue is not started yet.");
        } else {
            // Lets other code see that an online sender is waiting on the queue.
            _hasMessageWaitingForQueue = true;
            try {
                // calc timeout assuming each message is 1 minute long
                int queueSize = (int) size();
                // Example: with 3 queued messages the timeout is 3*60000+61000 = 241000 ms, which
                // is 482 polls of 500 ms; above 5 messages it stays at 361000 ms.
                long timeout = (Math.min(5, queueSize) * 60000) + 61000;
                Log.d(TAG, "sendMessageOnline waits for queue of size " + queueSize + " for " + timeout);
                long secondsTimeout = timeout / 1000;
                long blocks = timeout / 500;
                long counter = 0;
                int lastOfflineCounter = getOfflineCounter();
                while (!isEmpty()) {
                    // do not block forever
                    // check if client still alive
                    if (_loginFailureException != null) {
                        // A login failure ends the wait at once instead of waiting for the
                        // timeout.
                        throw _loginFailureException;
                    }
                    getContext().getClient().throwIfKnownOffline();
                    int newOfflineCounter = getOfflineCounter();
                    // bump offline counter
                    if (newOfflineCounter > lastOfflineCounter) {
                        // Any new offline failure since the wait began aborts it with the recorded
                        // cause.
                        OfflineException lastOfflineException = _lastOfflineException;
                        if (lastOfflineException == null) {
                            Log.e(TAG, "newOfflineCounter > lastOfflineCounter while _lastOfflineException is null. Throw fake offline exception.");
                            throw Client.createDefaultOfflineException();
                        }
                        throw lastOfflineException;
                    }
                    // The baseline follows the counter down when a success resets it, so a later
                    // single failure is still noticed.
                    lastOfflineCounter = Math.min(lastOfflineCounter, newOfflineCounter);

                    // Nudges the loop so it keeps draining while this thread polls.
                    wakeUp();
                    counter++;
                    if (counter >= blocks) {
                        throw new OfflineException("Online request timed out: " + secondsTimeout + " seconds");
                    }
                    Tools.sleep(500);
                }
            } finally {
                // Cleared whether the wait ended normally or by an exception.
                _hasMessageWaitingForQueue = false;
            }
        }
        // queue is empty or not processed; send directly without storing it into the DB queue
        sendDirectMessage(message, RequestsSequence.OnlineMessages);
    }

    /**
     * Catches every exception and logs it at debug level, for callers that only need one attempt.
     */
    public void sendSingleMessage() {
        try {
            sendSingleMessageAndThrow();
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    public void sendSingleMessageAndThrow() throws ServerFailureException, LoginFailureException, OfflineException, RuntimeException {
        // Read before the login check; when the client is not logged in, nothing is sent and the
        // row stays queued.
        RawMessage next = next();
        if (!getContext().getClient().isLoggedIn()) {
            Log.i(TAG, "Skip sendSingleMessageAndThrow because client is not logged in.");
            return;
        }
        if (next == null) {
            Log.i(TAG, "Skip sendSingleMessageAndThrow because rawMessage is null.");
            return;
        }
        Message message = null;
        Log.d(TAG, "sending " + next);
        // removed from the queue unless sending failed due to being offline or login failure
        boolean remove = true;
        try {
            message = next.deserializeMessage();
            processMessage(message, RequestsSequence.OfflineQueue);
        } catch (final OfflineException e) {
            // The row stays queued so it is retried after the offline delay.
            remove = false;
            throw e;
        } catch (final LoginFailureException e) {
            // not remove
            remove = false;
            throw e;
        } catch (final ServerFailureException e) {
            String errorDescription = message.getErrorDescription(e);
            // A null description suppresses the dialog; the exception is still rethrown.
            if (errorDescription != null) {
                showError(e.getShortCodeDescription(), Tools.nvl(errorDescription));
            }
            throw e;
        } catch(final RuntimeException e) {
            Log.d(TAG, "Runtime exception in HttpQueue", e);
            showError("Error in HttpQueue", "Error in HttpQueue:\n" + e);
            throw e;
        } finally {
            // Server failures and runtime errors also remove the row, so the same message is not
            // sent again.
            if (remove) {
                remove(next);
            }
        }
    }

    public void processMessage(Message message, RequestsSequence sequenceType) throws ServerFailureException, LoginFailureException, OfflineException {
        // Marks an offline outcome so the finally block keeps the counter raised.
        boolean offline = false;
        try {
            message.setContext(getContext());
            XmlRequest request = message.getRequest();
            // The secure flag comes from the message, so a batch forces a secure connection only
            // if one of its children does.
            ServerResponseWrapper result = getContext().getClient().sendRequest(request, sequenceType, message.shouldForceSecure());
            message.setBinaryResponse(result.binaryResponse);
            message.handleResponse(result.xmlResponse);
        } catch (OfflineException e) {
            Log.e(TAG, "OfflineException happened", e);
            // Raises the counter that getSleepInterval and waiting online senders read.
            incrementOfflineDelay(e);
            offline = true;
            // increment error count
            new ErrorReporter(getAppContext()).incrementOfflineExceptionsCount();
            throw e;
        } catch (LoginFailureException e) {
            Log.e(TAG, "LoginFailureException happened", e);
            handleLoginException(e);
            throw e;
        } catch (ServerFailureException e) {
            _logError(e, message);
            // Queued messages for the same work order are dropped before the message handles the
            // error itself.
            deleteDependedMessages(message);
            message.handleError(e);
            throw e;
        } catch (JCServiceException e) {
            _logError(e, message);
            deleteDependedMessages(message);
            // Attaches the failed message to the exception before it propagates.
            e.setMibetroMessage(message);
            throw e;
        } catch (RuntimeException e) {
            _logError(e, message);
            deleteDependedMessages(message);
            throw e;
        } finally {
            if (!offline) {
                // Any outcome other than offline, including login and server failures, resets the
                // delay to zero.
                resetOfflineDelayAfterSuccess();
            }
        }
    }

    public void sendWholeQueueBeforeStart() throws LoginFailureException, OfflineException {
        // Counts attempts, not successes.
        long counter = 0;
        long startSize = size();
        Log.i(TAG, "Sending queue of size " + startSize);
        // Example: with 3 stored messages, seven attempts are allowed and the guard throws before
        // an eighth; an already empty queue skips the loop.
        while (!isEmpty()) {
            // avoid endless loop
            if (counter > 2 * startSize) {
                Log.e(TAG, "Strangely failed to sendWholeQueueBeforeStart in  " + (counter + 1) + " iterations");
                throw new RuntimeException("Failed to send stored queue. Please Reset Database. Some of your recent changes might be lost.");
            }
            try {
                sendSingleMessageAndThrow();
            } catch (ServerFailureException e) {
                // The failed row was already removed by sendSingleMessageAndThrow, so the loop
                // moves on; offline and login failures propagate and stop it.
                Log.d(TAG, "Sending unsent data:" + e);
                // keep it
            }
            counter++;
        }
    }

    /**
     * Goes straight to processMessage without touching the queue or waiting for it.
     */
    @Override
    public void sendDirectMessage(Message message, RequestsSequence sequenceType) throws ServerFailureException, LoginFailureException, OfflineException {
        processMessage(message, sequenceType);
    }

    public long size() {
        return getDBHelper().queryBuilder(RawMessage.class).queryForCountAll();
    }

    public RawMessage next() {
        QueryBuilder queryBuilder = getDBHelper().queryBuilder(RawMessage.class);
        // Ascending ID order makes the queue first in, first out.
        queryBuilder.orderBy("id", true);
        return (RawMessage) queryBuilder.queryForFirst();
    }

    public void remove(RawMessage message) {
        getDBHelper().getDaoWrapper(RawMessage.class).delete(message);
    }

    public boolean hasMessageWaitingForQueue() {
        return _hasMessageWaitingForQueue;
    }
}
