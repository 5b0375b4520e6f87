/*
 * Holds the state shared by invoice line items of a work order: a display name, a price list id
 * and item name, and a sort value that compareTo uses for ordering. Items are filled from server
 * XML by updateFromXmlResponse, stored through ORMLite fields, and round-tripped through parcels
 * by the reader constructor and writeToParcel. Those two must handle the same fields in the same
 * order, and subclasses append their own fields after them. Subclasses supply the category id and
 * whether the item is a group.
 */
package com.mibetro.invoice;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.wo.WOChild;
import com.j256.ormlite.field.DatabaseField;

public abstract class BaseInvoiceItem extends WOChild implements Comparable<BaseInvoiceItem> {
    @DatabaseField
    private String _displayableName;
    @DatabaseField
    private int _priceListId;
    @DatabaseField
    private String _priceListItemName;
    @DatabaseField
    private int _sortValue;

    public BaseInvoiceItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: the local, server and concurrency ids, then
     * name, price list id, item name and sort value. A subclass reader reads its own fields after
     * calling this.
     */
    public BaseInvoiceItem(ParcelReader reader) {
        setLocalId(reader.readInt());
        setServerId(reader.readInt());
        setConcurrencyId(reader.readInt());

        _displayableName = reader.readString();
        _priceListId = reader.readInt();
        _priceListItemName = reader.readString();
        _sortValue = reader.readInt();
    }

    /**
     * Compares only sort values through Tools.compare, so two items with equal sort values compare
     * as equal whatever their names.
     */
    public int compareTo(BaseInvoiceItem another) {
        return Tools.compare(getSortValue(), another.getSortValue());
    }

    public abstract int getCategoryId();

    public String getDisplayableName() {
        return _displayableName;
    }

    public abstract boolean isGroup();

    public int getPriceListId() {
        return _priceListId;
    }

    public String getPriceListItemName() {
        return _priceListItemName;
    }

    public int getSortValue() {
        return _sortValue;
    }

    public void setDisplayableName(String displayableName) {
        _displayableName = displayableName;
    }

    public void setPriceListId(int priceListId) {
        _priceListId = priceListId;
    }

    public void setPriceListItemName(String priceListItemName) {
        _priceListItemName = priceListItemName;
    }

    public void setSortValue(int sortValue) {
        _sortValue = sortValue;
    }

    /**
     * The WOChild fields are applied first. Then attribute d supplies the name, s the sort value,
     * xf the price list id and f the item name.
     */
    public void updateFromXmlResponse(XmlResponseElement item) {
        super.updateFromXmlResponse(item);
        _displayableName = item.getAttributeValue("d");
        _sortValue = item.getIntAttribute("s");
        _priceListId = item.getIntAttribute("xf");
        _priceListItemName = item.getAttributeValue("f");
    }

    public void writeToParcel(ParcelWriter writer) {
        writer.writeInt(getLocalId());
        writer.writeInt(getServerId());
        writer.writeInt(getConcurrencyId());
        writer.writeString(_displayableName);
        writer.writeInt(_priceListId);
        writer.writeString(_priceListItemName);
        writer.writeInt(_sortValue);
    }

}
