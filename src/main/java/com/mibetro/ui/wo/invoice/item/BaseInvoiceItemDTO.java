/*
 * Holds the fields shared by invoice items and invoice groups (display name, price-list id and
 * price-list item name) in parcelable form. It copies them from a BaseInvoiceItem and writes them
 * back through fillBaseItem. Subclasses call the super writer and reader constructor first, so
 * these three fields always lead the parcel.
 */
package com.mibetro.ui.wo.invoice.item;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.invoice.BaseInvoiceItem;

public abstract class BaseInvoiceItemDTO implements MibetroParcelable {
    private String _displayableName;
    private int _priceListId;
    private String _priceListItemName;

    public abstract boolean isGroup();

    public BaseInvoiceItemDTO() {
    }

    /**
     * Copies only the three shared fields onto the model; subclass fill methods call this first
     * and then set their own fields.
     */
    public void fillBaseItem(BaseInvoiceItem baseItem) {
        baseItem.setDisplayableName(_displayableName);
        baseItem.setPriceListId(_priceListId);
        baseItem.setPriceListItemName(_priceListItemName);
    }

    public String getDisplayableName() {
        return _displayableName;
    }

    public int getPriceListId() {
        return _priceListId;
    }

    public String getPriceListItemName() {
        return _priceListItemName;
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

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeString(_displayableName);
        writer.writeInt(_priceListId);
        writer.writeString(_priceListItemName);
    }

    public BaseInvoiceItemDTO(ParcelReader reader) {
        _displayableName = reader.readString();
        _priceListId = reader.readInt();
        _priceListItemName = reader.readString();
    }

    public BaseInvoiceItemDTO(BaseInvoiceItem baseItem) {
        _displayableName = baseItem.getDisplayableName();
        _priceListId = baseItem.getPriceListId();
        _priceListItemName = baseItem.getPriceListItemName();
    }
}
