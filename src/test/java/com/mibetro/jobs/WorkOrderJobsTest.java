/*
 * Drives the app end to end under Robolectric: each test logs in through the host, opens a work
 * order from the My Work list, taps through menus and dialogs, and then checks both the app's
 * local WorkOrderManager copy and the server's work order element. The server's state is shared
 * with the running app, so every read or change of it holds AppHost.server.lock(). The app sends
 * changes through a queue, so checks on the server go through awaitServer, which keeps calling
 * host.settle() until the value appears. Each test calls login first, because login launches the
 * app and lets a setup lambda change the server's data before the credentials are submitted.
 */
package com.mibetro.jobs;

import com.mibetro.MibetroApplication;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.host.AppHost;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.ui.wo.action.CompleteWOActivity;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Calendar;
import java.util.function.Function;

import stubserver.El;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkOrderJobsTest {
    /**
     * One host per test instance; its tap override resets SafeClickListener's _lastClickTime by
     * reflection before every tap, so taps a test makes in quick succession are all handled.
     */
    private final AppHost host = new AppHost() {
        @Override
        public void tap(String idOrText) throws Exception {
            // A person's taps are seconds apart: the app ignores a tap that comes within its
            // double-tap window (up to 5 s after a slow one) of the last.
            java.lang.reflect.Field lastClick = SafeClickListener.class.getDeclaredField("_lastClickTime");
            lastClick.setAccessible(true);
            // A null target works here only because the field is static; reflection on an instance
            // field with a null target throws NullPointerException.
            lastClick.setLong(null, 0);
            super.tap(idOrText);
        }
    };

    private void login(String user, String password) throws Exception {
        // The empty setup leaves the server's data as it starts.
        login(user, password, state -> { });
    }

    /** Starts the app and its server, lets the server's data be set up, then logs in. */
    private void login(String user, String password, java.util.function.Consumer<stubserver.State> setup) throws Exception {
        host.launch();
        // The setup runs after launch and before the credentials go in, and it holds the lock so
        // the app's background requests never read a half-made change.
        synchronized (AppHost.server.lock()) {
            setup.accept(AppHost.server.state());
        }
        host.type("fieldUsername", user);
        host.type("fieldPassword", password);
        host.type("fieldCompany", "demo");
        host.tap("fieldSubmit");
        answerNotificationPrompt();
    }

    /** My Work asks for the notification permission once. */
    private void answerNotificationPrompt() throws Exception {
        // A null last request means the activity asked for nothing, so a prompt is answered only
        // when one was shown.
        if (shadowOf(host.current()).getLastRequestedPermission() != null) host.permissions(true);
    }

    private void open(String category, String number) throws Exception {
        // A category header may sit below the visible rows, so scrollTo is tried before failing;
        // the failure message carries the whole screen text.
        if (host.find(category) == null && host.scrollTo(category) == null) throw new AssertionError(host.screen());
        host.tap(category);
        host.tap(number);
        // Every test that opens a work order then drives this details activity.
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
    }

    /**
     * The lock is held for the whole read, so the lambda sees the element as one consistent
     * snapshot.
     */
    private static <T> T onServer(int workOrderId, Function<El, T> read) {
        synchronized (AppHost.server.lock()) {
            return read.apply(AppHost.server.state().workOrders.get(workOrderId));
        }
    }

    /** Lets the app's queue reach the server until the work order there shows the value. */
    private <T> T awaitServer(int workOrderId, Function<El, T> read, T expected) throws Exception {
        // The loop stops as soon as the read equals expected, or after 60 settle rounds; the last
        // read is returned even then, so the caller's assertEquals shows the value actually found.
        // expected is the receiver of equals, so it must not be null.
        for (int i = 0; i < 60 && !expected.equals(onServer(workOrderId, read)); i++) host.settle();
        return onServer(workOrderId, read);
    }

    private static El child(El workOrder, String tag, String attribute, String value) {
        // Returns the first child with that tag whose attribute equals value, or null; calling
        // equals on value means a child whose attribute is null is skipped.
        for (El child : workOrder.all(tag)) if (value.equals(child.get(attribute))) return child;
        return null;
    }

    /** The note's date on the server is within a day of now, not the 01/01/70 of a missing one. */
    private static boolean datedNow(El note) {
        // 86400000 ms is 24 hours; taking the absolute difference allows the date to fall on
        // either side of this machine's clock, e.g. a note dated 3 hours ago differs by 10800000,
        // well inside.
        return Math.abs(State.parseDate(note.get("d")) - System.currentTimeMillis()) < 86400000L;
    }

    private static WorkOrder local(int serverId) {
        // Reads the app's own copy, keyed by the same id the server uses.
        return MibetroApplication.getApplication().getWorkOrderManager().getWOById(serverId);
    }

    /** Each text is on the screen, or in a row that scrolling the list brings up. */
    private void assertShown(String... texts) {
        for (String text : texts) {
            // The screen is read again for each text, because scrolling to the previous text may
            // have moved the list.
            String screen = host.screen();
            // The || short-circuits, so the list is scrolled only when the text is not already
            // visible.
            assertTrue(text + " in\n" + screen, screen.contains(text) || host.scrollTo(text) != null);
        }
    }

    @Test
    public void detailsShowTheConfiguredRowsFetchedFromTheServerAndRefresh() throws Exception {
        login("tech1", "tech1pass");
        open("Waiting for Pickup", "1001");
        // Primary view (area 8): the contact comes only with the full details (w).
        assertEquals("1001 Details", host.current().getTitle().toString());
        assertShown("Waiting for Pickup", "Priority", "High", "Alice Adams");
        // The change is made under the lock and followed by touchWorkOrder; the Refresh below must
        // bring the new contact to the screen and to the local copy.
        synchronized (AppHost.server.lock()) {
            El workOrder = AppHost.server.state().workOrders.get(1001);
            workOrder.set("cn", "Bob Brown");
            AppHost.server.state().touchWorkOrder(workOrder, 201);
        }
        host.menu("Refresh");
        assertShown("Bob Brown");
        assertEquals("Bob Brown", local(1001).getContactName());
        // Secondary view (area 10) for a work order where tech1 is a secondary assignee.
        host.menu("My Work");
        open("Non-Primary work", "1006");
        // The secondary view is recognised by what it shows and by the primary view's Priority row
        // being absent.
        assertShown("\"Not Working\"");
        assertFalse(host.screen(), host.screen().contains("\"Priority\""));
    }

    @Test
    public void statusActionsChangeTheWorkOrderHereAndOnTheServer() throws Exception {
        login("tech1", "tech1pass");
        open("Waiting for Pickup", "1001");
        host.tap("Status");
        host.tap("Pick Up");
        host.tap("OK");
        assertShown("\"Picked Up\"");
        // Pick Up must turn the server's s into 1; the later steps expect 8 for Start, 2 for Pause
        // and 4 for En Route.
        assertEquals(Integer.valueOf(1), awaitServer(1001, w -> w.getInt("s", 0), 1));
        // Start checks the device's location against the work order's (it needs verification).
        host.location(39.7817, -89.6501);
        host.tap("Status");
        host.tap("Start");
        // Start requests the location permission; granting it lets the check go on to the
        // confirmation.
        host.permissions(true);
        String question = host.screen(); // the fix is at the work order's location: no warning
        assertTrue(question, question.contains("Start?") && !question.contains("GPS"));
        host.tap("OK");
        assertShown("Work started");
        assertEquals(WOStatus.STATUS_OPEN_INPROGRESS, local(1001).getStatus());
        assertEquals(Integer.valueOf(8), awaitServer(1001, w -> w.getInt("s", 0), 8));
        host.tap("Status");
        host.tap("Pause");
        host.tap("OK");
        assertShown("\"Paused\"");
        assertEquals(Integer.valueOf(2), awaitServer(1001, w -> w.getInt("s", 0), 2));
        host.tap("Status");
        host.tap("En Route");
        host.tap("OK");
        assertShown("\"En Route\"");
        assertEquals(Integer.valueOf(4), awaitServer(1001, w -> w.getInt("s", 0), 4));
        host.waitFor(java.time.Duration.ofSeconds(2)); // an action without a location pings GPS with its reason
        // The read ignores the work order and scans every GPS fix on the server for one whose
        // reason is En Route, still under the lock onServer takes.
        assertEquals(true, awaitServer(1001, w -> AppHost.server.state().gpsFixes.stream().anyMatch(g -> "En Route".equals(g.get("rf"))), true));
        // Set Flag asks for a reason and a comment.
        host.tap("Status");
        host.tap("Set Flag");
        host.tap("action_reason_btn");
        assertShown("Choose Action Reason");
        // Tapping the reason button with no reason chosen shows the prompt checked above; OK
        // closes it so a reason can be picked.
        host.tap("OK");
        host.tap("action_reason");
        host.tap("Safety issue");
        host.type("action_reason_text", "Loose roof panel");
        host.tap("action_reason_btn");
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
        assertEquals(Integer.valueOf(6), awaitServer(1001, w -> w.getInt("xf", 0), 6));
        // The note's text joins the chosen reason and the typed comment with " - ".
        assertTrue(onServer(1001, w -> child(w, "n", "n", "Safety issue - Loose roof panel") != null));
        assertTrue(onServer(1001, w -> datedNow(child(w, "n", "n", "Safety issue - Loose roof panel"))));
        host.tap("Status");
        host.tap("Remove Flag");
        host.tap("OK");
        assertEquals(Integer.valueOf(0), awaitServer(1001, w -> w.getInt("xf", 0), 0));
        // Removing the flag clears it in the local copy too, leaving an attention id of 0.
        assertEquals(0, local(1001).getAttentionId());
    }

    @Test
    public void completeWithEquipmentACommentAndARepairCodeFromTheTree() throws Exception {
        login("tech1", "tech1pass");
        open("On Hold", "1004");
        host.tap("Status");
        host.tap("Complete");
        assertTrue(host.screen(), host.current() instanceof CompleteWOActivity);
        host.tap("complete_equipment"); // none yet: the customer's equipment at the site
        host.tap("Rooftop AC unit 2");
        assertShown("Rooftop AC unit 2");
        host.type("complete_comment_text", "Installed the new thermostat");
        host.tap("complete_repair");
        host.tap("Electrical");
        host.tap("Replaced fuse");
        assertShown("Replaced fuse");
        host.tap("complete_btn");
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
        assertShown("\"Completed\"", "Installed the new thermostat");
        assertEquals(Integer.valueOf(9), awaitServer(1004, w -> w.getInt("s", 0), 9));
        // Besides status 9, the server must hold 6 in _xrc and 802 in xq after the repair code and
        // equipment picked above.
        assertEquals(Integer.valueOf(6), onServer(1004, w -> w.getInt("_xrc", 0)));
        assertEquals(Integer.valueOf(802), onServer(1004, w -> w.getInt("xq", 0)));
        // The completion comment is the note whose t attribute is C.
        El note = onServer(1004, w -> child(w, "n", "t", "C"));
        assertEquals("Installed the new thermostat", note.get("n"));
        assertTrue(note.get("d"), datedNow(note));
    }

    @Test
    public void anActionTheServerRefusesIsUndoneFromTheServersCopy() throws Exception {
        login("tech1", "tech1pass");
        open("Picked Up", "1002");
        synchronized (AppHost.server.lock()) { // meanwhile the manager puts it on hold
            El workOrder = AppHost.server.state().workOrders.get(1002);
            // The server moves 1002 to s 7 before the app acts, so the app's En Route below is out
            // of date.
            workOrder.set("s", 7).set("cid", 2).set("_by", 201);
            AppHost.server.state().touchWorkOrder(workOrder, 201);
        }
        host.tap("Status");
        host.tap("En Route");
        host.tap("OK");
        // The server answers 409 to the stale action; the app drops it and fetches the work order.
        for (int i = 0; i < 60 && local(1002).getStatus() != WOStatus.STATUS_ONHOLD; i++) host.settle();
        // The local copy must end with the server's On Hold status, and the server's 7 must
        // survive the refused action.
        assertEquals(WOStatus.STATUS_ONHOLD, local(1002).getStatus());
        assertEquals(Integer.valueOf(7), onServer(1002, w -> w.getInt("s", 0)));
    }

    @Test
    public void completionIsRefusedWithoutACommentOrARequiredRepairCode() throws Exception {
        // The workflow requires a repair code.
        login("tech1", "tech1pass", state -> state.staticRow("w", 1).set("r", 1));
        open("Emergency", "1003");
        host.tap("Status");
        host.tap("Complete");
        // The first tap comes with nothing entered, so the comment is checked before the repair
        // code.
        host.tap("complete_btn");
        assertShown("Empty value is not allowed");
        host.tap("OK");
        host.type("complete_comment_text", "Replaced the drain valve");
        host.tap("complete_btn");
        assertShown("Please select Repair Code");
        host.tap("OK");
        // After both refusals the screen stays on the completion activity and neither copy's
        // status changes.
        assertTrue(host.current() instanceof CompleteWOActivity);
        assertEquals(WOStatus.STATUS_OPEN_INPROGRESS, local(1003).getStatus());
        assertEquals(Integer.valueOf(8), onServer(1003, w -> w.getInt("s", 0)));
    }

    @Test
    public void secondaryAssigneeGoesEnRouteAndStarts() throws Exception {
        login("tech1", "tech1pass");
        open("Non-Primary work", "1006");
        host.tap("Status");
        // Unlike the primary assignee's En Route, no confirmation is tapped here.
        host.tap("En Route");
        assertShown("\"En Route\"");
        // The status is read from the e child whose xe is 101, not from the work order's own s.
        assertEquals(Integer.valueOf(4), awaitServer(1006, w -> child(w, "e", "xe", "101").getInt("s", 0), 4));
        host.tap("Status");
        host.tap("Start");
        assertShown("\"Working\"");
        assertEquals(Integer.valueOf(8), awaitServer(1006, w -> child(w, "e", "xe", "101").getInt("s", 0), 8));
        assertEquals(Integer.valueOf(8), onServer(1006, w -> w.getInt("s", 0))); // the primary's status stays
    }

    @Test
    public void etaIsPickedAndSent() throws Exception {
        login("tech1", "tech1pass");
        open("Emergency", "1003");
        host.tap("ETA");
        host.tap("Date");
        // Taking tomorrow from the device clock keeps the picked date in the future on any day the
        // test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // host.date is given a 1-based month, so Calendar's 0-based MONTH gets 1 added.
        host.date(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        host.tap("OK");
        host.tap("Time");
        host.time(15, 30);
        host.tap("OK");
        host.tap("Save");
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
        Calendar eta = Calendar.getInstance();
        eta.setTimeInMillis(local(1003).getEta());
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), eta.get(Calendar.DAY_OF_MONTH));
        assertEquals(15, eta.get(Calendar.HOUR_OF_DAY));
        // The three conversions give month, day and two-digit year of the same Calendar, then 1530
        // is appended: ten characters in the form MMddyyHHmm.
        String expected = String.format("%1$tm%1$td%1$ty1530", tomorrow);
        // Only the first 10 characters of de are compared; Math.min keeps substring from throwing
        // while de is still shorter or empty.
        assertEquals(expected, awaitServer(1003, w -> w.get("de", "").substring(0, Math.min(10, w.get("de", "").length())), expected));
    }

    @Test
    public void workDoneIsEditedAndQueued() throws Exception {
        login("tech1", "tech1pass");
        open("Emergency", "1003");
        host.tap("Work Done Description");
        // Submitting with nothing typed must be refused before a text is entered.
        host.tap("wo_work_done_submit");
        assertShown("Empty value is not allowed");
        host.tap("OK");
        host.type("wo_work_done", "Drained the tank and fixed the leak");
        host.tap("wo_work_done_submit");
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
        assertShown("Drained the tank and fixed the leak");
        WorkOrderManager manager = MibetroApplication.getApplication().getWorkOrderManager();
        assertEquals("Drained the tank and fixed the leak", manager.getCompletionNote(local(1003)).getNoteText());
        El note = null;
        // Unlike awaitServer, this waits for the note to exist at all, settling before each read,
        // since its text is compared after the loop.
        for (int i = 0; i < 60 && note == null; i++) {
            host.settle();
            note = onServer(1003, w -> child(w, "n", "t", "C"));
        }
        assertEquals("Drained the tank and fixed the leak", note.get("n"));
    }

    @Test
    public void workItemsAreCheckedOffAndRefreshed() throws Exception {
        login("tech1", "tech1pass");
        open("Waiting for Pickup", "1001");
        host.tap("Problem Description");
        // The title has two spaces between the number and Line Items, as the app builds it.
        assertEquals("1001  Line Items", host.current().getTitle().toString());
        assertShown("Unit blows warm air", "Check filter");
        // The first switch found is the first item's; its disposition turns to done in the local
        // copy at once, before the server shows xd 2.
        host.tap("wo_item_item_done_switch");
        WorkOrderManager manager = MibetroApplication.getApplication().getWorkOrderManager();
        assertEquals(WOItem.WOITEM_DONE_DESPOSITION_ID, Integer.valueOf(manager.getWoItems(local(1001)).get(0).getDispositionId()));
        assertEquals(Integer.valueOf(2), awaitServer(1001, w -> child(w, "i", "id", "2001").getInt("xd", 0), 2));
        host.tap("wo_item_item_done_switch", 2); // the second item's switch
        assertEquals(Integer.valueOf(2), awaitServer(1001, w -> child(w, "i", "id", "2002").getInt("xd", 0), 2));
        synchronized (AppHost.server.lock()) {
            El workOrder = AppHost.server.state().workOrders.get(1001);
            El item = child(workOrder, "i", "id", "2002");
            item.set("c", "Check filter and belts").set("cid", 2);
            // Both the item and its work order are touched; Refresh must then show the item's new
            // text.
            AppHost.server.state().touch(item, 201);
            AppHost.server.state().touchWorkOrder(workOrder, 201);
        }
        host.menu("Refresh");
        assertShown("Check filter and belts");
    }

    @Test
    public void managerHoldsReopensRejectsAndCancels() throws Exception {
        login("manager1", "manager1pass", state -> {
            El workOrder = state.workOrders.get(1002); // the manager becomes its primary assignee
            // The former primary gets p 0, so the added element is the one with p 1.
            child(workOrder, "e", "xe", "101").set("p", 0).set("s", 2);
            workOrder.add(new El("e").set("xe", 201).set("d", "Mary Manager").set("s", 0).set("p", 1).set("cid", 1));
        });
        open("Picked Up", "1002");
        host.tap("Status");
        host.tap("On Hold");
        host.tap("action_reason");
        host.tap("Waiting for parts");
        host.type("action_reason_text", "Valve on order");
        host.tap("action_reason_btn");
        assertShown("\"On Hold\"");
        assertEquals(Integer.valueOf(7), awaitServer(1002, w -> w.getInt("s", 0), 7));
        // After On Hold with a chosen reason the server's _xr must be 1.
        assertEquals(Integer.valueOf(1), onServer(1002, w -> w.getInt("_xr", 0)));
        host.tap("Status");
        host.tap("Re-Open");
        host.type("action_reason_text", "Valve arrived");
        host.tap("action_reason_btn");
        assertShown("\"Waiting for Pickup\"");
        assertEquals(Integer.valueOf(6), awaitServer(1002, w -> w.getInt("s", 0), 6));
        host.tap("Status");
        host.tap("Reject");
        host.type("action_reason_text", "Not my area");
        host.tap("action_reason_btn");
        // Reject is checked through the server's xf becoming 8.
        assertEquals(Integer.valueOf(8), awaitServer(1002, w -> w.getInt("xf", 0), 8));
        host.tap("Status");
        host.tap("Cancel");
        host.tap("action_reason");
        host.tap("Customer cancelled");
        host.tap("action_reason_btn");
        assertShown("\"Cancelled\"");
        assertEquals(Integer.valueOf(3), awaitServer(1002, w -> w.getInt("s", 0), 3));
        assertEquals(Integer.valueOf(5), onServer(1002, w -> w.getInt("is", 0))); // the prepared invoice is cancelled
        // Cancelling must also leave the local copy not invoiceable.
        assertFalse(local(1002).isInvoiceable());
    }

    @Test
    public void aWorkOrderThatNeedsAcceptingIsAcceptedAndPickedUp() throws Exception {
        // Needs-accepting work orders fall in no My Work category: the tech reaches 1008 from the
        // alert the server sends with the assignment.
        login("tech2", "tech2pass", state -> {
            El alert = new El("alert").set("xw", 1008).set("n", "Acme HQ").set("a", 1).set("xat", 1);
            alert.text = "Work order 1008 was assigned to you by Mary Manager";
            state.addAlert(102, alert);
        });
        // The wait of just over a minute lets the app pick the alert up by itself, with no Refresh
        // before the alert is shown.
        host.waitFor(java.time.Duration.ofSeconds(61));
        assertShown("Work order 1008 was assigned to you by Mary Manager");
        host.tap("OK");
        host.menu("Refresh");
        host.tap("Alerts");
        host.tap("Acme HQ");
        assertShown("\"Needs Accepting\"");
        host.tap("Status");
        host.tap("Accept and Pick Up");
        host.type("action_reason_text", "On my way after lunch");
        host.tap("action_reason_btn");
        assertShown("\"Picked Up\"");
        // Accept and Pick Up leaves the same states as Pick Up does for 1001: STATUS_OPEN locally
        // and s 1 on the server.
        assertEquals(WOStatus.STATUS_OPEN, local(1008).getStatus());
        assertEquals(Integer.valueOf(1), awaitServer(1008, w -> w.getInt("s", 0), 1));
        assertTrue(onServer(1008, w -> child(w, "n", "n", "On my way after lunch") != null));
    }
}
