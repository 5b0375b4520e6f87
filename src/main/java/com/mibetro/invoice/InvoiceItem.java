/*
 * A single invoice line item with a category, quantity, rate, tax and discount flags, and an
 * optional link to a group item. The link is held both as the group's server id and as an ORMLite
 * foreign reference. A null quantity or rate means the value is unknown: it is parcelled as an
 * empty string and gives an amount of zero. Fields come from server XML through
 * updateFromXmlResponse and round-trip through parcels after the BaseInvoiceItem fields, in an
 * order that the reader constructor and writeToParcel must share.
 */
package com.mibetro.invoice;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.RoundingMode;

@DatabaseTable
public class InvoiceItem extends BaseInvoiceItem implements MibetroParcelable {
    /**
     * Column names for the group link, usable in queries: the foreign key column of _invoiceGroup
     * and the plain server id column.
     */
    public static final String INVOICE_GROUP_FIELD = "invoiceGroup_id";
    public static final String INVOICE_GROUP_ID_FIELD = "invoiceGroupId";

    @DatabaseField
    private int _categoryId;
    @DatabaseField
    private BigDecimal _quantity;
    @DatabaseField
    private BigDecimal _rate;
    @DatabaseField
    private boolean _isTaxable;
    @DatabaseField
    private boolean _isDiscountable;
    @DatabaseField
    private int _taxCodeId;
    @DatabaseField
    private boolean _isRateReadOnly;
    @DatabaseField
    private boolean _isCanadianTax;
    @DatabaseField(columnName = INVOICE_GROUP_ID_FIELD)
    private int _invoiceGroupServerId;
    /**
     * Reference to the owning group, null when the item is not in a group. XML and parcels carry
     * only _invoiceGroupServerId, so this reference is not restored from a parcel.
     */
    @DatabaseField(columnName = INVOICE_GROUP_FIELD, foreign = true, canBeNull = true)
    private InvoiceGroupItem _invoiceGroup;

    public InvoiceItem() {
    }

    /**
     * Reads after the base fields in the order writeToParcel writes. writeToParcel stores a null
     * decimal as an empty string, and here an empty string becomes null again, so a null quantity
     * or rate survives the round trip.
     */
    private InvoiceItem(ParcelReader reader) {
        super(reader);

        _invoiceGroupServerId = reader.readInt();
        _categoryId = reader.readInt();
        final String quantityAsString = reader.readString();
        if (quantityAsString.length() > 0) {
            _quantity = new BigDecimal(quantityAsString);
        }
        else {
            _quantity = null;
        }

        final String rateAsString = reader.readString();
        if (rateAsString.length() > 0) {
            _rate = new BigDecimal(rateAsString);
        }
        else {
            _rate = null;
        }
        _isTaxable = reader.readBool();
        _isDiscountable = reader.readBool();
        _taxCodeId = reader.readInt();
        _isRateReadOnly = reader.readBool();
        _isCanadianTax = reader.readBool();
    }

    /**
     * Labor divides rate times quantity by 60 and rounds to two places, half up. For example, rate
     * 30 and quantity 90 give 2700 / 60 = 45.00. Other categories keep the plain product, so rate
     * 2.50 and quantity 4 give 10.00. A null rate or quantity gives 0.
     */
    public BigDecimal getAmountUnsafe() throws ArithmeticException {
        BigDecimal amount = new BigDecimal(0);
        if (_rate != null && _quantity != null) {
            if (isLabor()) {
                amount = _rate.multiply(_quantity).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
            }
            else {
                amount = _rate.multiply(_quantity);
            }
        }
        return amount;
    }

    @Override
    public int getCategoryId() {
        return _categoryId;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    public InvoiceGroupItem getInvoiceGroup() {
        return _invoiceGroup;
    }

    public void setInvoiceGroup(InvoiceGroupItem groupItem) {
        _invoiceGroup = groupItem;
    }

    public int getInvoiceGroupServerId() {
        return _invoiceGroupServerId;
    }


    public BigDecimal getQuantity() {
        return _quantity;
    }

    public BigDecimal getRate() {
        return _rate;
    }

    public int getTaxCodeId() {
        return _taxCodeId;
    }

    public boolean isCanadianTax() {
        return _isCanadianTax;
    }

    public boolean isDiscountable() {
        return _isDiscountable;
    }

    /**
     * Each category check compares the stored id with one InvoiceCategory id, so an unknown id
     * makes all four checks false.
     */
    public boolean isFlatRate() {
        return _categoryId == InvoiceCategory.FLAT_RATE.toInt();
    }

    public boolean isLabor() {
        return _categoryId == InvoiceCategory.LABOR.toInt();
    }

    public boolean isMisc() {
        return _categoryId == InvoiceCategory.MISC.toInt();
    }

    public boolean isPart() {
        return _categoryId == InvoiceCategory.PARTS.toInt();
    }

    public boolean isRateReadOnly() {
        return _isRateReadOnly;
    }

    public boolean isTaxable() {
        return _isTaxable;
    }

    public void setCanadianTax(boolean canadianTax) {
        this._isCanadianTax = canadianTax;
    }

    public void setCategoryId(int categoryId) {
        this._categoryId = categoryId;
    }

    public void setDiscountable(boolean discountable) {
        this._isDiscountable = discountable;
    }

    public void setInvoiceGroupServerId(int invoiceGroupServerId) {
        _invoiceGroupServerId = invoiceGroupServerId;
    }

    public void setQuantity(BigDecimal quantity) {
        this._quantity = quantity;
    }

    public void setRate(BigDecimal rate) {
        this._rate = rate;
    }

    public void setRateReadOnly(boolean rateReadOnly) {
        this._isRateReadOnly = rateReadOnly;
    }

    public void setTaxCodeId(int taxCodeId) {
        this._taxCodeId = taxCodeId;
    }

    public void setTaxable(boolean taxable) {
        this._isTaxable = taxable;
    }

    /**
     * A missing q or r defaults to zero, so an item parsed from XML gets a quantity and rate even
     * when the server omits them. Attribute xg sets only the group's server id; the _invoiceGroup
     * reference is left unchanged.
     */
    public void updateFromXmlResponse(XmlResponseElement item) {
        super.updateFromXmlResponse(item);

        _categoryId = item.getIntAttribute("t");
        _quantity = item.getDecimalAttribute("q", BigDecimal.ZERO);
        _rate = item.getDecimalAttribute("r", BigDecimal.ZERO);
        _isTaxable = item.getBoolAttribute("i");
        _isDiscountable = item.getBoolAttribute("is");
        _taxCodeId = item.getIntAttribute("xx");

        _invoiceGroupServerId = item.getIntAttribute("xg");

        _isRateReadOnly = item.getBoolAttribute("o");
        _isCanadianTax = item.getBoolAttribute("e");
    }

    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);

        writer.writeInt(_invoiceGroupServerId);
        writer.writeInt(_categoryId);
        writer.writeString((_quantity == null) ? "" : _quantity.toPlainString());
        writer.writeString((_rate == null) ? "" : _rate.toPlainString());
        writer.writeBool(_isTaxable);
        writer.writeBool(_isDiscountable);
        writer.writeInt(_taxCodeId);
        writer.writeBool(_isRateReadOnly);
        writer.writeBool(_isCanadianTax);
    }

}
