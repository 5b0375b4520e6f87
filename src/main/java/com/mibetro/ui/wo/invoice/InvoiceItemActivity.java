/*
 * Edits, creates or deletes one invoice line or price-list group on a work order, and also serves
 * as the form for a manually added tax line. createUI finds the views and sets their input rules.
 * onFillUI builds a DataHolder once from the data source, then shows only the fields that fit the
 * current item kind and fills them from the holder. While the user types, a shared text watcher
 * copies the field text back into the holder and recomputes the displayed amount. onSave reads the
 * controls, validates them, writes the item or group through the work order manager, queues a sync
 * message, recalculates the work order totals and finishes. The holder is written to the
 * saved-instance bundle so that unsaved edits survive the activity being recreated.
 */
package com.mibetro.ui.wo.invoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.NewLineAwareLengthInputFilter;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.ui.inputfilters.DecimalInputFilter;
import com.mibetro.common.ui.validation.ValidationMessageBuilder;
import com.mibetro.common.utils.tools.TextEditValue;
import com.mibetro.data.Operation;
import com.mibetro.devbrand.R;
import com.mibetro.invoice.InvoiceCategory;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceGroupItemMessage;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.invoice.InvoiceItemMessage;
import com.mibetro.invoice.InvoiceManager;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.TaxCode;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.wo.invoice.item.InvoiceGroupItemDTO;
import com.mibetro.ui.wo.invoice.item.InvoiceItemDTO;
import com.mibetro.ui.wo.invoice.item.InvoiceItemDataSource;
import com.mibetro.ui.wo.invoice.item.PriceListInfoDTO;
import com.mibetro.ui.wo.invoice.item.TaxCodeDTO;
import com.mibetro.wo.WOInvoiceData;
import com.mibetro.wo.WorkOrder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one invoice entry. Its mode (new, edit, group, tax line) comes from the
 * InvoiceItemDataSource built from the launching intent.
 */
public class InvoiceItemActivity  extends ActivityWithDataSource<InvoiceItemDataSource>{
    /**
     * Maximum number of rate fraction digits. It is used both by the rate input filter and when
     * the rate text is parsed in fillDataHolder, so the two always accept the same precision.
     */
    private static final int MAX_RATE_FRACTION_LENGTH=5;
    /**
     * Intent extra keys shared with callers and with the price-list picker. INTENT_FLAT_RATE_INFO
     * is the key read back from that picker's result.
     */
    public static final String INTENT_ACTION = "action";
    public static final String INTENT_IS_GROUP       = "isGroup";
    public static final String INTENT_INVOICE_ITEM_ID   = "invoiceItemId";
    public static final String INTENT_FLAT_RATE_INFO ="flatRateItem";
    public static final String INTENT_NEW_CATEGORY="categoryId";
    public static final String INTENT_IS_ADD_TAX_ITEM = "isTaxItem";
    public static final String INTENT_NEW_TAX_ITEM_DESCRIPTION = "taxItemDescription";
    /**
     * Request code for the price-list picker started by onChangePriceListItem. onOkResult compares
     * against it.
     */
    public static final int ACTION_SELECT_FLAT_RATE_ITEM = RequestCodes.INVOICE_ITEM_SELECT_FLAT_RATE_ITEM;

    /**
     * Views that onFillUI hides before each refill. Each fill method then shows only the views
     * that apply. The description field is never added here, so it stays visible in every mode.
     */
    private List<View> _allShowHideViews = new ArrayList<View>();

    private DefaultFieldLayout _categoryField;
    private DefaultFieldLayout _nameField;
    private DefaultFieldLayout _amountField;
    private DefaultEditFieldLayout _descriptionField;
    private DefaultEditFieldLayout _rateField;
    private DefaultEditFieldLayout _quantityField;
    private LinearLayout _durationContainer;
    private EditText _hourField;
    private EditText _minuteField;
    private CheckBox _discountableField;
    private LinearLayout _discountableContainer;
    private DefaultFieldLayout _taxCodeField;

    /**
     * Null until the first onFillUI, unless restoreDataState already set it. Once it is set, it is
     * never rebuilt from the data source, so user edits survive later refills.
     */
    private DataHolder _dataHolder;

    /**
     * Set in onCreateOptionsMenu and read in onPrepareOptionsMenu, so the menu must be created
     * before it is prepared.
     */
    private MenuItem _deleteMenuItem;

    /**
     * Labor quantities are stored as minutes. This constant converts between those minutes and the
     * hours the rate is priced in.
     */
    private static final BigDecimal MINUTES_IN_HOUR_DECIMAL = new BigDecimal(60);

    @Override
    public void onFillUI(InvoiceItemDataSource dataSource) {
        super.onFillUI(dataSource);
        setTitle(getScreenTitle());
        if (_dataHolder == null) {
            _dataHolder = createDataHolder(dataSource);
            // Turns the DTO values into the text-edit values that the fill methods display.
            _dataHolder.fillControlsFromState();
        }

        for (View view : _allShowHideViews) {
            view.setVisibility(View.GONE);
        }

        fillNameField();
        fillDescriptionField();
        fillAmountField();
        // A group shows only its name, description and amount. Its rate, quantity, category, tax
        // code and discount live on its children, not on the group line.
        if (!_dataHolder.isGroup()) {
            fillCategoryField();
            fillRateField();
            fillQuantityFields();
            fillTaxCodeField();
            fillDiscountableField();
        }
    }

    @Override
    public InvoiceItemDataSource createDataSource(Intent i) {
        return new InvoiceItemDataSource(i);
    }

    /**
     * Tax lines keep their fixed description: the field is neither focusable nor enabled for them.
     */
    private void fillDescriptionField() {
        _descriptionField.setValue(_dataHolder.getItemDescription());
        _descriptionField.setFocusable(!_dataHolder.isSpecialTaxItem());
        _descriptionField.setEnabled(!_dataHolder.isSpecialTaxItem());
    }

    private void fillNameField() {
        // The name comes from the price list, so the field is shown only for flat-rate items and
        // groups. Tapping it reopens the price-list picker to choose a different entry.
        if(!_dataHolder.isFlatRateOrGroup())
            _nameField.setVisibility(View.GONE);
        else {
            _nameField.setVisibility(View.VISIBLE);
            // getItemTypeName(true) gives the short form, so the label reads for example "Group
            // Name" or "Item Name".
            _nameField.setLabel(getItemTypeName(true) + " Name");
            _nameField.setValue(_dataHolder.name);
            _nameField.setOnClickListenerAndArrow(new SafeClickListener(){
                public void handle(){
                    onChangePriceListItem();
                }
            });
        }
    }



