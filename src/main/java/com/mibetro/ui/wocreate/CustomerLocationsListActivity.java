/*
 * Shows a searchable online list of one customer's locations and passes the tapped location to a
 * parcelable Handler, which decides on a task which screen comes next. The list's data source
 * comes from the intent when one is supplied. Otherwise it is built from the customer server id
 * with a permanent parent filter. The handler arrives in the intent under "selection_handler" and
 * is saved and restored with the activity state, so it survives recreation. WizardHandler records
 * the location in the shared CreateWOData and then routes the work-order wizard to service
 * categories, contact info, a contact-at step or a contact list, depending on the contacts it
 * finds.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.wo.WOCustomerContact;
import com.mibetro.wo.WOCustomerContactPerson;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.CustomerLocation;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class CustomerLocationsListActivity extends BaseOnlineListSearchActivity<CustomerLocation, SimpleOnlineListDataSource<CustomerLocation, CustomerLocationsListActivity.CustomerLocationListMessage>> {

  /**
   * Intent extra holding the customer server id as an int; createDataSource reads it with a
   * default of 0 when it is absent.
   */
  public static final String CUSTOMER_INTENT_KEY = "customer";
  /**
   * Decides what a selection does; onClick calls it directly, so it has to be set, from the intent
   * or from saved state, before any item is tapped.
   */
  private Handler _handler;

  public void onFillUI() {
    super.onFillUI();
    // The stores-list string is passed through TerminologyString with the sites terminology, so
    // the title uses the configured word for sites.
    setTitle(new TerminologyString(getString(R.string.wo_create_stores_list), TerminologyValues.SITES).toString());
  }

  public void onOkResult(int requestCode, Intent data) {
    super.onOkResult(requestCode, data);
    // Whatever a child screen returned with OK is handed straight back to this screen's caller, so
    // the wizard's result travels back up the stack.
    finishWithOK(data);
  }

  public void restoreDataState(BundleReader reader) {
    super.restoreDataState(reader);
    // Same key as saveDataState and the launch intent extra, so a recreated activity keeps the
    // handler it was started with.
    _handler = (Handler) reader.getMibetroParcelable("selection_handler");
  }

  public void saveDataState(BundleWriter writer) {
    super.saveDataState(writer);
    writer.putMibetroParcelable("selection_handler", _handler);
  }

  @Override
  public SimpleOnlineListDataSource<CustomerLocation, CustomerLocationListMessage> createDataSource(Intent intent) {
    _handler = (Handler) IntentHelper.getParcelableExtra(intent, "selection_handler");
    SimpleOnlineListDataSource<CustomerLocation, CustomerLocationListMessage> dataSource = createStandAloneDataSource(intent.getIntExtra(CUSTOMER_INTENT_KEY, 0));
    // A data source supplied in the intent under "data_source" takes priority; only when that
    // extra is absent is the one built from the customer id used.
    return (intent.hasExtra("data_source") ?
            IntentHelper.<SimpleOnlineListDataSource>getDataSource(intent) :
            dataSource);
  }

  /**
   * Builds a data source for one customer's locations without loading it; being public and static
   * lets other code create and load it without opening this screen.
   */
  public static SimpleOnlineListDataSource<CustomerLocation, CustomerLocationListMessage> createStandAloneDataSource(int customerServerId) {
    SimpleOnlineListDataSource<CustomerLocation, CustomerLocationListMessage> dataSource =
            new SimpleOnlineListDataSource<CustomerLocation, CustomerLocationListMessage>(CustomerLocationListMessage.class);

    List<MessageFilter> permanentFilters = new ArrayList<MessageFilter>();
    // The permanent filter keeps every load and search limited to records whose parent is this
    // customer, e.g. server id 42 yields only locations under customer 42.
    permanentFilters.add(new FilterByParentServerId("xc", customerServerId));
    dataSource.setPermanentFilters(permanentFilters);
    return dataSource;
  }

  public void onClick(final CustomerLocation listItem) {
    // The handler may load data itself, so it is called from makeBackgroundJob of a
    // DelegatedUIActionAsyncTask, and the action it returns is what the task performs next.
    executeTask(new DelegatedUIActionAsyncTask() {
      @Override
      public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
        // autoSelected is false because the user picked this item by tapping it.
        return _handler.handle(context, listItem, false);
      }
    });
  }

  /**
   * Contract for what picking a location does; extending MibetroParcelable lets an implementation
   * travel in intents and saved state.
   */
  static public interface Handler extends MibetroParcelable {

    /**
     * Returns the UI action to run next; autoSelected tells the implementation whether the
     * location was chosen without a user tap.
     */
    DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, CustomerLocation CL, boolean autoSelected) throws Exception;

  }

  public static class WizardHandler implements Handler {

    /**
     * Wizard state carried from step to step; each handler mutates it and passes the same object
     * on to the next screen.
     */
    private final CreateWOData _data;

    public WizardHandler(CreateWOData data) {
      _data = data;
    }

    /**
     * Mirrors writeToParcel, which writes only the CreateWOData.
     */
    private WizardHandler(ParcelReader parcel) {
      _data = (CreateWOData) parcel.readMibetroParcelable();
    }

    public void writeToParcel(ParcelWriter parcel) {
      parcel.writeMibetroParcelable(_data);
    }

    public DelegatedUIAction<BaseActivity> handle(final DataSourceLoadingContext context, CustomerLocation location, boolean autoSelected) throws Exception {
      // The location is stored first, so every branch below passes on data that already has it.
      _data.setLocation(location, autoSelected);
      // Shortcut for a customer found by contact number: that number becomes both the person and
      // the contact, and the contact lists are skipped in favour of service categories. It applies
      // only when the wizard is not set to end after contacts.
      if (!_data.isTerminateWizardAfterContacts() && _data.isSearchedByContact()
              && !Tools.isEmpty(_data.getCustomer().getContactNumber())) {
        WOCustomerContactPerson contactPerson = new WOCustomerContactPerson(_data.getCustomer().getContactId(), _data.getCustomer().getMatchedField(), _data.getCustomer().getContactNumber());
        _data.setPerson(contactPerson);
        _data.setContact(_data.getCustomer().getContactNumber());
        return ServiceCategoryListActivity.showServiceCategoryList(context, _data);
      }

      SimpleOnlineListDataSource<WOCustomerContactPerson, ?> contactPersonsDataSource =
              CustomerContactListActivity.createStandAloneDataSource(_data.getCustomer().getServerId());
      // The contact persons are loaded here on the task, so getRecords below reflects the loaded
      // result.
      contactPersonsDataSource.loadData(false, context);

      // With no contact persons at all, the contact info screen is opened so one can be entered.
      if (contactPersonsDataSource.getRecords().isEmpty()) {
        return CustomerContactHelper.prepareContactInfoActivity(context.getAndroidContext(), _data, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
      } else {
        // When the wizard ends after contacts, no person is picked automatically and the full
        // contact list below is always shown.
        if (!_data.isTerminateWizardAfterContacts()) {
          // The first primary person that has a best contact wins and is handed to the contact-at
          // step; a primary person with no usable contact is passed over.
          for (WOCustomerContactPerson contactPerson : contactPersonsDataSource.getRecords()) {
            if (contactPerson.isPrimary()) {
              WOCustomerContact contact = CustomerContactHelper.getBestContact(contactPerson);
              if (null != contact) {
                _data.setPerson(contactPerson);
                return (new com.mibetro.ui.wocreate.ContactAtListActivity.WizardHandler(_data)).handle(context, contact);
              }
            }
          }
          // Exactly one person with no auto-pick above is selected as the person, and contact info
          // opens for them.
          if (contactPersonsDataSource.getRecords().size() == 1) {
            _data.setPerson(contactPersonsDataSource.getRecords().get(0));
            return CustomerContactHelper.prepareContactInfoActivity(context.getAndroidContext(), _data, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
          }
        }
        Intent activityIntent = new Intent(context.getAndroidContext(), CustomerContactListActivity.class);
        // The loaded data source goes into the intent, so the contact list shows these same
        // records, together with a contact-list WizardHandler that shares this CreateWOData.
        IntentHelper.putDataSource(activityIntent, contactPersonsDataSource);
        IntentHelper.putExtra(activityIntent, "selection_handler", new CustomerContactListActivity.WizardHandler(_data));
        return new ActivityIntentWrapper(activityIntent, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
      }
    }
  }

  /**
   * Message type the list data source requests; the constructor fixes its identifiers and the
   * CustomerLocation item class.
   */
  public static class CustomerLocationListMessage extends SimpleOnlineListMessage<CustomerLocation> {
    public CustomerLocationListMessage() {
      super("cll", CustomerLocation.class, "l");
    }
  }
}
