/*
 * Shows the root "My Work" screen: a list of work-order summary categories with counts, up to two
 * active work orders shown inline, and an options menu for time-card punches, creating and finding
 * work orders, team work, settings and logout. DataSource.loadDataList first sends one online
 * refresh batch when a reload is asked for. It then stores the active work orders and builds the
 * categories from the local database plus an alerts category, sorted by visible index. onFillUI
 * then sets the title from the time-card state, fills the active work-order slots and queues a
 * rating dialog. The punch menu items are created in onCreateOptionsMenu and only shown or hidden
 * in onPrepareOptionsMenu, so that method needs them to have been created under the same settings.
 */
package com.mibetro.ui.mywork;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.mibetro.alert.ServerAlert;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.permission.NotificationPermissionManager;
import com.mibetro.common.queue.GenericBatchMessage;
import com.mibetro.common.queue.Message;
import com.mibetro.common.queue.OnlineBatchMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.services.jobs.PollJob;
import com.mibetro.common.ui.activities.WizardDispatchActivity;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.asynctask.SimpleAsyncTask;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.data.Category;
import com.mibetro.data.SummaryCategory;
import com.mibetro.devbrand.R;
import com.mibetro.rating.RatingDialog;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.WorkFlowSettings;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.timecard.TimeCardAction;
import com.mibetro.timecard.TimeCardMessage;
import com.mibetro.timecard.TimeCardState;
import com.mibetro.timecard.TimeCardsManager;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.ui.settings.SettingsActivity;
import com.mibetro.ui.teamwork.TeamWorkActivity;
import com.mibetro.ui.timecard.TimeCardActivity;
import com.mibetro.ui.timecard.TimeCardRecordModel;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.ui.wo.find.FindWoListModel;
import com.mibetro.ui.wocreate.ClientSearchActivityModel;
import com.mibetro.ui.wocreate.ReviewAndConfirmActivity;
import com.mibetro.wo.WOCustomer;
import com.mibetro.wo.WOListMessage;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.create.CreateWOData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list activity whose rows are Category items produced by the nested DataSource and drawn into
 * the my_work_list layout.
 */
public class MyWorkActivity extends BaseListActivity<Category, MyWorkActivity.DataSource> {

    /**
     * The work-order abbreviation from the terminology values is put into "Find %s" to make the
     * search menu caption.
     */
    private static final TerminologyString FIND_WO = new TerminologyString("Find %s", TerminologyValues.ABBR_WO);

    /**
     * These four items are kept so onPrepareOptionsMenu can show or hide them. They stay null
     * unless the menu was built for a session with time cards and punch-based time-card settings.
     */
    private MenuItem _menuItemTimecardStopShift;
    private MenuItem _menuItemTimecardStartBreak;
    private MenuItem _menuItemTimecardStopBreak;
    private MenuItem _menuItemTimecardStartShift;

    /**
     * Fetched in onStart, which also records the user on every start.
     */
    private MyWorkViewModel viewModel;

    public MyWorkActivity() {
        super(R.layout.my_work_list);
    }

