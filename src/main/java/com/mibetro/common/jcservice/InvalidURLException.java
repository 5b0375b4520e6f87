/*
 * Adds the rejected URL text to the unchecked JCServiceException so callers can show or log it.
 */
package com.mibetro.common.jcservice;

public class InvalidURLException extends JCServiceException {
    private final String _url;

    public InvalidURLException(String msg, String url) {
        super(msg);
        _url = url;
    }

    public String getUrl() {
        return _url;
    }
}
