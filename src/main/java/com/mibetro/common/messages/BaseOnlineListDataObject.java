/*
 * Holds a server id and a display name for one list entry, filled from an XML element, written to
 * or read from a parcel, and compared by server id alone. parseFromXml looks up its attributes
 * through two getters, so a subclass can change the attribute names without changing the parsing.
 */
package com.mibetro.common.messages;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class BaseOnlineListDataObject implements OnlineListDataObject, MibetroParcelable, Displayable {

    private int _serverId;
    private String _displayableName;

    public BaseOnlineListDataObject() {
    }

    public BaseOnlineListDataObject(int serverId, String displayableName) {
        _serverId = serverId;
        _displayableName = displayableName;
    }

    public String getDisplayableName() {
        return _displayableName;
    }

    /**
     * Attribute name that parseFromXml reads the display name from; override to read a different
     * attribute.
     */
    public String getDisplayableNameAttribute() {
        return "d";
    }

    public String getIdAttribute() {
        return "id";
    }

    public int getServerId() {
        return _serverId;
    }

    public void parseFromXml(XmlResponseElement e) {
        _serverId = e.getIntAttribute(getIdAttribute());
        _displayableName = e.getAttributeValue(getDisplayableNameAttribute());
    }

    public void setDisplayableName(String displayableName) {
        _displayableName = displayableName;
    }

    public void setServerId(int serverId) {
        _serverId = serverId;
    }

    public void writeToParcel(ParcelWriter out) {
        out.writeInt(_serverId);
        out.writeString(_displayableName);
    }

    /**
     * Must read fields in the exact order writeToParcel writes them: id first, then name.
     */
    public BaseOnlineListDataObject(ParcelReader in) {
        _serverId = in.readInt();
        _displayableName = in.readString();
    }

    /**
     * Two entries are equal whenever class and server id match, even if their display names
     * differ.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseOnlineListDataObject that = (BaseOnlineListDataObject) o;

        if (_serverId != that._serverId) return false;

        return true;
    }

    /**
     * Uses the server id so hashing agrees with equals.
     */
    public int hashCode() {
        return _serverId;
    }
}
