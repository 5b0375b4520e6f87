/*
 * Drives the work-tracking app through AppHost, signed in as tech1 or manager1 against the
 * in-process stub server. It checks the My Work counts, the category lists, alerts, push
 * notifications, the rating dialog, the offline message queue and the scheduled jobs. Server-side
 * changes go in through managerAssigns, AppHost.serverRequest, or straight into
 * AppHost.server.state() under its lock. The app sees them only after a Refresh tap, a poll, a
 * push or a job run. Tests that must seed server state call host.launch first, change the state,
 * and only then sign in through login.
 */
package com.mibetro.jobs;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.mibetro.MibetroContext;
import com.mibetro.common.queue.MessageManager;
import com.mibetro.data.Category;
import com.mibetro.host.AppHost;
import com.mibetro.rating.RatingDialog;
import com.mibetro.ui.LoginActivity;
import com.mibetro.ui.mywork.AlertsListActivity;
import com.mibetro.ui.mywork.MyWorkActivity;
import com.mibetro.ui.mywork.WOListActivity;
import com.mibetro.ui.settings.SettingsActivity;
import com.mibetro.ui.teamwork.TeamWorkActivity;
import com.mibetro.ui.wo.WODetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.El;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyWorkJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts from its own
     * AppHost.
     */
    private final AppHost host = new AppHost();

    /** The manager assigns a work order to tech1 (Tom Tech, team 1) on the server. */
    private static void managerAssigns(int workOrderId) throws Exception {
        // The request is sent with manager1's credentials. The answer is passed as the assertion
        // message so that a failed assignment shows what the server returned.
        String answer = AppHost.serverRequest("manager1", "manager1pass",
                "<uwm id=\"" + workOrderId + "\" xt=\"1\"><e xe=\"101\" p=\"1\" rs=\"i\"/></uwm>");
        assertTrue(answer, answer.contains("xs=\"200\""));
    }

    /**
     * Reads the work-order count of the My Work category whose caption matches exactly. The cast
     * requires the current screen to be MyWorkActivity. A missing caption fails with the whole
     * screen dump, so the categories that were present can be seen.
     */
    private int count(String caption) {
        for (Category category : ((MyWorkActivity) host.current()).getDataSource().getRecords()) {
            if (caption.equals(category.getSummaryCategory().getCaption())) return category.getWoCount();
        }
        throw new AssertionError("no category " + caption + " in\n" + host.screen());
    }

    private MibetroContext app() {
        return (MibetroContext) host.app();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Signs in from the login screen already on display, with the password built as user plus
     * "pass" and company demo. It lets a test change server state between host.launch and sign-in.
     */
    private void login(String user) throws Exception {
        host.type("fieldUsername", user);
        host.type("fieldPassword", user + "pass");
        host.type("fieldCompany", "demo");
        host.tap("fieldSubmit");
    }

    @Test
    public void myWorkCountsRefreshAndMenu() throws Exception {
        host.login("tech1", "tech1pass");
        // Baseline counts for tech1 before any server change. Every later count is checked against
        // these numbers.
        assertEquals(1, count("Waiting for Pickup"));
        assertEquals(2, count("Picked Up"));
        assertEquals(1, count("Emergency"));
        assertEquals(0, count("Alerts"));
        String screen = host.screen();
        assertTrue(screen, screen.contains("\"Jane Doe : Doe residence\""));
        // tech1 has no Team Work menu entry, while manager1 gets one in
        // teamWorkOnlyWithManageRights.
        assertFalse(screen, screen.contains("[Team Work]"));

        managerAssigns(1007);
        // The count goes from 1 to 2 only after Refresh, so the assignment is not pushed into the
        // open screen.
        host.menu("Refresh");
        assertEquals(2, count("Waiting for Pickup"));
        host.menu("Settings");
        assertTrue(host.screen(), host.current() instanceof SettingsActivity);
    }

    @Test
    public void teamWorkOnlyWithManageRights() throws Exception {
        host.login("manager1", "manager1pass");
        host.menu("Team Work");
        assertTrue(host.screen(), host.current() instanceof TeamWorkActivity);
    }

    @Test
    public void workOrdersOfACategory() throws Exception {
        host.login("tech1", "tech1pass");
        host.tap("Waiting for Pickup");
        assertTrue(host.screen(), host.current() instanceof WOListActivity);
        // The list title carries the count in parentheses. After the assignment and a Refresh it
        // reads (2).
        assertEquals("Waiting for Pickup (1)", host.current().getTitle().toString());
        managerAssigns(1007);
        host.menu("Refresh");
        String screen = host.screen();
        assertEquals(screen, "Waiting for Pickup (2)", host.current().getTitle().toString());
        // Configured list fields: number, priority, site; sorted by number.
        assertTrue(screen, screen.indexOf("\"1001\"") < screen.indexOf("\"1007\""));
        assertTrue(screen, screen.contains("\"Marina office\""));
        host.tap("1007");
        assertEquals(host.screen(), "1007 Details", host.current().getTitle().toString());
    }

    @Test
    public void alertsArriveByPollShowDialogAndAreDeleted() throws Exception {
        host.login("tech1", "tech1pass");
        managerAssigns(1007);
        managerAssigns(1009);
        // Waits 61 s so a background poll can fetch the alerts for both assignments. The alert
        // text checked next is the one for 1007.
        host.waitFor(Duration.ofSeconds(61));
        String screen = host.screen();
        assertTrue(screen, screen.contains("Work order 1007 was assigned to you by Mary Manager"));
        assertEquals(2, app().getBackgroundDialogService().getAllServerAlerts().size());
        // The button label shows that a second alert dialog is queued. One tap clears both, as the
        // next assertion shows.
        host.tap("Dismiss (1 left)");
        assertTrue(host.dialogs().isEmpty());
        host.menu("Refresh");
        assertEquals(2, count("Alerts"));

        host.tap("Alerts");
        assertTrue(host.screen(), host.current() instanceof AlertsListActivity);
        ((CheckBox) host.find("alert_delete")).setChecked(true);
        host.menu("Delete");
        host.tap("OK");
        assertEquals(1, app().getBackgroundDialogService().getAllServerAlerts().size());
        int left = app().getBackgroundDialogService().getAllServerAlerts().get(0).getWoServerId();
        // Which alert survives is not fixed, so the test taps the site of whichever one is left:
        // Marina office for 1007, Doe residence for 1009.
        host.tap(left == 1007 ? "Marina office" : "Doe residence");
        assertEquals(host.screen(), left + " Details", host.current().getTitle().toString());
        host.back();
        host.menu("Delete all");
        host.tap("OK");
        assertTrue(app().getBackgroundDialogService().getAllServerAlerts().isEmpty());
        assertTrue(host.screen(), host.screen().contains("No data"));
    }

    @Test
    public void pushPollsAtOnceAndNotifiesWhileInBackground() throws Exception {
        host.login("tech1", "tech1pass");
        host.permissions(true); // notifications
        host.home();
        // Sends the app to the background and lets time pass before the push arrives.
        host.waitFor(Duration.ofSeconds(8)); // past the app's 2 s grace after the UI went away
        managerAssigns(1009);
        // An empty push bundle is enough to trigger the poll. The single notification is then
        // titled with 1009's site, Doe residence.
        host.push(new Bundle());
        List<Notification> shown = host.notifications();
        assertEquals(1, shown.size());
        assertEquals("Work Order Assigned for Doe residence", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The poll job keeps its own schedule after the push.
        assertNotNull(scheduler().getPendingJob(1));
        // Tapping the notification opens the details of the pushed work order.
        host.tapNotification();
        assertEquals(host.screen(), "1009 Details", host.current().getTitle().toString());
    }

    @Test
    public void ratingDialogAfterCompletedWorkOrders() throws Exception {
        host.launch();
        synchronized (AppHost.server.lock()) {
            // Rating field w ends up as the rating config's woTriggerCount (see job 3 in the GPS
            // test). Setting it to 1 makes completing one work order enough to bring up the
            // dialog.
            AppHost.server.state().rating.set("w", "1");
        }
        login("tech1");
        // Right after sign-in no rating dialog is shown yet.
        assertTrue(host.dialogs().isEmpty());
        host.tap("Picked Up");
        host.tap("1003");
        host.tap("Status");
        host.tap("Complete");
        // Completing may first show a confirmation dialog. It is accepted only when present.
        if (!host.dialogs().isEmpty()) host.tap("OK");
        host.type("complete_comment_text", "Replaced the valve");
        host.menu("Save");
        host.menu("My Work");
        String screen = host.screen();
        assertTrue(screen, host.current() instanceof MyWorkActivity);
        assertTrue(screen, screen.contains("Something's not quite right"));
        host.tap("Something's not quite right");
        // The last external launch is a chooser that wraps the mail intent in EXTRA_INTENT.
        Intent chooser = host.externalLog.get(host.externalLog.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@demo.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The dislike choice is stored, so the Refresh below must not ask again.
        assertEquals(RatingDialog.RateChoice.DISLIKE.getId(), app().getRatingManager().getRateChoiceId());
        host.menu("Refresh");
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void ratingLaterAsksAgainAndRatingOpensTheStore() throws Exception {
        host.launch();
        synchronized (AppHost.server.lock()) {
            // With w and l at 0 the dialog shows right after sign-in. Remind me later brings it
            // back on the next Refresh.
            AppHost.server.state().rating.set("w", "0").set("l", "0");
        }
        login("tech1");
        host.tap("Remind me later");
        host.menu("Refresh");
        host.tap("I love it!");
        Intent store = host.externalLog.get(host.externalLog.size() - 1);
        // The store intent's data string must name the app's package id. The intent's URI is the
        // failure message.
        assertTrue(store.toUri(0), store.getDataString().contains("com.mibetro.worktrack"));
        host.menu("Refresh");
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void queueKeepsChangesWhileOfflineAndSendsThemInOrder() throws Exception {
        host.login("tech1", "tech1pass");
        // With the network off, the shift and break changes stay in the message queue. The title
        // still switches to On Break locally.
        host.network(false);
        host.menu("Start shift");
        host.menu("Start break");
        assertEquals("My Work: On Break", host.current().getTitle().toString());
        synchronized (AppHost.server.lock()) {
            // The server's first time-card slot for 101 is still 0, proving nothing was sent.
            assertEquals(0, AppHost.server.state().timeCardStates.get(101)[0]);
        }
        assertEquals(2, ((MessageManager) app().getMessageManager()).size());
        host.network(true); // the connectivity receiver wakes the queue
        assertEquals(0, ((MessageManager) app().getMessageManager()).size());
        synchronized (AppHost.server.lock()) {
            long[] state = AppHost.server.state().timeCardStates.get(101);
            assertTrue(state[0] != 0 && state[1] != 0); // shift, then break
        }
    }

    @Test
    public void queueDropsTheDependentChangesAfterAServerError() throws Exception {
        host.login("tech1", "tech1pass");
        host.tap("Waiting for Pickup");
        host.tap("1001");
        // Meanwhile the manager changes the work order on the server.
        AppHost.serverRequest("manager1", "manager1pass", "<uwm id=\"1001\" cid=\"1\" de=\"\"/>");
        host.network(false);
        host.tap("Status");
        host.tap("Pick Up");
        host.tap("OK");
        host.tap("Status");
        host.tap("En Route");
        host.tap("OK");
        host.network(true);
        // Both queued changes leave the queue even though the server still has status "6". A
        // dialog must report the failure.
        assertEquals(0, ((MessageManager) app().getMessageManager()).size());
        synchronized (AppHost.server.lock()) {
            assertEquals("6", AppHost.server.state().workOrders.get(1001).get("s")); // still waiting for pickup
        }
        assertFalse(host.screen(), host.dialogs().isEmpty());
    }

    @Test
    public void gpsJobQueuesFixesOnShiftAndServicesStopAtLogout() throws Exception {
        host.launch();
        synchronized (AppHost.server.lock()) {
            // Seeds the server's static row w/1 with field f set to "60" before sign-in, so the
            // app reads it at login.
            AppHost.server.state().staticRow("w", 1).set("f", "60");
        }
        shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        login("tech1");
        host.location(39.78, -89.65);
        // Before the shift starts, job 4 is not pending.
        assertNull(scheduler().getPendingJob(4));
        host.menu("Start shift");
        // The first location after Start shift is queued as the shift-start fix, "G". After a
        // further 61 s and a new location, a second fix with reason "T" follows.
        host.waitFor(Duration.ofSeconds(2));
        host.location(39.78, -89.65);
        assertEquals(1, gpsFixes().size()); // the shift-start ping
        host.waitFor(Duration.ofSeconds(61));
        host.location(39.78, -89.65);
        List<El> fixes = gpsFixes();
        assertEquals(2, fixes.size());
        assertEquals("G", fixes.get(0).get("r")); // shift start
        assertEquals("T", fixes.get(1).get("r")); // timer

        JobInfo timeSync = scheduler().getPendingJob(2);
        // Job 2 waits at least 3600000 ms (one hour), and job 3 waits 86400000 ms (24 hours).
        assertEquals(3600000, timeSync.getMinLatencyMillis());
        synchronized (AppHost.server.lock()) {
            AppHost.server.state().rating.set("w", "9");
        }
        assertEquals(86400000, scheduler().getPendingJob(3).getMinLatencyMillis());
        // Running job 3 fetches the new rating value w=9 into the rating config.
        host.runJob(3);
        assertEquals(9, app().getRatingManager().getConfig().woTriggerCount);
        host.runJob(2);
        // Job 2 schedules itself again after it runs.
        assertNotNull(scheduler().getPendingJob(2));

        host.menu("Logout");
        assertTrue(host.screen(), host.current() instanceof LoginActivity);
        // Logout cancels every pending job.
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
    }

    /**
     * Copies the fixes while holding the server lock, so callers can read the list after the lock
     * is released.
     */
    private static List<El> gpsFixes() {
        synchronized (AppHost.server.lock()) {
            return new ArrayList<>(AppHost.server.state().gpsFixes);
        }
    }
}
