/*
 * Lists the invoice statuses reachable from a work order's current status and applies the one the
 * user taps. On a tap, the full work order is loaded and the new status id is stored. A GPS event
 * is sent depending on which status was chosen. A WOUpdateMessage carrying the old and new ids
 * plus the invoiceable flag is broadcast before the activity finishes with RESULT_OK. The
 * DataSource keeps only the work order id and number, caching the number during each load so the
 * title can show it.
 */
package com.mibetro.ui.wo.invoice;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.gps.GpsReason;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

import java.util.List;

public class InvoiceStatusActivity extends BaseListActivity<InvoiceStatus, InvoiceStatusActivity.DataSource>{

    @Override
    public DataSource createDataSource(final Intent intent){
        return new DataSource(intent);
    }

    @Override
    public void onClick(InvoiceStatus item){
        // The full work order is fetched by the id kept in the data source.
        WorkOrder workOrder = getContext().getWorkOrderManager().getFullWOByStorageId(getDataSource().getWoId());
        // The old id is captured before it is overwritten, so the update message can carry both
        // the old and the new value.
        int oldStateId = workOrder.getInvoiceStatusId();
        int newStateId = item.getServerId();
        InvoiceStatus newState = getContext().getStaticData().getInvoiceStatus(newStateId);
        workOrder.setInvoiceStatusId(newStateId);
        getContext().getWorkOrderManager().updateWO(workOrder);
        // GPS reasons depend on the chosen status. NotPrepared and Prepared send their own
        // reasons, and any other non-basic status sends a custom reason with its name. A basic
        // status other than those two sends no GPS event.
        if(newStateId == InvoiceStatus.State.NotPrepared.toInt()){
            getContext().getWorkOrderManager().sendGps(GpsReason.INVOICE_NOT_PREPARED_REASON, workOrder.getStorageId());
        }else if(newStateId == InvoiceStatus.State.Prepared.toInt()){
            getContext().getWorkOrderManager().sendGps(GpsReason.INVOICE_PREPARED_REASON, workOrder.getStorageId());
        }else if(!newState.isBasic()){
            getContext().getWorkOrderManager().sendGps(GpsReason.INVOICE_CUSTOM_REASON, newState.getDisplayableName(), workOrder.getStorageId());
        }
        // inform other ui parts about invoice
        WOUpdateMessage updateMessage = new WOUpdateMessage(workOrder.getStorageId(), WOUpdateMessage.UpdateField.INVOICE_STATUS, workOrder.isInvoiceable(), oldStateId, newStateId);
        getContext().getMessageManager().sendMessage(updateMessage);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onFillUI(final DataSource dataSource){
        super.onFillUI(dataSource);
        // The number is filled in by loadDataList; a DataSource built from an intent starts with
        // it null.
        setTitle(dataSource.getWoNumber() + " Status");
    }

    public static class DataSource extends NonParcelableListDataSource<InvoiceStatus>{

        private final StorageId _woId;
        /**
         * Not final, because it is set during loadDataList and then parceled along with the id.
         */
        private String          _woNumber;

        public DataSource(Intent intent){
            _woId = (StorageId) intent.getSerializableExtra("storageWoId");
        }

        private DataSource(final ParcelReader in){
            super(in);
            _woId = (StorageId) in.readSerializable();
            _woNumber = in.readString();
        }

        public StorageId getWoId(){
            return _woId;
        }

        public String getWoNumber(){
            return _woNumber;
        }

        @Override
        public List<InvoiceStatus> loadDataList(boolean paging, DataSourceLoadingContext context) throws Exception{
            // A fresh WODataSource is built from the id on each load.
            WODataSource woDataSource = new WODataSource(_woId);
            woDataSource.loadData(paging, context);
            _woNumber = woDataSource.getWorkOrder().getNumber();
            // The offered statuses depend on the work order's current status id.
            return context.getStaticData().getAvailableInvoiceStatuses(woDataSource.getWorkOrder().getInvoiceStatusId());
        }

        @Override
        public void writeToParcel(final ParcelWriter out){
            // The superclass state goes first, then the id, then the number; the ParcelReader
            // constructor reads them in this order.
            super.writeToParcel(out);
            out.writeSerializable(_woId);
            out.writeString(_woNumber);
        }
    }
}
