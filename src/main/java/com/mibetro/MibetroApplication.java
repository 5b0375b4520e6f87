/*
 * Acts as the process-wide application object that owns the login session, the local database and
 * the set of background services. initContext opens the database once under a lock and, if saved
 * preferences show a valid logged-in state, rebuilds the client from them and restarts the
 * services; most getters call ensureInitialized first, so this happens on first use. login creates
 * a new Client and runs postLoginInit, which builds managers and services in initApplication,
 * syncs with the server, saves state and starts services. logout and logoutFromUI stop the
 * services, wait for them to finish, then clear saved state.
 */
package com.mibetro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.mibetro.alert.ApiCompatHelper;
import com.mibetro.alert.BackgroundDialogService;
import com.mibetro.common.MibetroExceptionHandler;
import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.ErrorReporter;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.core.ContextInit;
import com.mibetro.common.jcservice.ConnectionChangeReceiver;
import com.mibetro.common.jcservice.Credentials;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.queue.GenericBatchMessage;
import com.mibetro.common.queue.IMessageManagerEx;
import com.mibetro.common.queue.Message;
import com.mibetro.common.queue.MessageManager;
import com.mibetro.common.queue.OnlineBatchMessage;
import com.mibetro.common.services.BackgroundService;
import com.mibetro.common.services.BaseScheduledBackgroundService;
import com.mibetro.common.services.jobs.GpsJob;
import com.mibetro.common.services.jobs.PollJob;
import com.mibetro.common.services.jobs.SettingsSyncJob;
import com.mibetro.common.services.jobs.TimeSyncJob;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.common.timesync.TimeSynchronizeMessage;
import com.mibetro.common.timesync.TimeSynchronizer;
import com.mibetro.common.ui.asynctask.AsyncTasksQueue;
import com.mibetro.common.ui.asynctask.TaskProgressDisplay;
import com.mibetro.common.ui.lifecycle.ApplicationLifecycleObserver;
import com.mibetro.common.ui.lifecycle.LifeCycleActivitiesHelper;
import com.mibetro.common.utils.DatadogAnalytics;
import com.mibetro.common.utils.concurrent.JoinedWaitable;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.gps.FakeLocationResultProcessor;
import com.mibetro.gps.GpsLocation;
import com.mibetro.gps.GpsServiceWrapper;
import com.mibetro.invoice.InvoiceManager;
import com.mibetro.jcservice.Client;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.jcservice.ServerVersionHelper;
import com.mibetro.jcservice.Session;
import com.mibetro.logger.Logger;
import com.mibetro.persistence.PersistenceHelper;
import com.mibetro.preferences.PrefManager;
import com.mibetro.preferences.SettingPrefManager;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.rating.RatingManager;
import com.mibetro.settings.SharedPreferencesHelper;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.StaticDataMessage;
import com.mibetro.staticdata.StaticDataTypes;
import com.mibetro.staticdata.terminology.TerminologyManager;
import com.mibetro.timecard.TimeCardAction;
import com.mibetro.timecard.TimeCardMessage;
import com.mibetro.timecard.TimeCardsManager;
import com.mibetro.ui.LoginActivity;
import com.mibetro.ui.mywork.MyWorkActivity;
import com.mibetro.wo.WOListMessage;
import com.mibetro.wo.WorkOrderManager;
import com.google.firebase.FirebaseApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MibetroApplication extends Application implements MibetroContext, ContextInit {
    private static final String APP_STORAGE_NAME = "ApplicationState";
    private static final String AUTOLOGIN_STORAGE_NAME = "autologin";
    private static final String PREFERENCES_AUTOLOGIN_COMPANY = "company";
    private static final String PREFERENCES_AUTOLOGIN_DEVICE_ID = "deviceId";
    private static final String PREFERENCES_AUTOLOGIN_PASSWORD = "password";
    private static final String PREFERENCES_AUTOLOGIN_USERNAME = "username";
    private static final String PREFERENCES_LOGGED_IN = "isLoggedIn";
    private static final String TAG = "MibetroApplication";
    /**
     * Set to this instance in onCreate so code without a Context can reach the application through
     * getApplication; it stays null until onCreate has run.
     */
    private static MibetroContext mibetroContext;
    private BaseScheduledBackgroundService _alertPollService;
    private GpsServiceWrapper _gpsService;
    private InvoiceManager _invoiceManager;
    /**
     * Together with _uiStateDeactivatedTime, tracks whether an activity is in the foreground;
     * onActivityResumed sets it and onActivityPaused clears it and stamps the time.
     */
    private boolean _isUIStateActive;
    private CommonPersistenceHelper _persistenceHelper;
    private PrefManager _prefManager;
    private RatingManager _ratingManager;
    private UserSettingsManager _settingsManager;
    private StaticDataManager _staticDataManager;
    private TimeCardsManager _timeCardsManager;
    private TimeSynchronizer _timeSync;
    private long _uiStateDeactivatedTime;
    private WorkOrderManager _woManager;
    /**
     * Guards initContext; _isInitialized is volatile so the unlocked first check in
     * ensureInitialized and initContext sees a write made under this lock by another thread.
     */
    private final Object _initLock = new Object();
    private volatile boolean _isInitialized = false;
    private Client _client = null;
    private MessageManager _messageManager = null;
    private BackgroundDialogService _backgroundDialogService = null;
    /**
     * Services in the order initApplication adds them: message manager, dialog service, poll job,
     * GPS wrapper, time sync job and, if the server supports app rating, settings sync;
     * startAllServices, stopAllServices and waitForAllServicesStop all walk this list.
     */
    private List<BackgroundService> _allServices = Collections.synchronizedList(new ArrayList<>());
    private ApplicationLifecycleObserver _observer = new ApplicationLifecycleObserver();

    private void detectUnsafeIntentLaunch() {
        // The StrictMode unsafe-intent-launch check only exists from API 31, so older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= 31) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectUnsafeIntentLaunch().build());
        }
    }

    /**
     * Double-checked entry used by most getters: the cheap volatile read skips the lock once
     * initialized, and the second read under the lock stops two threads from both running
     * initContext.
     */
    private void ensureInitialized() {
        if (!this._isInitialized) {
            // Logs the caller's stack so the first access that forces initialization can be
            // traced.
            Log.d(TAG, "Enforce context init. " + Tools.getCurrentStackTrace());
            synchronized (this._initLock) {
                if (!this._isInitialized) {
                    initContext();
                }
            }
        }
    }

    public static MibetroContext getApplication() {
        return mibetroContext;
    }

    private SharedPreferences getApplicationState() {
        return SharedPreferencesHelper.getLoggedInAppPrefs(this);
    }

    private SharedPreferences.Editor getApplicationStateEditor() {
        return getApplicationState().edit();
    }

    /**
     * Restoring needs both the client's own saved fields and the isLoggedIn flag; clearing either
     * one, as logout and a database upgrade do, makes initContext skip the restore.
     */
    private boolean hasValidApplicationState() {
        return Client.hasValidState(getApplicationState()) && isLoggedInState();
    }

    /**
     * Builds a new set of managers and services for the given session. It refuses to run while any
     * earlier service is not NotWorking, because replacing the list would lose the reference to a
     * still-running service.
     */
    private void initApplication(Session session) {
        for (BackgroundService backgroundService : _allServices) {
            if (backgroundService.getAliveState() != BackgroundService.ServiceState.NotWorking) {
                throw new IllegalStateException("Cannot start new " + backgroundService.getClass().getSimpleName() + " while existing one is still alive: " + backgroundService.getAliveState());
            }
        }
        _allServices.clear();
        _messageManager = new MessageManager(this, this);
        _backgroundDialogService = new BackgroundDialogService(this, this);
        _staticDataManager = new StaticDataManager(this);
        _settingsManager = new UserSettingsManager(this);
        _invoiceManager = new InvoiceManager(this);
        _timeCardsManager = new TimeCardsManager(this);
        _timeSync = new TimeSynchronizer(this);
        // The work order manager is bound to this session's user id and display name, so a new
        // session needs a new instance.
        _woManager = new WorkOrderManager(this, session.getUserId(), session.getUserDisplayName());
        _ratingManager = new RatingManager(this);
        // The terminology singleton reads from the static data manager created just above, so that
        // manager must exist before this call.
        TerminologyManager.getInstance().init(_staticDataManager);
        _allServices.add(_messageManager);
        _allServices.add(_backgroundDialogService);
        _alertPollService = PollJob.getService(this);
        _allServices.add(_alertPollService);
        _gpsService = new GpsServiceWrapper(this, GpsJob.getService(this));
        _allServices.add(_gpsService);
        _allServices.add(TimeSyncJob.getService(this));
        // getSession reads _client, which both callers set before reaching here; during restore it
        // also calls ensureInitialized, which returns at once because initContext has already set
        // the flag.
        if (ServerVersionHelper.isApplicationRatingSupported(getSession())) {
            _allServices.add(SettingsSyncJob.getService(this));
        } else {
            Log.i(TAG, "Don't start SettingsPollService as AppRating is not supported by the server.");
        }

    }

    private boolean isLoggedInState() {
        return getApplicationState().getBoolean(PREFERENCES_LOGGED_IN, false);
    }

    /**
     * True for 2000 ms after a pause. Example: paused at 10000 and resumed at 11500 gives 1500, so
     * the UI still counts as active and no GPS fetch runs; resumed at 13000 gives 3000, so it is
     * false. Before any pause the stored time is 0, so the difference is large and the result is
     * false.
     */
    private boolean isRecentlyDeactivated() {
        return CurrentTimeProvider.currentLocalTime() - this._uiStateDeactivatedTime < 2000;
    }

    /**
     * Order matters: services are stopped and awaited before the client is marked logged out and
     * state is cleared, so no running service sees a half-cleared session.
     */
    private void logoutImpl() {
        Log.i(TAG, "start logoutImpl");
        stopAllServices();
        waitForAllServicesStop();
        if (getClient() != null) {
            getClient().markNotLoggedIn();
        }
        clearApplicationState();
        clearFarmApiState();
        DatadogAnalytics.Companion.getInstance().clearUserSession();
        Log.i(TAG, "logout finished.");
    }

    /**
     * Runs after a successful server login. Time is synced first so the server time logged below
     * and later message timestamps are right. Static data and work orders are then fetched in one
     * online batch, with separate messages as the fallback when offline. Only after that are the
     * logged-in flag and client state saved and the services started. If any step throws, the
     * state is not saved, so the next start does not try to restore it.
     */
    private void postLoginInit(Session session, TaskProgressDisplay taskProgressDisplay) throws ServerFailureException, LoginFailureException, OfflineException {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        } else if (taskProgressDisplay == null) {
            throw new IllegalArgumentException("progressDisplay is null");
        } else {
            Log.d(TAG, "postLoginInit started...");
            initApplication(session);
            Credentials credentials = session.getCredentials();
            Credentials tryRestoreLastCredentials = tryRestoreLastCredentials();
            Log.d(TAG, "PREVIOUS USER: " + tryRestoreLastCredentials);
            Log.d(TAG, "CURRENT  USER: " + credentials);
            // The local database is wiped when no earlier credentials are stored or they belong to
            // a different user, so one user's data is never shown to another; the same user keeps
            // the existing database.
            if (tryRestoreLastCredentials == null || !credentials.isTheSameUser(tryRestoreLastCredentials)) {
                taskProgressDisplay.setProgressMessage("Deleting old database...");
                resetDatabase();
            }
            saveLastCredentials(credentials);
            // Sent before the queue flush and the batch so that currentServerTime on the next line
            // already uses the server offset.
            _messageManager.sendMessageOnline(new TimeSynchronizeMessage());
            Log.d(TAG, "Current server time: " + DateTools.formatDateTime_Debug(currentServerTime()));
            taskProgressDisplay.setProgressMessage("Initial sync...");
            // Flushes queued messages left over from earlier use before the initial sync starts.
            _messageManager.sendWholeQueueBeforeStart();
            try {
                GenericBatchMessage<Message> onlineBatchMessage = new OnlineBatchMessage();
                if (ServerVersionHelper.isApplicationRatingSupported(session)) {
                    onlineBatchMessage.addMessage(SettingsSyncJob.createMessage(this));
                }
                for (StaticDataMessage addMessage : StaticDataTypes.buildMessages(false)) {
                    onlineBatchMessage.addMessage(addMessage);
                }
                onlineBatchMessage.addMessage(new WOListMessage());
                _messageManager.sendMessageOnline(onlineBatchMessage);
            } catch (OfflineException e) {
                Log.e(TAG, "Offline at batch sync", e);
                new ErrorReporter(this).saveAsyncTaskException(e);
                for (StaticDataMessage staticDataMessage : StaticDataTypes.buildMessages(true)) {
                    _messageManager.sendMessageOnline(staticDataMessage);
                }
                _messageManager.sendMessageOnline(new WOListMessage(true));
            }
            // A LOGIN punch is only sent when the session has time cards and the workflow uses
            // punch-based time cards; logoutFromUI sends the matching LOGOUT under the same test.
            if (session.isTimeCards() && _staticDataManager.getWorkFlowSettings().isTimecardsTypePunchBased()) {
                _messageManager.sendMessageOnline(new TimeCardMessage(TimeCardAction.LOGIN));
            }
            setLoggedInState(true);
            saveClientState();
            taskProgressDisplay.setProgressMessage("Starting services...");
            // false marks a fresh login, while initContext passes true when restoring a saved
            // session.
            startAllServices(false);
            Log.d(TAG, "postLoginInit is finished.");
        }
    }

    private void saveClientState() {
        SharedPreferences.Editor applicationStateEditor = getApplicationStateEditor();
        getClient().saveState(applicationStateEditor);
        // commit writes synchronously, so the client state is on disk before services start and
        // before the process could be killed.
        applicationStateEditor.commit();
    }

    private void saveLastCredentials(Credentials credentials) {
        // Incomplete credentials are never stored, so the last complete set stays in place for the
        // user check in postLoginInit.
        if (!credentials.isFilled()) {
            Log.i(TAG, "Trying to save non-filled credentials " + credentials);
            return;
        }
        SharedPreferences.Editor edit = SharedPreferencesHelper.getAutoLoginPrefs(this).edit();
        // The literal keys match PREFERENCES_AUTOLOGIN_USERNAME and PREFERENCES_AUTOLOGIN_PASSWORD
        // and the keys read in tryRestoreLastCredentials.
        edit.putString("username", credentials.getUsername());
        edit.putString("password", credentials.getPassword());
        edit.putString(PREFERENCES_AUTOLOGIN_COMPANY, credentials.getCompany());
        edit.putString(PREFERENCES_AUTOLOGIN_DEVICE_ID, credentials.getDeviceId());
        edit.commit();
    }

    private void setLoggedInState(boolean z) {
        getApplicationStateEditor().putBoolean(PREFERENCES_LOGGED_IN, z).commit();
    }

    /**
     * Each service is stopped before it is started so a restart never runs two copies. A failure
     * in one service is logged and the loop goes on, so the remaining services still start.
     */
    private void startAllServices(boolean startedFromRestore) {
        Log.d(TAG, "Starting background services");
        for (BackgroundService backgroundService : _allServices) {
            try {
                backgroundService.stop();
                backgroundService.start(startedFromRestore);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start " + backgroundService.getClass().getSimpleName(), e);
            }
        }
    }

    private void stopAllServices() {
        Log.d(TAG, "Stopping all services");
        GpsLocation.cancelAll();
        // Reverses the shared list in place so services stop in the opposite order to how they
        // were added, with the message manager last; the list stays reversed until initApplication
        // rebuilds it.
        Collections.reverse(_allServices);
        for (BackgroundService backgroundService : _allServices) {
            backgroundService.stop();
        }
    }

    /**
     * Collects stop events only from services that are still alive and waits up to 180000 ms,
     * three minutes, for all of them. On timeout or interrupt it only logs the services still
     * running and returns, so logout goes on anyway.
     */
    private void waitForAllServicesStop() {
        ArrayList arrayList = new ArrayList();
        for (BackgroundService backgroundService : _allServices) {
            if (backgroundService.getAliveState() != BackgroundService.ServiceState.NotWorking) {
                arrayList.add(backgroundService.getStopWaitEvent());
            }
        }
        JoinedWaitable joinedWaitable = new JoinedWaitable(arrayList);
        try {
            boolean await = joinedWaitable.await(180000L);
            Log.i(TAG, "Wait for services result = " + await);
            if (!await) {
                for (BackgroundService backgroundService2 : _allServices) {
                    if (backgroundService2.getAliveState() != BackgroundService.ServiceState.NotWorking) {
                        Log.e(TAG, "Service " + backgroundService2 + " is still alive: " + backgroundService2.getAliveState());
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Wait for services", e);
        }
    }

    public void clearApplicationState() {
        getApplicationStateEditor().clear().commit();
    }

    /**
     * Clears the preferences that hold the server URL and related settings; initContext also calls
     * this when the database was upgraded.
     */
    public void clearFarmApiState() {
        SettingPrefManager.Companion.getInstance(this).clear();
    }

    @Override
    public long convertToServerTime(long localTime) {
        ensureInitialized();
        return this._timeSync.convertToServerTime(localTime);
    }

    @Override
    public long currentServerTime() {
        ensureInitialized();
        return this._timeSync.currentServerTime();
    }

    @Override
    public BaseScheduledBackgroundService getAlertPollService() {
        return this._alertPollService;
    }

    @Override
    public BackgroundDialogService getBackgroundDialogService() {
        ensureInitialized();
        return this._backgroundDialogService;
    }

    @Override
    public Client getClient() {
        ensureInitialized();
        return this._client;
    }

    @Override
    public CommonPersistenceHelper getDBHelper() {
        ensureInitialized();
        return this._persistenceHelper;
    }

    @Override
    public GpsServiceWrapper getGpsService() {
        return this._gpsService;
    }

    @Override
    public InvoiceManager getInvoiceManager() {
        ensureInitialized();
        return this._invoiceManager;
    }

    @Override
    public LifeCycleActivitiesHelper getLifeCycleActivitiesHelper() {
        // Returns a new helper on each call, built with the login and main work activities.
        return new LifeCycleActivitiesHelper(LoginActivity.class, MyWorkActivity.class);
    }

    @Override
    public PrefManager getPrefManager() {
        ensureInitialized();
        return this._prefManager;
    }

    @Override
    public RatingManager getRatingManager() {
        return _ratingManager;
    }

    @Override
    public Session getSession() {
        ensureInitialized();
        return this._client.getSession();
    }

    @Override
    public StaticDataManager getStaticData() {
        ensureInitialized();
        return this._staticDataManager;
    }

    @Override
    public TimeCardsManager getTimeCardsManager() {
        ensureInitialized();
        return this._timeCardsManager;
    }

    @Override
    public UserSettingsManager getUserSettingsManager() {
        ensureInitialized();
        return this._settingsManager;
    }

    @Override
    public WorkOrderManager getWorkOrderManager() {
        ensureInitialized();
        return this._woManager;
    }

    /**
     * The flag is set to true before the restore below on purpose. initApplication calls
     * getSession, which calls ensureInitialized; with the flag still false that would run
     * initContext again. The synchronized lock is reentrant, so that nested call would not block,
     * and the restore would start over and over.
     */
    @Override
    public final void initContext() {
        if (!this._isInitialized) {
            Log.d(TAG, "Context is not initialized (outer)");
            synchronized (this._initLock) {
                if (this._isInitialized) {
                    Log.d(TAG, "Context is already initialized (inner)");
                    return;
                }
                Log.d(TAG, "initializing context");
                this._prefManager = new PrefManager(this);
                this._persistenceHelper = OpenHelperManager.getHelper(this, PersistenceHelper.class);
                // Opening the writable database runs any schema upgrade, which isUpgraded then
                // reports.
                this._persistenceHelper.getWritableDatabase();
                // After a schema upgrade, saved login, server settings, error reports and user
                // prefs are cleared. This also drops the isLoggedIn flag, so
                // hasValidApplicationState is false and no old session is restored.
                if (this._persistenceHelper.isUpgraded()) {
                    clearApplicationState();
                    clearFarmApiState();
                    new ErrorReporter(this).clearState();
                    SharedPreferencesHelper.clearUserSpecificPrefs(this);
                }
                this._isInitialized = true;
                if (hasValidApplicationState()) {
                    Log.d(TAG, "Restoring previous application state");
                    this._client = new Client(this, SettingPrefManager.Companion.getInstance(this).getFarmServerUrl());
                    // The session comes from the saved client state instead of a server login, and
                    // services start with true to mark that they come from a restore.
                    initApplication(this._client.restoreState(getApplicationState()));
                    startAllServices(true);
                }
            }
        }
    }

    @Override
    public boolean isInBackground() {
        return this._observer.isInBackground();
    }

    @Override
    public boolean isLoggedIn() {
        ensureInitialized();
        Client client = this._client;
        // Needs a client, the client's own logged-in flag and the persisted flag, so the result is
        // false right after logoutImpl even if the client object is still held.
        return client != null && client.isLoggedIn() && isLoggedInState();
    }

    @Override
    public boolean isUIStateActive() {
        // Counts the UI as active for up to 2000 ms after a pause, so a short switch between
        // activities does not look like the app going idle.
        return this._isUIStateActive || isRecentlyDeactivated();
    }

    @Override
    public void login(Credentials credentials, TaskProgressDisplay taskProgressDisplay) throws ServerFailureException, LoginFailureException, OfflineException {
        if (credentials == null) {
            throw new IllegalArgumentException("credentials is null");
        } else if (taskProgressDisplay == null) {
            throw new IllegalArgumentException("progressDisplay is null");
        } else {
            ensureInitialized();
            // A new Client is built for each login, using the server URL currently stored in the
            // settings preferences.
            this._client = new Client(this, SettingPrefManager.Companion.getInstance(this).getFarmServerUrl());
            postLoginInit(this._client.login(credentials), taskProgressDisplay);
        }
    }

    @Override
    public void logout() {
        ensureInitialized();
        Log.i(TAG, "logout started...");
        logoutImpl();
    }

    /**
     * A LoginFailureException on the time card LOGOUT means the server already ended the session,
     * so only the local logout runs. An OfflineException there is not caught and leaves the method
     * before any local logout.
     */
    @Override
    public void logoutFromUI() throws ServerFailureException, OfflineException {
        ensureInitialized();
        Log.i(TAG, "logoutFromUI started...");
        try {
            if (getSession().isTimeCards() && this._staticDataManager.getWorkFlowSettings().isTimecardsTypePunchBased()) {
                this._messageManager.sendMessageOnline(new TimeCardMessage(TimeCardAction.LOGOUT));
            }
        } catch (LoginFailureException e) {
            Log.i(TAG, "Client is already logged out on the server side");
            logoutImpl();
            return;
        }
        boolean isOffline = false;
        try {
            // A time sync message is sent online first, but only when the message queue is not
            // empty.
            if (!getMessageManager().isEmpty()) {
                getMessageManager().sendMessageOnline(new TimeSynchronizeMessage());
            }
            getClient().logout();
        } catch (LoginFailureException e) {
            Log.i(TAG, "Login request failed with LoginFailureException: " + e);
        } catch (OfflineException e) {
            // Stay logged in locally when the server cannot be reached
            isOffline = true;
            throw e;
        } finally {
            if (!isOffline) {
                logoutImpl();
            }
        }
    }

    @Override
    public void onActivityPaused() {
        this._isUIStateActive = false;
        this._uiStateDeactivatedTime = CurrentTimeProvider.currentLocalTime();
        // Both UI broadcasts are limited to this package and need the receiver to hold the given
        // permission, so only this app's components get them.
        Intent intent = new Intent("com.mibetro.common.ui.inactive.broadcast");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, "com.mibetro.ifsm.receiver");
    }

    @Override
    public void onActivityResumed() {
        this._isUIStateActive = true;
        Intent intent = new Intent("com.mibetro.common.ui.active.broadcast");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, "com.mibetro.ifsm.receiver");
        // A GPS fetch is only started after at least 2000 ms without UI, and only for a logged-in
        // user whose workflow settings turn on GPS sync.
        if (!isRecentlyDeactivated() && isLoggedIn() && getStaticData() != null && getStaticData().getWorkFlowSettings().isSyncGps()) {
            Log.d(TAG, "Start getting GPS location after period of UI inactivity.");
            GpsLocation.getLocation(this, new FakeLocationResultProcessor(), GpsLocation.DEFAULT_WAIT_INTERVAL);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i(TAG, "Android.onConfigurationChanged " + configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        detectUnsafeIntentLaunch();
        // Set before the later init steps in onCreate, so code they trigger can already use
        // getApplication.
        mibetroContext = this;
        DatadogAnalytics.Companion.getInstance().initialize();
        Log.init(this);
        // The handler gets the main thread's id and a Handler on this thread, since onCreate runs
        // on the main thread.
        Thread.setDefaultUncaughtExceptionHandler(new MibetroExceptionHandler(this, new Handler(), Thread.currentThread().getId()));
        Logger.Companion.initialize(false);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this._observer);
        Thread.currentThread().setName("UI");
        // Clears any async tasks left in the global queue before the UI starts.
        AsyncTasksQueue.getGlobalQueue().clearQueue();
        FirebaseApp.initializeApp(this);
        BackgroundDialogService.createNotificationChannels(this);
        // Apps targeting API 24+ get CONNECTIVITY_ACTION only through a receiver registered at run time.
        ApiCompatHelper.registerReceiverWithFlags(this, new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.logMemory(TAG, "Android.onLowMemory");
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "Android.onTerminate");
        super.onTerminate();
    }

    @Override
    public void resetDatabase() {
        ensureInitialized();
        Log.d(TAG, "Reset is started...");
        this._persistenceHelper = OpenHelperManager.getHelper(this, PersistenceHelper.class);
        this._persistenceHelper.dropTables();
        this._persistenceHelper.createTables();
        Log.d(TAG, "Reset is finished...");
        Log.i(TAG, "Clearing user-specific prefs");
        SharedPreferencesHelper.clearUserSpecificPrefs(this);
        Log.i(TAG, "Clearing thumbnail cache");
        Glide.get(this).clearDiskCache();
    }

    @Override
    public void setServerTimeOffset(long serverTimeOffsetMilliseconds) {
        ensureInitialized();
        this._timeSync.setServerTimeOffsetMilliseconds(serverTimeOffsetMilliseconds);
    }

    @Override
    public Credentials tryRestoreLastCredentials() {
        ensureInitialized();
        SharedPreferences autoLoginPrefs = SharedPreferencesHelper.getAutoLoginPrefs(this);
        // Returns null when no username key was saved or the stored set is incomplete, and
        // postLoginInit treats null as a different user.
        if (!autoLoginPrefs.contains("username")) {
            return null;
        }
        Credentials credentials = new Credentials();
        credentials.setUsername(autoLoginPrefs.getString("username", ""));
        credentials.setPassword(autoLoginPrefs.getString("password", ""));
        credentials.setCompany(autoLoginPrefs.getString(PREFERENCES_AUTOLOGIN_COMPANY, ""));
        credentials.setDeviceId(autoLoginPrefs.getString(PREFERENCES_AUTOLOGIN_DEVICE_ID, ""));
        if (credentials.isFilled()) {
            return credentials;
        }
        Log.i(TAG, "Trying to restore non credentials " + credentials);
        return null;
    }

    @Override
    public IMessageManagerEx getMessageManager() {
        ensureInitialized();
        return this._messageManager;
    }

    @Override
    public Context getAndroidContext() {
        // The application itself is the Android context.
        return this;
    }
}
