/*
 * Centralises lifecycle work that activities hand off: it tracks whether the activity is resumed
 * and ready for alerts, keeps at most one progress dialog and one alert dialog, and carries a
 * persistent dialog across save and restore. Activities with a Mibetro parent pass progress calls
 * up to that parent and skip receiver and dialog work on resume and pause. For top-level
 * activities, onResume registers a broadcast receiver, shows any saved persistent dialog and then
 * pulls the next queued background dialog. onPause saves the dialog state and tears this down
 * again. onCreate must run first, because it fills the context and dialog-service fields that
 * later calls read.
 */
package com.mibetro.common.ui.core;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mibetro.MibetroContext;
import com.mibetro.alert.BackgroundDialogService;
import com.mibetro.common.MibetroExceptionHandler;
import com.mibetro.common.Log;
import com.mibetro.common.queue.IMessageManagerEx;
import com.mibetro.common.queue.MessageManager;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.SerializationUtils;
import com.mibetro.common.ui.actionbar.ActionBarWrapper;
import com.mibetro.common.ui.actionbar.ActionBarWrapper4x;
import com.mibetro.common.ui.asynctask.AsyncTasksQueue;
import com.mibetro.common.ui.dialogs.AbstractPersistentDialog;
import com.mibetro.common.ui.dialogs.ServerAlertDialog;
import com.mibetro.common.ui.lifecycle.ExceptionActivity;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.ui.permissions.PermissionRequest;
import com.mibetro.ui.permissions.PermissionRequestMode;
import com.mibetro.ui.permissions.PermissionRequestsManager;
import com.mibetro.ui.permissions.RequestPermissionDialog;
import com.mibetro.ui.permissions.ShowAppSettingsDialog;

import java.util.Locale;

/**
 * The activity type must be both a BaseActivity and a MibetroActivity, so the helper can call
 * framework methods and Mibetro methods such as getMibetroParent on the same object.
 */
public final class MibetroActivityHelper<ActivityT extends BaseActivity & MibetroActivity> {
   
   
   /**
    * Built from the activity's simple class name plus " Helper". The inner listeners and
    * QueueProgressUpdater also log under it.
    */
   private final String TAG;

   private final ActivityT _activity;
   
   /**
    * Set from outside through setReadyForAlerts and cleared in onPause. It is one of the three
    * conditions in isReadyForDialogs.
    */
   private volatile boolean _isReadyForAlerts;
   
   /**
    * Only top-level activities ever set this. While it is non-null, background dialogs are held
    * back. QueueProgressUpdater compares against it to know when to stop.
    */
   private ProgressDialog _progressDialog;
   
   /**
    * To manage opened alert dialogs (except progress).
    * It is set when alert dialog opened and reset to null when it is closed.
    */
   private Dialog _dialog;

   /**
    * To manage opened alert dialogs (except progress).
    * It is set when alert dialog opened and reset to null when it is closed.
    * Managed alert dialogs are opened in {@link #onResume()} handler if {@link #_persistentDialog} is not null.
    */
   private AbstractPersistentDialog<? super ActivityT> _persistentDialog;
   
   private ActionBarWrapper _actionBarWrapper;
   /**
    * Null until onCreate runs, so isLoggedIn and startUpdateQueueProgress depend on onCreate
    * having run. getContext instead reads the Application on each call.
    */
   private MibetroContext _context;
   private BackgroundDialogService _backgroundDialogService;
   /**
    * Holds permission requests that are waiting for a system result or a dialog answer. Handlers
    * for results and activity results look them up here.
    */
   private PermissionRequestsManager<ActivityT> _permissionRequests = new PermissionRequestsManager<>();
   /**
    * True between onResume and onPause. No alert or progress dialog is created while it is false.
    */
   private volatile boolean _isActivityResumed;

