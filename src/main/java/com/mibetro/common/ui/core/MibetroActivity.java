/*
 * Abstracts what callers need from an activity: running tasks, navigation, permission requests,
 * alert readiness, dialogs and progress display. startActivity, startActivityForResult, finish and
 * getBaseContext match Activity's own methods, so BaseActivity fulfils them through its framework
 * ancestry, and the rest are implemented in BaseActivity directly.
 */
package com.mibetro.common.ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mibetro.MibetroContext;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.dialogs.AbstractPersistentDialog;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.ui.permissions.PermissionRequestMode;

public interface MibetroActivity {

    <Result, ActivityT extends BaseActivity> void executeTask(MibetroAsyncTask<ActivityT, Result> task);
    MibetroContext getContext();
    MibetroActivity getMibetroParent();
    void startActivity(Intent intent);
    void startActivityForResult(Intent intent, int requestCode);
    void removePermissionRequest(int requestCode);
    <ActivityT extends BaseActivity> void checkRequestPermissionForAction(Permission permission, ParcelableActivityAction<ActivityT> action);
    <ActivityT extends BaseActivity> void checkRequestPermissionForAction(Permission permission, ParcelableActivityAction<ActivityT> action,
                                                                           ParcelableActivityAction<ActivityT> onRequestFailed, PermissionRequestMode requestMode);
    void markReadyForAlerts();
    void markNotReadyForAlerts();
    void showDialog(AbstractPersistentDialog dialog);
	boolean isRootStackActivity();
	void onShowOrUpdateProgress(String text);
	boolean isPreLoginActivity();
	void loadDataAndUpdateUI();
    void onHideProgress();
	Context getBaseContext();

    /**
     * Gives access to the platform Activity; BaseActivity returns itself.
     */
    Activity getWrappedActivity();

    void finish();
}
