/*
 * End-to-end Robolectric tests of the login session: logging in, failed logins, logout online and
 * offline, restoring a saved session, settings, log sharing, GPS fixes, permission prompts,
 * refused sessions, error dialogs and crash recovery. Each test builds its own AppHost, drives
 * screens by typing into and tapping views found by id or label, and then asserts on the current
 * activity, the app's login state and its local database. The server behind AppHost.server is
 * stopped, restarted or edited under its lock to force the offline, refused and failing paths.
 * Intents that the app sends to other apps are read from host.externalLog.
 */
package com.mibetro.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.mibetro.MibetroApplication;
import com.mibetro.alert.ServerAlert;
import com.mibetro.common.ui.lifecycle.ExceptionActivity;
import com.mibetro.common.ui.lifecycle.LogTask;
import com.mibetro.devbrand.BuildConfig;
import com.mibetro.host.AppHost;
import com.mibetro.logger.SendLogsFirebaseException;
import com.mibetro.preferences.SettingPrefManager;
import com.mibetro.ui.LoginActivity;
import com.mibetro.ui.mywork.MyWorkActivity;
import com.mibetro.ui.settings.GpsInfoActivity;
import com.mibetro.ui.settings.ServerType;
import com.mibetro.ui.settings.SettingsActivity;
import com.mibetro.wo.WorkOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Test
    public void logsInAndReachesMyWork() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The message argument prints the actual activity, so a failure shows which screen was
        // reached instead.
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        host.type("fieldUsername", "tech1");
        host.type("fieldPassword", "tech1pass");
        host.type("fieldCompany", "demo");
        host.tap("fieldSubmit");
        assertTrue(String.valueOf(host.current()), host.current() instanceof MyWorkActivity);
        // The database is read directly rather than through the list screen, so this only checks
        // that the sync stored some work orders.
        assertFalse("the post-login sync brought the work orders", workOrderNumbers().isEmpty());
    }

    @Test
    public void wrongPasswordAndUnknownCompanyStayOnLogin() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.type("fieldUsername", "tech1");
        host.type("fieldPassword", "wrong");
        host.type("fieldCompany", "demo");
        host.tap("fieldSubmit");
        // dialogMessage reads the newest dialog, and tapping OK dismisses it before the next
        // attempt reuses the same login form.
        assertEquals("Invalid log in. Please check your User Name and Password and try again.", dialogMessage(host));
        host.tap("OK");
        // The username typed for the first attempt is still in its field, so only the password and
        // company are typed again.
        host.type("fieldPassword", "tech1pass");
        host.type("fieldCompany", "nosuch");
        host.tap("fieldSubmit");
        // With valid credentials but an unknown company, a different message appears, so the
        // company lookup fails on its own terms.
        assertEquals("Failed to get farm api link", dialogMessage(host));
        host.tap("OK");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        assertFalse(MibetroApplication.getApplication().isLoggedIn());
    }

    @Test
    public void logoutOffersSavedCredentialsAndAnotherUserResetsTheDatabase() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        // Answers the permission request that follows login; passing false instead leaves a Grant
        // prompt on screen, as permissionDeniedForGoodOffersTheAppSettings shows.
        host.permissions(true);
        // tech1's orders are captured now so they can be compared with tech2's after the user
        // switch at the end.
        List<String> tech1Orders = workOrderNumbers();
        // This alert is a marker written straight into the local database: it must survive a
        // re-login by the same user (count 1) and be gone after a different user logs in (count
        // 0).
        MibetroApplication.getApplication().getDBHelper().getDaoWrapper(ServerAlert.class).create(new ServerAlert("Caption", "Text", "Subtitle"));
        host.menu("Logout");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        assertFalse(MibetroApplication.getApplication().isLoggedIn());
        // After the restart the login screen shows because logout ended the session, yet all three
        // fields come back filled from the saved credentials.
        host.restart();
        assertTrue("the session is gone", host.current() instanceof LoginActivity);
        assertEquals("tech1", text(host, "fieldUsername"));
        assertEquals("tech1pass", text(host, "fieldPassword"));
        assertEquals("demo", text(host, "fieldCompany"));
        // Submits the prefilled credentials unchanged.
        host.tap("fieldSubmit");
        assertEquals("the same user keeps the database", 1, alertCount());
        host.menu("Logout");

        // Only username and password are typed; the company field still holds "demo".
        host.type("fieldUsername", "tech2");
        host.type("fieldPassword", "tech2pass");
        host.tap("fieldSubmit");
        assertTrue(String.valueOf(host.current()), host.current() instanceof MyWorkActivity);
        assertEquals(0, alertCount());
        List<String> tech2Orders = workOrderNumbers();
        // Order 1001 is in tech1's list but not in tech2's, so tech2's database was rebuilt rather
        // than merged with tech1's data.
        assertTrue(tech1Orders.toString(), tech1Orders.contains("1001"));
        assertFalse(tech2Orders.toString(), tech2Orders.contains("1001"));
        assertTrue(tech2Orders.toString(), tech2Orders.contains("1008"));
    }

    @Test
    public void offlineLogoutProceedsLocally() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        // With the server stopped the logout request cannot succeed, so the app stays on My Work
        // and warns; only Proceed logs out locally.
        AppHost.server.stop();
        host.menu("Logout");
        assertTrue(host.screen(), host.current() instanceof MyWorkActivity);
        assertTrue(dialogMessage(host), dialogMessage(host).endsWith("If you proceed, some of your recent changes might be lost."));
        host.tap("Proceed");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        assertFalse(MibetroApplication.getApplication().isLoggedIn());
    }

    @Test
    public void savedSessionOpensMyWorkAfterRestart() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        // The old Application instance is kept so that the test can prove the restart created a
        // new one.
        Application before = host.app();
        host.restart();
        assertNotSame(before, host.app());
        assertTrue(String.valueOf(host.current()), host.current() instanceof MyWorkActivity);
        // A stack of one means My Work opened directly, with no login screen below it.
        assertEquals(1, host.stack.size());
        assertTrue(MibetroApplication.getApplication().isLoggedIn());
        // 101 is tech1's user id, restored from the saved session without a new login.
        assertEquals(101, MibetroApplication.getApplication().getSession().getUserId());
    }

    @Test
    public void settingsWhileLoggedOutChooseServerAndShowAbout() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.menu("Settings");
        assertTrue(host.current() instanceof SettingsActivity);
        // While logged out the server choice is shown and location info is hidden;
        // resetDatabaseLogsOutAndEmptiesIt checks the reverse for a logged-in user.
        assertNotNull(host.find("server"));
        assertEquals(null, host.find("pref_location_info"));
        // Tapping Server opens the choices; picking one stores it in SettingPrefManager, and the
        // chosen label then appears on the screen.
        host.tap("Server");
        host.tap("QA");
        assertEquals(ServerType.QA, SettingPrefManager.Companion.getInstance(host.app()).getServerType());
        assertNotNull(host.find("QA"));
        host.tap("Server");
        host.tap("Production");
        assertEquals(ServerType.PRODUCTION, SettingPrefManager.Companion.getInstance(host.app()).getServerType());
        host.tap("About");
        // The build date is the day the build made the app's resources.
        String built = LocalDate.ofInstant(Files.getLastModifiedTime(Paths.get("target/resources.ap_")).toInstant(), ZoneId.systemDefault()).toString();
        // The expected text puts the app name and version on one line and the build date on the
        // next.
        assertEquals("Mibetro WorkTrack, v. " + BuildConfig.VERSION_NAME + "\nBuild date: " + built, text(host, "about_version_name"));
    }

    @Test
    public void resetDatabaseLogsOutAndEmptiesIt() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        host.menu("Settings");
        assertEquals(null, host.find("server"));
        assertNotNull(host.find("pref_location_info"));
        // Reset asks for confirmation with the Cmn_DlgMsg_ConfirmDBReset text; Yes logs the user
        // out and leaves the work order table empty.
        host.tap("Reset database");
        assertEquals(host.app().getString(com.mibetro.devbrand.R.string.Cmn_DlgMsg_ConfirmDBReset), dialogMessage(host));
        host.tap("Yes");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        assertFalse(MibetroApplication.getApplication().isLoggedIn());
        assertTrue(workOrderNumbers().isEmpty());
    }

    @Test
    public void sendLogZipsTheLogsAndOffersThemBySharing() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.menu("Settings");
        // Sending the log works without a login.
        host.tap("Send log");
        // The chooser is the most recent intent sent to another app.
        Intent chooser = host.externalLog.get(host.externalLog.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mibetro.worktrack.fileprovider", uri.getAuthority());
        // Exactly one zip is expected in the log directory, and the shared uri must end with its
        // file name.
        File[] zips = LogTask.getLogDirectory(host.app()).listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertTrue(uri.getPath(), uri.getPath().endsWith(zips[0].getName()));
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertNotNull(zip.getEntry(host.app().getString(com.mibetro.devbrand.R.string.send_log_file_name)));
            // The zip must hold the entry named by send_log_file_name plus at least one other
            // file.
            assertTrue(zip.size() > 1);
        }
    }

    @Test
    public void gpsInfoTakesAFixAfterThePermissionAndShowsItOnTheMap() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        host.menu("Settings");
        host.tap("Location info");
        assertTrue(host.current() instanceof GpsInfoActivity);
        host.tap("show_map");
        // Before any fix has been taken, Show map reports that there is nothing to show.
        assertEquals("There is no last Fix data to show!", dialogMessage(host));
        host.tap("OK");
        // The location is set before the fix is requested so that the fix carries known
        // coordinates.
        host.location(45.5, -73.6);
        host.tap("get_fix");
        // The first answer denies the permission; Grant asks again, and the second answer allows
        // it, after which the fix completes.
        host.permissions(false);
        host.tap("Grant");
        host.permissions(true);
        assertTrue(host.screen(), host.screen().contains("45.5"));
        // Server state is read under the server's lock, as everywhere in these tests.
        synchronized (AppHost.server.lock()) {
            List<stubserver.El> fixes = AppHost.server.state().gpsFixes;
            // The newest fix recorded by the server must carry r="U".
            assertEquals("U", fixes.get(fixes.size() - 1).get("r"));
        }
        // The log is cleared so that the map intent is the first entry.
        host.externalLog.clear();
        host.tap("show_map");
        Intent map = host.externalLog.get(0);
        assertTrue(map.toUri(0), map.getDataString().contains("45.5") && map.getDataString().contains("-73.6"));
    }

    @Test
    public void permissionDeniedForGoodOffersTheAppSettings() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(false);
        assertNotNull(host.screen(), host.find("Grant"));
        // A second denial makes the app offer App info, which opens the system details page for
        // this package.
        host.tap("Grant");
        host.permissions(false);
        host.tap("App info");
        Intent settings = host.externalLog.get(host.externalLog.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app().getPackageName(), settings.getDataString());
        // Allowed on the App info screen: back in the app, the pending action runs (here a GPS fix).
        shadowOf(host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Returning from the settings screen with RESULT_CANCELED and no data; the test expects
        // the app to go on regardless.
        host.answerExternal(Activity.RESULT_CANCELED, null);
        host.menu("Settings");
        host.tap("Location info");
        host.location(45.5, -73.6);
        host.tap("get_fix");
        // Two denials lead to App info again; the grant given afterwards still lets the pending
        // fix complete and show its latitude.
        host.permissions(false);
        host.tap("Grant");
        host.permissions(false);
        host.tap("App info");
        host.permissions(true);
        assertTrue(host.screen(), host.screen().contains("45.5"));
    }

    @Test
    public void refusedSessionForcesLogoutToTheLoginScreen() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        // The server restarts (its sessions are gone) and the office changes the password, so the
        // automatic re-login of the refresh is refused too.
        AppHost.startServer();
        synchronized (AppHost.server.lock()) {
            // The password is changed under the server's lock, while no request is in flight.
            AppHost.server.state().user("tech1").set("password", "changed");
        }
        // Refresh needs a new session, and the refused re-login shows the invalid-login message;
        // OK then forces the user back to the login screen.
        host.menu("Refresh");
        assertEquals("Invalid log in. Please check your User Name and Password and try again.", dialogMessage(host));
        host.tap("OK");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        assertFalse(MibetroApplication.getApplication().isLoggedIn());
    }

    @Test
    public void serverErrorAndOfflineErrorDialogs() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        synchronized (AppHost.server.lock()) {
            // A broken record makes the server's work order list fail: xs 500.
            AppHost.server.state().workOrders.put(9999, null);
        }
        host.menu("Refresh");
        // A server failure shows a "Server Error" dialog whose message starts with the HTTP
        // status, and it offers no Send Log button.
        assertNotNull(host.screen(), host.find("Server Error"));
        assertTrue(dialogMessage(host), dialogMessage(host).startsWith("(500) "));
        assertEquals("a server error offers no log", null, host.find("Send Log"));
        host.tap("OK");
        assertTrue(host.current() instanceof MyWorkActivity);
        // With the network off, the connection error dialog offers Send Log, which shares the logs
        // through the file provider while the user stays on My Work.
        host.network(false);
        host.menu("Refresh");
        assertEquals("We were unable to establish a connection. Please verify that you are in coverage.", dialogMessage(host));
        host.tap("Send Log");
        Intent chooser = host.externalLog.get(host.externalLog.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.mibetro.worktrack.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(host.current() instanceof MyWorkActivity);
    }

    @Test
    public void crashOpensExceptionScreenThatReportsAndRestarts() throws Exception {
        AppHost host = new AppHost();
        host.login("tech1", "tech1pass");
        host.permissions(true);
        // The device's own crash handler, under the one the app installs when it starts.
        List<Throwable> crashes = new ArrayList<>();
        // Installed before the restart, so that the handler the app installs as it starts is set
        // over this one and can pass crashes down to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        host.restart();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        worker.start();
        // join makes sure the throw has happened, and settle lets the main thread run the work
        // that opens the exception screen.
        worker.join();
        host.settle();
        // Exactly one crash must reach the device-level handler below the app's.
        assertEquals(1, crashes.size());
        assertTrue(String.valueOf(host.current()), host.current() instanceof ExceptionActivity);
        host.tap("btnReport");
        assertEquals(Intent.ACTION_CHOOSER, host.externalLog.get(host.externalLog.size() - 1).getAction());
        boolean reported = false;
        // Crashlytics output is read from Robolectric's ShadowLog by tag; any entry carrying a
        // SendLogsFirebaseException counts as a report.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            reported |= item.throwable instanceof SendLogsFirebaseException;
        }
        assertTrue("the report reached Crashlytics", reported);
        host.waitFor(Duration.ofSeconds(1));
        host.tap("btnRestart");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        // The restart leaves only the login screen on the stack.
        assertEquals(1, host.stack.size());
    }

    /**
     * Returns the numbers of every stored work order in query order; the list is empty when the
     * table is empty.
     */
    private static List<String> workOrderNumbers() throws Exception {
        List<String> numbers = new ArrayList<>();
        for (WorkOrder wo : MibetroApplication.getApplication().getDBHelper().getDaoWrapper(WorkOrder.class).queryForAll()) {
            numbers.add(wo.getNumber());
        }
        return numbers;
    }

    private static long alertCount() throws Exception {
        return MibetroApplication.getApplication().getDBHelper().getDaoWrapper(ServerAlert.class).countOf();
    }

    /**
     * Throws if no view has this id, since find returns null for a missing view, and the cast
     * assumes a TextView.
     */
    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Reads the message of the last dialog in host.dialogs(); the call throws when no dialog is
     * listed.
     */
    private static String dialogMessage(AppHost host) {
        List<Dialog> dialogs = host.dialogs();
        TextView message = dialogs.get(dialogs.size() - 1).findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
