/*
 * Lets the user choose a tax item for a work order and, when the invoice manager reports that a
 * discount is available, whether tax applies before or after the discount. A tap on a list entry
 * or the Save menu item stores the choice, recalculates totals, broadcasts a TAX update and
 * finishes. Any entry whose server id is not positive clears the tax item instead of setting it.
 * The radio group is shown and read only when a discount is available.
 */
package com.mibetro.ui.wo.invoice;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.TaxItem;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

import java.util.List;

public class InvoiceTaxActivity extends BaseListActivity<TaxItem, InvoiceTaxActivity.DataSource>{
    private RadioGroup  _taxSettingGroup;
    private RadioButton _before;
    private RadioButton _after;

    public InvoiceTaxActivity(){
        super(R.layout.invoice_tax);
    }

    /**
     * Any other layout passed in must still contain the radio group and the two radio ids that
     * createUI looks up.
     */
    public InvoiceTaxActivity(int layoutId){
        super(layoutId);
    }

    @Override
    public void createUI(){
        super.createUI();
        _taxSettingGroup = (RadioGroup) findViewById(R.id.before_after_radio_group);
        _before = (RadioButton) findViewById(R.id.radio_before_discount);
        _after = (RadioButton) findViewById(R.id.radio_after_discount);
    }

    @Override
    public DataSource createDataSource(final Intent intent){
        return new DataSource(intent);
    }

    @Override
    public TaxItem getAlwaysHeaderItem(){
        // Always-present entry labelled "*None*". Choosing it goes through onClick like any other
        // entry.
        return new TaxItem() {
            @Override
            public String getDisplayableName(){
                return "*None*";
            }
        };
    }

    @Override
    public void onClick(TaxItem item){
        WorkOrder workOrder = getDataSource().getWorkOrder();
        // The before/after flag is written only when a discount is available, which is also the
        // only case in which onFillUI shows the radio group. Otherwise the stored flag is left
        // unchanged.
        if(getContext().getInvoiceManager().isDiscountAvailable(workOrder)){
            workOrder.setTaxAfterDiscount(_after.isChecked());
        }
        // A positive server id means a real tax item; zero or less stores an empty tax item.
        if(item.getServerId() > 0){
            workOrder.setTaxItem(item);
        } else {
            workOrder.setEmptyTaxItem();
        }
        // The work order is stored before totals are recomputed, and the TAX message is sent last.
        getContext().getWorkOrderManager().updateWO(workOrder);
        getContext().getInvoiceManager().updateTotals(workOrder);
        WOUpdateMessage woUpdateMessage = new WOUpdateMessage(workOrder.getStorageId(), WOUpdateMessage.UpdateField.TAX);
        getContext().getMessageManager().sendMessage(woUpdateMessage);
        finishWithOK();
    }

    @Override
    public void onCreateOptionsMenu(final MenuBuilder menuBuilder){
        super.onCreateOptionsMenu(menuBuilder);
        // Save re-applies the tax item already stored on the work order, so saving only a
        // before/after change keeps the tax item. If static data cannot resolve it, a blank
        // TaxItem is passed, and onClick then clears the tax only if that item's server id is not
        // positive.
        menuBuilder.addSaveMenuItem(new ActivityAction<BaseActivity>(){
            @Override
            public void onAction(final BaseActivity activity){
                WorkOrder workOrder = getDataSource().getWorkOrder();
                TaxItem taxItem = getContext().getStaticData().getTaxItem(workOrder.getTaxItem());
                onClick((taxItem == null)?new TaxItem():taxItem);
            }
        });
    }

    @Override
    public void onFillUI(){
        super.onFillUI();
        WorkOrder workOrder = getDataSource().getWorkOrder();
        setTitle(workOrder.getNumber() + " Tax Item");
        // Without an available discount the group's visibility is left as the layout sets it.
        if(getContext().getInvoiceManager().isDiscountAvailable(workOrder)){
            _taxSettingGroup.setVisibility(View.VISIBLE);
            _before.setChecked(!workOrder.getTaxAfterDiscount());
            _after.setChecked(workOrder.getTaxAfterDiscount());
        }
    }

    public static class DataSource extends NonParcelableListDataSource<TaxItem>{

        final WODataSource _woDataSource;

        public DataSource(Intent intent){
            _woDataSource = new WODataSource(intent);
        }

        private DataSource(final ParcelReader in){
            super(in);
            _woDataSource = (WODataSource) in.readMibetroParcelable();
        }

        @Override
        public List<TaxItem> loadDataList(boolean paging, DataSourceLoadingContext context) throws Exception{
            // The work order is loaded first so that getWorkOrder works for the activity; the tax
            // list itself does not depend on the work order.
            _woDataSource.loadData(paging, context);
            return context.getStaticData().getVisibleTaxItems();
        }

        @Override
        public void writeToParcel(final ParcelWriter out){
            // The superclass state is written before the work order source, matching the read
            // order in the ParcelReader constructor.
            super.writeToParcel(out);
            out.writeMibetroParcelable(_woDataSource);
        }

        public WorkOrder getWorkOrder(){
            return _woDataSource.getWorkOrder();
        }
    }
}