    /**
     * Looks up the TaxCode for the id chosen by getDefaultTaxCodeId in static data.
     */
    private TaxCode getDefaultTaxCode() {
        return getContext().getStaticData().getTaxCode(getDefaultTaxCodeId());
    }

    private int getDefaultTaxCodeId() {
        // A work order tax code id of zero or below counts as unset. For example, an id of 0 falls
        // back to tax code id 1.
        final int taxCodeId = getDataSource().getWorkOrder().getTaxCodeId();
        return taxCodeId > 0 ? taxCodeId : 1;
    }

    private DataHolder createDataHolder(InvoiceItemDataSource dataSource) {
        // If the data source is not new, the existing record is edited. If it is new and asks for
        // a tax line, the tax-line holder is built. Otherwise an ordinary new-item holder is
        // built.
        return !dataSource.isNew() ? createEditDataHolder(dataSource) : dataSource.isAddFakeTaxItem()?
                createAddTaxItemDataHolder(dataSource) : createAddItemDataHolder(dataSource);
    }

    /**
     * A new tax line gets rate 1 and an empty quantity. The user types the tax amount into the
     * quantity field, which is relabelled "Tax Amount", so the amount equals that quantity times
     * one.
     */
    private DataHolder createAddTaxItemDataHolder(InvoiceItemDataSource dataSource) {
        InvoiceItemDTO item = InvoiceItemDTO.createEmpty(getDefaultTaxCode());
        item.setCanadianTax(true);
        item.setRate(BigDecimal.ONE);
        item.setQuantity(null);
        // The description supplied by the caller is used when present. Otherwise the line is
        // described as "Tax".
        item.setDisplayableName(dataSource.getNewTaxItemDescription() != null ? dataSource.getNewTaxItemDescription() : "Tax");
        return new DataHolder(item);
    }

    private DataHolder createAddItemDataHolder(InvoiceItemDataSource dataSource) {
        // Price-list info must be present exactly when the new category is FLAT_RATE. Either
        // mismatch throws IllegalStateException instead of building a half-filled item.
        final TaxCode defaultTaxCode = getDefaultTaxCode();
        final InvoiceCategory newCategory = dataSource.getNewCategory();
        PriceListInfoDTO priceListInfo = dataSource.getNewPriceListInfo();
        if (priceListInfo != null) {
            if (newCategory != InvoiceCategory.FLAT_RATE) {
                throw new IllegalStateException("priceListInfo is not null while category is " + newCategory);
            } else if (priceListInfo.isGroup() ){
                InvoiceGroupItemDTO groupDTO = InvoiceGroupItemDTO.createEmpty();
                priceListInfo.fillGroupDTO(groupDTO);
                return new DataHolder(groupDTO, defaultTaxCode);
            } else {
                InvoiceItemDTO item = InvoiceItemDTO.createEmpty(defaultTaxCode);
                // For a flat-rate item, the price-list info fills the item DTO itself, using
                // static data and the default tax code.
                priceListInfo.fillItemDTO(item, getContext().getStaticData(), defaultTaxCode);
                return new DataHolder(item);
            }
        } else {
            if (newCategory == InvoiceCategory.FLAT_RATE) {
                throw new IllegalStateException("priceListInfo is null while category is " + newCategory);
            }
            InvoiceItemDTO item = InvoiceItemDTO.createEmpty(defaultTaxCode);
            // This branch dereferences newCategory without a check, so a new non-flat-rate item
            // requires the data source to supply a category.
            item.setCategoryId(newCategory.toInt());
            // A new labor line starts at 60 minutes, which shows as 1 hour 0 minutes. Other
            // categories start at quantity 1.
            item.setQuantity(newCategory == InvoiceCategory.LABOR ? MINUTES_IN_HOUR_DECIMAL : BigDecimal.ONE);
            return new DataHolder(item);
        }
    }

    private DataHolder createEditDataHolder(InvoiceItemDataSource dataSource) {
        final TaxCode defaultTaxCode = getDefaultTaxCode();
        // An existing group is wrapped together with its current amount from the data source. Its
        // tax code is only used to seed the spare item DTO.
        if (dataSource.isOriginallyGroup()){
            InvoiceGroupItemDTO groupDTO = new InvoiceGroupItemDTO(dataSource.getOriginalGroupItem(), dataSource.getOriginalGroupAmount());
            return new DataHolder(groupDTO, defaultTaxCode);
        } else {
            final InvoiceItem item = dataSource.getOriginalItem();
            // The item's own tax code is used only when tax is tracked per item. Otherwise the
            // work order default is applied, whatever code the stored item carries.
            final TaxCode taxCode = dataSource.isTaxForItem() ? getContext().getStaticData().getTaxCode(item.getTaxCodeId()) :
                    defaultTaxCode;
            InvoiceItemDTO itemDTO = new InvoiceItemDTO(item, taxCode);
            return new DataHolder(itemDTO);
        }
    }

    private void fillCategoryField() {
        // Tax lines keep the category field hidden. For other items, the click handler is attached
        // only when the data source allows the category to change, so a locked category shows as
        // plain text.
        InvoiceItemDTO itemDTO = _dataHolder.getInvoiceItemDTO();
        if (_dataHolder.isSpecialTaxItem()){
            return;
        }
        _categoryField.setVisibility(View.VISIBLE);
        _categoryField.setValue(InvoiceCategory.fromInt(itemDTO.getCategoryId()).getDisplayableName());
        if(getDataSource().canChangeCategory())
            _categoryField.setOnClickListenerAndArrow(new SafeClickListener(){
                public void handle(){
                    onChangeCategory();
                }
            });
    }

    private void fillTaxCodeField(){
        // The tax code row appears only when tax is chosen per item. Otherwise the item follows
        // the work order's tax code.
        if (!getDataSource().isTaxForItem())
            return;
        _taxCodeField.setVisibility(View.VISIBLE);
        TaxCodeDTO taxCodeDTO = _dataHolder.getInvoiceItemDTO().getTaxCode();
        _taxCodeField.setValue(taxCodeDTO.getDisplayableName());
        _taxCodeField.setLabelAndValueWeights();
        _taxCodeField.setOnClickListenerAndArrow(new SafeClickListener(){
            public void handle(){
                onChangeTaxCode();
            }
        });
    }

