package com.mibetro.common.jcservice;

import com.mibetro.common.queue.Message;

/**
 * Unchecked, so callers need not declare it. The attached Message stays null until
 * setMibetroMessage is called.
 */
public class JCServiceException extends RuntimeException {
    public JCServiceException(String message) {
        super(message);
    }

    private Message _message;

    public Message getMibetroMessage() {
        return _message;
    }

    public void setMibetroMessage(Message message) {
        _message = message;
    }

    public JCServiceException(Exception ex) {
        super(ex);
    }

}
