/*
 * Equipment attribute definition parsed from server XML: a typed value or pick list, whether it is
 * required, and the model ids it applies to. Values and type are parsed the same way as in
 * BasicCustomFieldMetaData.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

@DatabaseTable
public class EquipmentAttribute extends StaticData {

    @DatabaseField
    private CustomFieldType _type;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] _values;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] _modelIds;

    @DatabaseField
    private boolean _required;

    public int[] getModelIds() {
        return _modelIds;
    }

    public CustomFieldType getType() {
        return _type;
    }

    public String[] getValues() {
        return _values;
    }

    public boolean isRequired() {
        return _required;
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        String values = elem.getAttributeValue("v");
        _values = values == null ? new String[0] : values.split("\\|");
        final int type = elem.getIntAttribute("t");
        // A non-empty v forces PICK_LIST. Otherwise t goes through fromInt, which throws for
        // unknown codes.
        _type = _values.length == 0 ? CustomFieldType.fromInt(type) : CustomFieldType.PICK_LIST;
        final String models = elem.getAttributeValue("xm");
        if (!Tools.isEmpty(models)) {
            final String[] split = models.split(",");
            final int[] res = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                // Each piece must be a bare integer. An empty piece from "7,,3" or a spaced one
                // from "7, 3" makes Integer.parseInt throw.
                res[i] = Integer.parseInt(split[i]);
            }
            // Sorted ascending, e.g. "7,3" becomes [3, 7], which Arrays.binarySearch on
            // getModelIds requires.
            Arrays.sort(res);
            _modelIds = res;
        } else {
            // After updateFromXml, getModelIds returns an empty array rather than null when xm is
            // missing or empty.
            _modelIds = new int[0];
        }
        _required = elem.getBoolAttribute("r");
    }
}
