/*
 * Models a tax item as static data that is stored through ORMLite, filled from a server XML
 * element and passed through a parcel. A rate, a rate index and a default flag extend the
 * inherited StaticData state, and the display name appends the rate as a percentage. Items built
 * by the factories set only server id, name, rate and index, so their default flag stays false.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

@DatabaseTable
public class TaxItem extends StaticData implements Displayable, MibetroParcelable {
    /**
     * No-argument constructor, which ORMLite needs to build objects from rows read out of the
     * table.
     */
    public TaxItem() {
    }

    /**
     * Builds an item under a fixed placeholder name instead of a name supplied by the caller.
     */
    public static TaxItem createNonLocalItem(final int serverId, final BigDecimal rate, final int rateIndex) {
        return createTaxItem(serverId, "Not local tax item/group", rate, rateIndex);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static TaxItem createTaxItem(final int serverId, final String displayableName,
                                        final BigDecimal rate, final int rateIndex) {
        return new TaxItem(serverId, displayableName, rate, rateIndex);
    }

    @Override
    public String getDisplayableName() {
        // Example: name State and rate 8.25 give State - 8.25%; toPlainString keeps a value such
        // as 1E+1 printing as 10 rather than in exponent form.
        return super.getDisplayableName() + " - " + getRate().toPlainString() + "%";
    }

    public BigDecimal getRate() {
        return _rate;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public int getRateIndex() {
        return _rateIndex;
    }

    @Override
    public void updateFromXml(final XmlResponseElement elem) {
        super.updateFromXml(elem);
        _rate = elem.getDecimalAttribute("q");
        _rateIndex = elem.getIntAttribute("r");
        _isDefault = elem.getBoolAttribute("f");
    }

    @Override
    public void writeToParcel(final ParcelWriter parcelWriter) {
        // Fields are written after the superclass state in the order rate, index, flag; the
        // ParcelReader constructor must read them back in that same order.
        super.writeToParcel(parcelWriter);
        parcelWriter.writeSerializable(_rate);
        parcelWriter.writeInt(_rateIndex);
        parcelWriter.writeBool(_isDefault);
    }

    private TaxItem(final int serverId, final String displayableName,
                    final BigDecimal rate, final int rateIndex) {
        setServerId(serverId);
        setDisplayableName(displayableName);
        _rate = rate;
        _rateIndex = rateIndex;
    }

    @DatabaseField
    public BigDecimal _rate;

    @DatabaseField
    public int _rateIndex;

    @DatabaseField(columnName = TaxItem.IS_DEFAULT_FIELD)
    public boolean _isDefault;

    public static final String IS_DEFAULT_FIELD = "isDefault";

    private TaxItem(final ParcelReader parcelReader) {
        super(parcelReader);
        _rate = (BigDecimal)parcelReader.readSerializable();
        _rateIndex = parcelReader.readInt();
        _isDefault = parcelReader.readBool();
    }
}
