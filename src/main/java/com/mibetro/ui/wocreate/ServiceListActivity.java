/*
 * Lets the user pick a service task for a work order in the creation wizard. The list's data
 * source either arrives through the intent or is built from the "modelId" extra as a category
 * filter. A tap runs the stored Handler off the UI thread. The WizardHandler records the task and
 * its priority in the shared CreateWOData and returns an action that opens DescriptionActivity. An
 * OK result from later steps finishes this screen with the same data, and the handler is kept
 * across state save and restore.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;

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
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.ServiceTask;

import java.util.ArrayList;

public class ServiceListActivity extends BaseOnlineListSearchActivity<ServiceTask, SimpleOnlineListDataSource<ServiceTask, ServiceListActivity.ServiceListMessage>> {
    /**
     * Set from the launching intent in createDataSource and replaced from saved state in
     * restoreDataState. onClick calls it for every tap.
     */
    private Handler _handler;

    public static class WizardHandler implements Handler {
        private final CreateWOData _data;

        public WizardHandler(CreateWOData data) {
            _data = data;
        }

        /**
         * Must mirror writeToParcel: one MibetroParcelable, read in the same order.
         */
        private WizardHandler(ParcelReader parcelReader) {
            _data = (CreateWOData) parcelReader.readMibetroParcelable();
        }

        @Override
        public DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, ServiceTask task, boolean isSuggest) throws Exception {
            _data.setServiceTask(task, isSuggest);
            // Sets the draft's priority to the one that static data holds for the task's priority
            // id, so choosing a task also changes the priority.
            _data.setPriority(context.getStaticData().getPriority(task.getPriorityId()));

            final Intent intent = new Intent(context.getAndroidContext(), DescriptionActivity.class);
            // The draft's current description is passed on, and a DescriptionActivity handler
            // carries the same draft forward.
            intent.putExtra("description", _data.getDescription());
            IntentHelper.putExtra(intent, "selection_handler", new DescriptionActivity.WizardHandler(_data));
            // Unlike the category step, there is no shortcut here: the description screen is
            // always opened.
            return new ActivityIntentWrapper(intent, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            parcelWriter.writeMibetroParcelable(_data);
        }
    }

    /**
     * Request for the task list. It adds nothing beyond the base online-list message.
     */
    public static class ServiceListMessage extends SimpleOnlineListMessage<ServiceTask> {
        public ServiceListMessage() {
            super("tsl", ServiceTask.class, "t");
        }
    }

    public interface Handler extends MibetroParcelable {
        DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, ServiceTask listItem, boolean isSuggest) throws Exception;
    }

    /**
     * Returns an unloaded data source limited to tasks whose parent is categoryId. Callers load it
     * themselves, as ServiceCategoryListActivity does before counting records.
     */
    public static SimpleOnlineListDataSource<ServiceTask, ServiceListMessage> createStandAloneDataSource(int categoryId) {
        SimpleOnlineListDataSource dataSource = new SimpleOnlineListDataSource<ServiceTask, ServiceListMessage>(ServiceListMessage.class);
        ArrayList<MessageFilter> filters = new ArrayList<MessageFilter>();
        filters.add(new FilterByParentServerId("xm", categoryId));
        dataSource.setPermanentFilters(filters);
        return dataSource;
    }

    @Override
    public SimpleOnlineListDataSource<ServiceTask, ServiceListMessage> createDataSource(Intent intent) {
        _handler = (Handler) IntentHelper.getParcelableExtra(intent, "selection_handler");
        // Without a "modelId" extra this filters by parent id 0. It is used only when the intent
        // has no "data_source" extra.
        SimpleOnlineListDataSource defaultDataSource = createStandAloneDataSource(intent.getIntExtra("modelId", 0));
        return intent.hasExtra("data_source") ? (SimpleOnlineListDataSource) IntentHelper.getDataSource(intent) : defaultDataSource;
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        TerminologyString title = new TerminologyString(getString(R.string.wo_create_services_list), TerminologyValues.SERVICES);
        setTitle(title.toString());
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Passes an OK result from the description step back to the launching screen.
        // ServiceCategoryListActivity also finishes on OK, so the result travels up the wizard.
        finishWithOK(data);
    }

    @Override
    public void onClick(ServiceTask listItem) {
        executeTask(new DelegatedUIActionAsyncTask() {
            public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
                // Taps pass false as isSuggest, whereas the single-task shortcut in
                // ServiceCategoryListActivity passes true.
                return _handler.handle(context, listItem, false);
            }
        });
    }

    @Override
    public void restoreDataState(BundleReader bundle) {
        super.restoreDataState(bundle);
        // Uses the same key as the intent extra, so a recreated activity keeps its wizard handler.
        _handler = (Handler) bundle.getMibetroParcelable("selection_handler");
    }

    @Override
    public void saveDataState(BundleWriter bundle) {
        super.saveDataState(bundle);
        bundle.putMibetroParcelable("selection_handler", _handler);
    }

}
