/*
 * Unchecked exception carrying an error text, returned by getError and used as the message.
 */
package com.mibetro.jcservice;

public class ClientException extends RuntimeException {
    private String _error;

    public ClientException(String error) {
        super(error);
        _error = error;
    }

    public String getError() {
        return _error;
    }
}
