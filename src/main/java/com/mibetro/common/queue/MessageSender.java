/*
 * Contract for sending one message online, reporting server, login or offline failures to the
 * caller.
 */
package com.mibetro.common.queue;

import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.queue.ServerFailureException;

public interface MessageSender {

    void sendMessageOnline(Message message) throws ServerFailureException, LoginFailureException, OfflineException;
}
