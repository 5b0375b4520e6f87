/*
 * Checked exception whose detail message, optionally wrapping a cause, is the text that
 * getFriendlyMessage returns for display.
 */
package com.mibetro.common;

public class UserFriendlyException extends Exception {
    public UserFriendlyException(String detailMessage) {
        super(detailMessage);
    }

    public UserFriendlyException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public String getFriendlyMessage() {
        return getMessage();
    }
}
