/*
 * Shows a failure screen from which the user can send logs or restart the app. show() launches it
 * in its own task. Each resume reopens the log, drops pending global async tasks, inflates the
 * layout and wires the two buttons. Restart returns to the login screen or the app root, depending
 * on the logged-in flag given to show().
 */
package com.mibetro.common.ui.lifecycle;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.Log;
import com.mibetro.common.core.ContextInit;
import com.mibetro.common.ui.asynctask.AsyncTasksQueue;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.devbrand.R;
import com.mibetro.logger.LogSenderClient;
import com.mibetro.logger.LogSenderClientImpl;

public class ExceptionActivity extends BaseActivity {
    private static final String INTENT_WAS_LOGGED_IN = "wasLoggedIn";

    private LogSenderClient _loggerSendClient = new LogSenderClientImpl();

    public ExceptionActivity() {
        super(true);
    }

    public static void show(Context context, boolean wasLoggedIn){
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra(INTENT_WAS_LOGGED_IN, wasLoggedIn);
        // Android requires NEW_TASK when starting from a context that is not an activity.
        // MULTIPLE_TASK together with it makes a separate task even if one already exists.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean isPreLoginActivity() {
        return true;
    }

    @Override
    public boolean isRootStackActivity() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with Log.init in onResumeImpl, so the log is open only while this screen is in
        // front.
        Log.close();
    }

    @Override
    public void onResumeImpl() {
        Log.init(getContext());
        // Drop all pending tasks of the global queue.
        AsyncTasksQueue.getGlobalQueue().clearQueue();

        super.onResumeImpl();
        // The layout is set on every resume, so the listeners below are attached again to the
        // fresh buttons each time.
        setContentView(R.layout.exception);
        ((Button)findViewById(R.id.btnReport)).setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                SendLogHelper.sendLog(ExceptionActivity.this);
                _loggerSendClient.sendLogs();
            }
        });
        ((Button)findViewById(R.id.btnRestart)).setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                Log.close();
                // A missing extra reads as false, which sends the user to the login screen.
                // Passing true for resetTask adds NEW_TASK to the restart intent.
                boolean wasLoggedIn = getIntent().getBooleanExtra(INTENT_WAS_LOGGED_IN, false);
                ((ContextInit) getApplication()).getLifeCycleActivitiesHelper()
                        .navigateToStackRoot(ExceptionActivity.this, wasLoggedIn, true);
            }
        });
    }
}
