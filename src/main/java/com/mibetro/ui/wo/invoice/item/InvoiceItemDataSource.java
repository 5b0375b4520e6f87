/*
 * Loads what an invoice-item edit screen needs. The constructor takes its inputs from Intent
 * extras (action, existing item id, group flag, tax-item flag and description, category,
 * price-list entry) plus a nested WODataSource, and only these inputs are parceled. loadDataImpl
 * first loads the work order, then fetches the original item or group when editing, and works out
 * the tax mode, discount visibility, allowed-category mask and whether a group is allowed. Getters
 * for those loaded values return null, 0 or false until loadDataImpl has run.
 */
package com.mibetro.ui.wo.invoice.item;

import android.content.Intent;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.invoice.InvoiceCategory;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.invoice.InvoiceItemAction;
import com.mibetro.invoice.InvoiceManager;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WorkOrder;

import java.math.BigDecimal;
import java.util.List;

public class InvoiceItemDataSource extends AbstractDataSource {
    private final InvoiceItemAction _action;
    /**
     * Defaults to 0 when the extra is absent; it is only looked up when the action is not ADD.
     */
    private final int _existingItemId;
    private final boolean _isOriginallyGroup;
    private InvoiceItem _originalItem;
    private InvoiceGroupItem _originalGroupItem;
    private BigDecimal _originalGroupAmount;
    private boolean _groupAllowed;
    private int _taxMode;
    private final boolean _isAddTaxItem;
    private final String _newTaxItemDescription;
    private final InvoiceCategory _newCategory;
    private boolean _showDiscount;
    private final PriceListInfoDTO _newPriceListInfo;
    private int _allowedCategoriesMask;
    private final WODataSource _woDataSource;

    public InvoiceItemDataSource(Intent intent) {
        super(PersistIsLoadedState.ReLoadAfterRestore);
        _woDataSource = new WODataSource(intent);
        _action = (InvoiceItemAction) intent.getSerializableExtra("action");
        _existingItemId = intent.getIntExtra("invoiceItemId", 0);
        _isOriginallyGroup = intent.getBooleanExtra("isGroup", false);
        _isAddTaxItem = intent.getBooleanExtra("isTaxItem", false);
        _newTaxItemDescription = intent.getStringExtra("taxItemDescription");
        // The "categoryId" extra holds an InvoiceCategory enum, not an int.
        _newCategory = (InvoiceCategory) intent.getSerializableExtra("categoryId");
        _newPriceListInfo = (PriceListInfoDTO) IntentHelper.getParcelableExtra(intent, "flatRateItem");
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeMibetroParcelable(_woDataSource);
        writer.writeSerializable(_action);
        writer.writeInt(_existingItemId);
        writer.writeBool(_isOriginallyGroup);
        writer.writeBool(_isAddTaxItem);
        writer.writeString(_newTaxItemDescription);
        writer.writeSerializable(_newCategory);
        writer.writeMibetroParcelable(_newPriceListInfo);
    }

    private InvoiceItemDataSource(ParcelReader reader) {
        super(reader);
        _woDataSource = (WODataSource) reader.readMibetroParcelable();
        _action = (InvoiceItemAction) reader.readSerializable();
        _existingItemId = reader.readInt();
        _isOriginallyGroup = reader.readBool();
        _isAddTaxItem = reader.readBool();
        _newTaxItemDescription = reader.readString();
        _newCategory = (InvoiceCategory) reader.readSerializable();
        _newPriceListInfo = (PriceListInfoDTO) reader.readMibetroParcelable();
    }
    
    /**
     * Sums getAmountUnsafe over the group's items; items of 10.00 and 5.50 give 15.50, and an
     * empty group gives ZERO.
     */
    private BigDecimal calcOriginalGroupAmount(BaseContext context, WorkOrder workOrder, InvoiceGroupItem group) {
        final List<InvoiceItem> invoiceItems = context.getWorkOrderManager().getInvoiceItems(workOrder, group);
        BigDecimal result = BigDecimal.ZERO;
        for (final InvoiceItem invoiceItem : invoiceItems) {
            result = result.add(invoiceItem.getAmountUnsafe());
        }
        return result;
    }

