/*
 * An interface only: callers reach the app-wide managers, the server clock and the session calls
 * through it. The background context it extends supplies the rest of the shared context.
 */
package com.mibetro;

import com.mibetro.common.core.BackgroundContext;
import com.mibetro.common.jcservice.Credentials;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.queue.IMessageManagerEx;
import com.mibetro.common.services.BaseScheduledBackgroundService;
import com.mibetro.common.ui.asynctask.TaskProgressDisplay;
import com.mibetro.common.ui.lifecycle.LifeCycleActivitiesHelper;
import com.mibetro.gps.GpsServiceWrapper;
import com.mibetro.invoice.InvoiceManager;
import com.mibetro.jcservice.Client;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.preferences.PrefManager;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.rating.RatingManager;
import com.mibetro.timecard.TimeCardsManager;

/**
 * The application context of the app: the base context plus the app's own managers, server
 * time, login and logout.
 */
public interface MibetroContext extends BackgroundContext {
    /**
     * Takes and returns a long; whatever offset it applies comes from the implementation.
     */
    long convertToServerTime(long localTime);

    long currentServerTime();

    BaseScheduledBackgroundService getAlertPollService();

    Client getClient();

    GpsServiceWrapper getGpsService();

    InvoiceManager getInvoiceManager();

    LifeCycleActivitiesHelper getLifeCycleActivitiesHelper();

    /**
     * Redeclared with the IMessageManagerEx return type, so callers holding this interface need no
     * cast.
     */
    @Override
    IMessageManagerEx getMessageManager();

    PrefManager getPrefManager();

    RatingManager getRatingManager();

    TimeCardsManager getTimeCardsManager();

    boolean isInBackground();

    /**
     * Callers must handle three checked failures: a server failure, a rejected login and being
     * offline.
     */
    void login(Credentials credentials, TaskProgressDisplay taskProgressDisplay)
            throws ServerFailureException, LoginFailureException, OfflineException;

    void logout();

    /**
     * Unlike logout, this declares checked server and offline failures that the caller must
     * handle.
     */
    void logoutFromUI() throws ServerFailureException, OfflineException;

    void onActivityPaused();

    void onActivityResumed();

    void resetDatabase();

    /**
     * The offset is in milliseconds, as the parameter name says.
     */
    void setServerTimeOffset(long serverTimeOffsetMilliseconds);

    Credentials tryRestoreLastCredentials();
}
