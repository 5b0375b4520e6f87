/*
 * Shows the customer of a work order: its name, DBA and number in fixed fields, plus a list of
 * contacts, each with a phone row and an email row. createDataSource finds the work order from the
 * storage id in the intent and filters the online details request by that order's customer id.
 * When the response arrives, the data source keeps the header values and the contact records.
 * onFillUI then copies the header values into the fields and inflates one item view per contact.
 */
package com.mibetro.ui.wo;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.CommonKnownMessageFiltersFactory;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.common.ui.helpers.UIContactAtHelper;
import com.mibetro.devbrand.R;
import com.mibetro.wo.WOCustomerDetailsMessage;

import java.util.Arrays;

public class WOCustomerDetailsActivity extends ActivityWithDataSource<WOCustomerDetailsActivity.DataSource> {
    private DefaultFieldLayout _nameField;
    private DefaultFieldLayout _dbaField;
    private DefaultFieldLayout _numberField;
    private View _contactsLabel;
    private ViewGroup _contactsContainer;

    /**
     * Inflated without a parent; onFillUI adds the view to the contacts container afterwards.
     */
    public View createItemView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.wo_customer_details_item, null);
    }

    public void createUI() {
        setContentView(R.layout.wo_customer_details);
        _nameField = (DefaultFieldLayout) findViewById(R.id.wo_customer_name);
        _dbaField = (DefaultFieldLayout) findViewById(R.id.wo_customer_dba);
        _numberField = (DefaultFieldLayout) findViewById(R.id.wo_customer_number);
        _contactsLabel = findViewById(R.id.wo_customer_contacts);
        _contactsContainer = (ViewGroup) findViewById(R.id.wo_customer_contacts_container);
    }

    /**
     * A phone or email row with an empty value is hidden. The click listener from the contact
     * helper is still set from whatever value the contact holds.
     */
    public void fillItemView(View itemView, Contact item) {
        TextView nameTextView = (TextView) itemView.findViewById(R.id.wo_customer_contact_name);
        DefaultFieldLayout phoneLayout = (DefaultFieldLayout) itemView.findViewById(R.id.wo_customer_contact_phone);
        DefaultFieldLayout emailLayout = (DefaultFieldLayout) itemView.findViewById(R.id.wo_customer_contact_email);

        nameTextView.setText(item.getDisplayableName());
        phoneLayout.setLabelAndBigValueWeights();
        phoneLayout.setValue(item.getPhoneNumber());
        phoneLayout.setVisibility(Tools.isEmpty(item.getPhoneNumber()) ? View.GONE : View.VISIBLE);
        phoneLayout.setOnClickListenerAndArrow(UIContactAtHelper.getContactAtClickListener(WOCustomerDetailsActivity.this, item.getPhoneNumber()));
        emailLayout.setLabelAndBigValueWeights();
        emailLayout.setValue(item.getEmailAddress());
        emailLayout.setVisibility(Tools.isEmpty(item.getEmailAddress()) ? View.GONE : View.VISIBLE);
        emailLayout.setOnClickListenerAndArrow(UIContactAtHelper.getContactAtClickListener(WOCustomerDetailsActivity.this, item.getEmailAddress()));
    }

    public DataSource createDataSource(Intent intent) {
        // The storage id comes from the "storageWoId" extra, the same key WODataSource uses. The
        // work order is read from local storage here, before any network request, and its customer
        // id becomes the server-id filter.
        StorageId woStorageId = (StorageId) intent.getSerializableExtra("storageWoId");
        int contactId = getContext().getWorkOrderManager().getAnyWOByStorageId(woStorageId).getCustomerID();
        DataSource dataSource = new DataSource();
        dataSource.setPermanentFilters(Arrays.<MessageFilter>asList(CommonKnownMessageFiltersFactory.createFilterByServerId(contactId)));
        return dataSource;
    }

    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        _nameField.setValue(dataSource.getCustomerName());
        _dbaField.setValue(dataSource.getCustomerDBA());
        _numberField.setValue(dataSource.getCustomerNumber());
        // The contacts heading is hidden when the response held no records. removeAllViews keeps
        // repeated fills from duplicating items.
        _contactsLabel.setVisibility(dataSource.getRecords().isEmpty() ? View.GONE : View.VISIBLE);
        _contactsContainer.removeAllViews();
        for (Contact contact : dataSource.getRecords()) {
            View itemView = createItemView(getLayoutInflater());
            fillItemView(itemView, contact);
            _contactsContainer.addView(itemView);
        }
    }

    /**
     * Holds the customer header values next to the list records. The header values stay null until
     * onHandleResponse runs.
     */
    public static class DataSource extends BaseOnlineListDataSource<Contact, WOCustomerDetailsMessage> {
        private String _customerName;
        private String _customerDBA;
        private String _customerNumber;

        public DataSource() {
        }

        /**
         * Reads in the order writeToParcel writes: super state, then name, DBA and number.
         * Changing one side without the other misaligns every later field.
         */
        private DataSource(ParcelReader in) {
            super(in);
            _customerName = in.readString();
            _customerDBA = in.readString();
            _customerNumber = in.readString();
        }

        public WOCustomerDetailsMessage createMessage() {
            return new WOCustomerDetailsMessage();
        }

        @Override
        public void onHandleResponse(WOCustomerDetailsMessage message) {
            // The base class handles the response first; then the three header values are copied
            // from the message.
            super.onHandleResponse(message);
            _customerName = message.getCustomerName();
            _customerDBA = message.getCustomerDBA();
            _customerNumber = message.getCustomerNumber();
        }

        public void writeToParcel(ParcelWriter out) {
            super.writeToParcel(out);
            out.writeString(_customerName);
            out.writeString(_customerDBA);
            out.writeString(_customerNumber);
        }

        public String getCustomerName() {
            return _customerName;
        }

        public String getCustomerDBA() {
            return _customerDBA;
        }

        public String getCustomerNumber() {
            return _customerNumber;
        }
    }

    /**
     * One customer contact parsed from an XML element of the details response, adding a phone
     * number and an email address to the base list object.
     */
    public static class Contact extends BaseOnlineListDataObject {
        private String _phoneNumber;
        private String _emailAddress;

        public Contact() {
        }

        public String getDisplayableNameAttribute() {
            return "n";
        }

        public void parseFromXml(XmlResponseElement xmlElement) {
            // Base parsing runs first; then two attributes fill the phone number and the email
            // address.
            super.parseFromXml(xmlElement);
            _phoneNumber = xmlElement.getAttributeValue("p");
            _emailAddress = xmlElement.getAttributeValue("e");
        }

        public void setEmailAddress(String emailAddress) {
            _emailAddress = emailAddress;
        }

        public void setPhoneNumber(String phoneNumber) {
            _phoneNumber = phoneNumber;
        }

        public String getEmailAddress() {
            return _emailAddress;
        }

        public String getPhoneNumber() {
            return _phoneNumber;
        }

        /**
         * Writes the phone number, then the email address, after super state. The private
         * ParcelReader constructor reads them in that order.
         */
        public void writeToParcel(ParcelWriter out) {
            super.writeToParcel(out);
            out.writeString(_phoneNumber);
            out.writeString(_emailAddress);
        }

        private Contact(ParcelReader in) {
            super(in);
            _phoneNumber = in.readString();
            _emailAddress = in.readString();
        }
    }
}
