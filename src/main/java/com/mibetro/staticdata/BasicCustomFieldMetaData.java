/*
 * Shared base for custom-field definitions. It parses type, allowed values, maximum length and
 * display order from a server XML element, and each subclass names its owner kind through
 * getParentType.
 */
package com.mibetro.staticdata;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public abstract class BasicCustomFieldMetaData extends StaticData {

    public static final String ORDER_FIELD = "order";

    @DatabaseField
    private CustomFieldType _type;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] _values;

    @DatabaseField
    private int _maxLength;

    @DatabaseField(columnName = ORDER_FIELD)
    private int _order;

    public int getMaxLength() {
        return _maxLength;
    }

    public int getOrder() {
        return _order;
    }

    public CustomFieldType getType() {
        return _type;
    }

    public String[] getValues() {
        return _values;
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        _maxLength = elem.getIntAttribute("l", 0);
        String values = elem.getAttributeValue("v");
        // The split pattern escapes the pipe because a bare | is a regex alternation; e.g. v="A|B"
        // yields [A, B].
        _values = values == null ? new String[0] : values.split("\\|");
        final int type = elem.getIntAttribute("t");
        // Any non-empty value list forces PICK_LIST whatever attribute t holds. Only with no
        // values is t passed to fromInt, which throws for unknown codes.
        _type = _values.length == 0 ? CustomFieldType.fromInt(type) : CustomFieldType.PICK_LIST;
        _order = elem.getIntAttribute("o");
    }

    public abstract CustomFieldParentType getParentType();
}
