/*
 * Lists the two request modes, each with a one-character XML code. parseFromXmlString finds the
 * mode whose code equals the given string and throws on anything else.
 */
package com.mibetro.common.queue;

public enum RequestMode {

    Full("f"),
    ChangesOnly("c"); // i.e. delta

    private final String _modeChar;

    RequestMode(String modeChar) {
        _modeChar = modeChar;
    }

    public static RequestMode parseFromXmlString(String modeChar) {
        for (RequestMode item : values()) {
            if (item.getXmlModeChar().equals(modeChar)) {
                return item;
            }
        }
        // An unknown or null code throws here, since equals(null) is false for every mode; there
        // is no fallback mode.
        throw new IllegalStateException("Unexpected @rm value '" + modeChar + "'");
    }

    public String getXmlModeChar() {
        return _modeChar;
    }

    public boolean isFull() {
        return this == Full;
    }
}
