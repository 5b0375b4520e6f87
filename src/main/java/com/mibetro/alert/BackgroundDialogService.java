/*
 * Background looping service that gathers what should be shown as dialogs: one pending
 * forced-logout error, queued server errors, server alerts stored in the database and one pending
 * rating dialog. Producers call the add methods, which store the item and call wakeUp. When
 * isEmpty reports pending work, sendSingleMessage sends an app-local broadcast, and consumers pull
 * items in priority order with nextDialog. Alerts persist until they are marked shown or deleted,
 * while errors, the logout error and the rating dialog live only in memory. It also creates
 * notification channels and posts one summarized system notification for unshown alerts while the
 * UI is inactive.
 */
package com.mibetro.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.mibetro.MibetroContext;
import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.core.BackgroundContext;
import com.mibetro.common.permission.NotificationPermissionManager;
import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.DeleteBuilder;
import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.common.services.BaseBackgroundLoopingService;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.RootDispatchActivity;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.dialogs.AbstractPersistentDialog;
import com.mibetro.common.ui.dialogs.ErrorDialog;
import com.mibetro.common.ui.dialogs.ForcedLogoutDialog;
import com.mibetro.common.ui.dialogs.ServerAlertDialog;
import com.mibetro.devbrand.R;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.rating.RatingDialog;
import com.mibetro.ui.wo.WODetailsActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class BackgroundDialogService extends BaseBackgroundLoopingService<BackgroundContext> {
    /**
     * Action of the app-local broadcast sent by sendSingleMessage.
     */
    public static final String BROADCAST = "com.mibetro.worktrack.alert";
    private final CommonPersistenceHelper _dbHelper;
    /**
     * In-memory FIFO of server errors; nextDialog removes the head when it builds an error dialog.
     */
    private final Queue<ServerError> _errors = new LinkedList<>();
    /**
     * At most one logout error is kept; later ones are ignored until removeLogoutError clears it,
     * and nextDialog does not clear it.
     */
    private LoginFailureException _logoutError;
    /**
     * At most one rating dialog is pending; it stays set after nextDialog returns it, until
     * removeRatingDialog is called.
     */
    private BackgroundDialog _ratingDialog;
    private static final String NOTIFICATION_CHANNEL_ALL = "com.mibetro.worktrack.ALL";
    private static final int NOTIFICATION_LIGHTS_COLOR = 0xFFE09040;
    private static final int NOTIFICATION_LIGHTS_ON_MILLIS = 500;
    private static final int NOTIFICATION_LIGHTS_OFF_MILLIS = 100;
    /**
     * A single fixed id, so each new summary takes the place of the previous one and
     * hideSystemNotification can cancel it.
     */
    private static final int SUMMARIZED_NOTIFICATION_ID = 0x7FFFFFFF;

    public BackgroundDialogService(BackgroundContext context, Context appContext) {
        super(context, appContext);
        _dbHelper = context.getDBHelper();
        // Starts with no pending logout error; the call also logs the reset.
        removeLogoutError();
    }

    /**
     * Pending intent that opens the launcher entry activity; it is used when an alert has no work
     * order or when several alerts are summarized.
     */
    private static PendingIntent createActivateApplicationIntent(Context context) {
        Intent activateAppIntent = new Intent(context, RootDispatchActivity.class);
        activateAppIntent.setAction(Intent.ACTION_MAIN);
        activateAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(context, 0, activateAppIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Channels exist only from API 26, so older devices skip this; each channel gets lights, a
     * light color, vibration and public lock-screen visibility before it is registered.
     */
    public static void createNotificationChannels(MibetroContext context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (BackgroundDialogService.NotificationChannelData channelData : getNotificationChannels()) {
                NotificationChannel notificationChannel = ApiCompatHelper.createNotificationChannel(channelData.id, channelData.name, channelData.importance);
                ApiCompatHelper.enableLights(notificationChannel);
                ApiCompatHelper.setLightColor(notificationChannel);
                ApiCompatHelper.enableVibration(notificationChannel);
                ApiCompatHelper.setLockscreenVisibility(notificationChannel);
                NotificationManager notificationManager = context.getAndroidContext().getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Builds the intent for the work order's details screen from its server id and starts it as a
     * new task.
     */
    private static PendingIntent createWoDetailsIntent(Context context, int woServerId) {
        StorageId woId = StorageId.fromServerId(woServerId);
        Intent workOrderDetailsIntent = WODetailsActivity.createWoDetailsIntent(context, woId, false);
        workOrderDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, workOrderDetailsIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static BackgroundDialogService.NotificationChannelData[] getNotificationChannels() {
        return new BackgroundDialogService.NotificationChannelData[]
                {
                        new BackgroundDialogService.NotificationChannelData(
                                NOTIFICATION_CHANNEL_ALL,
                                "All", NotificationManager.IMPORTANCE_DEFAULT)

                };
    }

    /**
     * Returns the unshown alert with the lowest id, or null when all are shown; the alert is not
     * marked shown here.
     */
    private ServerAlert nextAlert() {
        QueryBuilder<ServerAlert, String> queryBuilder =
                _dbHelper.queryBuilder(ServerAlert.class);
        queryBuilder.where().eq("shown", false);
        queryBuilder.orderBy("id", true);
        return queryBuilder.queryForFirst();
    }

    /**
     * Errors queue in arrival order and are shown after any logout error but before server alerts.
     */
    public void addError(String errTitle, String err) {
        _errors.add(ServerError.createError(errTitle, err));
        wakeUp();
    }

    /**
     * Null is rejected; the first logout error wins, but wakeUp runs either way so the pending one
     * is announced.
     */
    public void addLogoutError(LoginFailureException error) {
        if (error == null) {
            throw new IllegalArgumentException("LoginFailureException is null");
        }
        if (_logoutError == null) {
            Log.i(TAG, "Add logout error'" + error + "'");
            _logoutError = error;
        } else {
            Log.i(TAG, "Don't replace existing _logoutError '" + _logoutError + "' with LoginFailureException '" + error + "'");
        }
        wakeUp();
    }

    public void addRatingDialog(RatingDialog dialog) {
        if (_ratingDialog != null) {
            Log.d(TAG, "Skip rating dialog - there is at least one rating dialog in queue");
            return;
        }
        _ratingDialog = BackgroundDialog.createDialog(dialog);
        wakeUp();
    }

    /**
     * Persists the alert before waking the loop, so the database query in isEmpty already sees it;
     * the returned id is read from the alert after create.
     */
    public int addServerAlert(ServerAlert serverAlert) {
        Dao<ServerAlert, StorageId> dao = _dbHelper.getDaoWrapper(ServerAlert.class);
        dao.create(serverAlert);
        Log.d(TAG, "add: " + serverAlert);
        wakeUp();
        return serverAlert.getId();
    }

    /**
     * @return not shown server alerts
     */
    public List<ServerAlert> getAllNotShownServerAlerts() {
        QueryBuilder<ServerAlert, String> queryBuilder =
                _dbHelper.queryBuilder(ServerAlert.class);
        queryBuilder.where().eq("shown", false);
        // Newest first by creation time, unlike nextAlert, which takes the lowest id.
        queryBuilder.orderBy("created", false);
        return queryBuilder.query();
    }

    /**
     * Every stored alert, shown or not, newest first.
     */
    public List<ServerAlert> getAllServerAlerts() {
        QueryBuilder<ServerAlert, String> queryBuilder =
                _dbHelper.queryBuilder(ServerAlert.class);
        queryBuilder.orderBy("created", false);
        return queryBuilder.query();
    }

    /**
     * @param serverAlertId DB identifier
     * @return Server Alert
     */
    public ServerAlert getServerAlert(int serverAlertId) {
        Log.d(TAG, "Get alert #" + serverAlertId);
        QueryBuilder<ServerAlert, String> queryBuilder =
                _dbHelper.queryBuilder(ServerAlert.class);
        queryBuilder.where().eq("id", serverAlertId);
        // queryForFirst yields null when no row has this id.
        return queryBuilder.queryForFirst();
    }

    /**
     * Polls every 1000 ms while the UI is active and every 600000 ms (ten minutes) otherwise.
     */
    @Override
    public long getSleepInterval() {
        return getContext().isUIStateActive() ? 1000 : 600000;
    }

    /**
     * Cancels the summarized notification by its fixed id; nothing happens when none is showing.
     */
    public void hideSystemNotification() {
        Log.d(TAG, "Hide notification");
        NotificationManager notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SUMMARIZED_NOTIFICATION_ID);
    }

    /**
     * Reports no pending work only when all four sources are empty; it runs a database query on
     * each call.
     */
    @Override
    public boolean isEmpty() {
        return _logoutError == null &&
                _ratingDialog == null &&
                nextAlert() == null &&
                _errors.isEmpty();
    }

    /**
     * Looks the alert up by id and does nothing when it is gone.
     */
    public void markAlertShown(int id) {
        ServerAlert alert = getServerAlert(id);
        if (alert != null) {
            alert.setWasShown(true);
            _dbHelper.getDaoWrapper(ServerAlert.class).update(alert);
        }
    }

    public void markAlertShown(ServerAlert serverAlert) {
        Log.d(TAG, "Mark server alert as shown");
        Dao<ServerAlert, StorageId> dao = _dbHelper.getDaoWrapper(ServerAlert.class);
        serverAlert.setWasShown(true);
        dao.update(serverAlert);
    }

    /**
     * Loads every unshown alert and updates each one separately through
     * markAlertShown(ServerAlert).
     */
    public void markAllAlertsShown() {
        Log.d(TAG, "Mark all server alerts as shown");
        QueryBuilder<ServerAlert, String> queryBuilder =
                _dbHelper.queryBuilder(ServerAlert.class);
        queryBuilder.where().eq("shown", false);
        List<ServerAlert> alerts = queryBuilder.query();
        for (ServerAlert alert : alerts) {
            markAlertShown(alert);
        }
    }

    /**
     * Picks one item by priority: the logout error, then the oldest server error, then the oldest
     * unshown alert, then the rating dialog, or null when nothing is pending. Only the server
     * error is consumed here, so the same alert, logout or rating dialog comes back on the next
     * call until it is marked shown or removed.
     */
    public BackgroundDialog nextDialog() {
        BackgroundDialog dialog;
        if (_logoutError != null) {
            // A fresh dialog is built on every call while the logout error is set.
            dialog = new BackgroundDialog(
                    new ForcedLogoutDialog(_logoutError));
        } else if (!_errors.isEmpty()) {
            ServerError serverError = _errors.peek();
            _errors.remove();
            dialog = BackgroundDialog.createDialog(serverError);
        } else {
            ServerAlert nextAlert = nextAlert();
            if (nextAlert != null) {
                // The count still includes this alert, hence the minus one: with 3 unshown alerts
                // the dialog shows the oldest with 2 remaining.
                dialog = BackgroundDialog.createDialog(nextAlert, notShownAlertsCount() - 1);
            } else if (_ratingDialog != null) {
                dialog = _ratingDialog;
            } else {
                dialog = null;
            }
        }
        return dialog;
    }

    public long notShownAlertsCount() {
        QueryBuilder<ServerAlert, String> queryBuilder =
                _dbHelper.queryBuilder(ServerAlert.class);
        queryBuilder.where().eq("shown", false);
        return queryBuilder.queryForCountAll();
    }

    /**
     * Deletes by id; an unknown id deletes nothing.
     */
    public void removeAlert(int id) {
        DeleteBuilder<ServerAlert, String> deleteBuilder = _dbHelper.deleteBuilder(ServerAlert.class);
        deleteBuilder.where().eq("id", id);
        deleteBuilder.delete();
    }

    public void removeAllAlerts(List<ServerAlert> toDelete) {
        _dbHelper.getDaoWrapper(ServerAlert.class).delete(toDelete);
    }

    public void removeLogoutError() {
        Log.i(TAG, "removeLogoutMessage");
        _logoutError = null;
    }

    public void removeRatingDialog() {
        _ratingDialog = null;
    }

    /**
     * Broadcasts only when something is pending, and the intent is limited to this package and to
     * receivers holding the receiver permission. Failures are logged and rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    public void sendSingleMessage() {
        try {
            if (!isEmpty()) {
                Intent intent = new Intent(BROADCAST);
                intent.setPackage(getAppContext().getPackageName());
                getAppContext().sendBroadcast(intent, "com.mibetro.ifsm.receiver");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Send Alert Problem", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns early when the UI is active, when notification permission is missing, or when every
     * alert is already shown.
     */
    public void showSystemNotification() {
        if (getContext().isUIStateActive()) {
            Log.d(TAG, "Skip system notification: UI is active");
            return;
        }
        if (!NotificationPermissionManager.arePostNotificationPermissionsGranted(getAppContext())) {
            return;
        }
        // The alert list is read through the service held by the context, not directly from this
        // instance.
        BackgroundDialogService service = getContext().getBackgroundDialogService();
        List<ServerAlert> serverAlertList = service.getAllNotShownServerAlerts();
        if (serverAlertList.isEmpty()) {
            Log.d(TAG, "No not shown alerts.");
            return;
        }
        Log.d(TAG, "Add notification for " + serverAlertList.size() + " not shown alerts.");

        Context appContext = getAppContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ALL)
                .setWhen(CurrentTimeProvider.currentLocalTime())
                .setSmallIcon(R.drawable.ic_notification)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(NOTIFICATION_LIGHTS_COLOR, NOTIFICATION_LIGHTS_ON_MILLIS, NOTIFICATION_LIGHTS_OFF_MILLIS)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        // For one alert, the title and text come from it, and tapping opens its work order, or the
        // app when its woServerId is 0, as for alerts added without a work order.
        if (serverAlertList.size() == 1) {
            ServerAlert alert = serverAlertList.get(0);
            Log.d(TAG, "Show notification for WO ID " + alert.getWoServerId());
            PendingIntent pendingIntent;
            if (alert.getWoServerId() != 0)
                pendingIntent = createWoDetailsIntent(appContext, alert.getWoServerId());
            else
                pendingIntent = createActivateApplicationIntent(appContext);
            builder.setTicker(alert.getSystemNotificationTitle())
                    .setContentTitle(alert.getSystemNotificationTitle())
                    .setContentText(alert.getText())
                    .setContentIntent(pendingIntent);
        } else {
            // With several alerts, for example 4 unshown, the title reads "You have received 4 new
            // alerts" with number 4, and the text names the most important alert when one is
            // found.
            String title = String.format(Locale.US, "You have received %d new alerts", serverAlertList.size());
            builder.setNumber(serverAlertList.size()).setTicker(title)
                    .setContentTitle(title)
                    .setContentIntent(createActivateApplicationIntent(appContext));
            ServerAlert mostImportantServerAlert = ServerAlert.findMostImportantServerAlert(serverAlertList);
            if (mostImportantServerAlert != null) {
                builder.setContentText("including " + mostImportantServerAlert.getSystemNotificationTitle() + ".");
            }
        }
        Notification notification = builder.build();
        Log.d(TAG, "Showing notification " + notification);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling before notifying removes the old summary, so the new post is treated as a new
        // notification rather than an update.
        notificationManager.cancel(SUMMARIZED_NOTIFICATION_ID);
        notificationManager.notify(SUMMARIZED_NOTIFICATION_ID, notification);
    }

    /**
     * Builds an alert from the reason id, title, text and work order id and stores it through
     * addServerAlert(ServerAlert), which also wakes the loop.
     */
    public void addServerAlert(int reasonId, String title, String text, int woServerId) {
        ServerAlert alert = ServerAlert.createServerAlert(
                ServerAlertReason.fromId(reasonId), title, woServerId, text);
        addServerAlert(alert);
    }

    /**
     * Stores the alert with woServerId 0, not linked to a work order; the payload becomes the
     * alert title.
     */
    public void addServerAlert(int reasonOrdinal, String payload, String text) {
        addServerAlert(reasonOrdinal, payload, text, 0);
    }

    /**
     * Title and description of one queued error, read by BackgroundDialog to build an ErrorDialog.
     */
    public static class ServerError {
        private String _title;
        private String _description;

        private ServerError(String errorTitle, String errorDescription) {
            _title = errorTitle;
            _description = errorDescription;
        }

        public static ServerError createError(String errTitle, String errDescription) {
            return new ServerError(errTitle, errDescription);
        }
    }

    /**
     * Pairs a persistent dialog with the flag that isLoggedIn returns: false for error and
     * forced-logout dialogs, true for server alert dialogs and for dialogs passed to
     * createDialog(AbstractPersistentDialog).
     */
    public static class BackgroundDialog {
        private final AbstractPersistentDialog<BaseActivity> _dialog;
        private final boolean _isLoggedIn;

        private BackgroundDialog(BackgroundDialogService.ServerError error) {
            _dialog = new ErrorDialog(error._title, error._description, true);
            _isLoggedIn = false;
        }

        private BackgroundDialog(ServerAlert alert, long remainingCount) {
            _dialog = new ServerAlertDialog(alert, remainingCount);
            _isLoggedIn = true;
        }

        /**
         * The fullScreen argument is what isLoggedIn reports later.
         */
        private BackgroundDialog(AbstractPersistentDialog<BaseActivity> dialog, boolean fullScreen) {
            _dialog = dialog;
            _isLoggedIn = fullScreen;
        }

        public BackgroundDialog(ForcedLogoutDialog dialog) {
            this(dialog, false);
        }

        public static BackgroundDialog createDialog(BackgroundDialogService.ServerError error) {
            return new BackgroundDialog(error);
        }

        public static BackgroundDialog createDialog(ServerAlert alert, long remainingCount) {
            return new BackgroundDialog(alert, remainingCount);
        }

        public static BackgroundDialog createDialog(AbstractPersistentDialog<BaseActivity> dialog) {
            return new BackgroundDialog(dialog, true);
        }

        public AbstractPersistentDialog<BaseActivity> getDialog() {
            return _dialog;
        }

        public boolean isLoggedIn() {
            return _isLoggedIn;
        }
    }

    /**
     * Plain holder of a channel's id, visible name and importance, read by
     * createNotificationChannels.
     */
    public static class NotificationChannelData {
        String id;
        String name;
        int importance;

        public NotificationChannelData(String id, String name, int importance) {
            this.id = id;
            this.name = name;
            this.importance = importance;
        }
    }
}
