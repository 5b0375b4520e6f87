/*
 * Lists the payment methods open to a work order and opens an entry screen for the one tapped. The
 * nested data source loads the work order through a WODataSource, then takes the method list from
 * static data, filtered by whether the session supports credit-card payments. A tap starts the
 * credit-card or the non-card screen, passing the work order's storage id and the method's server
 * id and type. When an OK result reaches this activity, it finishes and passes that result data
 * on.
 */
package com.mibetro.ui.wo.payment;

import android.content.Intent;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.staticdata.PaymentMethod;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WorkOrder;

import java.util.List;

public class PaymentMethodsActivity extends BaseListActivity<PaymentMethod, PaymentMethodsActivity.DataSource> {

    @Override
    public void createUI() {
        super.createUI();

        setTitle("Payment Methods");
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Hands the returned Intent on unchanged, so whatever the entry screen put in it reaches
        // whoever opened this list.
        finishWithOK(data);
    }

    @Override
    public DataSource createDataSource(Intent params) {
        return new DataSource(params);
    }

    @Override
    public void onClick(PaymentMethod item) {

        // The method's isCreditCardType flag alone picks the target screen; both screens get the
        // same three extras.
        Intent i = new Intent(this, item.isCreditCardType() ? CCPaymentMethodActivity.class : NotCCPaymentMethodActivity.class);
        i.putExtra("storageWoId", getDataSource().getWorkOrder().getStorageId());
        i.putExtra("INTENT_PAYMENT_METHOD_ID", item.getServerId());
        i.putExtra("INTENT_PAYMENT_METHOD_TYPE", item.getType());
        startActivity(i);
    }

    public static class DataSource extends NonParcelableListDataSource<PaymentMethod> {

        final WODataSource _woDataSource;

        public DataSource(Intent intent) {
            _woDataSource = new WODataSource(intent);
        }

        /**
         * Reads in the order writeToParcel writes: the superclass state first, then the
         * WODataSource.
         */
        private DataSource(ParcelReader in) {
            super(in);
            _woDataSource = in.readMibetroParcelable();
        }

        public WorkOrder getWorkOrder() {
            return _woDataSource.getWorkOrder();
        }

        public List<PaymentMethod> loadDataList(boolean forceReload, DataSourceLoadingContext cxt) throws Exception {
            // The work order is loaded before the list, so getWorkOrder can supply the storage id
            // that onClick puts in the Intent.
            _woDataSource.loadData(forceReload, cxt);

            boolean ccPaymentsEnabled = cxt.getSession().isCreditCardsPaymentsSupported();
            return cxt.getStaticData().getPaymentMethods(ccPaymentsEnabled);
        }

        @Override
        public void writeToParcel(ParcelWriter out) {
            super.writeToParcel(out);
            out.writeMibetroParcelable(_woDataSource);
        }
    }
}
