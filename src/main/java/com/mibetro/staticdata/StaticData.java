/*
 * Holds the fields that every stored server entity shares: server id, display name and removed
 * flag. The server id is also the ORMLite primary key. Each subclass here extends updateFromXml
 * and writeToParcel by calling the super version first. Each parcel constructor here also calls
 * the ParcelReader constructor first, so the base fields always lead the parcel stream.
 */
package com.mibetro.staticdata;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base class for all classes that represent entities which ids are stored on the server.
 */
public class StaticData implements Serializable {
    public static final String SERVER_ID_FIELD = "serverId";
    public static final String DISPLAYABLE_NAME_FIELD = "displayableName";
    public static final String REMOVED_FIELD = "removed";

    @DatabaseField(columnName = DISPLAYABLE_NAME_FIELD)
    private String _displayableName;

    /**
     * Primary key. The no-arg constructor leaves it 0 until updateFromXml or setServerId sets it,
     * so two unparsed items share id 0.
     */
    @DatabaseField(id = true, columnName = SERVER_ID_FIELD)
    private int _serverId;

    @DatabaseField(columnName = REMOVED_FIELD)
    private boolean _removed;

    public String getDisplayableName() {
        return _displayableName;
    }

    public int getServerId() {
        return _serverId;
    }

    public void setDisplayableName(String displayableName) {
        _displayableName = displayableName;
    }

    public void setServerId(int serverId) {
        _serverId = serverId;
    }

    @Override
    public String toString() {
        return "{" + this.getClass().getSimpleName() + ", id=" + _serverId + ", '" + _displayableName + "', "
                + _removed + "}";
    }

    /**
     * Subclasses call this first and then read their own attributes from the same element.
     */
    public void updateFromXml(XmlResponseElement elem) {
        _serverId = elem.getIntAttribute("id");
        _displayableName = elem.getAttributeValue("d");
        _removed = elem.getBoolAttribute("ir");
    }

    /**
     * Writes int, string and boolean in this order. The ParcelReader constructor below must read
     * them in the same order.
     */
    public void writeToParcel(ParcelWriter parcelWriter) {
        parcelWriter.writeInt(_serverId);
        parcelWriter.writeString(_displayableName);
        parcelWriter.writeBool(_removed);
    }

    public StaticData(ParcelReader parcelReader) {
        _serverId = parcelReader.readInt();
        _displayableName = parcelReader.readString();
        _removed = parcelReader.readBool();
    }

    public StaticData() {
    }
}
