/*
 * Gives data sources that load inside one async task access to the task's app context services,
 * and stands in as their message manager. Most service getters read the task's context afresh on
 * each call. loadDataSource keeps a per-instance map of what was already loaded, so a source is
 * not loaded twice for the same need within the task. Message calls go to the context's message
 * manager, except that online sends first show the task's progress UI.
 */
package com.mibetro.common.ui.asynctask;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.alert.BackgroundDialogService;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.queue.IMessageManager;
import com.mibetro.common.queue.Message;
import com.mibetro.common.queue.OfflineMessage;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.common.ui.datasources.DataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.jcservice.Session;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.wo.WorkOrderManager;

import java.util.HashMap;
import java.util.Map;

final class InternalDataSourceLoadingContext implements DataSourceLoadingContext, IMessageManager {

    private final String TAG = "InternalDataSourceLoadingContext";


    /**
     * Maps each data source already loaded in this context to the refresh flag it was loaded with.
     */
    private final Map<DataSource, Boolean> _loadedDataSources = new HashMap<DataSource, Boolean>();
    private final MibetroAsyncTask<?, ?> _asyncTask;

    public InternalDataSourceLoadingContext(final MibetroAsyncTask<?, ?> asyncTask) {
        // Fails fast, because every later getter goes through the task.
        if (asyncTask == null) throw new IllegalArgumentException("asyncTask is null");
        _asyncTask = asyncTask;
    }

    private MibetroContext getContext() {
        return _asyncTask.getContext();
    }

    public Context getAndroidContext() {
        return _asyncTask.getAndroidContext();
    }

    public BackgroundDialogService getBackgroundDialogService() {
        return getContext().getBackgroundDialogService();
    }

    public CommonPersistenceHelper getDBHelper() {
        return getContext().getDBHelper();
    }

    public Session getSession() {
        return getContext().getSession();
    }

    public StaticDataManager getStaticData() {
        return getContext().getStaticData();
    }

    public UserSettingsManager getUserSettingsManager() {
        return getContext().getUserSettingsManager();
    }

    public WorkOrderManager getWorkOrderManager() {
        return getContext().getWorkOrderManager();
    }

    public boolean isEmpty() {
        return getContext().getMessageManager().isEmpty();
    }


    public boolean isLoggedIn() {
        return getContext().isLoggedIn();
    }

    public void loadDataSource(final DataSource dataSource, final boolean refresh) throws Exception {
        // A null result means the source has not been loaded in this context yet.
        final Boolean loadResult = _loadedDataSources.get(dataSource);

        // A source loaded with refresh=true is never loaded again, and one loaded with
        // refresh=false is loaded again only when a refresh is asked for. For example, calls
        // (false), (true), (true) run loadData with false and then with true, and skip the third
        // call.
        if (loadResult == null || (!loadResult && refresh)) {
            Log.i(TAG, "Loading DS: " + dataSource + " mode = " + refresh + ".");
            dataSource.loadData(refresh, this);
            // This is recorded only after loadData returns, so a load that throws leaves no entry
            // and a later call tries again.
            _loadedDataSources.put(dataSource, refresh);
        }
        else {
            Log.i(TAG, "Skip loading " + dataSource + " mode = " + refresh + " because it was already loaded in this async task.");
        }
    }

    public void sendMessage(final OfflineMessage msg) {
        getContext().getMessageManager().sendMessage(msg);
    }

    public void sendMessageOnline(final Message msg) throws ServerFailureException,
            LoginFailureException, OfflineException {
        // Shows progress before the blocking online send, so the user sees feedback while it runs.
        _asyncTask.showProgressUI();
        getContext().getMessageManager().sendMessageOnline(msg);
    }

    public void wakeUp() {
        getContext().getMessageManager().wakeUp();
    }

    /**
     * Returns this wrapper rather than the context's manager, so online sends made by data sources
     * also show the task's progress UI.
     */
    public IMessageManager getMessageManager() {
        return this;
    }
}
