/*
 * Lists server alerts and lets the user open an alert's work order or delete alerts. The row
 * checkboxes fill a list of selected alert ids, which survives state saves and decides which
 * delete menu item is visible. Both deletes ask for confirmation in a dialog first. They then run
 * a save-kind background task that removes alerts through the background dialog service, clears
 * the selection and reloads the list. Background loads first send a poll message when allowed,
 * then read all alerts from that service.
 */
package com.mibetro.ui.mywork;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mibetro.alert.ServerAlert;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.services.jobs.PollJob;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.ui.dialogs.OkCancelDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.devbrand.R;
import com.mibetro.ui.wo.WODetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class AlertsListActivity extends BaseListActivity<ServerAlert, AlertsListActivity.DataSource>
{
    private static final int MAX_PREVIEW_LENGTH = 100;
    private static final String STATE_KEY_CHECKED = "checked";

    /**
     * Holds alert ids, not list positions; each row's checkbox tag holds the same id.
     */
    private ArrayList<Integer> _checkedList;
    private final OnCheckListener _checkedListener = new OnCheckListener();
    private MenuItem _menuItemDeleteSelected;
    private MenuItem _menuItemDeleteAll;

    public AlertsListActivity()
    {
        _checkedList = new ArrayList<Integer>();
    }

    @Override
    public View createItemView(LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.alert_item, null);
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder)
    {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addRefreshMenuItem();
        // The dialog's action receives the selection list object itself, not a copy, and parcels
        // its ids if the action is saved.
        _menuItemDeleteSelected = menuBuilder.addActionBar(R.string.menu_delete, R.drawable.ic_menu_delete, new ActivityAction<AlertsListActivity>()
        {
            public void onAction(AlertsListActivity activity)
            {
                showDialog(new OkCancelDialog("Are you sure you want to remove selected alerts?",
                        new DeleteSelectedAction(activity._checkedList)));
            }
        });
        _menuItemDeleteAll = menuBuilder.addActionBar(R.string.menu_delete_all, R.drawable.ic_menu_delete,
                new ActivityAction<BaseActivity>()
                {
                    public void onAction(BaseActivity activity)
                    {
                        showDialog(new OkCancelDialog("Are you sure you want to remove all alerts?",
                                new DeleteAllAction()));
                    }
                });
    }

    @Override
    public void onPrepareOptionsMenu()
    {
        super.onPrepareOptionsMenu();
        boolean isSelected = _checkedList.size() > 0;
        _menuItemDeleteSelected.setVisible(isSelected);
        // At most one delete item shows at a time: delete-selected when anything is checked,
        // delete-all when the list has rows and nothing is checked.
        _menuItemDeleteAll.setVisible((getDataSource().getRecords().size() > 0) && !isSelected);
    }

    @Override
    public void restoreDataState(BundleReader br)
    {
        super.restoreDataState(br);
        _checkedList = br.getIntegerArrayList(STATE_KEY_CHECKED);
    }

    @Override
    public void saveDataState(BundleWriter bw)
    {
        super.saveDataState(bw);
        bw.putIntegerArrayList(STATE_KEY_CHECKED, _checkedList);
    }

    @Override
    public DataSource createDataSource(Intent arguments)
    {
        return new DataSource();
    }

    @Override
    public void fillItemView(View itemView, ServerAlert record)
    {
        ((TextView) itemView.findViewById(R.id.wo_list_item_first)).setText(record.getWoNumber());
        ((TextView) itemView.findViewById(R.id.wo_list_item_second)).setText(record.getAlertListSubtitle());
        ((TextView) itemView.findViewById(R.id.wo_list_item_third)).setText(DateTools.formatDateTimeAMPM(record.getCreatedTime(), false));
        ((TextView) itemView.findViewById(R.id.wo_list_item_fourth)).setText(StringTools.truncateStringSmart(record.getText(), MAX_PREVIEW_LENGTH));
        // The listener is detached while the reused checkbox gets this row's id and checked state.
        // Otherwise setting the check would add or remove ids from the selection.
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.alert_delete);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setTag(record.getId());
        checkBox.setChecked(_checkedList.contains(record.getId()));
        checkBox.setOnCheckedChangeListener(_checkedListener);
    }

    @Override
    public void onClick(ServerAlert record)
    {
        // Alerts with a work-order server id of zero or less get a not-found message. Others open
        // the order details, with a storage id built from that server id.
        if (record.getWoServerId() <= 0)
        {
            alert(getString(R.string.Wo_DlgMsg_RecordNotFound));
        }
        else
        {
            Intent intent = new Intent(this, WODetailsActivity.class);
            intent.putExtra("storageWoId", StorageId.fromServerId(record.getWoServerId()));
            startActivity(intent);
        }
    }

    /**
     * Shared base for both delete tasks; subclasses supply only the background removal.
     */
    public abstract static class BaseDeleteAlertsTask extends MibetroAsyncTask<AlertsListActivity, Void>
    {

        public BaseDeleteAlertsTask()
        {
            super(AsyncTaskKind.SAVE);
        }

        @Override
        public void handleResult(Void result, AlertsListActivity activity)
        {
            // The selection is emptied before reloading, so no stale ids remain for rows that were
            // just removed.
            activity._checkedList.clear();
            activity.loadDataAndUpdateUI();
        }
    }

    public static class DeleteAllAction extends SimpleActivityAction<AlertsListActivity>
    {
        public DeleteAllAction()
        {
        }

        public DeleteAllAction(ParcelReader preader)
        {
            super(preader);
        }

        @Override
        public void onAction(final AlertsListActivity activity)
        {
            activity.executeTask(new BaseDeleteAlertsTask()
            {
                @Override
                public Void makeBackgroundJob() throws Exception
                {
                    // Passes the records currently loaded in the data source, so only alerts shown
                    // in the list are removed.
                    activity.getContext().getBackgroundDialogService().removeAllAlerts(activity.getDataSource().getRecords());
                    return null;
                }
            });
        }

    }

    public static class DeleteSelectedAction extends SimpleActivityAction<AlertsListActivity>
    {
        private final List<Integer> _ids;

        public DeleteSelectedAction(final List<Integer> ids)
        {
            _ids = ids;
        }

        @Override
        public void writeToParcel(ParcelWriter dest)
        {
            super.writeToParcel(dest);
            dest.writeSerializableList(_ids);
        }

        public DeleteSelectedAction(final ParcelReader in)
        {
            super(in);
            // Reads the ids in the order writeToParcel writes them, after the parent's state.
            _ids = in.readSerializableList();
        }

        @Override
        public void onAction(final AlertsListActivity activity)
        {
            activity.executeTask(new BaseDeleteAlertsTask()
            {
                @Override
                public Void makeBackgroundJob() throws Exception
                {
                    // Each selected id is removed with its own service call, in list order.
                    for (int id : _ids)
                    {
                        activity.getContext().getBackgroundDialogService().removeAlert(id);
                    }
                    return null;
                }
            });
        }

    }

    public static class DataSource extends NonParcelableListDataSource<ServerAlert>
    {
        public DataSource()
        {
        }

        public DataSource(final ParcelReader in)
        {
            super(in);
        }

        @Override
        public List<ServerAlert> loadDataList(boolean background, DataSourceLoadingContext context) throws Exception
        {
            // Only background loads poll the server, and only when PollJob.canSendPoll allows it.
            // The returned list comes from the background dialog service in every case.
            if (background && PollJob.canSendPoll(context))
                context.sendMessageOnline(PollJob.createPollMessage(context));
            return context.getBackgroundDialogService().getAllServerAlerts();
        }
    }

    public final class OnCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The tag is the alert id that fillItemView set before attaching this listener.
            Integer index = (Integer) buttonView.getTag();
            if (index == null)
                throw new IllegalStateException("Tag must be assigned to this view in fillUi().");
            if (isChecked)
                _checkedList.add(index);
            else
                _checkedList.remove(index);
            // Refreshes the action bar after every change so the delete menu items can follow the
            // selection.
            getActionBarWrapper().invalidate();
        }
    }
}
