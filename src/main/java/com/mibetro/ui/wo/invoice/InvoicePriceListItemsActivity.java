/*
 * Shows a searchable online list of flat-rate price list items for one work order, narrowed by the
 * category id and groups-only flag from the intent. Picking a plain item finishes at once with a
 * PriceListInfoDTO under "flatRateItem". Picking a group starts a background task that fetches the
 * group's contents online. The task then returns the contents in the same way, or warns and leaves
 * the screen open when the group is empty.
 */
package com.mibetro.ui.wo.invoice;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.CommonKnownMessageFiltersFactory;
import com.mibetro.common.filters.FilterByWOServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.devbrand.R;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.invoice.FlatRateListMessage;
import com.mibetro.invoice.GenericInvoiceItem;
import com.mibetro.invoice.InvoiceGroupContentsMessage;
import com.mibetro.ui.wo.invoice.item.PriceListInfoDTO;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InvoicePriceListItemsActivity extends BaseOnlineListSearchActivity<GenericInvoiceItem, SearchOnlineListDataSource<GenericInvoiceItem>> {

    public static final String INTENT_CATEGORY_ID = "categoryId";
    public static final String INTENT_GROUPS_ONLY = "groupsOnly";
    /**
     * The defaults here match the intent defaults read in init; false with category 0 is what the
     * categories screen sends for its "all" entry.
     */
    private boolean _groupsOnly = false;
    private int     _categoryId = 0;
    private StorageId _woStorageId;

    @Override
    public View createItemView(LayoutInflater inflater){
        return inflater.inflate(R.layout.invoice_price_list_item, null);
    }

    @Override
    public void createUI(){
        super.createUI();
        // This relies on init having set _woStorageId, since the title needs the work order
        // number.
        setTitle(getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId).getNumber() + " Price List Items");
    }

    @Override
    public void init(Intent intent){
        super.init(intent);
        _woStorageId = (StorageId) intent.getSerializableExtra("storageWoId");
        _categoryId = getIntent().getIntExtra(INTENT_CATEGORY_ID, 0);
        _groupsOnly = getIntent().getBooleanExtra(INTENT_GROUPS_ONLY, false);
    }

    @Override
    public SearchOnlineListDataSource<GenericInvoiceItem> createDataSource(Intent intent){
        // createDataSource also reads fields set in init, so init has to run first. The three
        // permanent filters restrict results to this work order's context, the category id and the
        // groups-only flag.
        SimpleOnlineListDataSource<GenericInvoiceItem, FlatRateListMessage> dataSource = new SimpleOnlineListDataSource<GenericInvoiceItem, FlatRateListMessage>(FlatRateListMessage.class);
        List<MessageFilter> filters = new ArrayList<MessageFilter>();
        filters.add(KnownMessageFiltersFactory.createFilterByWoIdContext(_woStorageId));
        filters.add(KnownMessageFiltersFactory.createCategoryFlatRateItemsFilter(_categoryId));
        filters.add(KnownMessageFiltersFactory.createGroupsOnlyFlatRateItemsFilter(_groupsOnly));
        dataSource.setPermanentFilters(filters);
        return dataSource;
    }

    @Override
    public void fillItemView(View itemView, GenericInvoiceItem item){
        DefaultFieldLayout valueLayout = (DefaultFieldLayout) itemView.findViewById(R.id.price_list_item_layout);
        // Groups get no price value. A plain item's price is rounded to two places with HALF_UP,
        // so 12.345 is shown as "12.35", and toPlainString keeps the result out of exponent
        // notation.
        if(!item.isGroup){
            valueLayout.setValue(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString());
        }
        valueLayout.setLabel(item.getDisplayableName());
        valueLayout.setLabelAndSmallValueWeights();
        TextView description = (TextView) itemView.findViewById(R.id.price_list_item_description);
        // The description view is hidden when there is no text, so empty descriptions take no
        // space in the row.
        description.setVisibility(Tools.isEmpty(item.description)?View.GONE:View.VISIBLE);
        description.setText(item.description);
    }

    @Override
    public String getPatternSearchAttributeName(){
        return "s";
    }

    @Override
    public void onClick(GenericInvoiceItem item){
        // Groups need their contents fetched before anything can be returned, while a plain item
        // is returned at once.
        if(item.isGroup){
            executeTask(new GetInvoiceGroupContentsTask(_woStorageId, item));
        }else{
            Intent intent = new Intent();
            IntentHelper.putExtra(intent, "flatRateItem", new PriceListInfoDTO(item));
            finishWithOK(intent);
        }
    }

    /**
     * Fetches a price group's contents. makeBackgroundJob builds a PriceListInfoDTO from an online
     * request, and handleResult then receives that DTO together with the target activity. The
     * string passed to super is the message shown during loading.
     */
    public static class GetInvoiceGroupContentsTask extends MibetroAsyncTask<InvoicePriceListItemsActivity, PriceListInfoDTO>{
        private final StorageId _woStorageId;
        private final GenericInvoiceItem _group;

        public GetInvoiceGroupContentsTask(StorageId woStorageId, GenericInvoiceItem group){
            super("Loading price list items...");
            _woStorageId = woStorageId;
            _group = group;
        }

        @Override
        public void handleResult(PriceListInfoDTO result, InvoicePriceListItemsActivity target){
            // An empty group is refused with a warning and the activity stays open, so the user
            // can pick another entry.
            if(result.getGroupItems().isEmpty()){
                target.warning("Can't add empty group. Please select another.");
            }else{
                Intent intent = new Intent();
                IntentHelper.putExtra(intent, "flatRateItem", result);
                target.finishWithOK(intent);
            }
        }

        @Override
        public PriceListInfoDTO makeBackgroundJob() throws Exception{
            InvoiceGroupContentsMessage groupContentsMessage = new InvoiceGroupContentsMessage();
            // The request is narrowed by two filters: the group's server id and the work order.
            groupContentsMessage.setFilters(Arrays.<MessageFilter>asList(CommonKnownMessageFiltersFactory.createFilterByServerId(_group.getServerId()), new FilterByWOServerId(_woStorageId)));
            // After the send, the reply is read back from the same message object: the print-group
            // flag and the child list.
            getContext().getMessageManager().sendMessageOnline(groupContentsMessage);
            return new PriceListInfoDTO(_group, groupContentsMessage.getPrintGroupWithChildren(), groupContentsMessage.getList());
        }
    }
}
