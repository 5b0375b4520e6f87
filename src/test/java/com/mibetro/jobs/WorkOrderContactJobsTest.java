/*
 * Robolectric tests of actions on one work order, each starting with a login as technician or
 * manager and reaching the details screen through My Work or Find WO. Each test checks one or more
 * of three results: intents sent to other apps (taken from the end of host.externalLog), the
 * server's state read under its lock, and the server's outbox file of sent mail, measured before a
 * send so that only the new text is examined. After saving, tests wait a few seconds for the app
 * to send its changes before they inspect the server.
 */
package com.mibetro.jobs;

import android.content.Intent;

import com.mibetro.MibetroContext;
import com.mibetro.common.ui.activities.signature.SignPrintoutActivity;
import com.mibetro.host.AppHost;
import com.mibetro.ui.wo.EmployeeDetailsActivity;
import com.mibetro.ui.wo.WOCustomerDetailsActivity;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.ui.wo.WOMailToActivity;
import com.mibetro.ui.wo.signature.WOPrintActivity;
import com.mibetro.ui.wocreate.EditAssignmentActivity;
import com.mibetro.ui.wocreate.ReviewAndConfirmActivity;
import com.mibetro.wo.WOEmployee;
import com.mibetro.wo.WorkOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.El;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs on one work order: customer and assignee contacts, map and chat, assignment, e-mail, signature, copy. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkOrderContactJobsTest {
    /**
     * JUnit creates a new instance for each test, so every test drives its own AppHost.
     */
    private final AppHost host = new AppHost();

    /** Logs in as the technician and opens one of his picked-up work orders from My Work. */
    private void openAsTechnician(String number) throws Exception {
        host.login("tech1", "tech1pass");
        assertTrue(host.screen(), host.current() instanceof com.mibetro.ui.mywork.MyWorkActivity);
        // The Picked Up tab lists the technician's picked-up orders, and the order is then opened
        // by tapping its number.
        host.tap("Picked Up");
        host.tap(number);
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
    }

    /** Logs in as the manager and finds a work order by its number. */
    private void openAsManager(String number) throws Exception {
        host.login("manager1", "manager1pass");
        // A Find WO search for an exact number is expected to open the details screen directly.
        host.menu("Find WO");
        host.type("WO#", number);
        host.tap("Search");
        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
    }

    /**
     * Fails with a clear message instead of an index error when nothing was sent.
     */
    private Intent lastIntentToAnotherApp() {
        assertFalse("no intent to another app", host.externalLog.isEmpty());
        return host.externalLog.get(host.externalLog.size() - 1);
    }

    /**
     * The mail intent arrives wrapped in a chooser: SENDTO with a bare mailto: uri and the address
     * as a one-element EXTRA_EMAIL array.
     */
    private void assertMailChooser(String address) {
        Intent chooser = lastIntentToAnotherApp();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private void assertView(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /**
     * Returns null when the server holds no work order with this id.
     */
    private static El workOrderOnServer(int id) {
        synchronized (AppHost.server.lock()) {
            return AppHost.server.state().workOrders.get(id);
        }
    }

    /**
     * A missing outbox reads as "", so its length taken before the first mail is 0 and the
     * substring after a send holds only the new mail.
     */
    private static String outbox() throws Exception {
        File outbox = StubServer.outbox(new File("target/stub-server"));
        return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * The Application is cast to MibetroContext to reach the work order manager.
     */
    private MibetroContext context() {
        return (MibetroContext) host.app();
    }

    @Test
    public void customerDetailsDialAndMail() throws Exception {
        openAsTechnician("1002");
        // The details "Contact number" row dials the work order's contact.
        host.tap("555-0102");
        // The number's dashes are dropped from the dial uri: "555-0102" becomes tel:5550102.
        assertView(lastIntentToAnotherApp(), "tel:5550102");

        host.tap("Acme Corporation");
        assertTrue(host.current() instanceof WOCustomerDetailsActivity);
        String screen = host.screen();
        // Texts appear in double quotes in host.screen(), so the quotes stop a value from matching
        // part of a longer text.
        assertTrue(screen, screen.contains("\"Acme\"") && screen.contains("\"C-501\"") && screen.contains("\"Bob Brown\""));
        host.tap("555-0101");
        assertView(lastIntentToAnotherApp(), "tel:5550101");
        host.tap("alice.adams@acme.test");
        assertMailChooser("alice.adams@acme.test");
    }

    @Test
    public void assigneesAndEmployeeContacts() throws Exception {
        openAsTechnician("1002");
        synchronized (AppHost.server.lock()) {
            // A contact way of a kind the app does not know (4) is listed by its value alone.
            AppHost.server.state().employees.get(101).add(new El("a").set("id", 4).set("v", "555-0288"));
        }
        // The first tap shows the assignee's role; the second tap on the same name opens the
        // employee's contact screen.
        host.tap("Tom Tech");
        assertTrue(host.screen().contains("Primary Technician"));
        host.tap("Tom Tech");
        assertTrue(host.current() instanceof EmployeeDetailsActivity);
        assertEquals("Tom Tech Contacts", host.current().getTitle().toString());
        assertTrue(host.screen(), host.screen().contains("\"555-0288\""));
        host.tap("555-0201");
        assertView(lastIntentToAnotherApp(), "tel:5550201");
        host.tap("tom.tech@demo.test");
        assertMailChooser("tom.tech@demo.test");
    }

    @Test
    public void routeOnMapAndChatLink() throws Exception {
        openAsTechnician("1002");
        // The address is URL-encoded into daddr: spaces become %20 and commas %2C.
        String route = "https://maps.google.com/maps?daddr=12%20Dock%20Rd%2C%20Springfield%2C%20IL%2062702";
        host.menu("Get route");
        assertView(lastIntentToAnotherApp(), route);
        // Tapping the address row sends the same route intent as the menu item.
        host.tap("12 Dock Rd, Springfield, IL 62702");
        assertView(lastIntentToAnotherApp(), route);
        host.menu("Open GetCru chat");
        assertView(lastIntentToAnotherApp(), "getcrupros://openDiscussion?publicId=acme-warehouse-1002&appname=WorkTrack");

        // A work order without a discussion has no chat item.
        host.back();
        host.tap("1003");
        // Menu items appear in brackets in host.screen().
        assertFalse(host.screen().contains("[Open GetCru chat]"));
    }

    @Test
    public void managerEditsAssignment() throws Exception {
        openAsManager("1007");
        host.menu("Edit assignment");
        assertTrue(host.current() instanceof EditAssignmentActivity);
        String screen = host.screen();
        // In the default order Sam South is listed before Tina Tech; sorting by Most Work Orders
        // must reverse them.
        assertTrue(screen, screen.contains("\"South Team\"") && screen.indexOf("\"Sam South\"") < screen.indexOf("\"Tina Tech\""));
        host.tap("Sort");
        host.tap("Most Work Orders");
        screen = host.screen();
        assertTrue(screen, screen.indexOf("\"Tina Tech\"") < screen.indexOf("\"Sam South\""));

        host.tap("Sam South");
        host.tap("Make Primary");
        host.tap("Tina Tech");
        host.tap("Make Secondary");
        host.menu("Save");
        assertTrue(host.current() instanceof WODetailsActivity);
        // Waits for the saved assignment to reach the server before checking both sides.
        host.waitFor(Duration.ofSeconds(5));

        WorkOrder local = context().getWorkOrderManager().getWOById(1007);
        List<String> assignees = new ArrayList<>();
        for (WOEmployee employee : context().getWorkOrderManager().getWoEmployees(local)) {
            assignees.add(employee.getDisplayableName() + (employee.isPrimary() ? " primary" : ""));
        }
        assertTrue(assignees.toString(), assignees.contains("Sam South primary") && assignees.contains("Tina Tech"));
        synchronized (AppHost.server.lock()) {
            El workOrder = workOrderOnServer(1007);
            // Sam South, made primary, is id 104 on the server, and Tina Tech, made secondary, is
            // id 102.
            assertEquals(104, stubserver.State.primaryAssignee(workOrder));
            assertTrue(stubserver.State.isAssigned(workOrder, 102));
        }
        // The secondary technician gets the assignment alert on her next poll.
        String poll = AppHost.serverRequest("tech2", "tech2pass", "<poll/>");
        assertTrue(poll, poll.contains("xw=\"1007\"") && poll.contains("assigned to you by Mary Manager"));

        // Where every technician of the team is already assigned (1006), the assignees stay listed.
        while (!(host.current() instanceof com.mibetro.ui.mywork.MyWorkActivity)) host.back();
        host.menu("Find WO");
        host.type("WO#", "1006");
        host.tap("Search");
        host.menu("Edit assignment");
        screen = host.screen();
        assertTrue(screen, screen.contains("\"Tina Tech\"") && screen.contains("\"Tom Tech\""));
    }

    @Test
    public void assignmentCannotBeLeftEmptyWhilePickedUp() throws Exception {
        openAsManager("1002");
        host.menu("Edit assignment");
        host.tap("Tom Tech");
        host.tap("Unassign");
        assertTrue(host.screen().contains("\"Unassigned\""));
        host.menu("Save");
        // Order 1002 is picked up with Tom Tech as its only assignee, so saving an empty
        // assignment is refused and the server still names 101 as primary.
        assertTrue(host.screen(), host.screen().contains("You cannot leave this Work Order unassigned."));
        assertTrue(host.current() instanceof EditAssignmentActivity);
        assertEquals(101, stubserver.State.primaryAssignee(workOrderOnServer(1002)));
    }

    @Test
    public void mailsWorkOrderToTypedAndPickedAddresses() throws Exception {
        openAsTechnician("1003");
        host.menu("Send");
        assertTrue(host.current() instanceof WOMailToActivity);
        String screen = host.screen();
        // The form opens with the contact's address and a subject naming the order, and the order
        // has no attachments.
        assertTrue(screen, screen.contains("\"jane.doe@mail.test\"") && screen.contains("\"Work order 1003\"")
                && screen.contains("No files to attach"));

        // An address without a valid domain and an empty address each give their own error dialog,
        // closed with OK.
        host.type("E-mail", "jane.doe@mail");
        host.tap("wo_mail_to_send_btn");
        assertTrue(host.screen().contains("Email to field should contain valid email address"));
        host.tap("OK");
        host.type("E-mail", "");
        host.tap("wo_mail_to_send_btn");
        assertTrue(host.screen().contains("Email to field is required"));
        host.tap("OK");

        host.type("E-mail", "jane.doe@mail.test");
        host.tap("Add from contacts");
        host.permissions(true);
        // The contact picker needs a permission first; the picked contact's address is appended to
        // the typed one after a comma.
        host.answerExternal(android.app.Activity.RESULT_OK, new Intent().setData(host.addContact("Pat Partner", "pat@partner.test")));
        assertTrue(host.screen().contains("\"jane.doe@mail.test,pat@partner.test\""));
        int sentBefore = outbox().length();
        host.tap("wo_mail_to_send_btn");
        assertTrue(host.current() instanceof WODetailsActivity);
        host.waitFor(Duration.ofSeconds(5));
        String mail = outbox().substring(sentBefore);
        assertTrue(mail, mail.contains("To: jane.doe@mail.test,pat@partner.test") && mail.contains("Subject: Work order 1003")
                && mail.contains("Dear Jane Doe"));
    }

    @Test
    public void signsPrintoutAndMailsTheSignedDocument() throws Exception {
        openAsTechnician("1003");
        host.menu("Accept signature");
        assertTrue(host.current() instanceof WOPrintActivity);
        String printout = host.screen();
        assertTrue(printout, printout.contains("\"Demo Field Services\"") && printout.contains("\"Leak under the heater\""));
        host.tap("wo_printout_btn");
        assertTrue(host.current() instanceof SignPrintoutActivity);
        host.menu("Accept");
        // Accept is refused until something has been drawn.
        assertTrue(host.screen().contains("Please affix signature first."));
        host.tap("OK");
        host.stroke("signature_container");
        host.menu("Accept");
        assertTrue(host.current() instanceof WODetailsActivity);
        host.waitFor(Duration.ofSeconds(5));

        El document;
        synchronized (AppHost.server.lock()) {
            // The signature is stored on the server as a doc child of the order, a PNG with a
            // "Work Order Signature " description and a non-empty binary.
            document = workOrderOnServer(1003).child("doc");
            assertNotNull(document);
            assertEquals("image/png", document.get("t"));
            assertTrue(document.get("d"), document.get("d").startsWith("Work Order Signature "));
            assertTrue(AppHost.server.state().binaries.get(document.getInt("id", 0)).length > 0);
        }

        // The signed printout is offered as an attachment when the work order is mailed.
        host.menu("Send");
        // The signed document is listed as an attachment by its description; ticking its checkbox
        // puts its file name into the sent mail.
        assertTrue(host.screen().contains("\"" + document.get("d") + "\""));
        host.tap("wo_attachment_item_checkbox");
        int sentBefore = outbox().length();
        host.tap("wo_mail_to_send_btn");
        host.waitFor(Duration.ofSeconds(5));
        String mail = outbox().substring(sentBefore);
        assertTrue(mail, mail.contains("Attachments: " + document.get("f")));
    }

    @Test
    public void copiesWorkOrder() throws Exception {
        openAsTechnician("1003");
        host.menu("Copy WO");
        assertTrue(host.current() instanceof ReviewAndConfirmActivity);
        String review = host.screen();
        for (String value : new String[] {"Jane Doe", "Doe residence", "Water heater", "Leak repair", "Emergency", "Tom Tech"}) {
            assertTrue(value + " in " + review, review.contains("\"" + value + "\""));
        }
        // The server's order count is taken first so that the save must add exactly one order.
        int before;
        synchronized (AppHost.server.lock()) {
            before = AppHost.server.state().workOrders.size();
        }
        host.tap("save_btn");
        assertTrue(host.current() instanceof WODetailsActivity);
        host.waitFor(Duration.ofSeconds(5));

        El copy = null;
        synchronized (AppHost.server.lock()) {
            assertEquals(before + 1, AppHost.server.state().workOrders.size());
            // The copy is taken to be the last work order the server's map yields.
            for (El workOrder : AppHost.server.state().workOrders.values()) copy = workOrder;
            // The copy must carry lid 502 and _site 603 and be assigned to tech1's id 101.
            assertEquals("502", copy.get("lid"));
            assertEquals("603", copy.get("_site"));
            assertTrue(stubserver.State.isAssigned(copy, 101));
        }
        // The app holds the new work order under the server's id, and the server lists it as tech1's work.
        WorkOrder local = context().getWorkOrderManager().getWOById(copy.getInt("id", 0));
        assertNotNull(local);
        assertEquals(copy.get("n"), local.getNumber());
        String list = AppHost.serverRequest("tech1", "tech1pass", "<wl rm=\"f\"/>");
        assertTrue(list, list.contains("n=\"" + copy.get("n") + "\""));
    }
    @Test
    public void siteHistoryFilteredOpensPastWorkOrderReadOnly() throws Exception {
        openAsTechnician("1003");
        host.tap("Doe residence");
        String list = host.screen();
        // The site history lists the site's other orders, 1005 and 1009, but not the open order
        // 1003.
        assertTrue(list, list.contains("\"1005\"") && list.contains("\"1009\"") && !list.contains("\"1003\""));
        host.menu("Filter");
        host.tap("WO Status");
        host.tap("Completed");
        host.tap("Search");
        list = host.screen();
        // Filtering by Completed status keeps 1005 and drops 1009.
        assertTrue(list, list.contains("\"1005\"") && !list.contains("\"1009\""));

        host.tap("1005");
        assertEquals("1005 Historical Details", host.current().getTitle().toString());
        String details = host.screen();
        // A historical order opens read-only: no Send, Copy WO or Accept signature menu items.
        assertFalse(details, details.contains("[Send]") || details.contains("[Copy WO]") || details.contains("[Accept signature]"));
        // The status row of a past work order opens no action screen.
        host.tap("Completed");
        assertTrue(host.current() instanceof WODetailsActivity);
    }

    @Test
    public void equipmentHistoryListsPastWorkOrders() throws Exception {
        openAsTechnician("1003");
        host.tap("Equipment");
        host.tap("Equipment History");
        String list = host.screen();
        // Equipment history lists 1005 but neither 1009 nor the open order 1003.
        assertTrue(list, list.contains("\"1005\"") && !list.contains("\"1009\"") && !list.contains("\"1003\""));
        host.tap("1005");
        assertEquals("1005 Historical Details", host.current().getTitle().toString());
    }
}
