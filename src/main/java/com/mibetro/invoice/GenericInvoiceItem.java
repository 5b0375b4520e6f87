/*
 * Plain invoice item record delivered in online lists. It is filled from XML by parseFromXml and
 * round-tripped through parcels. Price and quantity travel as plain decimal strings, so they keep
 * their exact scale and digits.
 */
package com.mibetro.invoice;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

import java.math.BigDecimal;

public class GenericInvoiceItem extends BaseOnlineListDataObject {
    public String description;
    /**
     * Price and quantity start at zero, so writeToParcel can call toPlainString on a newly built
     * item.
     */
    public BigDecimal price = new BigDecimal(0);
    public int taxCodeId;
    public BigDecimal quantity = new BigDecimal(0);
    public boolean isTaxable;
    public boolean isGroup;
    public boolean isRateReadOnly;

    public GenericInvoiceItem() {
    }

    /**
     * Reads after the base fields in the order writeToParcel writes them, rebuilding each decimal
     * from its plain string.
     */
    private GenericInvoiceItem(ParcelReader in) {
        super(in);

        description = in.readString();
        price = new BigDecimal(in.readString());
        quantity = new BigDecimal(in.readString());
        taxCodeId = in.readInt();
        isTaxable = in.readBool();
        isGroup = in.readBool();
        isRateReadOnly = in.readBool();

    }

    @Override
    public void parseFromXml(XmlResponseElement item) {
        // If p, q or xx is absent it defaults to zero, and an absent g defaults to false.
        // isRateReadOnly is not read here, so it keeps its current value.
        super.parseFromXml(item);
        description = item.getAttributeValue("s");
        price = item.getDecimalAttribute("p", new BigDecimal(0));
        taxCodeId = item.getIntAttribute("xx", 0);
        isTaxable = item.getBoolAttribute("t");

        quantity = item.getDecimalAttribute("q", new BigDecimal(0));
        isGroup = item.getBoolAttribute("g", false);
    }

    @Override
    public void writeToParcel(ParcelWriter out) {
        super.writeToParcel(out);

        out.writeString(description);
        out.writeString(price.toPlainString());
        out.writeString(quantity.toPlainString());
        out.writeInt(taxCodeId);
        out.writeBool(isTaxable);
        out.writeBool(isGroup);
        out.writeBool(isRateReadOnly);
    }

}
