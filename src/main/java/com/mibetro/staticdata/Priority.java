/*
 * Work priority read from server XML, with a duration taken from attribute h and copyable through
 * the parcel format. The emergency test depends only on the server id.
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
public class Priority extends StaticData implements Displayable, MibetroParcelable {
    public static final int HIGH_PRIORITY = 1;
    public static final int REGULAR_PRIORITY = 2;
    public static final int LOW_PRIORITY = 3;

    @DatabaseField
    private int _duration;

    public Priority() {
    }

    public int getDuration() {
        return _duration;
    }

    /**
     * Only server id 1 is the emergency priority. The static isEmergencyId applies the same test
     * to a bare id.
     */
    public boolean isEmergency() {
        return HIGH_PRIORITY == getServerId();
    }

    public static boolean isEmergencyId(int id) {
        return HIGH_PRIORITY == id;
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        _duration = elem.getIntAttribute("h");
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeInt(_duration);
    }

    /**
     * Reads the base fields and then the duration, matching the order writeToParcel writes them.
     */
    private Priority(ParcelReader parcelReader) {
        super(parcelReader);
        _duration = parcelReader.readInt();
    }
}
