/*
 * Repair code read from server XML, with a parent id taken from attribute p and stored in the
 * parentId column.
 */
package com.mibetro.staticdata;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RepairCode extends StaticData {

    public static final String PARENT_ID_FIELD = "parentId";

    @DatabaseField(columnName = PARENT_ID_FIELD)
    private int _parentId;

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        _parentId = elem.getIntAttribute("p");
    }
}
