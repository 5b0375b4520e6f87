/*
 * Shows a work order's invoice and lets the user edit, pay, sign, send or cancel it, depending on
 * permissions. The nested DataSource loads the work order through a WODataSource, then the invoice
 * items, totals, InvoiceManager permission flags, static-data lookups and sorted custom fields.
 * createUI builds the fixed header and totals rows, and onFillUI later fills them, so createUI
 * must run first or the totals fields are still null. Menu items and row click handlers open other
 * activities with intents from createWoIntent. Payment runs as a background check, then a
 * payment-method screen for result, then a preview screen.
 */
package com.mibetro.ui.wo.invoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.MibetroContext;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.WizardDispatchActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.DataSourceTask;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;
import com.mibetro.invoice.BaseInvoiceItem;
import com.mibetro.invoice.InvoiceCategory;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.invoice.InvoiceItemAction;
import com.mibetro.invoice.InvoiceManager;
import com.mibetro.invoice.PaymentResultInfo;
import com.mibetro.staticdata.BasicCustomFieldMetaData;
import com.mibetro.staticdata.InvoiceClass;
import com.mibetro.staticdata.InvoiceCustomFieldMetaData;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.StaticData;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.customfields.CustomFieldMetadataHolderFactory;
import com.mibetro.ui.customfields.CustomFieldUtils;
import com.mibetro.ui.customfields.handlers.InvoiceCustomFieldHandler;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.ui.wo.WOMailToActivity;
import com.mibetro.ui.wo.payment.PaymentMethodsActivity;
import com.mibetro.ui.wo.payment.PaymentPreviewActivity;
import com.mibetro.ui.wo.signature.WOPrintInvoiceActivity;
import com.mibetro.wo.BaseCustomField;
import com.mibetro.wo.InvoiceCustomField;
import com.mibetro.wo.WOInvoiceData;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data source type parameter ties the activity to the nested DataSource; getDataSource()
 * returns that instance wherever permissions or loaded data are needed.
 */
public class InvoiceActivity extends ActivityWithDataSource<InvoiceActivity.DataSource>
{
    /**
     * Header rows are created once in createUI and only have their values and click handlers
     * replaced on each fill.
     */
    private DefaultFieldLayout _invoiceStatus;
    private DefaultFieldLayout _invoiceDate;
    private DefaultFieldLayout _invoicePONumber;
    private DefaultFieldLayout _subtotal;
    private DefaultFieldLayout _total;
    private DefaultFieldLayout _invoiceClass;
    private TextView _discountNotesValue;
    private ViewGroup _discountNotesContainer;
    /**
     * The discount and tax rows sit in the totals container; their visibility is decided per fill
     * from data-source flags.
     */
    private DefaultFieldLayout _discount;
    private DefaultFieldLayout _tax;

    /**
     * Rows in the custom fields and items containers are rebuilt from scratch on every fill, while
     * the totals container keeps the four rows made in createTotalsUI.
     */
    private ViewGroup _customFieldsContainer;
    private ViewGroup _itemsContainer;
    private ViewGroup _totalsContainer;

    /**
     * Menu handles are kept so onPrepareOptionsMenu can toggle their visibility; they are null
     * until onCreateOptionsMenu has run.
     */
    private MenuItem _menuDelete;
    private MenuItem _menuPay;
    private MenuItem _menuReviewPayment;
    private MenuItem _menuAcceptSignature;
    private MenuItem _menuSendInvoice;

    /**
     * Request code used to start PaymentMethodsActivity for result and matched again in
     * onOkResult.
     */
    private static final int ACTION_SELECT_PAYMENT_METHOD = RequestCodes.INVOICE_SELECT_PAYMENT_METHOD;
    

    @Override
    public DataSource createDataSource(Intent extras)
    {
        // The incoming intent goes to the DataSource, which hands it on to WODataSource to
        // identify the work order.
        return new DataSource(extras);
    }

