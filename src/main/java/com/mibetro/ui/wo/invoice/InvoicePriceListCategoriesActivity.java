/*
 * Lists the flat-rate price list categories allowed for a work order and, on a tap, opens the
 * price list items screen for the chosen category. The DataSource loads the work order first,
 * because the allowed categories depend on its requestor id and on the groupsAllowed intent flag.
 * Whatever the items screen returns with OK is passed straight on as this activity's own OK
 * result. The chosen item therefore travels back to whoever opened the categories list.
 */
package com.mibetro.ui.wo.invoice;

import android.content.Intent;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.staticdata.FlatRateCategory;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WorkOrder;

import java.util.List;

public class InvoicePriceListCategoriesActivity extends BaseListActivity<FlatRateCategory, InvoicePriceListCategoriesActivity.DataSource> {
    /**
     * Read from the intent extras with Bundle.getBoolean, which gives false when the key is
     * absent.
     */
    public static final String INTENT_GROUPS_ALLOWED = "groupsAllowed";

    @Override
    public void createUI(){
        super.createUI();
        setTitle("Price List Categories");
    }

    /**
     * Every OK result is forwarded unchanged, whatever the action code, so the item picked deeper
     * reaches this activity's caller.
     */
    @Override
    public void onOkResult(final int actionCode, final Intent data){
        super.onOkResult(actionCode, data);
        finishWithOK(data);
    }

    @Override
    public DataSource createDataSource(Intent intent){
        return new DataSource(intent);
    }

    @Override
    public void onClick(FlatRateCategory item){
        DataSource dataSource = getDataSource();
        // go deeper
        Intent intent = new Intent(this, InvoicePriceListItemsActivity.class);
        intent.putExtra("storageWoId", dataSource.getWorkOrder().getStorageId());
        // For the "all" category no filter extras are added. The items screen then falls back to
        // its defaults: groupsOnly false and category id 0.
        if(item == FlatRateCategory.CATEGORY_ALL){//do nothing
        }else if(item == FlatRateCategory.CATEGORY_PRICE_GROUPS){
            // For the price groups entry only groupsOnly=true is sent, so the category id on the
            // items screen stays at 0.
            intent.putExtra(InvoicePriceListItemsActivity.INTENT_GROUPS_ONLY, true);
        }else{
            intent.putExtra(InvoicePriceListItemsActivity.INTENT_GROUPS_ONLY, false);
            intent.putExtra(InvoicePriceListItemsActivity.INTENT_CATEGORY_ID, item.getServerId());
        }
        // The request code is ACTION_SELECT_FLAT_RATE_ITEM, and the reply arrives in onOkResult
        // above.
        startActivityForResult(intent, InvoiceItemActivity.ACTION_SELECT_FLAT_RATE_ITEM);
    }

    public static class DataSource extends NonParcelableListDataSource<FlatRateCategory>{

        private final WODataSource _woDataSource;
        private final boolean _groupsAllowed;

        public DataSource(Intent intent){
            _woDataSource = new WODataSource(intent);
            _groupsAllowed = intent.getExtras().getBoolean(INTENT_GROUPS_ALLOWED);
        }

        public WorkOrder getWorkOrder(){
            return _woDataSource.getWorkOrder();
        }

        @Override
        public List<FlatRateCategory> loadDataList(boolean paging, DataSourceLoadingContext context) throws Exception{
            // The work order must be loaded before the category query, which needs its requestor
            // id.
            _woDataSource.loadData(paging, context);
            return context.getStaticData().getAllowedFlatRateCategories(_woDataSource.getWorkOrder().getRequestorId(), _groupsAllowed);
        }

        @Override
        public void writeToParcel(final ParcelWriter out){
            // The superclass state is written first, then the work order source, then the flag.
            // The ParcelReader constructor reads them in that same order.
            super.writeToParcel(out);
            out.writeMibetroParcelable(_woDataSource);
            out.writeBool(_groupsAllowed);
        }

        private DataSource(final ParcelReader in){
            super(in);
            _woDataSource = (WODataSource) in.readMibetroParcelable();
            _groupsAllowed = in.readBool();
        }
    }
}