    private void fillAmountField() {
        // The amount is shown in red when it cannot be computed or fails
        // WOInvoiceData.isTotalValid. A null amount is shown as "Bad input" rather than a number.
        // Tax lines hide the amount because their quantity already is the amount.
        if(!_dataHolder.isSpecialTaxItem()){
            _amountField.setVisibility(View.VISIBLE);
            BigDecimal uiAmount = getUiAmount();
            boolean invalidValue = uiAmount == null || !WOInvoiceData.isTotalValid(uiAmount);
            _amountField.getValueView().setTextColor(invalidValue ? Color.RED : Color.BLACK);
            String value = uiAmount != null ? "$" + uiAmount.toPlainString() : "Bad input";
            _amountField.setValue(value);
        }else {
            _amountField.setVisibility(View.GONE);
        }
    }

    private BigDecimal getUiAmount() {
        // A group's amount comes from its DTO and is not recomputed from the form. For items, the
        // amount is computed from the holder's parsed values, so callers must run fillDataHolder
        // first to see the current text.
        if (_dataHolder.isGroup()) {
            return _dataHolder.getInvoiceGroupItemDTO().getAmount();
        }
        BigDecimal rate = _dataHolder.rate.getValue();
        BigDecimal quantity = getItemUIQuantity();
        if (rate != null && quantity != null) {
            // Labor example: 90 minutes at rate 25 gives 2250 / 60 = 37.50. Other categories, for
            // example quantity 3 at rate 12.345, give 37.035, which HALF_UP rounds to 37.04. The
            // result is null when either input is missing or unparsable.
            return _dataHolder.getInvoiceItemDTO().isLabor() ?
                    quantity.multiply(rate).divide(MINUTES_IN_HOUR_DECIMAL, 2, RoundingMode.HALF_UP) :
                    quantity.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        return null;
    }

    private BigDecimal getItemUIQuantity() {
        // Labor quantity is assembled from the hour and minute boxes as hours * 60 + minutes. For
        // example, 2 h 15 m gives 135. The result is null if either box does not parse.
        if(_dataHolder.getInvoiceItemDTO().isLabor()){
            if(!_dataHolder.minute.hasValidUiValue() || !_dataHolder.hour.hasValidUiValue())
                return null;
            int hours = _dataHolder.hour.getValue();
            int minutes = _dataHolder.minute.getValue();
            return new BigDecimal(hours).multiply(new BigDecimal(60)).add(new BigDecimal(minutes));
        }
        else
            return _dataHolder.quantity.getValue();
    }

    private void fillRateField() {
        // The watcher is detached while text is set from code. That keeps the programmatic update
        // from triggering fillDataHolder mid-refill. It also stops the same watcher from being
        // registered twice when onFillUI runs again.
        _rateField.getValueView().removeTextChangedListener(_amountWatcher);
        // The rate is hidden for groups and tax lines. It is read-only for groups and for items
        // whose DTO marks the rate read-only. A read-only rate is both disabled and not clickable.
        _rateField.setVisibility(_dataHolder.isRateHidden() ? View.GONE : View.VISIBLE);
        _rateField.setValue(_dataHolder.rate.getStringValue());
        _rateField.setEnabled(!_dataHolder.isRateReadOnly());
        _rateField.setClickable(!_dataHolder.isRateReadOnly());
        _rateField.getValueView().addTextChangedListener(_amountWatcher);
    }

    private void fillQuantityFields(){
        // Labor shows the hour/minute pair instead of the single quantity box. Only one of the two
        // is visible at a time.
        _quantityField.setVisibility(_dataHolder.isLabor() ? View.GONE: View.VISIBLE);
        _durationContainer.setVisibility(_dataHolder.isLabor() ? View.VISIBLE: View.GONE);

        // All three quantity inputs are detached before any of them is written and reattached
        // afterwards. This follows the same reasoning as in fillRateField.
        _hourField.removeTextChangedListener(_amountWatcher);
        _minuteField.removeTextChangedListener(_amountWatcher);
        _quantityField.getValueView().removeTextChangedListener(_amountWatcher);

        if(_dataHolder.isLabor()) {
            _hourField.setText(_dataHolder.hour.getStringValue());
            _minuteField.setText(_dataHolder.minute.getStringValue());
        }
        else{
            // On a tax line the quantity carries the tax itself, so the label changes to "Tax
            // Amount".
            _quantityField.setLabel(_dataHolder.isSpecialTaxItem() ? "Tax Amount" : "Quantity");
            _quantityField.setValue(_dataHolder.quantity.getStringValue());
        }

        _hourField.addTextChangedListener(_amountWatcher);
        _minuteField.addTextChangedListener(_amountWatcher);
        _quantityField.getValueView().addTextChangedListener(_amountWatcher);
    }

    private void fillDiscountableField() {
        // The checkbox appears only when the data source enables discounts. The listener writes
        // each toggle straight into the item DTO.
        if(!getDataSource().isShowDiscount()){
            return;
        }
        _discountableContainer.setVisibility(View.VISIBLE);
        _discountableField
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                _dataHolder.getInvoiceItemDTO().setDiscountable(isChecked);
                                clearAmountRelatedFocus();
                            }
                        }
                );
        // The listener is attached before the checkbox is set. If this call changes the checked
        // state, the listener fires and writes the same value back to the DTO.
        _discountableField.setChecked(_dataHolder.getInvoiceItemDTO().isDiscountable());
    }

    private void onSave() {
        // Field text is first pulled into the holder, because validation and getUiAmount read the
        // holder rather than the views. Nothing is saved when validation fails.
        Log.d(TAG, "Check if invoice item form is valid");
        fillDataHolder();

        if(!isValid()) {
            return;
        }
        // For items, fillDataHolder already did this step. For groups it did not, so this call is
        // what copies the edited description into the group DTO before saving.
        _dataHolder.fillStateFromControls();

        Log.d(TAG, "Validation passed");
        WorkOrder wo = getDataSource().getWorkOrder();
        if (_dataHolder.isGroup())
            saveGroup(wo);
        else
            saveItem(wo);
        // Totals are recalculated only after the item or group has been written, so the work order
        // sees the new line.
        getContext().getInvoiceManager().updateTotals(wo);
        finishWithOK();
    }

    /**
     * Called through DeleteItemAction after the user confirms. Only an existing record can be
     * deleted, so a new one throws IllegalStateException. The original group or item is marked
     * deleted locally, a DELETE message is queued, and the work order totals are recalculated.
     */
    public void deleteInvoiceItem() {

        Log.i(TAG, "Deleting invoice item");
        InvoiceItemDataSource dataSource = getDataSource();
        BaseContext context = getContext();

        if(dataSource.isNew())
            throw new IllegalStateException("Can't delete new item");

        WorkOrder wo = dataSource.getWorkOrder();
        if(dataSource.isOriginallyGroup()){
            Log.d("IS GROUP", "true");
            InvoiceGroupItem originalGroupItem = dataSource.getOriginalGroupItem();
            originalGroupItem.setWorkOrder(wo);
            context.getWorkOrderManager().markInvoiceGroupAsDeleted(originalGroupItem);
            InvoiceGroupItemMessage message = new InvoiceGroupItemMessage(Operation.DELETE, originalGroupItem);
            context.getMessageManager().sendMessage(message);
        } else {
            Log.d("IS GROUP", "false");
            InvoiceItem item = dataSource.getOriginalItem();
            item.setWorkOrder(wo);
            context.getWorkOrderManager().markInvoiceItemAsDeleted(item);
            InvoiceItemMessage message = new InvoiceItemMessage(Operation.DELETE, item);
            context.getMessageManager().sendMessage(message);
        }

        new InvoiceManager(context)
                .updateTotals(wo);
    }
    /**
     * Three cases are handled here. A new item gets a fresh InvoiceItem. An item replacing an
     * original group also gets a fresh InvoiceItem, but takes over the group's sort value. An
     * existing item is updated in place. A fresh item has server id -1 and concurrency id 0 until
     * the server assigns real values.
     */
    private void saveItem(WorkOrder wo) {
        Log.d(TAG, "We're trying to save simple item");
        MibetroContext context = getContext();
        InvoiceItemDataSource dataSource = getDataSource();

        InvoiceItem item = null;
        if(dataSource.isNew() || dataSource.isOriginallyGroup()){
            item = new InvoiceItem();
            item.setWorkOrder(wo);

            // no server id yet
            item.setServerId(-1);
            item.setConcurrencyId(0);
            if (dataSource.isNew()) {
                // A new item is ordered using the last invoice sort value the work order manager
                // reports.
                item.setSortValue(context.getWorkOrderManager().
                        getLastInvoiceSortValue(wo));
            } else {
                final InvoiceGroupItem originalGroup = dataSource.getOriginalGroupItem();
                // The replacement keeps the group's sort value, so it takes the group's place in
                // the list.
                item.setSortValue(originalGroup.getSortValue());
            }
        } else
            item = dataSource.getOriginalItem();
        Log.i(TAG, "Fill with item " + _dataHolder.getInvoiceItemDTO());
        // Copies every edited field from the DTO onto the entity before it is stored.
        _dataHolder.getInvoiceItemDTO().fillItem(item);

        // When a group becomes a plain item, the group is marked deleted and the item is inserted.
        // The INSERT message carries the old group's server id so the receiver can link the
        // replacement.
        if (dataSource.isOriginallyGroup()){
            InvoiceGroupItem oldItem = dataSource.getOriginalGroupItem();
            context.getWorkOrderManager().markInvoiceGroupAsDeleted(oldItem);
            context.getWorkOrderManager().createInvoiceItem(item);
            InvoiceItemMessage message = new InvoiceItemMessage(Operation.INSERT, item, oldItem.getServerId());
            context.getMessageManager().sendMessage(message);
        } else if (dataSource.isNew()) {
            context.getWorkOrderManager().createInvoiceItem(item);
            InvoiceItemMessage message = new InvoiceItemMessage(Operation.INSERT, item);
            context.getMessageManager().sendMessage(message);
        } else {
            context.getWorkOrderManager().updateInvoiceItem(item);
            InvoiceItemMessage message = new InvoiceItemMessage(Operation.UPDATE, item);
            context.getMessageManager().sendMessage(message);
        }
    }

    /**
     * Mirrors saveItem for groups. An original group is reused. An original plain item, or a new
     * entry, gets a fresh group with server id -1, concurrency id 0 and a sort value taken from
     * the item it replaces or, when new, from the last invoice sort value.
     */
    private void saveGroup(WorkOrder wo) {

        MibetroContext context = getContext();
        InvoiceItemDataSource dataSource = getDataSource();


        Log.d(TAG, "We're trying to save price list group item");

        InvoiceGroupItem groupItem = null;
        if(dataSource.isOriginallyGroup()) {
            Log.d(TAG, "This item originally was a group");
            groupItem = dataSource.getOriginalGroupItem();
        } else {
            Log.d(TAG, "This item originally was an item");
            groupItem = new InvoiceGroupItem();
            groupItem.setWorkOrder(wo);
            // no server id yet
            groupItem.setServerId(-1);
            groupItem.setConcurrencyId(0);
            if (dataSource.isNew()) {
                groupItem.setSortValue(context.getWorkOrderManager().
                        getLastInvoiceSortValue(wo));
            } else {
                final InvoiceItem originalItem = dataSource.getOriginalItem();
                groupItem.setSortValue(originalItem.getSortValue());
            }
        }
        Log.i(TAG, "Fill with group " + _dataHolder.getInvoiceGroupItemDTO());
        _dataHolder.getInvoiceGroupItemDTO().fillGroup(groupItem);

        if(dataSource.isOriginallyGroup()){
            // With no new children info, the user only edited the group's own fields, so a plain
            // UPDATE is enough.
            if(_dataHolder.getInvoiceGroupItemDTO().getNewChildrenInfo() == null) {
                Log.d(TAG, "Simple edit of existing group");
                context.getWorkOrderManager().updateInvoiceGroupItem(groupItem);
                InvoiceGroupItemMessage message = new InvoiceGroupItemMessage(Operation.UPDATE, groupItem);
                context.getMessageManager().sendMessage(message);
            } else {
                Log.d(TAG, "Replace group with group");
                // When a different price-list group was picked, the existing group row is kept and
                // updated. Its old contents are marked deleted, the new children are added, and a
                // single REPLACE message is queued.
                context.getWorkOrderManager().updateInvoiceGroupItem(groupItem);
                context.getWorkOrderManager().markInvoiceGroupContentsAsDeleted(groupItem);
                List newGroups = _dataHolder.getInvoiceGroupItemDTO().getNewChildrenInfo().getGroupItems();
                context.getWorkOrderManager().addInvoiceGroupContents(wo, groupItem, newGroups);
                Log.d(TAG, "Send message to the message queue");
                InvoiceGroupItemMessage message = new InvoiceGroupItemMessage(Operation.REPLACE, groupItem);
                context.getMessageManager().sendMessage(message);
            }
        } else {
            // For a new entry getOriginalItem is expected to give null, and that null later
            // selects the INSERT message. When an existing item is being replaced, it is marked
            // deleted first.
            InvoiceItem oldItem = dataSource.getOriginalItem();
            if(!dataSource.isNew()){
                Log.d(TAG, "Delete original item");
                context.getWorkOrderManager().markInvoiceItemAsDeleted(oldItem);
            }

            Log.d(TAG, "And let's create the new group item");
            context.getWorkOrderManager().createInvoiceGroupItem(groupItem);
            // This branch reads getNewChildrenInfo without a null check, so a group reaching it
            // must have come from a price-list selection that supplied its children.
            List newItems = _dataHolder.getInvoiceGroupItemDTO().getNewChildrenInfo().getGroupItems();
            Log.d(TAG, "Let's try to add items to the new group one-by-one " + newItems.size());
            context.getWorkOrderManager().addInvoiceGroupContents(wo, groupItem, newItems);
            // Replacing an item with a group sends the dedicated replace message carrying the old
            // item's server id. A brand-new group sends a plain INSERT.
            InvoiceGroupItemMessage message = oldItem != null ?
                    InvoiceGroupItemMessage.createReplaceItemWithGroupMessage(groupItem, oldItem.getServerId()) :
                    new InvoiceGroupItemMessage(Operation.INSERT, groupItem);
            context.getMessageManager().sendMessage(message);
        }
    }

    /**
     * Focus is cleared from the numeric inputs before the dialog opens. The dialog lists only the
     * categories allowed by the data source's mask. Its listener is a static class that receives
     * the activity as an argument instead of capturing it.
     */
    private void onChangeCategory() {
        clearAmountRelatedFocus();
        showDialog(PersistentPickListDialog.createEnumDialog("Select category",
                InvoiceCategory.getAllowedCategories(getDataSource().getAllowedCategoriesMask()),
                new OnChooseCategoryListener()));
    }

    private void onChangePriceListItem() {
        // Current edits are copied into the holder before leaving the screen, so they are still
        // there when the picker result arrives in onOkResult.
        fillDataHolder();
        Intent intent = new Intent(this, InvoicePriceListCategoriesActivity.class);
        intent.putExtra("storageWoId", getDataSource().getWoId());
        intent.putExtra("groupsAllowed", getDataSource().isGroupAllowed());
        startActivityForResult(intent, ACTION_SELECT_FLAT_RATE_ITEM);
    }

    /**
     * The dialog lists the visible tax codes followed by a final "Cancel" entry at index
     * taxCodes.size(). Choosing that entry changes nothing.
     */
    private void onChangeTaxCode() {
        final StaticDataManager staticData = getContext().getStaticData();
        clearAmountRelatedFocus();
        final List<TaxCode> taxCodes = staticData.getVisibleTaxCodes();
        String[] taxCodeStrings = new String[taxCodes.size()+1];
        for(int i = 0; i<taxCodes.size(); ++i){
            taxCodeStrings[i] = taxCodes.get(i).getDisplayableName();
        }
        taxCodeStrings[taxCodes.size()] = "Cancel";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select tax code");
        builder.setItems(taxCodeStrings,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // With two tax codes, indexes 0 and 1 select a code and index 2 is Cancel. The
                // selection is written to the DTO and the field immediately, without a full
                // refill.
                if(item != taxCodes.size()){
                    final TaxCode taxCode = taxCodes.get(item);
                    _dataHolder.getInvoiceItemDTO().setTaxCode(new TaxCodeDTO(taxCode));
                    _taxCodeField.setValue(taxCode.getDisplayableName());
                }
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private void changeCategoryTo(InvoiceCategory category){
        // Flat rate cannot be set directly. It goes through the price-list picker, and the item
        // changes only once a selection comes back. Other categories first save the typed values,
        // then convert the quantity units and rebuild the UI.
        if(category == InvoiceCategory.FLAT_RATE){
            onChangePriceListItem();
        } else {
            fillDataHolder();
            _dataHolder.changeItemCategoryTo(category);
            rebuildUI();
        }
    }

    private void onDelete() {
        // Deletion runs only after the user confirms. DeleteItemAction is a separate class rather
        // than an inline callback.
        showOkCancelDialog("Are you sure you want to delete the invoice item?",
                new DeleteItemAction());
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder builder) {
        super.onCreateOptionsMenu(builder);
        // The delete action is added unconditionally. Its visibility is decided each time in
        // onPrepareOptionsMenu.
        _deleteMenuItem = builder.addActionBar(R.string.delete, R.drawable.ic_menu_delete, new ActivityAction<InvoiceItemActivity>() {
            @Override
            public void onAction(InvoiceItemActivity activity) {
                activity.onDelete();
            }
        });

        builder.addSaveMenuItem(new ActivityAction<InvoiceItemActivity>() {
            @Override
            public void onAction(InvoiceItemActivity activity) {
                activity.onSave();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu() {
        super.onPrepareOptionsMenu();
        // New entries have nothing to delete, so the delete action is hidden for them.
        _deleteMenuItem.setVisible(!getDataSource().isNew());
    }

    @Override
    public void restoreDataState(BundleReader savedState) {
        super.restoreDataState(savedState);
        // Restores the holder that saveDataState wrote. Because it is now non-null, onFillUI will
        // not rebuild it from the data source.
        _dataHolder = savedState.getMibetroParcelable("dataHolder");
    }

    @Override
    public void saveDataState(BundleWriter state) {
        super.saveDataState(state);
        // Typed text is not in the holder until fillDataHolder runs, so it must be pulled in
        // before the holder is written to the bundle.
        fillDataHolder();
        state.putMibetroParcelable("dataHolder", _dataHolder);
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // A price-list pick switches the holder to a group or an item depending on what was
        // chosen, then resets the holder's text values from the DTOs.
        if(requestCode == ACTION_SELECT_FLAT_RATE_ITEM){
            PriceListInfoDTO result = IntentHelper.getParcelableExtra(data, INTENT_FLAT_RATE_INFO);
            _dataHolder.makeInvoiceItemFromPriceListResult(result, getContext(), getDefaultTaxCode());
        }
    }

    @Override
    public void createUI() {
        // The keyboard stays hidden when the screen opens. Delete-button visibility is decided
        // once here, from whether the data source is new.
        setTitle(getScreenTitle());
        setContentView(R.layout.invoice_item);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Cleared first so that building the UI again does not leave views from a previous layout
        // in the hide list.
        _allShowHideViews.clear();
        _categoryField = (DefaultFieldLayout) findViewById(R.id.invoice_item_category);
        _categoryField.setLabelAndValueWeights();
        _allShowHideViews.add(_categoryField);

        _nameField = (DefaultFieldLayout) findViewById(R.id.invoice_item_name);
        _nameField.setLabelAndValueWeights();
        _allShowHideViews.add(_nameField);

        _taxCodeField = (DefaultFieldLayout) findViewById(R.id.invoice_item_tax_code);
        _allShowHideViews.add(_taxCodeField);

        _amountField = (DefaultFieldLayout) findViewById(R.id.invoice_item_amount);
        _amountField.setLabelAndValueWeights();
        _allShowHideViews.add(_amountField);

        _descriptionField = (DefaultEditFieldLayout) findViewById(R.id.invoice_item_description);
        TextView editText = _descriptionField.getValueView();
        // Limits the description length to 1024 through the length filter.
        editText.setFilters(new InputFilter[]{new NewLineAwareLengthInputFilter(1024)});

        _rateField = (DefaultEditFieldLayout) findViewById(R.id.invoice_item_rate);
        _rateField.getValueView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The rate filter uses MAX_RATE_FRACTION_LENGTH and the quantity filter uses 2. These
        // match the fraction lengths passed to decimalFromString in fillDataHolder. Both fields
        // accept signed decimals.
        _rateField.getValueView().setFilters(new InputFilter[]{new DecimalInputFilter(7, MAX_RATE_FRACTION_LENGTH, true)});
        _rateField.getValueView().setSelectAllOnFocus(true);

        _allShowHideViews.add(_rateField);

        _quantityField = (DefaultEditFieldLayout) findViewById(R.id.invoice_item_quantity);
        _quantityField.getValueView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        _quantityField.getValueView().setFilters(new InputFilter[]{new DecimalInputFilter(7, 2, true)});
        _allShowHideViews.add(_quantityField);

        _durationContainer = (LinearLayout) findViewById(R.id.invoice_item_duration_container);
        _allShowHideViews.add(_durationContainer);
        _hourField = (EditText) findViewById(R.id.invoice_item_hour);
        _hourField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The hour box takes digits only, at most five characters. The minute box takes at most
        // two, so minutes above 99 cannot be typed, and 60 to 99 are rejected in validateItem.
        _hourField.setFilters(new InputFilter[]{new NewLineAwareLengthInputFilter(5)});
        _minuteField= (EditText) findViewById(R.id.invoice_item_minute);
        _minuteField.setInputType(InputType.TYPE_CLASS_NUMBER);
        _minuteField.setFilters(new InputFilter[]{new NewLineAwareLengthInputFilter(2)});

        _discountableField = (CheckBox) findViewById(R.id.invoice_item_discountable);
        _discountableContainer = (LinearLayout) findViewById(R.id.invoice_item_discountable_container);
        _allShowHideViews.add(_discountableContainer);

        Button saveButton = (Button) findViewById(R.id.invoice_item_save_button);
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onSave();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.invoice_item_delete_button);
        // A new entry gets no delete button and no listener.
        deleteButton.setVisibility(getDataSource().isNew() ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(getDataSource().isNew() ? null : new SafeClickListener() {
            @Override
            public void handle() {
                onDelete();
            }
        });
    }

    private String getScreenTitle() {
        InvoiceItemDataSource dataSource = getDataSource();
        // For example, the action text is followed by "Invoice Item", and the work order number is
        // prefixed only once the data source has loaded.
        final String actionTitle = dataSource.getAction().toString() + " " + getItemTypeName(false);
        return dataSource.isLoaded() ? dataSource.getWorkOrder().getNumber() + " " + actionTitle : actionTitle;
    }

    private String getItemTypeName(boolean shortName) {
        // Tax lines are named first, whatever the holder holds. The holder may still be null when
        // createUI sets the title before onFillUI, and in that case the plain item names are used.
        if(getDataSource().isFakeTaxItem()) {
            return shortName ? "Tax" : "Tax Item";
        }
        return _dataHolder != null && _dataHolder.isGroup() ?
                shortName ? "Group" : "Invoice Group"
                : shortName ? "Item" : "Invoice Item";
    }

    /**
     * Attached to the rate, quantity, hour and minute inputs. After each edit it reparses all the
     * fields and redraws the amount, so the displayed total follows the typing.
     */
    private final TextWatcher _amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable editable) {
            fillDataHolder();
            fillAmountField();
        }
    };

    /**
     * Removes focus from all four numeric inputs before a dialog or toggle changes the item.
     */
    private void clearAmountRelatedFocus(){
        _rateField.clearFocus();
        _quantityField.clearFocus();
        _hourField.clearFocus();
        _minuteField.clearFocus();
    }

    private void fillDataHolder() {
        // Does nothing until the holder exists. For groups only the description is editable, so
        // only it is read.
        if(_dataHolder == null)
            return;
        _dataHolder.description = _descriptionField.getValue().trim();
        if(!_dataHolder.isGroup()) {
            // Each field is parsed into a TextEditValue that keeps the raw text alongside the
            // parsed value. Rate and quantity keep at most 5 and 2 fraction digits. The discount
            // checkbox is read only when it is shown.
            _dataHolder.rate = TextEditValue.decimalFromString(_rateField.getValue(), MAX_RATE_FRACTION_LENGTH);
            _dataHolder.quantity = TextEditValue.decimalFromString(_quantityField.getValue(), 2);
            _dataHolder.hour = TextEditValue.integerFromString(_hourField.getStringValue());
            _dataHolder.minute = TextEditValue.integerFromString(_minuteField.getStringValue());
            if (getDataSource().isShowDiscount())
                _dataHolder.getInvoiceItemDTO().setDiscountable(_discountableField.isChecked());
            // Copies whichever parsed values are valid into the item DTO.
            _dataHolder.fillStateFromControls();
        }
    }

    private boolean isValid() {
        // Warns about an empty description for every kind of entry, then adds the item checks.
        // onSave stops when checkAndShowError returns false.
        ValidationMessageBuilder validationMessageBuilder = new ValidationMessageBuilder(this);
        validationMessageBuilder.
                checkEmptyWarning(_dataHolder.description, R.string.label_invoice_item_description);

        if(!_dataHolder.isGroup()){
           validateItem(validationMessageBuilder);
        }

        return  validationMessageBuilder.checkAndShowError();
    }

    private void validateItem(ValidationMessageBuilder validationMessageBuilder) {
        // An empty rate gets an "empty" warning. A rate that is not empty but does not parse gets
        // an "invalid" warning instead, so the user sees only one rate message.
        validationMessageBuilder.checkEmptyWarning(_rateField.getValue(), R.string.label_invoice_item_rate);
        if (!Tools.isEmpty(_rateField.getValue()) && !_dataHolder.rate.hasValidUiValue())
            validationMessageBuilder.addGenericInvalidWarning(R.string.label_invoice_item_rate);

        // Labor needs both boxes filled and parsable, with minutes below 60. For example, 1 h 75 m
        // is refused rather than read as 2 h 15 m. Other categories only check that the quantity
        // parses.
        if(_dataHolder.getInvoiceItemDTO().getCategoryId() == InvoiceCategory.LABOR.toInt()){
            if(Tools.isEmpty(_dataHolder.hour.getStringValue()) || Tools.isEmpty(_dataHolder.minute.getStringValue())){
                validationMessageBuilder.addEmptyWarning(R.string.label_invoice_item_duration);
            } else {
                if (!_dataHolder.hour.hasValidUiValue() || !_dataHolder.minute.hasValidUiValue()) {
                    validationMessageBuilder.addGenericInvalidWarning(R.string.label_invoice_item_duration);
                } else if (_dataHolder.minute.hasValidUiValue() && _dataHolder.minute.getValue().compareTo(60) >= 0) {
                    validationMessageBuilder.addWarning("Amount of minutes should be less than 60");
                }
            }
        } else {
            validationMessageBuilder.checkGenericInvalidWarning(_dataHolder.quantity, R.string.label_invoice_item_quantity);
        }

        // A null amount is not reported here, because it comes from a rate or quantity problem
        // that has already been warned about. Only an amount that WOInvoiceData.isTotalValid
        // refuses gets its own warning.
        final BigDecimal amount = getUiAmount();
        if(amount != null){
            if(!WOInvoiceData.isTotalValid(amount))
                validationMessageBuilder.addWarning("Amount is invalid or too big");
        }
    }

    /**
     * Static, so it holds no activity reference. The activity is handed to onClick and told to
     * switch category.
     */
    public static class OnChooseCategoryListener implements PersistentPickListDialog.OnItemClickListener<InvoiceItemActivity, InvoiceCategory>{

        @Override
        public void onClick(InvoiceItemActivity activity, InvoiceCategory objectValue) {
            activity.changeCategoryTo(objectValue);
        }
    }

    /**
     * The confirmed delete action. It deletes and finishes with OK. If the delete throws, the
     * error is logged and the screen stays open, because finishWithOK sits inside the try.
     */
    public static class DeleteItemAction extends SimpleActivityAction<InvoiceItemActivity>{

        public DeleteItemAction(){}
        private DeleteItemAction(ParcelReader reader) {
            super(reader);
        }

        @Override
        public void onAction(InvoiceItemActivity invoiceItemActivity) {
            try {
                invoiceItemActivity.deleteInvoiceItem();
                invoiceItemActivity.finishWithOK();
            } catch (Exception e) {
                Log.e(invoiceItemActivity.TAG, "Delete Invoice Item", e);
            }
        }
    }

    /**
     * Editable state of the screen. Both DTOs always exist, as the constructor checks this, and
     * _isGroup chooses which one is active. The public text values mirror the form fields and are
     * copied into the DTOs by fillStateFromControls.
     */
    public static class DataHolder implements MibetroParcelable{
        public String name;
        public String description;
        public TextEditValue<BigDecimal> rate;
        public TextEditValue<BigDecimal> quantity;
        public TextEditValue<Integer> hour;
        public TextEditValue<Integer> minute;

        private boolean _isGroup;
        private InvoiceItemDTO _invoiceItemDTO;
        private InvoiceGroupItemDTO _invoiceGroupItemDTO;

        public DataHolder(InvoiceItemDTO item) {
            // An item holder keeps an empty group DTO, so it can switch to a group later without a
            // null.
            this(item, InvoiceGroupItemDTO.createEmpty(), false);
        }

        public DataHolder(InvoiceGroupItemDTO group, TaxCode taxCode) {
            // A group holder keeps an empty item DTO seeded with the tax code, ready if the user
            // switches to a plain item.
            this(InvoiceItemDTO.createEmpty(taxCode), group, true);
        }

        /**
         * Both DTOs must be non-null, because many methods use them without checks.
         */
        private DataHolder(InvoiceItemDTO itemDTO, InvoiceGroupItemDTO group, boolean isGroup) {
            if(group == null)
                throw new IllegalArgumentException("invoiceGroupItemDTO is null");
            if(itemDTO == null)
                throw new IllegalArgumentException("invoiceItemDTO is null");
            _invoiceItemDTO = itemDTO;
            _invoiceGroupItemDTO = group;
            _isGroup = isGroup;
        }

        /**
         * The read order must stay identical to writeToParcel. Any change to one must be made to
         * the other.
         */
        private DataHolder(ParcelReader reader){
            name = reader.readString();             
            description = reader.readString();
            rate = reader.readMibetroParcelable();
            quantity = reader.readMibetroParcelable();
            hour = reader.readMibetroParcelable();
            minute = reader.readMibetroParcelable();
            _isGroup = reader.readBool();
            _invoiceItemDTO = reader.readMibetroParcelable();
            _invoiceGroupItemDTO = reader.readMibetroParcelable();
        }

        /**
         * The chosen price-list entry overwrites the group DTO or the item DTO and sets _isGroup
         * to match. The text values are then rebuilt from the DTOs, so the form shows the new
         * entry's values.
         */
        public void makeInvoiceItemFromPriceListResult(PriceListInfoDTO result, MibetroContext context, TaxCode defaultTaxCode) {
            if(result == null){
                throw new IllegalArgumentException("priceListInfo is null");
            }
            if(result.isGroup()){
                result.fillGroupDTO(_invoiceGroupItemDTO);
                _isGroup = true;
            }else {
                result.fillItemDTO(_invoiceItemDTO, context.getStaticData(), defaultTaxCode);
                _isGroup = false;
            }
            fillControlsFromState();
        }

        public void changeItemCategoryTo(InvoiceCategory category) {

            // Picking the current category again is a no-op, which keeps the quantity from being
            // converted twice.
            if (_invoiceItemDTO.getCategoryId() == category.toInt()) {
                // Do nothing if category did not change
                return;
            }

        	// Typed values are stored first so that the conversion uses what the user entered.
        	fillStateFromControls();
            // Leaving labor turns minutes into hours, for example 90 becomes 1.50. Entering labor
            // turns hours into minutes, for example 1.5 becomes 90.0, and a negative quantity
            // becomes 0.
            if(_invoiceItemDTO.getCategoryId() == InvoiceCategory.LABOR.toInt()){
                if(_invoiceItemDTO.getQuantity() != null)
                    _invoiceItemDTO.setQuantity(_invoiceItemDTO.getQuantity().divide(MINUTES_IN_HOUR_DECIMAL,2, RoundingMode.HALF_UP));
            } else if (category == InvoiceCategory.LABOR) {
                BigDecimal qty = _invoiceItemDTO.getQuantity();
                if (qty != null) {
                    if (qty.signum() < 0 ) {
                        _invoiceItemDTO.setQuantity(BigDecimal.ZERO);
                    } else {
                        _invoiceItemDTO.setQuantity(qty.multiply(MINUTES_IN_HOUR_DECIMAL));
                    }
                }
            }
            _invoiceItemDTO.setCategoryId(category.toInt());
            fillControlsFromState();
        }

        public boolean isFlatRateOrGroup() {
            return _isGroup || _invoiceItemDTO.isFlatRate();
        }

        /**
         * Tax lines are recognised by the Canadian tax flag that createAddTaxItemDataHolder sets.
         */
        private boolean isSpecialTaxItem() {
            return _invoiceItemDTO.isCanadianTax();
        }

        public boolean isLabor() {
            return !_isGroup && _invoiceItemDTO.isLabor();
        }

        public boolean isRateHidden() {
            return _isGroup || isSpecialTaxItem();
        }

        public boolean isRateReadOnly(){
            return _isGroup || _invoiceItemDTO.isRateReadOnly();
        }

        /**
         * Rebuilds the text values from the active DTO. Labor minutes are rounded to whole minutes
         * and split into hours and minutes, for example 135 gives 2 h 15 m. The labor branch
         * leaves the quantity value unchanged, and the other branch leaves hour and minute
         * unchanged.
         */
        public void fillControlsFromState(){
            name = _isGroup ?
                        _invoiceGroupItemDTO.getPriceListItemName() :
                        _invoiceItemDTO.getPriceListItemName();

            description = getItemDescription();

            // The rate is displayed through formatRate, which pads to at least two decimals.
            rate = new TextEditValue<BigDecimal>(_invoiceItemDTO.getRate(), formatRate(_invoiceItemDTO.getRate()));

            if(!isLabor())
                quantity = new TextEditValue<BigDecimal>(_invoiceItemDTO.getQuantity());
            else {
                long qtyValue = _invoiceItemDTO.getQuantity().setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                hour = new TextEditValue<Integer>((int)(qtyValue / 60));
                minute = new TextEditValue<Integer>((int)(qtyValue % 60));
            }
        }

        /**
         * Pads to two decimals, or trims trailing zeros beyond the second decimal. For example,
         * 12.5 gives "12.50", 12.34500 gives "12.345", and 12.30000 gives "12.30".
         */
        private  static String formatRate(final BigDecimal value) {
            final int valueScale = value.scale();
            if(valueScale <= 2)
                return value.setScale(2).toPlainString();
            final String str = value.toPlainString();
            int i = valueScale;
            while(i > 2){
                // The decimal point sits at length - scale - 1, so this is the fraction digit at
                // position i. The scan moves from the last digit toward the second and stops at
                // the first non-zero digit.
                char ch = str.charAt(str.length() - valueScale  - 1 + i);
                if (ch != '0') {
                    return str.substring(0, str.length() - valueScale -1 + i + 1 );
                }
                i--;
            }
            // Every digit past the second is zero, so the string is cut just after the second
            // fraction digit.
            return str.substring(0,  str.length()  - valueScale  + 2);
        }


        private String getItemDescription(){
            return _isGroup ? _invoiceGroupItemDTO.getDisplayableName() :
                        _invoiceItemDTO.getDisplayableName();
        }

        /**
         * Name and description go to both DTOs, so switching between item and group keeps them.
         * The rate and quantity are written only when they parse, so invalid text leaves the last
         * good value in the DTO.
         */
        public void fillStateFromControls(){
            _invoiceGroupItemDTO.setPriceListItemName(name);
            _invoiceItemDTO.setPriceListItemName(name);
            _invoiceGroupItemDTO.setDisplayableName(description);
            _invoiceItemDTO.setDisplayableName(description);
            if (rate.hasValidUiValue()) {
            	_invoiceItemDTO.setRate(rate.getValue());
            }
            if(!isLabor()){
            	if (quantity.hasValidUiValue()) {
            		_invoiceItemDTO.setQuantity(quantity.getValue());
            	}
            } else if (hour.hasValidUiValue() && minute.hasValidUiValue()) {
                // The 60L makes the arithmetic long. For example, 2 h 15 m is stored as quantity
                // 135.
                long qtyvalue =  hour.getValue() * 60L + minute.getValue();
                _invoiceItemDTO.setQuantity(BigDecimal.valueOf(qtyvalue));
            }
        }

        public boolean isGroup() {
            return _isGroup;
        }

        public InvoiceGroupItemDTO getInvoiceGroupItemDTO() {
            return _invoiceGroupItemDTO;
        }

        public InvoiceItemDTO getInvoiceItemDTO() {
            return _invoiceItemDTO;
        }

        @Override
        public void writeToParcel(ParcelWriter out) {
            out.writeString(name);
            out.writeString(description);
            out.writeMibetroParcelable(rate);
            out.writeMibetroParcelable(quantity);
            out.writeMibetroParcelable(hour);
            out.writeMibetroParcelable(minute);
            out.writeBool(_isGroup);
            out.writeMibetroParcelable(_invoiceItemDTO);
            out.writeMibetroParcelable(_invoiceGroupItemDTO);
        }
    }
}
