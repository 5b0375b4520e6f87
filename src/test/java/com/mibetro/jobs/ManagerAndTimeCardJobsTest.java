/*
 * Tests the manager's team work screens and a technician's time card against the stub server, both
 * through the test host. Manager tests read counts and list rows from the screen with valueOf,
 * texts and listRows, change filters and scope, and page through Find WO results, including
 * refused searches. Time card tests clock in and out, view periods and add manual records,
 * comparing the screens with the server's time card state and time records. serverTimeCard and
 * serverTimeRecords read that server data for user 101 under the server lock; gpsJobPending asks
 * the platform JobScheduler whether the GPS job is queued.
 */
package com.mibetro.jobs;

import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.MibetroContext;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.host.AppHost;
import com.mibetro.ui.teamwork.ScopeHandler;
import com.mibetro.ui.wo.WODetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.El;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ManagerAndTimeCardJobsTest {
    /**
     * The server user id whose time card state and time records belong to the tech1 login.
     */
    private static final int TECH1 = 101;
    /**
     * The JobScheduler job id that gpsJobPending looks for.
     */
    private static final int GPS_JOB_ID = 4;

    private final AppHost host = new AppHost();

    private MibetroContext app() {
        return (MibetroContext) host.app();
    }

    /** The value shown beside a label in a field row. */
    private String valueOf(String label) {
        View view = host.find(label);
        // Falls back to scrolling when the label is not among the views found at once, as in long
        // lists.
        if (view == null) view = host.scrollTo(label);
        while (!(view instanceof DefaultFieldLayout)) view = (View) view.getParent();
        return ((DefaultFieldLayout) view).getValueView().getText().toString();
    }

    private String subtitle() {
        // String.valueOf turns a missing subtitle into "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) host.current()).getSupportActionBar().getSubtitle());
    }

    /** Texts of the shown views with this id, in screen order. */
    private List<String> texts(String id) {
        List<String> out = new ArrayList<>();
        collect(host.current().getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View view, String id, List<String> out) {
        // Depth-first with the parent before its children, so results follow the order of the view
        // tree.
        if (id.equals(AppHost.idName(view))) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private int listRows() {
        ListView list = (ListView) host.find("base_list");
        int rows = 0;
        // Rows are counted by non-null items, so the list footer, which holds no item, is left
        // out.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) != null) rows++; // not the footer
        return rows;
    }

    private boolean gpsJobPending() {
        JobScheduler scheduler = (JobScheduler) host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(GPS_JOB_ID) != null;
    }

    private long[] serverTimeCard() {
        synchronized (AppHost.server.lock()) {
            long[] state = AppHost.server.state().timeCardStates.get(TECH1);
            // A user with no state reads as four zeros; otherwise a clone, so the caller never
            // holds the server's own array outside the lock.
            return state == null ? new long[4] : state.clone();
        }
    }

    private List<String> serverTimeRecords() {
        List<String> records = new ArrayList<>();
        synchronized (AppHost.server.lock()) {
            for (El record : AppHost.server.state().timeRecords) {
                // Each of tech1's records becomes "kind minutes", such as "Shift 60", in the
                // server's order.
                if (record.getInt("user", 0) == TECH1) records.add(record.get("kind") + " " + record.get("minutes"));
            }
        }
        return records;
    }

    /** Monday 00:00 of this week plus the given days. */
    private static long thisWeek(int days, int hour) {
        // The hour is set before walking back to Monday; for example days -6 with hour 8 gives
        // last week's Tuesday at 08:00.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) day.add(Calendar.DAY_OF_MONTH, -1);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis();
    }

    private void setTime(String field, int hour, int minute) throws Exception {
        host.tap(field);
        host.time(hour, minute);
        host.tap("OK");
    }

    @Test
    public void managerSeesTeamWorkListsWithFiltersAndChangesScope() throws Exception {
        host.login("manager1", "manager1pass");
        host.menu("Team Work");
        assertEquals("My Teams", subtitle());
        // Each count reads as two numbers, "n (m)", taken from the row beside its label.
        assertEquals("1 (0)", valueOf("Unassigned"));
        assertEquals("1 (1)", valueOf("Flagged"));
        assertEquals("3 (0)", valueOf("Picked up"));

        // The workload: assignees with their open work orders, then only those with more than 3.
        host.tap("View Workload");
        assertEquals("5", valueOf("Tom Tech"));
        assertEquals("2", valueOf("Tina Tech"));
        host.menu("Filter");
        host.tap("WOs Count");
        host.tap("Interval");
        host.tap("Greater");
        host.type("count_filter_count", "3");
        host.tap("Save");
        host.tap("Search");
        assertEquals(1, listRows());
        assertEquals("5", valueOf("Tom Tech"));
        host.back();

        // A work order list with a static data filter; a tap opens the work order from the server.
        host.tap("Picked up");
        assertEquals(Arrays.asList("1002", "1003", "1006"), texts("wo_list_item_first"));
        host.menu("Filter");
        host.tap("Priority");
        host.tap("Emergency");
        host.tap("Search");
        // The Emergency priority filter leaves only 1003 of the three picked-up work orders.
        assertEquals(Arrays.asList("1003"), texts("wo_list_item_first"));
        host.tap("1003");
        assertTrue(host.current() instanceof WODetailsActivity);
        assertEquals("1003 Details", host.current().getTitle().toString());
        host.back();
        host.back();

        // Another scope: a team; it is kept in the user settings and the counts are the team's.
        host.menu("Change scope");
        host.tap("Service Team");
        host.tap("South Team");
        // The chosen scope is stored in the user settings, which a fresh ScopeHandler reads back.
        assertEquals("South Team", new ScopeHandler(app()).getScope().getTitle());
        host.back();
        host.menu("Team Work");
        assertEquals("South Team", subtitle());
        assertEquals("1 (0)", valueOf("Unassigned"));
        assertEquals("0 (0)", valueOf("Picked up"));
        host.menu("Change scope");
        host.tap("Dispatch Center");
        host.tap("Central Dispatch");
        assertEquals("Central Dispatch", subtitle());
        assertEquals("0 (0)", valueOf("Unassigned"));
        assertEquals("3 (0)", valueOf("Picked up"));
    }

    @Test
    public void findsWorkOrdersPageByPageAndOpensOne() throws Exception {
        host.login("manager1", "manager1pass");
        long acme;
        synchronized (AppHost.server.lock()) {
            // More work orders of one customer than fit on a page.
            El model = AppHost.server.state().workOrders.get(1004);
            // Thirty-five copies of 1004, ids 1101 to 1135, all with its customer, so the search
            // cannot fit on one page.
            for (int id = 1101; id <= 1135; id++) {
                El copy = new El("w");
                copy.attrs.putAll(model.attrs);
                AppHost.server.state().workOrders.put(id, copy.set("id", id).set("n", String.valueOf(id)));
            }
            // Counts every server work order with the searched customer name; the null check skips
            // empty slots in the map.
            acme = AppHost.server.state().workOrders.values().stream().filter(w -> w != null && "Acme Corporation".equals(w.get("cs"))).count();
        }
        host.menu("Find WO");
        host.type("Customer", "acme");
        host.tap("Search");
        // The first page holds 30 rows.
        assertEquals(30, listRows());
        host.tap("1002");
        assertEquals("1002 Details", host.current().getTitle().toString());
        host.back();

        host.scrollToEnd("base_list");
        host.tap("Load more");
        // After Load more every match is listed and the Load more row is no longer shown.
        assertEquals(acme, listRows());
        assertFalse(host.find("Load more") != null && host.find("Load more").isShown());
    }

    @Test
    public void findRefusesEmptyAndShortSearchesAndSaysWhenNothingMatches() throws Exception {
        host.login("manager1", "manager1pass");
        host.menu("Find WO");
        host.tap("Search");
        assertTrue(host.screen().contains("At least one of the filters has to be specified"));
        host.tap("OK");
        // A one-character search term is refused as too short.
        host.type("WO#", "1");
        host.tap("Search");
        assertTrue(host.screen().contains("Please, enter at least 2 characters as a search term"));
        host.tap("OK");
        host.type("WO#", "");
        host.type("Contact", "nobody");
        host.tap("Search");
        assertTrue(host.screen().contains("Your search produced no results"));
    }

    @Test
    public void clocksInTakesABreakAndClocksOut() throws Exception {
        host.login("tech1", "tech1pass");
        org.robolectric.Shadows.shadowOf(host.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        host.location(39.78, -89.65);
        assertEquals("My Work", host.current().getTitle().toString());
        // No GPS job is queued before the shift starts.
        assertFalse(gpsJobPending());

        host.menu("Start shift");
        assertEquals("My Work: On Shift", host.current().getTitle().toString());
        // Index 0 of the server state holds the open shift id, which the app must share.
        long shiftId = serverTimeCard()[0];
        assertNotEquals(0, shiftId);
        assertEquals(shiftId, app().getTimeCardsManager().getTimeCardState().getShiftId());
        assertTrue(gpsJobPending());

        host.menu("Start break");
        assertEquals("My Work: On Break", host.current().getTitle().toString());
        // Index 1 is non-zero while a break is open and back to 0 once it ends.
        assertNotEquals(0, serverTimeCard()[1]);
        assertTrue(gpsJobPending()); // the workflow keeps GPS on during breaks

        host.menu("Stop break");
        assertEquals("My Work: On Shift", host.current().getTitle().toString());
        assertEquals(0, serverTimeCard()[1]);

        int records = serverTimeRecords().size();
        host.menu("Stop shift");
        assertEquals("My Work", host.current().getTitle().toString());
        assertEquals(0, app().getTimeCardsManager().getTimeCardState().getState());
        assertEquals(0, serverTimeCard()[0]);
        // Stopping the shift adds exactly one time record on the server.
        assertEquals(records + 1, serverTimeRecords().size());
        assertFalse(gpsJobPending());
        host.waitFor(java.time.Duration.ofSeconds(2)); // each punch sends a GPS event with its reason
        synchronized (AppHost.server.lock()) {
            List<String> reasons = new ArrayList<>();
            for (El fix : AppHost.server.state().gpsFixes) reasons.add(fix.get("r"));
            // Four punches, four GPS events, with their reasons in punch order.
            assertEquals(Arrays.asList("G", "J", "K", "H"), reasons);
        }
    }

    @Test
    public void shiftStartRefusedByTheServerTakesTheServersShift() throws Exception {
        host.login("tech1", "tech1pass");
        synchronized (AppHost.server.lock()) {
            // A shift opened an hour ago on another device.
            AppHost.server.state().timeCardStates.put(TECH1, new long[] {777, 0, System.currentTimeMillis() - 3630_000L, 0});
        }
        host.menu("Start shift");
        assertEquals("My Work: On Shift", host.current().getTitle().toString());
        // The server refuses a second shift, so the app takes over the server's shift 777.
        assertEquals(777, app().getTimeCardsManager().getTimeCardState().getShiftId());

        host.menu("Stop shift");
        assertEquals(0, serverTimeCard()[0]);
        // The closing record counts whole minutes: 60.5 minutes or a little more gives 60.
        assertEquals("Shift 60", serverTimeRecords().get(serverTimeRecords().size() - 1));
    }

    @Test
    public void viewsTheTimeCardPeriodByPeriod() throws Exception {
        host.login("tech1", "tech1pass");
        synchronized (AppHost.server.lock()) {
            List<El> records = AppHost.server.state().timeRecords;
            // Removes tech1's seeded records first, so the totals come only from the three records
            // added here.
            records.removeIf(record -> record.getInt("user", 0) == TECH1);
            records.add(new El("record").set("user", TECH1).set("start", State.formatDate(thisWeek(0, 8))).set("minutes", 240).set("kind", "Shift"));
            records.add(new El("record").set("user", TECH1).set("start", State.formatDate(thisWeek(0, 13))).set("minutes", 60).set("kind", "Manual"));
            records.add(new El("record").set("user", TECH1).set("start", State.formatDate(thisWeek(-6, 8))).set("minutes", 450).set("kind", "Shift"));
        }
        host.menu("View time card");
        // This week's records are 240 + 60 = 300 minutes, shown as 5:00.
        assertEquals("5:00", valueOf("Total"));
        assertEquals("Not Approved", valueOf("Status"));
        // Seven rows, one per day of the week shown.
        assertEquals(7, listRows());
        assertEquals("5:00", valueOf(DateTools.formatDate(thisWeek(0, 0), true)));
        // A day with no record shows "-/-".
        assertEquals("-/-", valueOf(DateTools.formatDate(thisWeek(1, 0), true)));

        host.menu("Previous period");
        // Last week holds only the 450 minute shift: 7:30.
        assertEquals("7:30", valueOf("Total"));
        assertEquals("Approved", valueOf("Status"));
        assertEquals("7:30", valueOf(DateTools.formatDate(thisWeek(-6, 0), true)));
        host.menu("Previous period");
        assertEquals("Exported", valueOf("Status"));
        assertEquals("0:00", valueOf("Total"));
        host.menu("Next period");
        // Two Next steps come back from two periods earlier to the current one.
        host.menu("Next period");
        assertEquals("5:00", valueOf("Total"));
    }

    @Test
    public void addsATimeRecordThatTheTimeCardThenShows() throws Exception {
        Calendar now = Calendar.getInstance();
        // From midnight to 1:30 am, or to a minute ago if that is earlier.
        int minutes = Math.min(90, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 1);
        host.login("tech1", "tech1pass");
        host.menu("Add time record");
        setTime("scheduled_start", 0, 0);
        setTime("scheduled_end", minutes / 60, minutes % 60);
        // The duration is hours and two-digit minutes, so 90 minutes shows as "1:30".
        assertEquals(String.format("%d:%02d", minutes / 60, minutes % 60), valueOf("Duration"));
        host.tap("save_btn");
        assertEquals("My Work", host.current().getTitle().toString());
        assertEquals("Manual " + minutes, serverTimeRecords().get(serverTimeRecords().size() - 1));

        host.menu("View time card");
        // The new record is today's, so today's row shows the same duration.
        assertEquals(String.format("%d:%02d", minutes / 60, minutes % 60), valueOf(DateTools.formatDate(DateTools.getToday(), true)));
    }

    @Test
    public void refusesATimeRecordEndingBeforeItStartsOrInTheFuture() throws Exception {
        host.login("tech1", "tech1pass");
        int records = serverTimeRecords().size();
        host.menu("Add time record");
        setTime("scheduled_start", 0, 30);
        // An end of 0:10 before a start of 0:30 must be refused.
        setTime("scheduled_end", 0, 10);
        host.tap("save_btn");
        assertTrue(host.screen().contains("Start time should be earlier than End time."));
        host.tap("OK");
        // Saving from the menu checks the times as the button does.
        host.menu("Save");
        assertTrue(host.screen(), host.screen().contains("Start time should be earlier than End time."));
        host.tap("OK");
        // 23:59 today is later than the current time, so the end is refused as in the future.
        setTime("scheduled_end", 23, 59);
        host.tap("save_btn");
        assertTrue(host.screen().contains("End time should not be in the future."));
        host.tap("OK");
        host.back();
        // Neither attempt added a record on the server.
        assertEquals(records, serverTimeRecords().size());
    }
}