    public InvoiceItemAction getAction() {
        return _action;
    }

    public int getAllowedCategoriesMask() {
        return _allowedCategoriesMask;
    }

    /**
     * True when adding a new tax item or editing an existing Canadian-tax item; isSpecialTaxItem
     * covers only the second case.
     */
    public boolean isFakeTaxItem() {
        return _isAddTaxItem || (_originalItem != null && _originalItem.isCanadianTax());
    }

    public InvoiceCategory getNewCategory() {
        return _newCategory;
    }

    public PriceListInfoDTO getNewPriceListInfo() {
        return _newPriceListInfo;
    }

    public String getNewTaxItemDescription() {
        return _newTaxItemDescription;
    }

    public BigDecimal getOriginalGroupAmount() {
        return _originalGroupAmount;
    }

    public InvoiceGroupItem getOriginalGroupItem() {
        return _originalGroupItem;
    }

    public InvoiceItem getOriginalItem() {
        return _originalItem;
    }

    public StorageId getWoId() {
        return _woDataSource.getWoId();
    }

    public WorkOrder getWorkOrder() {
        return _woDataSource.getWorkOrder();
    }

    public boolean isAddFakeTaxItem() {
        return _isAddTaxItem;
    }

    public boolean isGroupAllowed() {
        return  _groupAllowed;
    }

    public boolean isNew() {
        return _action == InvoiceItemAction.ADD;
    }

    public boolean isOriginallyGroup() {
        return _isOriginallyGroup;
    }

    public boolean isShowDiscount() {
        return _showDiscount;
    }

    public boolean isSpecialTaxItem() {
        return _originalItem != null && _originalItem.isCanadianTax();
    }

    public boolean canChangeCategory() {
        // Needs bit 0 of the mask; a mask of 6 (binary 110) blocks category changes, and 7 allows
        // them unless the line is a special tax item.
        return !isSpecialTaxItem() && (_allowedCategoriesMask & 1) != 0;
    }

    public boolean isTaxForItem() {
        // Per-item tax applies only to a non-group line in simple tax mode that is not a
        // Canadian-tax line.
        return !_isOriginallyGroup  && InvoiceManager.TAX_MODE_SIMPLE == _taxMode && !isSpecialTaxItem();
    }

    @Override
    public void loadDataImpl(boolean refresh, DataSourceLoadingContext context) throws Exception {
        // The work order must be loaded first, because every later step reads it.
        context.loadDataSource(_woDataSource, false);
        final WorkOrder workOrder = _woDataSource.getWorkOrder();
        // For ADD, neither original is loaded and both stay null; the group amount also stays
        // null.
        if (!isNew()) {
            if (_isOriginallyGroup) {
                _originalGroupItem =
                    context.getWorkOrderManager().getInvoiceGroupItemByLocalId(_existingItemId);
                _originalGroupAmount = calcOriginalGroupAmount(context, workOrder, _originalGroupItem);
            } else {
                _originalItem = context.getWorkOrderManager().getInvoiceItemByLocalId(_existingItemId);
            }
        }
        final InvoiceManager invoiceManager = new InvoiceManager(context);
        _taxMode = invoiceManager.getTaxMode(workOrder);
        // compareTo returns 1 when the discount is above zero, so a 0.00 discount with the setting
        // off hides the discount.
        _showDiscount = context.getStaticData().getWorkFlowSettings().isDiscountShown() ||
            workOrder.getDiscountAmount().compareTo(BigDecimal.ZERO) == 1;
        _allowedCategoriesMask = invoiceManager.getAllowedCategories(workOrder);
        // A group is disallowed only when all three hold: the line was not a group, it is an edit
        // or a new tax item, and there is no original item or it is Canadian tax or it already has
        // a group server id. Editing an ungrouped plain item gives true, and adding a tax item
        // gives false.
        _groupAllowed = !(!_isOriginallyGroup &&
                (!isNew() || _isAddTaxItem) &&
                (_originalItem == null ||
                _originalItem.isCanadianTax() ||
                _originalItem.getInvoiceGroupServerId() != 0));
    }
}
