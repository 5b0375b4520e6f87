/*
 * Lists one employee's contact entries fetched online, using the employee id and name passed in
 * the launching intent. The nested DataSource reads those extras, filters the contacts request by
 * the employee's server id and keeps the name for the screen title and the empty-list text. Each
 * row shows the contact type's title and the value. Tapping an email or phone entry hands the
 * value to the contact helper, which opens a matching action.
 */
package com.mibetro.ui.wo;

import android.content.Intent;
import android.view.View;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.CommonKnownMessageFiltersFactory;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.helpers.UIContactAtHelper;
import com.mibetro.wo.ContactType;
import com.mibetro.wo.WOEmployeeContact;

import java.util.Arrays;

/**
 * Shows employee contacts
 */
public class EmployeeDetailsActivity extends BaseListActivity<WOEmployeeContact, EmployeeDetailsActivity.DataSource> {

    /**
     * These are the intent extra keys callers must set, as the assignees screen does. DataSource
     * reads the id as an int, defaulting to 0, and the name as a string.
     */
    public static final String INTENT_EMPLOYEE_ID = "employeeId";
    public static final String INTENT_EMPLOYEE_NAME = "employeeName";


    @Override
    public String getNoDataText() {
        return getDataSource().getEmployeeName() + " has no contacts";
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        return new DataSource(intent);
    }

    @Override
    public void fillItemView(View itemView, WOEmployeeContact item) {
        DefaultFieldLayout valueRow = (DefaultFieldLayout) itemView;
        // An unknown type code gives null from fromInt, so the label is left blank instead of
        // failing.
        final ContactType contactType = ContactType.fromInt(item.getType());
        valueRow.setLabel(contactType != null ? contactType.getTitle() : "");
        valueRow.setValue(item.getValue());
        // The arrow appears only when there is a value and the helper reports it can act on it,
        // hinting that a tap will open something.
        valueRow.setArrow(!Tools.isEmpty(item.getValue()) && UIContactAtHelper.canHandleContact(item.getValue()));
        valueRow.setLabelAndValueWeights();
    }

    @Override
    public void onClick(WOEmployeeContact item) {
        final ContactType contactType = ContactType.fromInt(item.getType());
        // A tap on an entry with an unknown type or an empty value is ignored.
        if (contactType == null) {
            return;
        }
        if (Tools.isEmpty(item.getValue())) {
            return;
        }
        // Only the email type and the two phone types react; any other contact type drops out of
        // the switch with no action. The helper can also return null for a value, and then nothing
        // is shown.
        switch (contactType) {
            case PRIMARY_EMAIL:
                final DelegatedUIAction<BaseActivity> emailAction = UIContactAtHelper.getShowContactAtOrNull(item.getValue());
                if (emailAction != null) {
                    emailAction.showUI(this);
                }
                break;
            case PRIMARY_PHONE:
            case ALTERNATE_PHONE:
                final DelegatedUIAction<BaseActivity> phoneAction = UIContactAtHelper.getShowContactAtOrNull(item.getValue());
                if (phoneAction != null) {
                    phoneAction.showUI(this);
                }
                break;
        }
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        setTitle(dataSource.getEmployeeName() + " Contacts");
    }

    /**
     * Carries the employee id and name across parcels. writeToParcel writes super state, then the
     * id, then the name, and the ParcelReader constructor must read them back in that same order.
     */
    public static class DataSource extends SimpleOnlineListDataSource<WOEmployeeContact, ContactsListMessage> {
        private final int _employeeId;
        private final String _employeeName;

        public DataSource(Intent intent) {
            super(ContactsListMessage.class);

            _employeeId = intent.getIntExtra(INTENT_EMPLOYEE_ID, 0);
            _employeeName = intent.getStringExtra(INTENT_EMPLOYEE_NAME);

            // The permanent server-id filter limits the online list request to this employee's
            // contacts.
            setPermanentFilters(Arrays.<MessageFilter>asList(
                    CommonKnownMessageFiltersFactory.createFilterByServerId(_employeeId)
            ));

        }

        public String getEmployeeName() {
            return _employeeName;
        }

        public DataSource(ParcelReader in) {
            super(in);
            _employeeId = in.readInt();
            _employeeName = in.readString();
        }


        @Override
        public void writeToParcel(ParcelWriter out) {
            super.writeToParcel(out);
            out.writeInt(_employeeId);
            out.writeString(_employeeName);
        }
    }

    /**
     * This is the message type the list data source uses to request rows of WOEmployeeContact.
     */
    public static class ContactsListMessage extends SimpleOnlineListMessage<WOEmployeeContact> {
        public ContactsListMessage() {
            super("ed", WOEmployeeContact.class, "a");
        }
    }
}
