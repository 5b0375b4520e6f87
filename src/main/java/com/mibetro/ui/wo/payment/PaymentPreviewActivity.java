/*
 * Shows the outcome of a work order's payment as a read-only list of label/value rows. The data
 * source takes a PaymentResultInfo from the launching Intent. When none was passed, it sends a
 * PaymentDetailsMessage online for the work order's storage id and uses the result built from the
 * "pd" response. It then looks up the payment method in static data and turns the result into
 * rows. Which rows appear depends on whether the payment was approved, failed or neither, and on
 * whether the method is a credit card. The data source and each row are written to parcels and
 * read back field by field in matching order.
 */
package com.mibetro.ui.wo.payment;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.ParcelableListDataSource;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.invoice.PaymentResultInfo;
import com.mibetro.staticdata.PaymentMethod;

import java.util.ArrayList;

public class PaymentPreviewActivity extends BaseListActivity<PaymentPreviewActivity.KeyValueItem, PaymentPreviewActivity.DataSource> {

    /**
     * Intent extra key under which a caller can pass a ready PaymentResultInfo, which saves the
     * online lookup.
     */
    public static final String PAYMENT_RESULT_INFO = "paymentResultInfo";

    /**
     * Rows are display-only, so a tap does nothing.
     */
    @Override
    public void onClick(KeyValueItem item) {
    }

    public DataSource createDataSource(Intent params) {
        return new DataSource(params);
    }

