/*
 * Lists the selectable server targets, each supplying its display title through Displayable.
 */
package com.mibetro.ui.settings;

import com.mibetro.common.Displayable;

public enum ServerType implements Displayable {
    PRODUCTION("Production"),
    QA("QA");

    private final String _title;

    ServerType(String title) {
        this._title = title;
    }

    @Override
    public String getDisplayableName() {
        return _title;
    }
}