   /**
    * Only top-level activities register the receiver for this action, and only while resumed.
    */
   private final IntentFilter _intentFilter = new IntentFilter("com.mibetro.worktrack.alert");
   private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent) {
          Log.d(TAG, "onReceive");
          //when broadcast received schedule next dialog from dialog service queue (if any)
          showBackgroundDialog();
      }
   };

   public MibetroActivityHelper(ActivityT activity) {
      _activity = activity;
      // Example: an activity class named MainActivity logs under "MainActivity Helper".
      TAG = activity.getClass().getSimpleName() + " Helper";
   }

   private ActionBarWrapper createActionBarWrapper(){
      return new ActionBarWrapper4x(_activity);
   }

   private Context getAndroidContext() {
      return _activity.getBaseContext();
   }

   /**
    * Treats the action bar home (up) button as a back press. Returning true marks the menu item as
    * handled.
    */
   private boolean handlePossibleHomeButtonClick(int id) {
      if (id == android.R.id.home) {
         _activity.onBackPressed();
         return true;
      }
      return false;
   }

   /**
    * All three must hold. For example, an open progress dialog blocks background dialogs even in a
    * resumed, alert-ready activity.
    */
   private boolean isReadyForDialogs() {
      return _isActivityResumed
            && _isReadyForAlerts
            && _progressDialog == null;
   }

   private boolean isTopLevelActivity(){
      return _activity.getMibetroParent() == null;
   }

   /**
    * Nested activities that have a Mibetro parent never navigate. Only the root of the stack opens
    * login; any other top-level activity just finishes.
    */
   private void navigateToLoginImpl(String reason) {
      // A nested activity returns here without finishing, so its top-level ancestor is left to
      // react.
      if (!isTopLevelActivity()) {
         return;
      }

      if (_activity.isRootStackActivity()) {
         Log.d(TAG, "Navigating to login " + reason);
         getContext().getLifeCycleActivitiesHelper().navigateToLogin(_activity);
      } else {
         Log.d(TAG, "Finishing activity '" + _activity + "' " + reason + ".");
         _activity.finish();
      }
   }

   /**
    * When the activity is not resumed, the dialog is dropped and _dialog keeps its old value.
    */
   private void showAlertDialog(Dialog dialog) {
      if (!_isActivityResumed) {
         Log.w(TAG, "Skip showing alert dialog in activity which is not resumed.");
      } else {
         _dialog = dialog;
         // Cancelling also clears _persistentDialog, so a cancelled dialog is not shown again on
         // the next resume.
         _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               // Identity check, so a late callback from a dialog that has since been replaced
               // does not clear the newer one.
               if (dialog == _dialog) {
                  _dialog = null;
                  _persistentDialog = null;
               } else {
                  Log.i(TAG, "Don't cancel different alert dialog");
               }
            }
         });
         // Dismissing clears only _dialog. onPause dismisses the dialog after saving its state,
         // and _persistentDialog must survive that so onResume can show it again.
         _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               if (dialog == _dialog) {
                  _dialog = null;
               } else {
                  Log.i(TAG, "Don't dismiss different alert dialog");
               }
            }
         });

         _dialog.show();
      }
   }

   /**
    * Runs on resume and whenever the alert broadcast arrives. Each guard returns quietly, so the
    * queue is checked again on the next trigger.
    */
   private void showBackgroundDialog() {
       if (!getContext().getDBHelper().isCreated()) {
           Log.i(TAG, "Skip showBackgroundDialog as DB is not initialized yet.");
           return;
       }

       if (_backgroundDialogService == null) {
           Log.i(TAG, "Skip showBackgroundDialog as _backgroundDialogService == null.");
           return;
       }

       if (!isReadyForDialogs()) {
           Log.i(TAG, "Skip showBackgroundDialog as active isn't ready for dialogs");
           return;
       }
       
       if (_dialog != null) {
           Log.i(TAG, "Skip showBackgroundDialog as we have active alert");
           return;
       }
       
       // nextDialog is only reached once the database, service, readiness and no-open-alert checks
       // have all passed.
       BackgroundDialogService.BackgroundDialog backgroundDialog = _backgroundDialogService.nextDialog();
       Log.d(TAG, "showBackgroundDialog: " + backgroundDialog);
       if (backgroundDialog == null) {
           return;
       }

       // dialogs that require a logged in session are not shown while logged out
          if (backgroundDialog.isLoggedIn() && !isLoggedIn()) {
             Log.i(TAG, "Skip showBackgroundDialog as application is not logged in.");
             return;
          }
       
       // Going through showDialog makes the background dialog the persistent one, so it survives
       // pause and restore like any other.
       showDialog(backgroundDialog.getDialog());
   }

   /**
    * Periodically appends the upload queue progress to the message of the given progress dialog.
    */
   private void startUpdateQueueProgress(final String baseProgressMessage, final ProgressDialog localProgressDialog) {
         // Reads _context, which onCreate fills in. It returns without scheduling anything when
         // there is no live MessageManager.
         IMessageManagerEx messageManagerImpl = _context.getMessageManager();
         if (messageManagerImpl == null) {
         Log.i(TAG, "Don't startUpdateQueueProgress when messageManagerImpl is null.");
         return;
      }

      if (!(messageManagerImpl instanceof MessageManager)) {
         Log.e(TAG, "Surprisingly _context.getMessageManager() is not a MessageManager.");
         return;
      }

      final MessageManager messageManager = (MessageManager) messageManagerImpl;
      if (!messageManager.isAlive()) {
         Log.i(TAG, "Don't startUpdateQueueProgress when messageManagerImpl is not alive");
         return;
      }

      final QueueProgressUpdater queueProgressUpdater = new QueueProgressUpdater(baseProgressMessage, messageManager, localProgressDialog);
      // The first refresh comes after three seconds. Each refresh then reschedules itself one
      // second later.
      queueProgressUpdater.scheduleUpdateAtDelay(3000);
   }

   /**
    * Appends "sent / total" upload-queue progress to a progress dialog. The total is the queue
    * size when the updater was built, raised if the count would otherwise go backwards.
    */
   public class QueueProgressUpdater {
      final String _baseProgressMessage;
      final ProgressDialog _localProgressDialog;
      final MessageManager _messageManager;
      long _lastSentCount = 0;
      long _originalQueueSize;
      final Handler _uiHandler;

      public QueueProgressUpdater(final String baseProgressMessage,
                                  final MessageManager messageManager,
                                  final ProgressDialog localProgressDialog) {
         _baseProgressMessage = baseProgressMessage;
         _messageManager = messageManager;
         _localProgressDialog = localProgressDialog;
         // Snapshot of the queue size, the baseline from which sent messages are counted.
         _originalQueueSize = _messageManager.size();
         // Created without a Looper argument, so posted refreshes run on the Looper of the thread
         // that built the updater.
         _uiHandler = new Handler();
      }

      private void updateQueueProgress() {

         // Returning here without rescheduling ends the refresh loop. This happens once the dialog
         // is hidden or replaced, because _progressDialog is then null or a different object.
         if (_localProgressDialog == null
                 || _localProgressDialog != _progressDialog) {
            Log.i(TAG, "Stop updating queue progress because the dialog was closed.");
            return;
         }
         if (!_messageManager.isAlive()) {
            Log.i(TAG, "Don't updateQueueProgress when messageManagerImpl is not alive");
            return;
         }
         String progressMessage;
         long queueSize = _messageManager.size();
         // Example: an original size of 5 with 3 messages still queued gives a sent count of 2.
         long sentCount = _originalQueueSize - queueSize; //if queue is restored from previous loading session, sentCount might be less than 1
         progressMessage = _baseProgressMessage;

            //only update progress if there is a message waiting for queue and there is a progress still to make
            if (_messageManager.hasMessageWaitingForQueue()
                  && _originalQueueSize >= 2
                  && queueSize > 0) {

                  // Example: original 5, last sent 2, queue now 6. The sent count is then -1, so
                  // the total becomes 2 + 6 + 1 = 9 and the sent count 9 - 6 = 3. The count never
                  // drops below what was last shown.
                  if (sentCount < _lastSentCount) {
                     Log.i(TAG, "Extending max progress " + _originalQueueSize
                                   + " queue size " + queueSize
                                   + " sent " + _lastSentCount);
                     //If there were multiple messages, we can not report completion of the first one correctly
                     //because it is might have been created later in the previous session and hence will be counted
                     //as extra messages
                     //Compensate for this by increasing max size
                     //That is - add the ones we have already sent
                     //We do this, because it more informative to show to user
                     //Than reporting two different maximums
                     _originalQueueSize = _lastSentCount + queueSize + 1;
                     sentCount = _originalQueueSize - queueSize;
                  }
                  Log.i(TAG, String.format(Locale.US, "Update queue progress %d / %d", sentCount, _originalQueueSize));
                  progressMessage += String.format(Locale.US, "\nWaiting for upload queue: %d / %d", sentCount, _originalQueueSize);
                  _lastSentCount = sentCount;
            }

         // Always resets to the base message, so the queue line disappears once the conditions
         // above no longer hold.
         _localProgressDialog.setMessage(progressMessage);
         scheduleUpdateAtDelay(1 * 1000);
      }

      public void scheduleUpdateAtDelay(long delay) {
         _uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               updateQueueProgress();
            }
         }, delay);
      }
   }



   /**
    * Returns true when the caller should stop building its UI, because navigation to login or
    * finishing has started. The check for recovering from an uncaught exception runs first, and
    * skips the login activity and ExceptionActivity.
    */
   public boolean checkMustStopUIAndLogout() {
      if (MibetroExceptionHandler.isRestoringAfterUncaughtException(_activity)) {
         if (!getContext().getLifeCycleActivitiesHelper().isLoginActivity(_activity)) {
            if (ExceptionActivity.class != _activity.getClass()) {
               navigateToLoginImpl("while restoring after uncaught exception");
               return true;
            }
         }
      }
      
      if (!getContext().isLoggedIn()) {
         if (_activity.isPreLoginActivity()) {
            return false;
         }
         // Pre-login activities are exempt above. Any other activity seen without a session forces
         // a logout before it navigates.
         getContext().logout();
         navigateToLoginImpl("because of bad state restore or forced logout");
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * If the permission is already granted, the action runs at once. Otherwise the request is
    * recorded and answered later, except in the final branch, where fallbackAction is called
    * directly.
    */
   public void checkRequestPermissionForAction(Permission permission, ParcelableActivityAction<? super ActivityT> action, ParcelableActivityAction<? super ActivityT> fallbackAction, PermissionRequestMode requestMode) {
      if (permission.isGranted(_activity)) {
         action.onAction(_activity);
      } else {
         PermissionRequest permissionRequest = new PermissionRequest<>(permission, action, fallbackAction, requestMode);
         // In this mode the system prompt is shown straight away, without an explanation dialog.
         if (PermissionRequestMode.REQUEST_INSTANTLY == requestMode) {
            _permissionRequests.addRequest(permissionRequest);
            _activity.requestPermissions(permission.getPermissions(), permission.getRequestCode());
         } else if (PermissionRequestsManager.shouldShowRequestPermissionRationale(_activity, permission.getPermissions()) 
               || !getContext().getPrefManager().isPermissionForeverDenied(permission)) {
            _permissionRequests.addRequest(permissionRequest);
            _activity.showDialog(new RequestPermissionDialog(_activity, permissionRequest));
         } else if (PermissionRequestMode.DIALOG_FORCE_DENIED_FOREVER == requestMode) {
            _permissionRequests.addRequest(permissionRequest);
            _activity.showDialog(new ShowAppSettingsDialog(_activity, permissionRequest));
         } else {
            fallbackAction.onAction(_activity);
         }
      }
   }

   /**
    * The private constructor is used inside the helper. The public one takes a second int that is
    * ignored.
    */
   public static class IgnoreSearchKeyListener implements DialogInterface.OnKeyListener {
      private final String TAG;

      private IgnoreSearchKeyListener(String TAG) {
         this.TAG = TAG;
      }

      public IgnoreSearchKeyListener(String tag, int dummy) {
         this(tag);
      }

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         Log.d(TAG, "Dialog received key: " + event);
         // && binds tighter than ||. So the search key is always consumed, but the menu key only
         // on a long press. Returning true stops the dialog from handling the key further.
         if (keyCode == KeyEvent.KEYCODE_SEARCH
             || keyCode == KeyEvent.KEYCODE_MENU && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
            // Ignore search requests
            Log.d(TAG, "Dialog blocks search request " + keyCode);
            return true;
         }
         return false;
      }
   }

   /**
    * Created lazily on first request and then reused for the helper's lifetime.
    */
   public ActionBarWrapper getActionBarWrapper() {
      if (_actionBarWrapper == null) {
         _actionBarWrapper = createActionBarWrapper();
      }
      return _actionBarWrapper;
   }
   
   /**
    * Requires the Application to be a MibetroContext; otherwise the cast throws
    * ClassCastException.
    */
   public MibetroContext getContext() {
      Application application = _activity.getApplication();
      return (MibetroContext)application;
   }

   public void goToAppRootActivity(){
      getContext().getLifeCycleActivitiesHelper().navigateToAppRoot(_activity.getWrappedActivity());
   }

   /**
    * Returns whether a recorded request matched this result.
    */
   public boolean handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      return _permissionRequests.handleRequestPermissionsResult(_activity, requestCode, permissions, grantResults);
   }

   public boolean isLoggedIn() {
      return _context.isLoggedIn();
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      String dumpData = null;
      String message = "onActivityResult: RequestCode = " + requestCode + " ResultCode = " + resultCode;
      // Reading the extras is wrapped because unparcelling result data can throw. On failure the
      // method returns before permission requests see the result.
      try {
         dumpData = data != null && data.getExtras() != null ? " data.size = " + data.getExtras().size() : " data = null";
      } catch (Exception e) {
         Log.w(TAG, message + " Can't deserialize result intent data: " + e);
         return;
      }

      Log.i(TAG, message + dumpData);
      _permissionRequests.handleActivityResult(_activity, requestCode);
   }

   public void onCreate(Bundle savedInstanceState) {
      Log.logMemory(TAG, _activity + " onCreate");
      Log.logBattery(TAG, _activity);

      _context = _activity.getContext();
      // Cached here so that showBackgroundDialog, isLoggedIn and queue progress can use them
      // later.
      _backgroundDialogService = _context.getBackgroundDialogService();
   }

   public void onHideProgress() {
      // Nested activities forward to their parent. The call repeats up the chain until a top-level
      // activity owns the progress dialog.
      if (!isTopLevelActivity()){
         _activity.getMibetroParent().onHideProgress();
         return;
      }

      try {
         if (_progressDialog != null) {

            _progressDialog.dismiss();
            _progressDialog = null;
         } else {
            Log.d(TAG, "_progressDialog is null in onHideProgress");
         }
      } catch (RuntimeException e) {
         Log.i(TAG, "dismiss " + _activity);
         // Logs which activity was involved and then rethrows, so the failure still reaches the
         // caller.
         throw e;
      }
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      return handlePossibleHomeButtonClick(item.getItemId());
   }

   public void onPause() {
      Log.logMemory(TAG, _activity + " onPause");
      Log.logBattery(TAG, _activity);

      // Guards against a pause with no matching resume. Without it, unregisterReceiver would be
      // called for a receiver that was never registered.
      if (!_isActivityResumed) {
         Log.d(TAG, "Skip onPause because activity was never resumed.");
         return;
      }

      _isReadyForAlerts = false;
      _isActivityResumed = false;
      getContext().onActivityPaused();

      if (isTopLevelActivity()){
         if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
         }
         if (_dialog != null) {
            if (_persistentDialog != null) {
               // The dialog state is saved before dismissing, so a persistent dialog comes back on
               // resume with its content intact.
               _persistentDialog.setDialogState(_dialog.onSaveInstanceState());
            }
            _dialog.dismiss();
         }
         getAndroidContext().unregisterReceiver(_broadcastReceiver);
      }

      // The global async task queue hears about the pause for nested and top-level activities
      // alike.
      AsyncTasksQueue.getGlobalQueue().onActivityPause(_activity);
   }

   public void onRestoreData(BundleReader savedState) {
      // Restores whatever onSaveData wrote, which may be null. onResume shows it if it is set.
      _persistentDialog = savedState.getMibetroParcelable("persistentDialog");
   }

   public void onResume() {
      Log.logMemory(TAG, _activity + " onResume isReadyForAlerts=" + _isReadyForAlerts);
      Log.logBattery(TAG, _activity);

      _isActivityResumed = true;
      getContext().onActivityResumed();

      if (isTopLevelActivity()){

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, registerReceiver can take the not-exported flag, keeping the
            // receiver off limits to other apps. In both branches, senders must hold the given
            // permission string.
            _activity.registerReceiver(_broadcastReceiver, _intentFilter, "com.mibetro.ifsm.receiver", null, Context.RECEIVER_NOT_EXPORTED);
         } else {
            _activity.registerReceiver(_broadcastReceiver, _intentFilter, "com.mibetro.ifsm.receiver", null);
         }

          if (_persistentDialog != null) {
              // A server alert that was deleted while the activity was away is dropped instead of
              // being shown again.
              if (_persistentDialog instanceof ServerAlertDialog) {
                  if (!((ServerAlertDialog) _persistentDialog).alertExists(getContext())) {
                      Log.d(TAG, "Skip restoring dialog for deleted alert '" + _persistentDialog.getTitle() + "'");
                      _persistentDialog = null;
                  }
              }
              if (_persistentDialog != null) {
                  showDialog(_persistentDialog);
              }
          }
          //every time activity is resumed we check if there are messages awaiting to be shown
          showBackgroundDialog();
      }
       // Runs for nested activities as well, matching the pause call.
       AsyncTasksQueue.getGlobalQueue().onActivityResume(_activity);
   }

   public void onSaveData(BundleWriter savedState) {
      try {
         // Called only to see whether the dialog can be serialised; its result is thrown away. If
         // it throws, null is saved instead, so a failure cannot break saving state.
         SerializationUtils.getParcelableState(_persistentDialog);
         savedState.putMibetroParcelable("persistentDialog", _persistentDialog);
      } catch (Exception e) {
         Log.w(TAG, "Failed to persist dialog " + _persistentDialog + ".\n:" + e);
         savedState.putMibetroParcelable("persistentDialog", null);
      }
   }

   /**
    * Nested activities forward to their parent. At the top level, the first call creates the
    * dialog and later calls only change its message.
    */
   public void onShowOrUpdateProgress(String title) {
      if (!isTopLevelActivity()){
         _activity.getMibetroParent().onShowOrUpdateProgress(title);
         return;
      }

      if (_progressDialog == null) {
         if (_isActivityResumed) {
            // Indeterminate and not cancelable, so only onHideProgress or onPause removes it.
            _progressDialog = ProgressDialog.show(_activity, null, title, true, false);
            _progressDialog.setOnKeyListener(new IgnoreSearchKeyListener(TAG + " ProgressDialog"));
            Log.i(TAG, "Creating progress dialog: " + title + " " + _activity);
            // The title becomes the base message onto which queue progress is appended.
            startUpdateQueueProgress(title, _progressDialog);
         } else {
            Log.i(TAG, "Skip creating progress dialog because activity " + _activity + " is not resumed");
         }
      } else {
         _progressDialog.setMessage(title);
      }
   }

   public void removePermissionRequest(int requestId) {
      _permissionRequests.removeRequest(requestId);
   }

   public void setReadyForAlerts(boolean readyForAlerts) {
      // Clearing this holds back background dialogs without touching one that is already open.
      _isReadyForAlerts = readyForAlerts;
   }

   public void showAlert(AlertDialog.Builder builder) {
      showAlertDialog(builder.create());
   }

   /**
    * _persistentDialog is set before showAlertDialog checks the resumed state. A dialog requested
    * while paused is therefore kept and shown on the next onResume.
    */
   public void showDialog(AbstractPersistentDialog<? super ActivityT> persistentDialog) {
       if (persistentDialog instanceof ServerAlertDialog) {
           if (!((ServerAlertDialog) persistentDialog).alertExists(getContext())) {
               Log.d(TAG, "Skip showing dialog for deleted alert '" + persistentDialog.getTitle() + "'");
               return;
           }
       }
      Log.d(TAG, "Showing dialog '" + persistentDialog.getTitle() + "'");
      _persistentDialog = persistentDialog;
      // Clears both fields, but only for the dialog currently held, so a stale dismissal cannot
      // close its replacement.
      _persistentDialog.setOnDismissListener(new AbstractPersistentDialog.OnDismissListener() {
         @Override
         public void onDismiss(AbstractPersistentDialog dialog) {
            if (dialog == _persistentDialog) {
               _dialog = null;
               _persistentDialog = null;
            } else {
               Log.i(TAG, "Don't close different persistent dialog");
            }
         }
      });

      showAlertDialog(_persistentDialog.createDialog(_activity));
   }

}
