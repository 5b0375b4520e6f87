/*
 * Pairs a display name with a string value and serializes both through the parcel interface.
 * getDisplayableName shows the name and getValue returns the value.
 */
package com.mibetro.common.utils;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class NameValue implements MibetroParcelable, Displayable {
    public NameValue(String name, String value) {
        _name = name;
        _value = value;
    }

    /**
     * Reads the value before the name, mirroring writeToParcel; both sides must keep this same
     * order or the fields come back swapped.
     */
    private NameValue(ParcelReader reader) {
        _value = reader.readString();
        _name = reader.readString();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeString(_value);
        writer.writeString(_name);
    }

    String _name;
    String _value;

    public String getValue() {
        return _value;
    }

    @Override
    public String getDisplayableName() {
        return _name;
    }
}
