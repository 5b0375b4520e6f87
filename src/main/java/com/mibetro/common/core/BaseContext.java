/*
 * Declares one access point through which components reach the Android Context and the app's
 * persistence, messaging, session, static data, settings, dialog and work order services, plus a
 * logged-in check. Which instances are returned is left to implementations.
 */
package com.mibetro.common.core;

import android.content.Context;

import com.mibetro.alert.BackgroundDialogService;
import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.queue.IMessageManager;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.jcservice.Session;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.wo.WorkOrderManager;

public interface BaseContext {
    Context getAndroidContext();

    BackgroundDialogService getBackgroundDialogService();

    CommonPersistenceHelper getDBHelper();

    IMessageManager getMessageManager();

    Session getSession();

    StaticDataManager getStaticData();

    UserSettingsManager getUserSettingsManager();

    WorkOrderManager getWorkOrderManager();

    boolean isLoggedIn();
}
