/*
 * Extends the message manager contract with a way to send a message at once under a chosen request
 * sequence, reporting server, login and offline failures to the caller.
 */
package com.mibetro.common.queue;

import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.jcservice.RequestsSequence;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.queue.ServerFailureException;

public interface IMessageManagerEx extends IMessageManager {

    void sendDirectMessage(Message message, RequestsSequence sequenceType) throws ServerFailureException, LoginFailureException, OfflineException;
}
