/*
 * Carries a chosen price-list entry, either a single item or a group with its child items, and
 * copies it into the matching DTO. fillGroupDTO and fillItemDTO first check isGroup and throw
 * IllegalStateException for the wrong kind. getAmount computes price times quantity, rounded to 2
 * places half-up, and for a group sums that value over the children. The object parcels itself as
 * the item, the print flag and the typed child list.
 */
package com.mibetro.ui.wo.invoice.item;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.invoice.GenericInvoiceItem;
import com.mibetro.invoice.InvoiceCategory;
import com.mibetro.staticdata.StaticData;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.TaxCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class PriceListInfoDTO implements MibetroParcelable {
    private final GenericInvoiceItem _priceListItem;
    private final boolean _printGroupWithChildren;
    /**
     * The single-item constructor leaves this null, while getAmount iterates it for groups, so a
     * group entry needs a list.
     */
    private final List<GenericInvoiceItem> _groupItems;

    public PriceListInfoDTO(GenericInvoiceItem priceListItem) {
        this(priceListItem, false, null);
    }

    public PriceListInfoDTO(GenericInvoiceItem priceListItem, boolean printGroupWithChildren,
                            ArrayList<GenericInvoiceItem> groupItems) {
        _priceListItem = priceListItem;
        _printGroupWithChildren = printGroupWithChildren;
        _groupItems = groupItems;
    }

    public void fillGroupDTO(InvoiceGroupItemDTO groupDTO) {
        if (!isGroup()) throw new IllegalStateException("Can't fill group  with item data");
        groupDTO.setPriceListId(_priceListItem.getServerId());
        groupDTO.setPriceListItemName(_priceListItem.getDisplayableName());
        groupDTO.setDisplayableName(_priceListItem.description);
        groupDTO.setAmount(getAmount());
        // Stores this object on the group DTO, which then parcels it along with the group.
        groupDTO.setNewChildrenInfo(this);
    }

    public void fillItemDTO(InvoiceItemDTO itemDTO, StaticDataManager staticDataManager, TaxCode defaultTaxCode) {
        if (isGroup()) throw new IllegalStateException("Can't fill item with group data");
        // Quantity is forced to 1 whatever the price-list quantity is, and the category becomes
        // FLAT_RATE.
        itemDTO.setQuantity(BigDecimal.ONE);
        itemDTO.setPriceListId(_priceListItem.getServerId());
        itemDTO.setPriceListItemName(_priceListItem.getDisplayableName());
        // The price is scaled to 5 places half-up, so 12.345678 becomes 12.34568.
        itemDTO.setRate(_priceListItem.price.setScale(5, RoundingMode.HALF_UP));
        itemDTO.setRateReadOnly(_priceListItem.isRateReadOnly);
        itemDTO.setDisplayableName(_priceListItem.description);
        itemDTO.setCategoryId(InvoiceCategory.FLAT_RATE.toInt());
        itemDTO.setRateReadOnly(_priceListItem.isRateReadOnly);

        // A tax-code id of 0 falls back to the default tax code; otherwise the id and taxable flag
        // come from the entry and the name from static data, or the fallback text if the code is
        // not found.
        if (_priceListItem.taxCodeId != 0) {
            final StaticData taxCodeSD = staticDataManager.getTaxCode(_priceListItem.taxCodeId);
            final String displayableName = taxCodeSD != null ? taxCodeSD.getDisplayableName() : "Unknown Tax Code";
            itemDTO.setTaxCode(
                new TaxCodeDTO(_priceListItem.taxCodeId,
                    _priceListItem.isTaxable, displayableName));
        } else {
            itemDTO.setTaxCode(new TaxCodeDTO(defaultTaxCode));
        }
    }

    public BigDecimal getAmount() {
        // For example, 12.345 × 2 = 24.690 becomes 24.69. For a group, each child is rounded
        // before summing, so three children of 0.333 × 1 total 0.99, not 1.00.
        if (!isGroup()) return _priceListItem.price.multiply(_priceListItem.quantity).setScale(2, RoundingMode.HALF_UP);
        BigDecimal result = BigDecimal.ZERO;
        for (final GenericInvoiceItem groupItem : _groupItems) {
            result = result.add(groupItem.price.multiply(groupItem.quantity).setScale(2, RoundingMode.HALF_UP));
        }
        return result;
    }

    public List<GenericInvoiceItem> getGroupItems() {
        return _groupItems;
    }

    public GenericInvoiceItem getPriceListItem() {
        return _priceListItem;
    }

    public boolean isGroup() {
        return _priceListItem.isGroup;
    }

    public boolean isPrintGroupWithChildren() {
        return _printGroupWithChildren;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Must match the order of the reader constructor below.
        writer.writeMibetroParcelable(_priceListItem);
        writer.writeBool(_printGroupWithChildren);
        writer.writeTypedList(_groupItems);
    }

    private PriceListInfoDTO(ParcelReader reader) {
        _priceListItem = (GenericInvoiceItem) reader.readMibetroParcelable();
        _printGroupWithChildren = reader.readBool();
        _groupItems = reader.readTypedList();
    }
}
