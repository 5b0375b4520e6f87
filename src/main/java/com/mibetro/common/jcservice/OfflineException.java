/*
 * Checked exception for failed or unusable server exchanges that also records whether its message
 * is meant for the user. The constructors that take a message set that flag; the no-argument and
 * cause-only constructors leave it false, so getGuiMessage returns the default text instead of the
 * cause's message.
 */
package com.mibetro.common.jcservice;

public class OfflineException extends Exception {
    public final String DEFAULT_OFFLINE_MESSAGE = "We were unable to establish a connection. Please verify that you are in coverage.";
    private final boolean _hasCustomMessage;

    public OfflineException() {
        _hasCustomMessage = false;
    }

    public OfflineException(String message) {
        super(message);
        _hasCustomMessage = true;
    }

    public OfflineException(String message, Throwable cause) {
        super(message, cause);
        _hasCustomMessage = true;
    }

    public OfflineException(Exception ex) {
        super(ex);
        _hasCustomMessage = false;
    }

    public String getGuiMessage() {
        return getGuiMessage(DEFAULT_OFFLINE_MESSAGE);
    }

    public boolean hasCustomMessage() {
        return _hasCustomMessage;
    }

    public String getGuiMessage(String defaultMessage) {
        return _hasCustomMessage ? getMessage() : defaultMessage;
    }

}
