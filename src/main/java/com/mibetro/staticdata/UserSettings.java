/*
 * Stores user settings as ORMLite static data, adding a class id read from the xcl attribute of
 * the server XML.
 */
package com.mibetro.staticdata;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class represents user settings.
 */
@DatabaseTable
public class UserSettings extends StaticData {
    public int getClassId() {
        return _classId;
    }

    @Override
    public void updateFromXml(final XmlResponseElement elem) {
        super.updateFromXml(elem);
        _classId = elem.getIntAttribute("xcl");
    }

    @DatabaseField
    private int _classId;
}
