/*
 * Stores one configured work-order list or details layout: which fields show in the list, preview
 * and details areas, and how the list is sorted. The area strings are kept raw as comma-separated
 * text. The list and preview getters parse them into Field arrays afresh on each call.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.wo.Field;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ConfigElement extends StaticData {
    public static final int LIST_EMERGENCY = 1;
    public static final int LIST_REJECTED = 5;
    public static final int LIST_APPOINTMENTS = 2;
    public static final int LIST_NEW = 3;
    public static final int LIST_OPEN = 4;
    public static final int LIST_COMPLETED = 6;
    public static final int LIST_ON_HOLD = 7;
    public static final int WO_DETAILS_PRIMARY = 8;
    public static final int LIST_SECONDARY_WORK = 9;
    public static final int WO_DETAILS_SECONDARY = 10;

    @DatabaseField
    private int _displayIndex;

    @DatabaseField
    private String _listArea;

    @DatabaseField
    private String _previewArea;

    @DatabaseField
    private String _detailsArea;

    @DatabaseField
    private Field _sortField;

    @DatabaseField
    private int _sortOrder;

    /**
     * Maps each comma-separated piece through Field.fromIdString in order, so "a,b" gives two
     * fields. Pieces are not trimmed. When Tools.isEmpty reports the config empty, it returns an
     * empty array, not null.
     */
    private static Field[] parseWoListConfig(String cfg) {
        if (Tools.isEmpty(cfg)) {
            return new Field[0];
        }
        final String[] fields = cfg.split(",");
        final Field[] res = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            res[i] = Field.fromIdString(fields[i]);
        }
        return res;
    }

    public String[] getDetailsAreaFields() {
        // Unlike the list and preview getters, this returns null rather than an empty array for an
        // empty value. It also leaves the pieces as raw strings instead of mapping them to Field.
        return Tools.isEmpty(_detailsArea) ? null : _detailsArea.split(",");
    }

    public int getDisplayIndex() {
        return _displayIndex;
    }

    public Field[] getListAreaFields() {
        return parseWoListConfig(_listArea);
    }

    public Field[] getPreviewAreaFields() {
        return parseWoListConfig(_previewArea);
    }

    public Field getSortField() {
        return _sortField;
    }

    public int getSortOrder() {
        return _sortOrder;
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        // -1 is the fallback when attribute i is absent; the sort order below uses -1 the same
        // way.
        _displayIndex = elem.getIntAttribute("i", -1);
        _listArea = Tools.nvl(elem.getAttributeValue("l"));
        _previewArea = Tools.nvl(elem.getAttributeValue("p"));
        final String sortField = elem.getAttributeValue("s");
        // A missing or empty s falls back to Field.NUMBER. Otherwise the text must be a decimal
        // integer, or Integer.parseInt throws NumberFormatException.
        _sortField = Tools.isEmpty(sortField) ? Field.NUMBER : Field.fromInt(Integer.parseInt(sortField));
        _sortOrder = elem.getIntAttribute("so", -1);
        _detailsArea = Tools.nvl(elem.getAttributeValue("e"));

    }
}
