/*
 * Stores a work item disposition with an integer state parsed from the server XML.
 */
package com.mibetro.staticdata;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WoItemDisposition extends StaticData {

    public boolean isCanceled() {
        return _state == 2;
    }

    public boolean isCompleted() {
        return _state == 1;
    }

    /**
     * State 1 is completed and 2 is canceled; any other value, including the fallback 0 used when
     * c is absent, is not terminal.
     */
    public boolean isTerminal() {
        return isCompleted() || isCanceled();
    }

    @Override
    public void updateFromXml(final XmlResponseElement elem) {
        super.updateFromXml(elem);
        _state = elem.getIntAttribute("c", 0);
    }

    @DatabaseField
    private int _state;
}