    /**
     * Assumes every item view is a DefaultFieldLayout. The arrow is hidden because rows lead
     * nowhere, and values are right-aligned beside their labels.
     */
    @Override
    public void fillItemView(View view, KeyValueItem item) {
        DefaultFieldLayout dfl = (DefaultFieldLayout) view;
        dfl.setArrow(false);
        dfl.setLabel(item.getKey());
        dfl.setValue(item.getValue());
        dfl.getValueView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    public static class DataSource extends ParcelableListDataSource<PaymentPreviewActivity.KeyValueItem> {

        private PaymentMethod _paymentMethod;
        private final StorageId _woId;
        private PaymentResultInfo _paymentResultInfo;

        public DataSource(Intent intent) {
            // Same "storageWoId" key that PaymentMethodsActivity uses when it starts the payment
            // screens.
            _woId = ((StorageId) intent.getSerializableExtra("storageWoId"));
            // May be null when the caller passed no result; loadDataList then fetches one from the
            // server.
            _paymentResultInfo = (PaymentResultInfo) IntentHelper.getParcelableExtra(intent, PAYMENT_RESULT_INFO);
            Log.i(TAG, "init _paymentResultInfo " + _paymentResultInfo);

        }

        /**
         * Reads superclass state, then the result info, then the storage id, matching
         * writeToParcel. _paymentMethod is not stored, because loadDataList looks it up again on
         * each load.
         */
        private DataSource(ParcelReader r) {
            super(r);
            _paymentResultInfo = r.readMibetroParcelable();
            _woId = r.readSerializable();
        }


        /**
         * Needs both _paymentResultInfo and _paymentMethod set, so it is only called from
         * loadDataList after both are assigned.
         */
        private ArrayList<KeyValueItem> buildItems() {
            ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();


            // Approved is checked first, then failed, and anything else is shown as pending. For
            // example, an approved non-card payment yields 7 rows (state, date, method, received
            // from, ref, memo, amount), and an approved card payment yields 9.
            if (_paymentResultInfo.isPaymentApproved()) {

                if (_paymentMethod.isCreditCardType()) {
                    items.add(new KeyValueItem("Payment State", "Payment Successful"));
                } else {
                    items.add(new KeyValueItem("Payment State", "Payment Recorded"));
                }

                items.add(new KeyValueItem("Payment Date", DateTools.formatDateTimeAMPM(_paymentResultInfo.getPaymentDate(), false)));
                items.add(new KeyValueItem("Payment Method", _paymentMethod.getDisplayableName()));

                if (_paymentMethod.isCreditCardType()) {
                    items.add(new KeyValueItem("Card #", _paymentResultInfo.getSecuredCCNumber()));
                    items.add(new KeyValueItem("Name", _paymentResultInfo.getName()));
                    // An empty memo is shown as "N/A" rather than a blank value.
                    items.add(new KeyValueItem("Memo", !Tools.isEmpty(_paymentResultInfo.getMemo()) ? _paymentResultInfo.getMemo() : "N/A"));
                    items.add(new KeyValueItem("Transaction ID", _paymentResultInfo.getTransId()));
                    items.add(new KeyValueItem("Authorization Code", _paymentResultInfo.getAuthorizationId()));
                } else {
                    items.add(new KeyValueItem("Received From", _paymentResultInfo.getName()));
                    items.add(new KeyValueItem("Ref/Chq No", _paymentResultInfo.getNumber()));
                    items.add(new KeyValueItem("Memo", !Tools.isEmpty(_paymentResultInfo.getMemo()) ? _paymentResultInfo.getMemo() : "N/A"));
                }
                // The dollar sign is prefixed to the stored amount as is; for example, "12.50"
                // shows as "$12.50".
                items.add(new KeyValueItem("Amount", "$" + _paymentResultInfo.getAmount()));

            } else if (_paymentResultInfo.isPaymentFailed()) {
                // The error code is appended in brackets; for example, code "E1" shows as "Payment
                // Failed (E1)".
                items.add(new KeyValueItem("Payment State", "Payment Failed" + " (" + _paymentResultInfo.getErrorCode() + ")"));
                items.add(new KeyValueItem("Error message", _paymentResultInfo.getErrorMessage()));
            } else {
                // In the pending case the server's message is the row's value, under the label
                // "Payment pending".
                items.add(new KeyValueItem("Payment pending", _paymentResultInfo.getErrorMessage()));
            }


            return items;
        }

        @Override
        public ArrayList<KeyValueItem> loadDataList(boolean forceReload, DataSourceLoadingContext cxt) throws Exception {
            // The fetched result is kept in the field, so later reloads and a parcelled copy reuse
            // it instead of asking the server again.
            if (_paymentResultInfo == null) {
                PaymentDetailsMessage m = new PaymentDetailsMessage(_woId);
                cxt.sendMessageOnline(m);
                _paymentResultInfo = m.getPaymentResultInfo();
                // If the message produced no result, an empty list is shown instead of calling
                // buildItems with nothing to read.
                if (_paymentResultInfo == null) {
                    return new ArrayList<KeyValueItem>();
                }
            }
            _paymentMethod = cxt.getStaticData().getPaymentMethod(_paymentResultInfo.getPaymentMethodId());

            return buildItems();
        }

        @Override
        public void writeToParcel(ParcelWriter out) {
            super.writeToParcel(out);
            out.writeMibetroParcelable(_paymentResultInfo);
            out.writeSerializable(_woId);
        }


    }

    /**
     * Online request, tagged "pd" and always sent secure, for the stored payment details of one
     * work order.
     */
    public static class PaymentDetailsMessage extends BaseSingleMessage {

        private final StorageId _woId;
        private PaymentResultInfo _paymentResultInfo;

        private PaymentDetailsMessage(StorageId id) {
            super(id);
            _woId = id;
        }

        @Override
        public void fillRequest(XmlRequest xml) {
            // Turns the storage id into the work order's server id when the request is built,
            // since the server knows work orders by server id.
            xml.attribute("id", getContext().getWorkOrderManager().getAnyWOByStorageId(_woId).getServerId());
        }

        public String getTagName() {
            return "pd";
        }

        @Override
        public boolean shouldForceSecure() {
            return true;
        }

        @Override
        public void handleResponse(XmlResponseElement xml) {
            super.handleResponse(xml);

            // Builds a fresh result keyed by the storage id. Error code and message are not read
            // from this response, so they keep whatever PaymentResultInfo starts with.
            _paymentResultInfo = new PaymentResultInfo(_woId);
            _paymentResultInfo.setPaymentStatus(xml.getIntAttribute("ipa"));

            _paymentResultInfo.setAmount(xml.getAttributeValue("a"));
            _paymentResultInfo.setPaymentMethodId(xml.getIntAttribute("xp"));
            _paymentResultInfo.setName(xml.getAttributeValue("p"));
            _paymentResultInfo.setNumber(xml.getAttributeValue("n"));
            _paymentResultInfo.setPaymentStatus(xml.getIntAttribute("ipa"));
            _paymentResultInfo.setMemo(xml.getAttributeValue("m"));
            _paymentResultInfo.setBillingAddress(xml.getAttributeValue("sa"));
            _paymentResultInfo.setBillingZipCode(xml.getAttributeValue("z"));
            _paymentResultInfo.setPaymentDate(xml.getDateAttribute("t"));
            _paymentResultInfo.setTransId(xml.getAttributeValue("ct"));
            _paymentResultInfo.setAuthorizationId(xml.getAttributeValue("ca"));
        }

        public PaymentResultInfo getPaymentResultInfo() {
            return _paymentResultInfo;
        }
    }

    /**
     * One display row with a label and a value, parcelled as two strings in key-then-value order.
     */
    public static class KeyValueItem implements MibetroParcelable {
        private String _key;
        private String _value;

        public KeyValueItem(String key, String value) {
            _key = key;
            _value = value;
        }

        private KeyValueItem(ParcelReader reader) {
            _key = reader.readString();
            _value = reader.readString();
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }

        @Override
        public void writeToParcel(ParcelWriter out) {
            out.writeString(_key);
            out.writeString(_value);
        }
    }
}