    @Override
    public void createUI()
    {
        // The layout must already contain the header, custom fields, discount notes, items and
        // totals containers looked up below, or the casts yield null containers.
        setContentView(R.layout.invoice);
        final ViewGroup invoiceHeader = (ViewGroup)findViewById(R.id.invoice_header);
        // Header rows appear in the order they are added: Status, Date, Class, PO #.
        _invoiceStatus = addFieldStub("Status", invoiceHeader);
        _invoiceDate = addFieldStub("Date", invoiceHeader);
        _invoiceClass = addFieldStub("Class", invoiceHeader);
        _invoicePONumber = addFieldStub("PO #", invoiceHeader);

        _customFieldsContainer = (ViewGroup)findViewById(R.id.invoice_custom_fields);

        _discountNotesContainer = (ViewGroup)findViewById(R.id.invoice_discount_notes);
        _discountNotesValue = (TextView)findViewById(R.id.invoice_discount_notes_value);
        
        _itemsContainer = (ViewGroup)findViewById(R.id.invoice_items);

        _totalsContainer = (ViewGroup)findViewById(R.id.invoice_totals);
        // The totals rows are created here so fillTotals can later set values on them without
        // creating views.
        createTotalsUI();
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder)
    {
        // The base menu is built first; refresh, the invoice actions and the My Work item follow
        // in that order.
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addRefreshMenuItem();

        // All five invoice actions are always added; which of them the user sees is decided in
        // onPrepareOptionsMenu.
        _menuDelete = menuBuilder.add(R.string.menu_delete_invoice, new ActivityAction<BaseActivity>()
        {
            public void onAction(BaseActivity activity)
            {
                onRemoveInvoice();
            }
        }
        );
        _menuPay = menuBuilder.add(R.string.menu_pay_invoice, new ActivityAction<BaseActivity>()
        {
            public void onAction(BaseActivity activity)
            {
                onPayInvoice();
            }
        }
        );

        _menuReviewPayment = menuBuilder.add(R.string.menu_preview_payment, new ActivityAction<BaseActivity>()
        {
            public void onAction(BaseActivity activity)
            {
                activity.startActivity(createWoIntent(PaymentPreviewActivity.class));
            }
        }
        );

        _menuAcceptSignature = menuBuilder.add(R.string.menu_accept_signature, new ActivityAction<BaseActivity>()
        {
            public void onAction(BaseActivity activity)
            {
                activity.startActivity(createWoIntent(WOPrintInvoiceActivity.class));
            }
        }
        );

        _menuSendInvoice = menuBuilder.add(R.string.menu_send, new ActivityAction<BaseActivity>()
        {
            public void onAction(BaseActivity activity)
            {
                // The mail screen gets the usual work-order extras plus an isInvoice flag set to
                // true.
                final Intent intent = createWoIntent(WOMailToActivity.class);
                intent.putExtra("isInvoice", true);
                activity.startActivity(intent);
            }
        }
        );
    

        menuBuilder.addMyWorkMenuItem();
    }

    @Override
    public void onPrepareOptionsMenu()
    {
        super.onPrepareOptionsMenu();

        // Each visibility reads flags cached in the data source at its last load, so they reflect
        // that load rather than live state.
        final DataSource dataSource = getDataSource();

        _menuDelete.setVisible(dataSource.isCanRemoveInvoice());
        _menuPay.setVisible(dataSource.isCanPay());
        // Reviewing a payment is offered once the work order reports the invoice as paid,
        // independent of edit rights.
        _menuReviewPayment.setVisible(dataSource.getWorkOrder().isInvoicePaid());
        _menuAcceptSignature.setVisible(dataSource.isCanSign());
        _menuSendInvoice.setVisible(canSendInvoice());
    }

    @Override
    public void onFillUI(DataSource dataSource)
    {
        super.onFillUI(dataSource);
        final WorkOrder wo = dataSource.getWorkOrder();
        final StorageId woId = dataSource.getWoId();

        // For example, work order number 1234 in historical view gets the title "1234 Historical
        // Invoice".
        setTitle(wo.getNumber() + (dataSource.isHistoricalView() ? " Historical" : "") + " Invoice");

        fillInvoiceHeader(dataSource, wo, woId);

        fillCustomFields(dataSource);

        // Discount notes are shown only when the data source found non-empty notes and the manager
        // enables them; the text is still set when hidden.
        _discountNotesContainer.setVisibility(dataSource.isDiscountNotes() ? View.VISIBLE : View.GONE);
        _discountNotesValue.setText(wo.getInvoiceDiscountNotes());

        fillInvoiceItems(dataSource);

        fillTotals(dataSource);
    }

