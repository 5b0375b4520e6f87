/*
 * Routes the app at launch. When this activity is the root of its task, it initializes the
 * application context on a background thread. It then posts back to the UI thread to navigate to
 * the stack root, depending on whether the user is logged in. A static flag guarded by a static
 * lock stops a second instance from starting a parallel dispatch until the first one's navigation
 * has run.
 */
package com.mibetro.common.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.mibetro.common.Log;
import com.mibetro.common.core.ContextInit;
import com.mibetro.devbrand.R;

public final class RootDispatchActivity extends Activity {
  final String TAG = "RootDispatchActivity";

  /**
   * Static, so it spans every instance. It is set under _lock in onCreate and cleared under _lock
   * only after navigation has run.
   */
  static boolean _dispatching;
  static final Object _lock = new Object();

  public RootDispatchActivity() {}



  /**
   * Runs off the UI thread, so the blocking initContext call cannot freeze the screen. Navigation
   * happens on the handler's thread afterwards.
   */
  public void doDispatch(Handler uiThreadHandler) {
    final ContextInit mibetroContext = (ContextInit) getApplication();
    Log.d(TAG, "Before init context");
    mibetroContext.initContext();
    Log.d(TAG, "Post init context");
    uiThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        mibetroContext.getLifeCycleActivitiesHelper().
          navigateToStackRoot(RootDispatchActivity.this, mibetroContext.isLoggedIn(), false);
        synchronized (_lock) {
          _dispatching = false;
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // A non-root instance finishes at once without touching the dispatch flag.
    if (!isTaskRoot()){
      finish();
      return;
    }
    setContentView(R.layout.root_dispatch);

    // Created here in onCreate, so it is bound to the main looper and the posted navigation runs
    // on the UI thread.
    final Handler uiThreadHandler = new Handler();

    Log.d(TAG, "Before synchronized");
    synchronized (_lock) {
      if (_dispatching) {
        Log.d(TAG, "Skip duplicated dispatch");
      } else {
        _dispatching = true;

        new Thread(new Runnable() {
          @Override
          public void run() {
            doDispatch(uiThreadHandler);
          }
        }).start();
      }
    }
    Log.d(TAG, "After synchronized");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }
}