    @Override
    public void createUI() {
        super.createUI();

        // Android 13 (TIRAMISU) and later need a runtime permission to post notifications, so
        // older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkRequestPermissionForAction(
                    Permission.POST_NOTIFICATION,
                    new PostNotificationPermissionAction()
            );
        }

        setTitle("My Work");
    }

    @Override
    public boolean canCreateMenu() {
        // No options menu is built unless the context is logged in.
        return getContext().isLoggedIn();
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        WorkFlowSettings settings = getContext().getStaticData().getWorkFlowSettings();

        menuBuilder.addRefreshMenuItem();
        // The time-card submenu exists only for sessions with time cards. The four punch items are
        // added only for punch-based settings, while viewing and adding records are always offered
        // inside the submenu.
        if (getContext().getSession().isTimeCards()) {
            MenuBuilder subMenuBuilder = menuBuilder.addSubMenu(R.string.menu_time_card, 0, false);
            if (settings.isTimecardsTypePunchBased()) {
                _menuItemTimecardStartShift = subMenuBuilder.add(R.string.menu_time_card_start_shift, new ActivityAction<BaseActivity>() {
                    @Override
                    public void onAction(BaseActivity activity) {
                        // Each punch goes through executeTask as a TimeCardActionTask with its own
                        // wait message. That task's handleResult reloads the activity's data and
                        // UI after the TimeCardsManager call.
                        activity.executeTask(new TimeCardActionTask("Starting Shift...") {
                            public void makeBackgroundJobImpl() throws Exception {
                                getContext().getTimeCardsManager().shiftStart();
                            }
                        });
                    }
                });
                _menuItemTimecardStartBreak = subMenuBuilder.add(R.string.menu_time_card_start_break, new ActivityAction<BaseActivity>() {
                    @Override
                    public void onAction(BaseActivity activity) {
                        activity.executeTask(new TimeCardActionTask("Starting Break...") {
                            public void makeBackgroundJobImpl() throws Exception {
                                getContext().getTimeCardsManager().breakStart();
                            }
                        });
                    }
                });
                _menuItemTimecardStopBreak = subMenuBuilder.add(R.string.menu_time_card_stop_break, new ActivityAction<BaseActivity>() {
                    @Override
                    public void onAction(BaseActivity activity) {
                        activity.executeTask(new TimeCardActionTask("Finishing Break...") {
                            public void makeBackgroundJobImpl() throws Exception {
                                getContext().getTimeCardsManager().breakEnd();
                            }
                        });
                    }
                });
                _menuItemTimecardStopShift = subMenuBuilder.add(R.string.menu_time_card_stop_shift, new ActivityAction<BaseActivity>() {
                    @Override
                    public void onAction(BaseActivity activity) {
                        activity.executeTask(new TimeCardActionTask("Finishing Shift...") {
                            public void makeBackgroundJobImpl() throws Exception {
                                getContext().getTimeCardsManager().shiftEnd();
                            }
                        });
                    }
                });
            }
            subMenuBuilder.add(R.string.menu_time_card_view, new ActivityAction<BaseActivity>() {
                @Override
                public void onAction(BaseActivity activity) {
                    activity.startActivity(new Intent(activity, TimeCardActivity.class));
                }
            });
            subMenuBuilder.add(R.string.menu_time_card_add_record, new ActivityAction<BaseActivity>() {
                public void onAction(BaseActivity activity) {
                    new TimeCardRecordModel().showActivity(activity);
                }
            });
        }

        // The action-bar caption fills in the work-order abbreviation. The action starts a wizard
        // that opens at client search and ends at ReviewAndConfirmActivity, whose result comes
        // back to onOkResult under WO_WIZARD_REQUEST_CODE.
        menuBuilder.addActionBar(new TerminologyString(getString(R.string.menu_create_wo), TerminologyValues.ABBR_WO).toString(), R.drawable.ic_menu_create,
                new ActivityAction<BaseActivity>() {
                    @Override
                    public void onAction(BaseActivity activity) {
                        // CreateWOData is built from this activity's context, not from the
                        // activity passed to onAction.
                        OnlineSelectionListModel<WOCustomer> model = new ClientSearchActivityModel(
                                new ClientSearchActivityModel.WizardHandler(new CreateWOData(MyWorkActivity.this.getContext())));

                        Intent intent = new Intent(activity, ReviewAndConfirmActivity.class);
                        WizardDispatchActivity.startWizard(activity, model.firstActivityIntentWrapper(), new ActivityIntentWrapper(intent, ReviewAndConfirmActivity.WO_WIZARD_REQUEST_CODE));
                    }

                });

        // Team work is offered only to sessions that can manage work orders.
        if (getContext().getSession().isWorkOrderManage()) {
            menuBuilder.add(R.string.menu_team_work, new ActivityAction<BaseActivity>() {
                @Override
                public void onAction(BaseActivity activity) {
                    activity.startActivity(new Intent(activity, TeamWorkActivity.class));
                }
            });
        }

        menuBuilder.add(FIND_WO.toString(), new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                new FindWoListModel().showFirstActivity(activity);
            }
        });

        menuBuilder.add(R.string.menu_settings, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        });

        menuBuilder.addLogoutMenuItem();
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Only the create-work-order wizard result is handled here. Any other request code is left
        // to the superclass call above.
        if (requestCode == ReviewAndConfirmActivity.WO_WIZARD_REQUEST_CODE) {
            ReviewAndConfirmActivity.handleCreateWoWizardResult(this, data);
        }
    }

    @Override
    public void onPrepareOptionsMenu() {
        super.onPrepareOptionsMenu();
        WorkFlowSettings settings = getContext().getStaticData().getWorkFlowSettings();
        // This repeats the condition under which the four punch items were created, so it guards
        // against touching them when they were never built.
        if (getContext().getSession().isTimeCards() && settings.isTimecardsTypePunchBased()) {
            TimeCardState state = getContext().getTimeCardsManager().getTimeCardState();
            // Example states: shift started shows Stop Shift, plus Start Break if breaks are
            // enabled. Break started shows Stop Shift, plus Stop Break if breaks are enabled. Any
            // other state shows only Start Shift.
            boolean onShift = TimeCardsManager.SHIFT_STARTED_STATE == state.getState();
            boolean onBreak = TimeCardsManager.BREAK_STARTED_STATE == state.getState();

            _menuItemTimecardStartShift.setVisible(!(onShift || onBreak));
            _menuItemTimecardStartBreak.setVisible(settings.isTimecardsBreaks() && onShift);
            _menuItemTimecardStopBreak.setVisible(settings.isTimecardsBreaks() && onBreak);
            _menuItemTimecardStopShift.setVisible(onShift || onBreak);
        }
    }

    /**
     * The title suffix follows the same two punch states as the menu. Every other case gives plain
     * "My Work", the title createUI sets.
     */
    private String calculateTitle() {
        WorkFlowSettings settings = getContext().getStaticData().getWorkFlowSettings();
        if (getContext().getSession().isTimeCards() && settings.isTimecardsTypePunchBased()) {
            TimeCardState state = getContext().getTimeCardsManager().getTimeCardState();
            if (state.getState() == TimeCardsManager.SHIFT_STARTED_STATE) {
                return "My Work: On Shift";
            } else if (state.getState() == TimeCardsManager.BREAK_STARTED_STATE) {
                return "My Work: On Break";
            }
        }
        return "My Work";
    }

    @Override
    public void onStart() {
        super.onStart();
        // ViewModelProviders.of(this) returns the same MyWorkViewModel for this activity across
        // configuration changes, and recordUser runs on each start.
        viewModel = ViewModelProviders.of(this).get(MyWorkViewModel.class);
        viewModel.recordUser();
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        return new DataSource();
    }

    @Override
    public void fillItemView(View itemView, Category item) {
        DefaultFieldLayout view = (DefaultFieldLayout) itemView;
        view.setLabelAndSmallValueWeights();
        view.setLabel(item.getSummaryCategory().getCaption());
        // The count is turned into text by joining it to an empty string.
        view.setValue("" + item.getWoCount());
        view.setGravity(Gravity.RIGHT);
        // Highlighted categories get a red label and all others black, so every row has its colour
        // set.
        view.getLabelView().setTextColor(item.isHighlighted() ? Color.RED : Color.BLACK);
        // The arrow appears only when there are work orders to open, which matches onClick
        // ignoring zero-count rows.
        view.setArrow(item.getWoCount() > 0);
    }

    @Override
    public void onClick(Category category) {
        // Tapping an empty category does nothing.
        if (category.getWoCount() == 0) {
            return;
        }
        Intent intent;
        // The alerts category opens the alerts list. Any other category passes its SummaryCategory
        // enum as a serializable extra, which WOListActivity reads back in createDataSource.
        if (category.isAlertItem()) {
            intent = new Intent(this, AlertsListActivity.class);
        } else {
            intent = new Intent(this, WOListActivity.class);
            intent.putExtra(WOListActivity.INTENT_CATEGORY_ID, category.getSummaryCategory());
        }
        startActivity(intent);
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);

        setTitle(calculateTitle());

        // getActiveWOs returns the list stored by the most recent loadDataList, so a load must
        // have finished before this fill.
        updateActiveWOs(dataSource.getActiveWOs());

        // A rating dialog may be queued on every fill, not only on the first one.
        showRatingDialog();
    }

    private void showRatingDialog() {
        // A null dialog from the rating manager means none should show this time. Only non-null
        // dialogs are handed to the background dialog service.
        RatingDialog ratingDialog = getContext().getRatingManager().createDialog(this);
        if (ratingDialog != null) {
            getContext().getBackgroundDialogService().addRatingDialog(ratingDialog);
        } else {
            Log.d(TAG, "Rating dialog is null - it shouldn't be displayed this time.");
        }
    }

    /**
     * There are two fixed inline slots. Both are first hidden and their click listeners cleared,
     * so work orders from an earlier fill do not stay visible or clickable. Example: three active
     * orders show only the "many active" container. One active order hides that container and
     * fills slot 0, leaving slot 1 hidden.
     */
    private void updateActiveWOs(final List<WorkOrder> workOrders) {
        View workOrdersContainer = findViewById(R.id.my_work_many_active_container);

        ActiveWoViewHolder[] activeWoViewHolders = new ActiveWoViewHolder[2];
        activeWoViewHolders[0] = new ActiveWoViewHolder((ActiveWoView) findViewById(R.id.mywork_current1), findViewById(R.id.mywork_current1_container));
        activeWoViewHolders[1] = new ActiveWoViewHolder((ActiveWoView) findViewById(R.id.mywork_current2), findViewById(R.id.mywork_current2_container));

        for (ActiveWoViewHolder activeWoViewHolder : activeWoViewHolders) {
            activeWoViewHolder.container.setVisibility(View.GONE);
            activeWoViewHolder.woView.setOnClickListener(null);
        }

        workOrdersContainer.setVisibility(workOrders.size() > 2 ? View.VISIBLE : View.GONE);

        if (workOrders.size() <= 2) {
            for (int i = 0; i < workOrders.size(); ++i) {
                final WorkOrder wo = workOrders.get(i);
                ActiveWoViewHolder activeWoViewHolder = activeWoViewHolders[i];
                activeWoViewHolder.container.setVisibility(View.VISIBLE);
                activeWoViewHolder.woView.fillUI(wo);
                activeWoViewHolder.woView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void handle() {
                        Intent intent = new Intent(MyWorkActivity.this, WODetailsActivity.class);
                        // The details screen gets the storage id under the "storageWoId" key, the
                        // same key WOListActivity.onClick uses.
                        intent.putExtra("storageWoId", wo.getStorageId());
                        MyWorkActivity.this.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public boolean isRootStackActivity() {
        // Marks this screen as the root of the activity stack.
        return true;
    }

    /**
     * Pairs an ActiveWoView with the container whose visibility shows or hides it.
     */
    public static class ActiveWoViewHolder {
        public ActiveWoViewHolder(ActiveWoView woView, View container) {
            this.woView = woView;
            this.container = container;
        }

        public ActiveWoView woView;
        public View container;
    }

    public static class DataSource extends NonParcelableListDataSource<Category> {
        /**
         * Replaced on every loadDataList, after any refresh request and before the categories are
         * built.
         */
        private List<WorkOrder> _activeWOs;

        public DataSource() {
        }

        private DataSource(ParcelReader reader) {
            super(reader);
        }

        @Override
        public ArrayList<Category> loadDataList(boolean reload, DataSourceLoadingContext context) throws Exception {
            // A reload sends the online refresh before local data is read. Any exception from
            // sending ends the load before the active work orders are stored. Without a reload,
            // whatever is stored locally is used.
            if (reload) {
                doRefreshRequest(context);
            }

            _activeWOs = context.getWorkOrderManager().getActiveWOs();

            return loadDataLocally(context);
        }

        public List<WorkOrder> getActiveWOs() {
            return _activeWOs;
        }

        /**
         * Sends a single online batch. It holds a poll message only when PollJob allows one, a
         * work-order list request every time, and a time-card UPDATE only for punch-based time
         * cards.
         */
        private void doRefreshRequest(final DataSourceLoadingContext context) throws Exception {
            GenericBatchMessage<Message> batchMessage = new OnlineBatchMessage();

            if (PollJob.canSendPoll(context)) {
                batchMessage.addMessage(PollJob.createPollMessage(context));
            }

            batchMessage.addMessage(new WOListMessage());

            if (context.getSession().isTimeCards() && context.getStaticData().getWorkFlowSettings().isTimecardsTypePunchBased()) {
                batchMessage.addMessage(new TimeCardMessage(TimeCardAction.UPDATE));
            }

            context.sendMessageOnline(batchMessage);
        }

        /**
         * The alerts category is added after the work-order categories and then placed by the same
         * sort on visible index, using Tools.compare.
         */
        private ArrayList<Category> loadDataLocally(DataSourceLoadingContext context) {
            ArrayList<Category> categories = loadWoCategories(context);
            categories.add(loadAlertsCategory(context));
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category lhs, Category rhs) {
                    return Tools.compare(lhs.getVisibleIndex(), rhs.getVisibleIndex());
                }
            });
            return categories;
        }

        private Category loadAlertsCategory(DataSourceLoadingContext context) {
            // The alerts category is created with visible index -1. It collects the work-order
            // server id of each server alert held by the background dialog service.
            Category category = new Category(SummaryCategory.Alerts, -1);
            for (ServerAlert alert : context.getBackgroundDialogService().getAllServerAlerts()) {
                category.add(alert.getWoServerId());
            }
            return category;
        }

        private ArrayList<Category> loadWoCategories(DataSourceLoadingContext context) {
            ArrayList<Category> woCategories = new ArrayList<Category>();

            for (SummaryCategory category : SummaryCategory.values()) {
                if (SummaryCategory.Alerts == category) {
                    // Skipped here because loadAlertsCategory builds the alerts category from
                    // server alerts, not from the database.
                    continue; // Alerts are added later
                }
                // A display index of Integer.MIN_VALUE means the category is left out of the list.
                // Any other value becomes the category's sort position.
                int visibleIndex = context.getStaticData().getWOListDisplayIndex(category.getType());
                if (Integer.MIN_VALUE != visibleIndex) {
                    woCategories.add(new Category(category, visibleIndex));
                }
            }

            // Only work orders whose "deleted" column is false are read. Each one's local id is
            // added to every category whose isValid accepts it, so one order can be counted in
            // several categories.
            List<WorkOrder> workOrders = context.getDBHelper().getDaoWrapper(WorkOrder.class).queryForEq("deleted", Boolean.FALSE);
            for (WorkOrder workOrder : workOrders) {
                for (Category category : woCategories) {
                    if (category.getSummaryCategory().isValid(workOrder)) {
                        category.add(workOrder.getLocalId());
                    }
                }
            }
            return woCategories;
        }
    }

    /**
     * Subclasses supply the punch work in makeBackgroundJobImpl. When it ends, handleResult
     * reloads the activity's data and UI.
     */
    public abstract static class TimeCardActionTask extends SimpleAsyncTask {
        public TimeCardActionTask(String pleaseWaitMessage) {
            super(pleaseWaitMessage);
        }

        @Override
        public void handleResult(BaseActivity activity) {
            activity.loadDataAndUpdateUI();
        }
    }

    /**
     * Runs through checkRequestPermissionForAction for POST_NOTIFICATION, which createUI starts on
     * Android 13 and later.
     */
    public static class PostNotificationPermissionAction extends SimpleActivityAction<BaseActivity> {
        @Override
        public void onAction(BaseActivity activity) {
            NotificationPermissionManager.arePostNotificationPermissionsGranted(activity);
        }
    }

}