    private void fillTotals(DataSource dataSource)
    {
        // When editing is not allowed, the discount and tax rows get a null listener, which clears
        // any handler left from an earlier fill.
        final boolean canEditInvoice = dataSource.isCanEditMainInvoice();

        final WOInvoiceData.Totals totals = dataSource.getTotals();

        // Totals values are printed with BigDecimal.toString() as computed by calculateTotals,
        // without the setScale(2) rounding used for item rows.
        _subtotal.setValue("$" + totals.subtotal.toString());

        _discount.setValue("$" + totals.discount.toString());
        _discount.setVisibility(dataSource.isDiscountAvailable() ? View.VISIBLE : View.GONE);
        _discount.setOnClickListenerAndArrow(canEditInvoice ? new SafeClickListener()
        {
            public void handle()
            {
                startActivity(createWoIntent(InvoiceDiscountActivity.class));
            }
        } : null);

        // The tax row is shown only when the tax mode equals InvoiceManager.TAX_MODE_SIMPLE; its
        // value is filled either way.
        _tax.setVisibility(InvoiceManager.TAX_MODE_SIMPLE == dataSource.getTaxMode() ? View.VISIBLE : View.GONE);
        _tax.setValue("$" + totals.tax.toString());
        _tax.setOnClickListenerAndArrow(canEditInvoice ? new SafeClickListener()
        {
            public void handle()
            {
                startActivity(createWoIntent(InvoiceTaxActivity.class));
            }
        } : null);

        _total.setValue("$" + totals.total.toString());
    }

    private void fillInvoiceItems(DataSource dataSource)
    {
        // Old rows are removed first so a repeated fill does not duplicate items.
        _itemsContainer.removeAllViews();

        final boolean canEditInvoice = dataSource.isCanEditMainInvoice();
        final WOInvoiceData woInvoice = dataSource.getWoInvoice();

        // Only top-level items are walked here; a group's children are fetched from the invoice
        // data and drawn directly beneath the group header.
        for (BaseInvoiceItem invoiceItem : woInvoice.getTopLevelItems())
        {
            if (invoiceItem.isGroup())
            {
                final InvoiceGroupItem groupItem = (InvoiceGroupItem)invoiceItem;
                _itemsContainer.addView(createGroupHeaderView(groupItem, canEditInvoice));

                // create fields of the children and sum group value
                BigDecimal groupTotal = BigDecimal.ZERO;
                for (InvoiceItem item : woInvoice.getGroupChildItems(groupItem))
                {
                    groupTotal = groupTotal.add(item.getAmountUnsafe());
                    _itemsContainer.addView(createItemView(item, canEditInvoice));
                }

                _itemsContainer.addView(createGroupFooterView(groupItem, groupTotal, canEditInvoice));
            }
            else
            {
                final InvoiceItem invoiceLine = (InvoiceItem)invoiceItem;
                _itemsContainer.addView(createItemView(invoiceLine, canEditInvoice));
            }
        }
        // The add-item row is placed after all items, and the special tax row after that, when
        // each is permitted.
        if (dataSource.isCanEditMainInvoice())
            appendAddInvoiceItemView(_itemsContainer);

        if (dataSource.isCanAddSpecialTaxItem())
            _itemsContainer.addView(createAddSpecialTaxItemView());
    }

    /**
     * A group header shows only the price-list item name; the group's displayable name is shown in
     * its footer.
     */
    private DefaultFieldLayout createGroupHeaderView(final InvoiceGroupItem groupItem, boolean canEditInvoice)
    {
        final DefaultFieldLayout field = new DefaultFieldLayout(this);
        field.setLabel(groupItem.getPriceListItemName());
        field.setLabelOnlyWeights();
        if (canEditInvoice)
            field.setOnClickListenerAndArrow(new SafeClickListener()
            {
                public void handle()
                {
                    onEditItem(groupItem);
                }
            }
            );
        return field;
    }

    private DefaultFieldLayout createItemView(final InvoiceItem invoiceItem, boolean canEditInvoice)
    {
        final DefaultFieldLayout field = new DefaultFieldLayout(this);
        // The amount is rounded half-up to two places, so 12.345 shows as $12.35; a taxable and
        // discountable item then reads $12.35TD, taxable marker first.
        String formattedValue = "$" + invoiceItem.getAmountUnsafe().setScale(2, RoundingMode.HALF_UP);
        if (invoiceItem.isDiscountable() || invoiceItem.isTaxable())
        {
            formattedValue += "";
            if (invoiceItem.isTaxable())
                formattedValue += "T";
            if (invoiceItem.isDiscountable())
                formattedValue += "D";
        }
        // Items that belong to a group get a " - " prefix so they read as indented under the group
        // header.
        String prefix = invoiceItem.getInvoiceGroup() != null ? " - " : "";
        field.setLabel(prefix + invoiceItem.getDisplayableName());
        field.setValue(formattedValue);
        field.setLabelAndSmallValueWeights();
        field.getValueView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (canEditInvoice)
            field.setOnClickListenerAndArrow(new SafeClickListener()
            {
                public void handle()
                {
                    onEditItem(invoiceItem);
                }
            }
            );
        return field;
    }

