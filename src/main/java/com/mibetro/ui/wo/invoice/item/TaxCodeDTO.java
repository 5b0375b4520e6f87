/*
 * Immutable snapshot of a tax code's server id, display name and taxable flag. It is built from a
 * TaxCode, from explicit values or from a parcel, and can be written back to a parcel.
 */
package com.mibetro.ui.wo.invoice.item;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.staticdata.TaxCode;

public class TaxCodeDTO implements Displayable, MibetroParcelable {
    private final int _serverId;
    private final String _displayableName;
    private final boolean _isTaxable;

    @Override
    public String getDisplayableName() {
        return _displayableName;
    }

    public int getServerId() {
        return _serverId;
    }

    public boolean isTaxable() {
        return _isTaxable;
    }

    /**
     * Field order here must match the reading constructor: int, then string, then bool. Changing
     * one side alone would misread every later field.
     */
    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeInt(_serverId);
        writer.writeString(_displayableName);
        writer.writeBool(_isTaxable);
    }

    public TaxCodeDTO(TaxCode taxCode) {
        if (taxCode == null) {
            throw new IllegalArgumentException("taxCode is null");
        }
        _serverId = taxCode.getServerId();
        _displayableName = taxCode.getDisplayableName();
        _isTaxable = taxCode.isTaxable();
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them.
     */
    private TaxCodeDTO(ParcelReader reader) {
        _serverId = reader.readInt();
        _displayableName = reader.readString();
        _isTaxable = reader.readBool();
    }

    public TaxCodeDTO(int serverId, boolean isTaxable, String displayableName) {
        _serverId = serverId;
        _displayableName = displayableName;
        _isTaxable = isTaxable;
    }
    
}
