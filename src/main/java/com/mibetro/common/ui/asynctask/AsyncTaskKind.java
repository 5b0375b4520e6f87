/*
 * Kinds of task, each holding the progress text a task of that kind starts with.
 */
package com.mibetro.common.ui.asynctask;

public enum AsyncTaskKind {
    LOAD("Loading ..."),
    DOWNLOAD("Downloading ..."),
    SAVE("Processing ...");

    private final String _uiText;

    private AsyncTaskKind(String uiText) {
        _uiText = uiText;
    }

    public String getUiText() {
        return _uiText;
    }
}