    /**
     * The footer is a read-only row; it gets no click handler regardless of edit rights.
     */
    private DefaultFieldLayout createGroupFooterView(InvoiceGroupItem groupItem, BigDecimal groupTotal, boolean canEditInvoice)
    {
        final DefaultFieldLayout totalView = new DefaultFieldLayout(this);
        totalView.setLabel(groupItem.getDisplayableName());
        totalView.setValue("$" + groupTotal.setScale(2, RoundingMode.HALF_UP));
        totalView.setLabelAndSmallValueWeights();
        totalView.getValueView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return totalView;
    }

    private void appendAddInvoiceItemView(ViewGroup layout)
    {
        // The int from the data source is turned into the list of allowed categories; with none,
        // no add row is shown.
        final List<InvoiceCategory> categories = InvoiceCategory.getAllowedCategories(getDataSource().getAllowedCategories());
        if (categories.size() == 0)
            return;

        final DefaultFieldLayout addItem = new DefaultFieldLayout(this);
        addItem.setLabel("Add new line item");
        addItem.setLabelOnlyWeights();
        addItem.setOnClickListenerAndArrow(new SafeClickListener()
        {
            public void handle()
            {
                // With more than one category the user picks from a persistent list dialog whose
                // listener calls onAddInvoiceItem; otherwise the only category is used directly.
                if (categories.size() > 1)
                    showDialog(PersistentPickListDialog.createEnumDialog("Select item category", categories, new OnSelectCategoryListener()));
                else
                    // there is always should be one
                    onAddInvoiceItem(categories.get(0));
            }
        }
        );
        layout.addView(addItem);
    }

