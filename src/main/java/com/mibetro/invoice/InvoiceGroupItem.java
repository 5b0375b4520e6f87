/*
 * A group invoice item stored in its own table. It always reports the flat-rate category and true
 * for isGroup. It adds one flag, whether to print the group with its child items. The flag comes
 * from XML attribute p and is appended to the parcel after the base fields.
 */
package com.mibetro.invoice;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class InvoiceGroupItem extends BaseInvoiceItem implements MibetroParcelable {
    @DatabaseField
    private boolean _printWithChildItems;

    public InvoiceGroupItem() {
    }

    /**
     * Mirrors writeToParcel: the base fields are read first and the print flag last.
     */
    private InvoiceGroupItem(ParcelReader reader) {
        super(reader);

        _printWithChildItems = reader.readBool();
    }

    @Override
    public int getCategoryId() {
        return InvoiceCategory.FLAT_RATE.toInt();
    }

    @Override
    public boolean isGroup() {
        return true;
    }


    public boolean isPrintWithChildItems() {
        return _printWithChildItems;
    }

    public void setPrintWithChildItems(boolean printWithChildItems) {
        _printWithChildItems = printWithChildItems;
    }

    public void updateFromXmlResponse(XmlResponseElement item) {
        super.updateFromXmlResponse(item);

        _printWithChildItems = item.getBoolAttribute("p");
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeBool(_printWithChildItems);
    }
}
