/*
 * Moves between the two configured entry activities, login and app root, by starting the target
 * with CLEAR_TOP and finishing the caller. navigateToStackRoot chooses between them by login state
 * and can also add NEW_TASK. navigateToAppRoot and navigateToLogin never add it.
 */
package com.mibetro.common.ui.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.common.Log;
import com.mibetro.common.ui.core.BaseActivity;

/**
 * This class encapsulates logic for navigate to application activities in right order.
 */
public class LifeCycleActivitiesHelper {
    private final Class<? extends BaseActivity> _loginActivity;
    private final Class<? extends BaseActivity> _appRootActivity;

    private static final String TAG = "LifeCycleActivitiesClasses";

    public LifeCycleActivitiesHelper(Class<? extends BaseActivity> loginActivity, Class<? extends BaseActivity> rootActivity) {
        _loginActivity = loginActivity;
        _appRootActivity = rootActivity;
    }

    private void navigateToActivity(Activity fromContext, Class<? extends Activity> activityToRun) {
        navigateToActivity(fromContext, activityToRun, false);
    }

    public boolean isLoginActivity(Activity activity) {
        // Exact class comparison, so a subclass of the login activity returns false.
        return activity.getClass() == _loginActivity;
    }

    public void navigateToAppRoot(Activity fromContext) {
        navigateToActivity(fromContext, _appRootActivity);
    }

    public void navigateToLogin(Activity fromContext) {
        navigateToActivity(fromContext, _loginActivity);
    }

    public void navigateToStackRoot(Activity fromContext, boolean loggedIn, boolean resetTask) {
        if (loggedIn) {
            navigateToActivity(fromContext, _appRootActivity, resetTask);
        } else {
            navigateToActivity(fromContext, _loginActivity, resetTask);
        }
    }

    private void navigateToActivity(Activity fromContext, Class<? extends Activity> activityToRun, boolean resetTask) {
        Log.d(TAG, "navigateToActivity " + activityToRun.getName() + " from " + fromContext);
        Intent intent = new Intent(fromContext, activityToRun);
        // With CLEAR_TOP, if the target is already in the task, the activities above it are
        // removed instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (resetTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        fromContext.startActivity(intent);
        // Finishing the caller keeps Back from returning to the screen that was just left.
        fromContext.finish();
    }
}
