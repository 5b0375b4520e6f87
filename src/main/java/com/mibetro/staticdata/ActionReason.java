/*
 * Static-data entry for an action reason. It is stored as an ORMLite table row, filled from a
 * server XML element and copied through the project's parcel format. It adds a single-character
 * action id and a public flag to the id, name and removed fields shared through StaticData. A
 * placeholder instance is built once when the class loads.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ActionReason extends StaticData implements Displayable, MibetroParcelable {

    public static final String IS_PUBLIC_FIELD = "isPublic";
    public static final String ACTION_ID_FIELD = "actionId";

    public static final int NEED_ATTN_REJECTED = 8;

    /**
     * Builds the shared placeholder with action id 'a', marked public; its server id stays 0 and
     * its name stays null.
     */
    private static ActionReason createFakeEmptyReason() {
        ActionReason res = new ActionReason();
        res._actionId = 'a';
        res._isPublic = true;
        return res;
    }

    public static final ActionReason FAKE_EMPTY_REASON = createFakeEmptyReason();

    @DatabaseField(columnName = ACTION_ID_FIELD)
    private char _actionId;

    @DatabaseField(columnName = IS_PUBLIC_FIELD)
    private boolean _isPublic;

    public ActionReason() {
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        // Keeps only the first character of attribute a, so any longer value is cut to one char.
        _actionId = elem.getAttributeValue("a").charAt(0);
        _isPublic = elem.getBoolAttribute("p");
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeChar(_actionId);
        parcelWriter.writeBool(_isPublic);
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields, then the char, then the
     * boolean. Changing either side alone misaligns the stream.
     */
    private ActionReason(ParcelReader parcelReader) {
        super(parcelReader);
        _actionId = parcelReader.readChar();
        _isPublic = parcelReader.readBool();
    }
}
