/*
 * Editable UI copy of one invoice line: category, quantity, rate, tax code and three flags. It is
 * built from an existing InvoiceItem plus its TaxCode, as a blank line via createEmpty, or filled
 * from a price-list entry by PriceListInfoDTO.fillItemDTO. fillItem copies everything back onto an
 * InvoiceItem and splits the TaxCodeDTO into a taxable flag and a tax-code server id.
 */
package com.mibetro.ui.wo.invoice.item;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.invoice.InvoiceCategory;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.staticdata.TaxCode;

import java.math.BigDecimal;

public class InvoiceItemDTO extends BaseInvoiceItemDTO {
    private int _categoryId;
    private BigDecimal _quantity;
    private BigDecimal _rate;
    private boolean _isDiscountable;
    /**
     * fillItem dereferences this, so every path that builds the DTO must set it before fillItem is
     * called.
     */
    private TaxCodeDTO _taxCode;
    private boolean _isRateReadOnly;
    private boolean _isCanadianTax;

    private InvoiceItemDTO() {
    }

    /**
     * Blank line in the MISC category with rate 0, quantity 1 and the given default tax code;
     * discountable stays false.
     */
    public static InvoiceItemDTO createEmpty(TaxCode defaultTaxCode) {
        final InvoiceItemDTO result = new InvoiceItemDTO();
        result.setPriceListId(0);
        result.setPriceListItemName("");
        result.setDisplayableName("");
        result.setCategoryId(InvoiceCategory.MISC.toInt());
        result.setRate(BigDecimal.ZERO);
        result.setQuantity(BigDecimal.ONE);
        result.setTaxCode(new TaxCodeDTO(defaultTaxCode));
        result.setRateReadOnly(false);
        result.setCanadianTax(false);
        return result;
    }

    /**
     * Both the taxable flag and the tax-code id come from _taxCode, so changing the tax code
     * changes both on the model.
     */
    public void fillItem(InvoiceItem invoiceItem) {
        fillBaseItem(invoiceItem);
        invoiceItem.setCategoryId(_categoryId);
        invoiceItem.setQuantity(_quantity);
        invoiceItem.setRate(_rate);
        invoiceItem.setDiscountable(_isDiscountable);
        invoiceItem.setRateReadOnly(_isRateReadOnly);
        invoiceItem.setCanadianTax(_isCanadianTax);
        invoiceItem.setTaxable(_taxCode.isTaxable());
        invoiceItem.setTaxCodeId(_taxCode.getServerId());
    }

    public int getCategoryId() {
        return _categoryId;
    }

    public BigDecimal getQuantity() {
        return _quantity;
    }

    public BigDecimal getRate() {
        return _rate;
    }

    public TaxCodeDTO getTaxCode() {
        return _taxCode;
    }

    public boolean isCanadianTax() {
        return _isCanadianTax;
    }

    public boolean isDiscountable() {
        return _isDiscountable;
    }

    /**
     * Category checks compare against the enum's int value; for example, a line from createEmpty
     * is MISC, so both this check and isLabor return false.
     */
    public boolean isFlatRate() {
        return _categoryId == InvoiceCategory.FLAT_RATE.toInt();
    }

    public boolean isLabor() {
        return _categoryId == InvoiceCategory.LABOR.toInt();
    }

    public boolean isRateReadOnly() {
        return _isRateReadOnly;
    }

    public void setCanadianTax(boolean canadianTax) {
        _isCanadianTax = canadianTax;
    }

    public void setCategoryId(int categoryId) {
        _categoryId = categoryId;
    }

    public void setDiscountable(boolean discountable) {
        _isDiscountable = discountable;
    }

    public void setQuantity(BigDecimal quantity) {
        _quantity = quantity;
    }

    public void setRate(BigDecimal rate) {
        _rate = rate;
    }

    public void setRateReadOnly(boolean rateReadOnly) {
        _isRateReadOnly = rateReadOnly;
    }

    public void setTaxCode(TaxCodeDTO taxCode) {
        _taxCode = taxCode;
    }

    @Override
    public String toString() {
        return "InvoiceItemDTO{" +
                "_categoryId=" + _categoryId +
                ", _quantity=" + _quantity +
                ", _rate=" + _rate +
                ", _isDiscountable=" + _isDiscountable +
                ", _taxCode=" + _taxCode +
                ", _isRateReadOnly=" + _isRateReadOnly +
                ", _isCanadianTax=" + _isCanadianTax +
                '}';
    }

    @Override
    public boolean isGroup() {
        return false;
    }
    
    @Override
    public void writeToParcel(ParcelWriter writer) {
        // The tax code is written before the three booleans; the reader constructor follows the
        // same order, and changing only one side misreads the stream.
        super.writeToParcel(writer);
        writer.writeInt(_categoryId);
        writer.writeSerializable(_quantity);
        writer.writeSerializable(_rate);
        writer.writeMibetroParcelable(_taxCode);
        writer.writeBool(_isDiscountable);
        writer.writeBool(_isRateReadOnly);
        writer.writeBool(_isCanadianTax);
    }

    private InvoiceItemDTO(ParcelReader reader) {
        super(reader);
        _categoryId = reader.readInt();
        _quantity = (BigDecimal) reader.readSerializable();
        _rate = (BigDecimal) reader.readSerializable();
        _taxCode = (TaxCodeDTO) reader.readMibetroParcelable();
        _isDiscountable = reader.readBool();
        _isRateReadOnly = reader.readBool();
        _isCanadianTax = reader.readBool();
    }

    /**
     * The tax code is taken from the parameter, not from the item, and is wrapped in a new
     * TaxCodeDTO.
     */
    public InvoiceItemDTO(InvoiceItem invoiceItem, TaxCode taxCode) {
        super(invoiceItem);
        _categoryId = invoiceItem.getCategoryId();
        _quantity = invoiceItem.getQuantity();
        _rate = invoiceItem.getRate();
        _taxCode = new TaxCodeDTO(taxCode);
        _isDiscountable = invoiceItem.isDiscountable();
        _isRateReadOnly = invoiceItem.isRateReadOnly();
        _isCanadianTax = invoiceItem.isCanadianTax();
    }
}
