/*
 * Editable UI copy of an invoice group, adding a print-with-children flag, an amount and optional
 * price-list data for new child items. createEmpty gives a blank group, and
 * PriceListInfoDTO.fillGroupDTO fills one from a price-list group. fillGroup writes back only the
 * base fields and the print flag.
 */
package com.mibetro.ui.wo.invoice.item;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.invoice.InvoiceGroupItem;

import java.math.BigDecimal;

public class InvoiceGroupItemDTO extends BaseInvoiceItemDTO {
    private boolean _printWithChildItems;
    private BigDecimal _amount;
    /**
     * Set only through setNewChildrenInfo, as fillGroupDTO does; a group built from an existing
     * InvoiceGroupItem or by createEmpty leaves it null.
     */
    private PriceListInfoDTO _newChildrenInfo = null;

    private InvoiceGroupItemDTO() {
    }

    /**
     * Uses empty strings and a zero amount so the getters return non-null values; the children
     * info stays null.
     */
    public static InvoiceGroupItemDTO createEmpty() {
        final InvoiceGroupItemDTO result = new InvoiceGroupItemDTO();
        result.setPriceListId(0);
        result.setPriceListItemName("");
        result.setDisplayableName("");
        result.setPrintWithChildItems(false);
        result.setAmount(BigDecimal.ZERO);
        return result;
    }

    /**
     * Amount and children info are not copied to the model; only the base fields and the print
     * flag are.
     */
    public void fillGroup(InvoiceGroupItem group) {
        fillBaseItem(group);
        group.setPrintWithChildItems(_printWithChildItems);
    }

    public BigDecimal getAmount() {
        return _amount;
    }

    public PriceListInfoDTO getNewChildrenInfo() {
        return _newChildrenInfo;
    }

    public boolean isPrintWithChildItems() {
        return _printWithChildItems;
    }

    public void setAmount(BigDecimal amount) {
        _amount = amount;
    }

    public void setNewChildrenInfo(PriceListInfoDTO priceListInfo) {
        _newChildrenInfo = priceListInfo;
    }

    public void setPrintWithChildItems(boolean printWithChildItems) {
        _printWithChildItems = printWithChildItems;
    }

    @Override
    public String toString() {
        return "InvoiceGroupItemDTO{" +
                "_printWithChildItems=" + _printWithChildItems +
                ", _amount=" + _amount +
                ", _newChildrenInfo=" + _newChildrenInfo +
                '}';
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Base fields, then flag, amount and children info; the reader constructor must read in
        // exactly this order.
        super.writeToParcel(writer);
        writer.writeBool(_printWithChildItems);
        writer.writeSerializable(_amount);
        writer.writeMibetroParcelable(_newChildrenInfo);
    }

    private InvoiceGroupItemDTO(ParcelReader reader) {
        super(reader);
        _printWithChildItems = reader.readBool();
        _amount = (BigDecimal) reader.readSerializable();
        _newChildrenInfo = (PriceListInfoDTO) reader.readMibetroParcelable();
    }

    /**
     * The amount comes from the caller rather than from the group model, and the children info
     * stays null.
     */
    public InvoiceGroupItemDTO(InvoiceGroupItem group, BigDecimal amount) {
        super(group);
        _printWithChildItems = group.isPrintWithChildItems();
        _amount = amount;
    }

}