    private DefaultFieldLayout createAddSpecialTaxItemView()
    {
        final DefaultFieldLayout addItem = new DefaultFieldLayout(this);
        addItem.setLabel("Add new tax item");
        addItem.setLabelOnlyWeights();
        addItem.setOnClickListenerAndArrow(new SafeClickListener()
        {
            public void handle()
            {
                // Canadian work orders choose among GST, PST and HST; every other work order adds
                // an item described as "Tax" without a dialog.
                if (getDataSource().getWorkOrder().isCanadianWo())
                {
                    final String[] specialTaxItems = {"GST", "PST", "HST", "Cancel"};

                    final AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceActivity.this);
                    builder.setTitle("Select tax");
                    builder.setItems(specialTaxItems, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // the last item is Cancel
                            if (which >= 0 && which < specialTaxItems.length - 1)
                                onAddSpecialTaxItem(specialTaxItems[which]);
                        }
                    }
                    );

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    onAddSpecialTaxItem("Tax");
                }
            }
        }
        );
        return addItem;
    }

    private void onAddInvoiceItem(InvoiceCategory category)
    {
        // The price-list picker allows groups and is used only as the first step of the flat-rate
        // wizard.
        final Intent pricelistCategoriesIntent = createWoIntent(InvoicePriceListCategoriesActivity.class);
        pricelistCategoriesIntent.putExtra("groupsAllowed", true);

        final Intent invoiceEditIntent = createWoIntent(InvoiceItemActivity.class);
        invoiceEditIntent.putExtra("action", InvoiceItemAction.ADD);
        invoiceEditIntent.putExtra("categoryId", category);

        // if flat rate selected, create flat rate intents chain
        if (InvoiceCategory.FLAT_RATE == category)
            WizardDispatchActivity.startWizard(this, 
                new ActivityIntentWrapper(pricelistCategoriesIntent, InvoiceItemActivity.ACTION_SELECT_FLAT_RATE_ITEM),
                new ActivityIntentWrapper(invoiceEditIntent)
            );
        else
        {
            startActivity(invoiceEditIntent);
        }
    }

    /**
     * Special tax items reuse the item editor in add mode, flagged as tax items and carrying the
     * chosen description.
     */
    private void onAddSpecialTaxItem(String taxName)
    {
        final Intent invoiceEditIntent = createWoIntent(InvoiceItemActivity.class);
        invoiceEditIntent.putExtra("action", InvoiceItemAction.ADD);
        invoiceEditIntent.putExtra("isTaxItem", true);
        invoiceEditIntent.putExtra("taxItemDescription", taxName);

        startActivity(invoiceEditIntent);
    }

    private void onEditItem(BaseInvoiceItem invoiceItem)
    {
        // Items whose category id is not a known InvoiceCategory value are refused with a warning
        // before any intent is built.
        if (!InvoiceCategory.hasInt(invoiceItem.getCategoryId()))
        {
            warning("Editing is not supported yet for this category.");
            return;
        }

        final Intent invoiceEditIntent = createWoIntent(InvoiceItemActivity.class);
        invoiceEditIntent.putExtra("action", InvoiceItemAction.EDIT);
        // The editor finds the item by its local id, and the isGroup flag tells it whether that id
        // is a group.
        invoiceEditIntent.putExtra("invoiceItemId", invoiceItem.getLocalId());
        invoiceEditIntent.putExtra("isGroup", invoiceItem.isGroup());

        startActivity(invoiceEditIntent);
    }

    private void fillCustomFields(DataSource dataSource)
    {
        // Custom field rows are rebuilt from the sorted holder list each fill, so their order
        // follows the metadata order.
        _customFieldsContainer.removeAllViewsInLayout();

        final boolean canEditInvoice = dataSource.isCanEditMainInvoice();
            
        for (final CustomFieldHolder field : dataSource.getCustomFields())
        {
            final DefaultFieldLayout textView = addFieldStub(field.getMetaData().getDisplayableName(), _customFieldsContainer);
            // The value is formatted through the field metadata; a holder whose value is null
            // still gets a row.
            textView.setValue(CustomFieldUtils.formatValue(field.getMetaData(), field.getValue()));
            textView.setOnClickListenerAndArrow(!canEditInvoice ? null : new SafeClickListener()
            {
                public void handle()
                {
                    // When the work order has no stored value for this field, the edit screen is
                    // opened with null.
                    BaseCustomField customField = field.getValue();
                    createCustomFieldHandler(field.getMetaData()).showEditScreen(InvoiceActivity.this, customField != null ? customField.getValue() : null);
                }
            }
            );
        }
    }

    private void fillInvoiceHeader(DataSource dataSource, WorkOrder wo, final StorageId woId)
    {
        final boolean canEditInvoice = dataSource.isCanEditMainInvoice();

        final StaticData invoiceStatus = dataSource.getInvoiceStatus();
        // A status id that static data cannot resolve shows as "*Unknown*" instead of failing.
        _invoiceStatus.setValue(invoiceStatus != null ? invoiceStatus.getDisplayableName() : "*Unknown*");

        _invoiceStatus.setOnClickListenerAndArrow(!canEditInvoice ? null : new SafeClickListener()
        {
            public void handle()
            {
                // Header edit screens get only the storage work order id, not the full extras from
                // createWoIntent.
                final Intent intent = new Intent(InvoiceActivity.this, InvoiceStatusActivity.class);
                intent.putExtra("storageWoId", woId);
                startActivity(intent);
            }
        }
        );

        _invoiceDate.setValue(DateTools.formatDate(wo.getInvoiceDate()));
        _invoiceDate.setOnClickListenerAndArrow(!canEditInvoice ? null : new SafeClickListener()
        {
            public void handle()
            {
                final Intent intent = new Intent(InvoiceActivity.this, InvoiceDateActivity.class);
                intent.putExtra("storageWoId", woId);
                startActivity(intent);
            }
        }
        );

        if (_invoiceClass != null)
        {
            final MibetroContext context = getContext();
            // The class row is hidden unless the invoice manager has invoice classes enabled; a
            // missing class shows "N/A".
            _invoiceClass.setVisibility(context.getInvoiceManager().isInvoiceClasses() ? View.VISIBLE : View.GONE);
    
            final StaticData invoiceClass = dataSource.getInvoiceClass();
            _invoiceClass.setValue(invoiceClass != null ? invoiceClass.getDisplayableName() : "N/A");
            _invoiceClass.setOnClickListenerAndArrow(!canEditInvoice ? null : new SafeClickListener()
            {
                public void handle()
                {
                    final Intent intent = new Intent(InvoiceActivity.this, InvoiceClassActivity.class);
                    intent.putExtra("storageWoId", woId);
                    startActivity(intent);
                }
            });
        }

        _invoicePONumber.setValue(wo.getInvoicePoNumber());
        // The PO number row is hidden when the number is empty.
        _invoicePONumber.setVisibility(!Tools.isEmpty(wo.getInvoicePoNumber()) ? View.VISIBLE : View.GONE);
    }

    private void onPayInvoice()
    {
        // Payment eligibility is rechecked in a data-source task; the result handler shows the
        // first failing rule or opens the payment-method screen.
        executeTask(new DataSourceTask<InvoiceActivity, DataSource>(getDataSource(), true)
        {
            @Override
            public void handleResult(DataSource dataSource, final InvoiceActivity activity)
            {
                final WorkOrder wo = dataSource.getWorkOrder();
                // The work order must be Completed before the payability check is even made, so
                // that message takes priority.
                if (wo.getStatus() != WOStatus.STATUS_COMPLETED)
                {
                    activity.showValidationError(
                        new TerminologyString("The %s must be Completed before you can pay this invoice.", TerminologyValues.WORK_ORDER).toString()
                    );
                }
                else if (!getContext().getInvoiceManager().isInvoiceCanBePaid(wo))
                {
                    activity.showValidationError(
                        new TerminologyString("%s state is invalid for payment performing!", TerminologyValues.WORK_ORDER).toString()
                    );
                }
                else
                {
                    // Started for result so onOkResult can forward the chosen method to the
                    // payment preview.
                    activity.startActivityForResult(InvoiceActivity.this.createWoIntent(PaymentMethodsActivity.class), ACTION_SELECT_PAYMENT_METHOD);
                }
            }
        }
        );
    }

    private void onRemoveInvoice()
    {
        // Confirming runs RemoveInvoiceAction, which cancels the invoice rather than deleting its
        // items.
        showOkCancelDialog("Are you sure you want to delete the invoice?", new RemoveInvoiceAction());
    }    


    /**
     * Totals rows use a smaller value column with the value right-aligned, matching the item rows
     * above them.
     */
    private DefaultFieldLayout addTotalsFieldStub(String label, ViewGroup layout)
    {
        final DefaultFieldLayout field = new DefaultFieldLayout(this);
        field.setLabelAndSmallValueWeights();
        field.getValueView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        field.setLabel(label);
        layout.addView(field);
        return field;
    }

    /**
     * Header and custom field rows use the standard label/value weights; each row is appended to
     * the given layout at once.
     */
    private DefaultFieldLayout addFieldStub(String label, ViewGroup layout)
    {
        final DefaultFieldLayout field = new DefaultFieldLayout(this);
        field.setLabelAndValueWeights();
        field.setLabel(label);
        layout.addView(field);
        return field;
    }

    private void createTotalsUI()
    {
        // The order here fixes the on-screen order: Subtotal, Discount, Tax, Total.
        _subtotal = addTotalsFieldStub("Subtotal", _totalsContainer);
        _discount = addTotalsFieldStub("Discount", _totalsContainer);
        _tax = addTotalsFieldStub("Tax", _totalsContainer);
        _total = addTotalsFieldStub("Total", _totalsContainer);
    }

    private Intent createWoIntent(Class<? extends Activity> activityClass)
    {
        // The work-order intent from the data source is wrapped in a new Intent object, so callers
        // can add their own extras to it.
        return new Intent(getDataSource().createWoIntent(InvoiceActivity.this, activityClass));
    }

    /**
     * Sending is refused in historical view, outside the full product, or when the invoice status
     * is Cancelled; any other status allows it.
     */
    private boolean canSendInvoice()
    {
        final DataSource dataSource = getDataSource();
        if (dataSource.isHistoricalView())
            return false;
        if (!getContext().getSession().isFullProduct())
            return false;

        final WorkOrder wo = dataSource.getWorkOrder();
        return wo.getInvoiceStatusId() != InvoiceStatus.State.Cancelled.toInt();
    }

    private InvoiceCustomFieldHandler createCustomFieldHandler(BasicCustomFieldMetaData fieldMetaData)
    {
        // Each call builds a fresh handler bound to the current work order and a metadata holder
        // for this field.
        return new InvoiceCustomFieldHandler(getDataSource().getWorkOrder(), CustomFieldMetadataHolderFactory.getMetaDataHolder(fieldMetaData));
    }

    @Override
    public void onOkResult(int requestCode, Intent data)
    {
        // The base handling runs first; only the payment-method request code is handled here.
        super.onOkResult(requestCode, data);
        
        if (requestCode == ACTION_SELECT_PAYMENT_METHOD)
        {
            final Intent previewIntent = createWoIntent(PaymentPreviewActivity.class);
            // pass on the payment method selection result info
            final PaymentResultInfo paymentResultInfo = data != null ? (PaymentResultInfo)IntentHelper.getParcelableExtra(data, "paymentResultInfo") : null;
            if (paymentResultInfo != null)
                IntentHelper.putExtra(previewIntent, "paymentResultInfo", paymentResultInfo);
    
            startActivity(previewIntent);
        }
    }

    /**
     * Loads everything the screen shows in one pass; permission getters combine flags cached here
     * with the work order's current paid and read-only state.
     */
    public static class DataSource extends AbstractDataSource
    {
        /**
         * All work-order access, identity, read-only and historical state is delegated to this
         * wrapped source.
         */
        private final WODataSource _woDataSource;

        private WOInvoiceData _woInvoice;
        /**
         * Raw manager answers; the public getters combine several of them with paid and read-only
         * checks before the UI sees them.
         */
        private boolean _canEditInvoice;
        private boolean _canAddSpecialTaxItem;
        private boolean _canRemoveInvoice;
        private boolean _canPayInvoice;
        private boolean _canSignInvoice;
        private boolean _isDiscountAvailable;
        private boolean _isDiscountNotes;
        private InvoiceStatus _invoiceStatus;
        /**
         * Passed unchanged to InvoiceCategory.getAllowedCategories to build the add-item category
         * list.
         */
        private int _allowedCategories;
        /**
         * Compared with InvoiceManager.TAX_MODE_SIMPLE to decide whether the tax row is shown.
         */
        private int _taxMode;
        private List<CustomFieldHolder> _customFields;

        private InvoiceClass _invoiceClass;
        private WOInvoiceData.Totals _totals;

        public DataSource(Intent intent)
        {
            // if save and restore the data source after invoice edit activity, we need to reload invoice items
            super(PersistIsLoadedState.ReLoadAfterRestore);
            _woDataSource = new WODataSource(intent);
        }

        @Override
        public void loadDataImpl(boolean forceLoad, DataSourceLoadingContext dataContext) throws Exception
        {
            // make sure wo is loaded before loading our data
            _woDataSource.loadData(forceLoad, dataContext);

            final WorkOrder wo = _woDataSource.getWorkOrder();
            // Items are fetched from the work order manager for this work order and replaced on
            // every load.
            _woInvoice = dataContext.getWorkOrderManager().getAllInvoiceItems(wo);

            final InvoiceManager invoiceManager = new InvoiceManager(dataContext);
            _canEditInvoice = invoiceManager.canEditInvoice(wo);
            _canAddSpecialTaxItem = invoiceManager.canAddSpecialTaxItem(wo);
            _canRemoveInvoice = invoiceManager.canRemoveInvoice(wo);
            // Paying needs both a payable invoice and payment being available at all.
            _canPayInvoice = invoiceManager.isInvoiceCanBePaid(wo) && invoiceManager.isPaymentAvailable();
            _canSignInvoice = invoiceManager.isInvoiceCanBeSigned(wo);
            _isDiscountAvailable = invoiceManager.isDiscountAvailable(wo);
            // Notes count only when the work order has non-empty discount notes and the manager
            // enables discount notes.
            _isDiscountNotes = !Tools.isEmpty(wo.getInvoiceDiscountNotes()) && invoiceManager.isDiscountNotes();
            _allowedCategories = invoiceManager.getAllowedCategories(wo);
            _taxMode = invoiceManager.getTaxMode(wo);

            // Totals are calculated once per load from the fetched items, so they stay as they
            // were until the next reload.
            _totals = _woInvoice.calculateTotals();

            final StaticDataManager staticData = dataContext.getStaticData();
            _invoiceStatus = staticData.getInvoiceStatus(wo.getInvoiceStatusId());
            // A class id of zero or below means no class, and null is stored instead of doing a
            // lookup.
            _invoiceClass = wo.getInvoiceClassId() > 0 ? staticData.getInvoiceClass(wo.getInvoiceClassId()) : null;

            final List<InvoiceCustomFieldMetaData> invoiceCustomFields = staticData.getInvoiceCustomFields();
            // One holder is made per custom field definition, even when the work order stores no
            // value for it.
            _customFields = new ArrayList<CustomFieldHolder>(invoiceCustomFields.size());
            for (InvoiceCustomFieldMetaData metaData : invoiceCustomFields)
            {
                final InvoiceCustomField value = CustomFieldUtils.getInvoiceCustomFieldByDescriptorId(dataContext.getDBHelper(), wo, metaData.getServerId());
                _customFields.add(new CustomFieldHolder(metaData, value));
            }
            // Sorting uses CustomFieldHolder.compareTo, which orders by the metadata order value.
            Collections.sort(_customFields);
        }

        public WorkOrder getWorkOrder()
        {
            return _woDataSource.getWorkOrder();
        }

        public WOInvoiceData getWoInvoice()
        {
            return _woInvoice;
        }

        /**
         * Pay and sign are also blocked whenever the wrapped source reports simple read-only mode.
         */
        public boolean isCanPay()
        {
            return _canPayInvoice && !_woDataSource.isSimpleReadOnly();
        }

        public boolean isCanSign()
        {
            return _canSignInvoice && !_woDataSource.isSimpleReadOnly();
        }

        /**
         * Editing needs manager permission, an unpaid invoice and a source that is not simple
         * read-only.
         */
        public boolean isCanEditMainInvoice()
        {
            // we cannot edit invoice if payment is accepted
            return _canEditInvoice && !getWorkOrder().isInvoicePaid() && !_woDataSource.isSimpleReadOnly();
        }

        /**
         * Removal and special tax items build on edit rights, so they vanish as soon as the
         * invoice is paid.
         */
        public boolean isCanRemoveInvoice()
        {
            return isCanEditMainInvoice() && _canRemoveInvoice;
        }

        public boolean isCanAddSpecialTaxItem()
        {
            return isCanEditMainInvoice() && _canAddSpecialTaxItem;
        }

        public int getAllowedCategories()
        {
            return _allowedCategories;
        }

        public int getTaxMode()
        {
            return _taxMode;
        }

        public List<CustomFieldHolder> getCustomFields()
        {
            return _customFields;
        }

        public boolean isDiscountAvailable()
        {
            return _isDiscountAvailable;
        }

        public boolean isDiscountNotes()
        {
            return _isDiscountNotes;
        }

        public InvoiceStatus getInvoiceStatus()
        {
            return _invoiceStatus;
        }

        public InvoiceClass getInvoiceClass()
        {
            return _invoiceClass;
        }

        public WOInvoiceData.Totals getTotals()
        {
            return _totals;
        }

        public Intent createWoIntent(Activity activity, Class<? extends Activity> activityClass)
        {
            return _woDataSource.createWoIntent(activity, activityClass);
        }

        public boolean isHistoricalView()
        {
            return _woDataSource.isHistoricalView();
        }

        public StorageId getWoId()
        {
            return _woDataSource.getWoId();
        }

        /**
         * Restore reads the base state and then the wrapped source, in exactly the order
         * writeToParcel writes them; the loaded fields are not in the parcel.
         */
        private DataSource(ParcelReader reader)
        {
            super(reader);
            _woDataSource = reader.readMibetroParcelable();
        }

        public void writeToParcel(ParcelWriter writer)
        {
            // Only the base state and the wrapped WODataSource are written; invoice data, flags
            // and totals are rebuilt by the next load.
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_woDataSource);
        }
    }

    /**
     * Pairs a custom field definition with the work order's value for it, which may be null, and
     * orders holders by the definition's order.
     */
    public static class CustomFieldHolder implements Comparable<CustomFieldHolder>
    {
        private final InvoiceCustomFieldMetaData _metaData;
        private final InvoiceCustomField _value;

        public CustomFieldHolder(InvoiceCustomFieldMetaData metaData, InvoiceCustomField value)
        {
            _metaData = metaData;
            _value = value;
        }

        public InvoiceCustomFieldMetaData getMetaData()
        {
            return _metaData;
        }

        public InvoiceCustomField getValue()
        {
            return _value;
        }

        public int compareTo(CustomFieldHolder customFieldHolder)
        {
            // Ordering depends only on metadata order; two fields with equal order compare as
            // equal.
            return Tools.compare(_metaData.getOrder(), customFieldHolder.getMetaData().getOrder());
        }
    }

    /**
     * Confirm-dialog action that cancels the invoice on the work order; it has a ParcelReader
     * constructor so it can be restored along with the dialog.
     */
    public static class RemoveInvoiceAction extends SimpleActivityAction<InvoiceActivity>
    {
        public RemoveInvoiceAction()
        {
        }

        private RemoveInvoiceAction(ParcelReader reader)
        {
            super(reader);
        }

        public void onAction(InvoiceActivity invoiceActivity)
        {
            final MibetroContext context = invoiceActivity.getContext();

            final WorkOrder wo = invoiceActivity.getDataSource().getWorkOrder();
            // The invoice is cancelled by marking the work order not invoiceable and setting the
            // Cancelled status; line items are left untouched.
            wo.setInvoiceable(false);
            wo.setInvoiceStatusId(InvoiceStatus.State.Cancelled.toInt());
            // The work order is saved before the update message is sent, and the activity closes
            // last.
            context.getWorkOrderManager().updateWO(wo);

            // The message carries the work order's storage id and the INVOICEABLE field set to
            // false.
            final WOUpdateMessage message = new WOUpdateMessage(wo.getStorageId(), WOUpdateMessage.UpdateField.INVOICEABLE, false);
            context.getMessageManager().sendMessage(message);
            invoiceActivity.finish();
        }
    }

    /**
     * The dialog hands the activity back on click, so this listener keeps no reference of its own
     * to it.
     */
    public static class OnSelectCategoryListener implements PersistentPickListDialog.OnItemClickListener<InvoiceActivity, InvoiceCategory>
    {
        public void onClick(InvoiceActivity invoiceActivity, InvoiceCategory category)
        {
            invoiceActivity.onAddInvoiceItem(category);
        }
    }
}
