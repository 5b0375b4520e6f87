/*
 * Tests of the create-work-order wizard, each driving the app through AppHost from login to a
 * screen check. Steps tap labels or ids, type into fields and pick menu items. Results are checked
 * in two ways: against the text dump from host.screen, and against the stub server's state, read
 * while holding its lock. search fills the customer search form, and serverCustomer looks up what
 * the app sent to the server.
 */
package com.mibetro.jobs;

import com.mibetro.MibetroContext;
import com.mibetro.common.storage.StorageId;
import com.mibetro.host.AppHost;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.ui.wocreate.ReviewAndConfirmActivity;
import com.mibetro.wo.WorkOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.LocalDate;

import stubserver.El;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CreateWorkOrderJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * Types the pattern, taps the label of the field to search by, then presses the search button.
     */
    private void search(String kind, String pattern) throws Exception {
        host.type("Pattern", pattern);
        host.tap(kind);
        host.tap("online_list_filters_search_btn");
    }

    /**
     * Holds the server's lock while scanning its customers, as the other server reads here do.
     * Returns the first customer whose "d" equals the name, or null when none does.
     */
    private El serverCustomer(String name) {
        synchronized (AppHost.server.lock()) {
            for (El customer : AppHost.server.state().customers.values()) if (name.equals(customer.get("d"))) return customer;
        }
        return null;
    }

    @Test
    public void createsWorkOrderThroughTheWizard() throws Exception {
        host.login("manager1", "manager1pass");
        host.menu("Create WO");
        search("Customer", "acme");
        host.tap("Acme Corporation"); // the row of Acme HQ; Acme Warehouse is chosen next
        host.tap("Acme Warehouse, 12 Dock Rd, Springfield, IL 62702");
        host.tap("Air conditioning [Equipment]");
        host.tap("AC repair");
        host.type("wo_description_text", "Unit short-cycles");
        host.tap("save_btn");
        assertTrue(host.screen(), host.current() instanceof ReviewAndConfirmActivity);
        // Checks the dump's nesting: the Site label comes on the line after the customer name,
        // indented under it.
        assertTrue(host.screen(), host.screen().contains("TextView \"Acme Corporation\"\n    TextView \"Site\""));
        // Every field can be changed again on the review screen.
        host.tap("Type");
        host.tap("Installation");
        host.tap("Priority");
        host.tap("Low");
        host.tap("Appointment");
        host.tap("To Be Scheduled");
        // Two days ahead keeps the appointment in the future; the last test shows that a past
        // start is refused.
        LocalDate day = LocalDate.now().plusDays(2);
        host.tap("Date");
        host.date(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        host.tap("OK");
        // Start is set to 12:30 and checked, then set again to 9:00, so the review proves a time
        // can be changed twice.
        host.tap("Start");
        host.time(12, 30);
        host.tap("OK");
        assertTrue(host.screen(), host.screen().contains("\"12:30 PM\""));
        host.tap("Start");
        host.time(9, 0);
        host.tap("OK");
        host.tap("End");
        host.time(11, 30);
        host.tap("OK");
        host.tap("save_btn");
        host.tap("Primary Technician");
        host.tap("Tina Tech");
        host.tap("Make Secondary");
        host.menu("Save");
        // After this tap the review shows "[ ] Invoiceable", and the saved order carries "0" under
        // "i".
        host.tap("invoiceable");
        String review = host.screen();
        assertTrue(review, review.contains("\"Installation\"") && review.contains("\"Low\"") && review.contains("09:00 AM - 11:30 AM")
                && review.contains("\"Mary Manager\"") && review.contains("\"Tina Tech\"") && review.contains("[ ] Invoiceable"));
        host.tap("save_btn");

        assertTrue(host.screen(), host.current() instanceof WODetailsActivity);
        MibetroContext app = (MibetroContext) host.app();
        // The details screen carries the local storage id in its "storageWoId" extra, which leads
        // back to the saved order.
        WorkOrder saved = app.getWorkOrderManager().getAnyWOByStorageId((StorageId) host.current().getIntent().getSerializableExtra("storageWoId"));
        El onServer;
        synchronized (AppHost.server.lock()) {
            onServer = AppHost.server.state().workOrders.get(saved.getServerId());
        }
        // The expected strings are fixed by the stub server's data and the choices above. "d"
        // joins the chosen problem and the typed text as "AC repair - Unit short-cycles".
        assertEquals("501", onServer.get("lid"));
        assertEquals("602", onServer.get("_site"));
        assertEquals("4", onServer.get("p"));
        assertEquals("2", onServer.get("xu"));
        assertEquals("150", onServer.get("aw"));
        assertEquals("0", onServer.get("i"));
        assertEquals("AC repair - Unit short-cycles", onServer.get("d"));
        assertEquals("Air conditioning", onServer.child("i").get("a"));
        assertEquals(2, onServer.all("e").size());
        // The details title is built from the server's "n" value.
        assertTrue(host.screen(), host.screen().contains("title: " + onServer.get("n") + " Details"));

        // The server lists it to the app on refresh, and the app keeps it on the same local row.
        host.menu("My Work");
        host.menu("Refresh");
        // The same local id after the refresh shows the server's copy was matched to the existing
        // local row.
        assertEquals(saved.getLocalId(), app.getWorkOrderManager().getWOById(saved.getServerId()).getLocalId());
        // The My Work dump shows a count of 1 on the line after "Waiting for Pickup".
        assertTrue(host.screen(), host.screen().contains("Waiting for Pickup\"\n    TextView \"1\""));
    }

    @Test
    public void createsCustomerInsideTheWizard() throws Exception {
        host.login("tech1", "tech1pass");
        host.menu("Create WO");
        host.menu("Create Customer");
        // Submits the empty form first, to check the required-field messages; OK then closes the
        // message.
        host.tap("create_customer");
        String refused = host.screen();
        assertTrue(refused, refused.contains("Field \"First name\" must be not empty.") && refused.contains("Field \"Work Zone\" must be not empty."));
        host.tap("OK");
        host.tap("Type");
        host.tap("Commercial");
        host.type("customer_name", "Zeta Labs");
        host.type("customer_contact_first_name", "Zoe");
        host.type("customer_contact_last_name", "Zimmer");
        host.type("customer_contact_phone", "555-0199");
        host.type("customer_contact_email", "zoe@zeta.test");
        host.type("Street address", "9 Lab Ln");
        host.type("City", "Springfield");
        host.tap("State");
        host.tap("Illinois");
        host.type("ZIP code", "62710");
        host.tap("Tax item");
        host.tap("State tax - 6.25%");
        host.tap("Tax code");
        host.tap("Taxable");
        host.tap("Service package*");
        host.tap("Gold service package");
        host.tap("Work Zone*");
        host.tap("Uptown");
        host.tap("create_customer");

        // The new customer is checked on the server right after creating it.
        El customer = serverCustomer("Zeta Labs");
        assertEquals("C", customer.get("t"));
        assertEquals("41", customer.get("xm"));
        assertEquals("2", customer.get("xp"));
        assertEquals("9 Lab Ln, Springfield, IL 62710", customer.child("site").get("addr"));
        assertEquals("1", customer.child("site").get("xz"));
        assertEquals("Zoe Zimmer", customer.child("contact").get("d"));
        assertEquals("555-0199", customer.child("contact").child("a").get("v"));
        // The wizard goes on with the new customer: its only site and contact are taken.
        host.tap("Heating [Equipment]");
        host.tap("save_btn");
        String review = host.screen();
        assertTrue(review, host.current() instanceof ReviewAndConfirmActivity && review.contains("\"Zeta Labs\"")
                && review.contains("\"Zoe Zimmer\"") && review.contains("\"Boiler repair\""));
    }

    @Test
    public void searchesCustomersByEachKindAndRefusesAnEmptyPattern() throws Exception {
        host.login("manager1", "manager1pass");
        host.menu("Create WO");
        // Searching before typing anything is refused, because the pattern needs at least 2
        // characters.
        host.tap("online_list_filters_search_btn");
        assertTrue(host.screen(), host.screen().contains("Please, enter at least 2 characters as a search term"));
        host.tap("OK");
        // Each row holds the field to search by, the pattern, the expected main text of the result
        // and its secondary_text.
        String[][] searches = {
                {"Contact Name", "bob", "Acme Corporation", "Bob Brown"},
                {"Site", "residence", "Jane Doe", "Doe residence"},
                {"Phone Number", "0104", "Harbor Marina", "555-0104"},
                {"Service Address", "dock", "Acme Corporation", "12 Dock Rd, Springfield, IL 62702"},
                {"Customer", "marina", "Harbor Marina", "Harbor Marina"}};
        for (String[] search : searches) {
            search(search[0], search[1]);
            String list = host.screen();
            // A match needs the main text, followed on the next line by a secondary_text view with
            // the expected value.
            assertTrue(list, list.contains("\"" + search[2] + "\"\n    AppCompatTextView #secondary_text \"" + search[3] + "\""));
            // The "residence" site search must not list any Acme entries.
            assertFalse(list, search[0].equals("Site") && list.contains("Acme"));
            // Going back returns to the search form for the next kind.
            host.back();
        }
    }

    @Test
    public void refusesAnUnassignedEmergencyAndAPastAppointment() throws Exception {
        host.login("tech1", "tech1pass");
        host.menu("Create WO");
        search("Customer", "jane");
        host.tap("Jane Doe");
        host.tap("Plumbing [Equipment]");
        host.tap("Leak repair");
        host.tap("save_btn");
        host.tap("Priority");
        host.tap("Emergency");
        host.tap("Primary Technician");
        host.tap("Unassigned");
        // An emergency order can't be unassigned; after OK the technician is still "Tom Tech".
        assertTrue(host.screen(), host.screen().contains("Emergency Work Order can't be unassigned."));
        host.tap("OK");
        assertTrue(host.screen(), host.screen().contains("\"Tom Tech\""));
        host.tap("Appointment");
        host.tap("To Be Scheduled");
        // Choosing To Be Scheduled without picking a date is refused on save with the future-start
        // message.
        host.tap("save_btn");
        assertTrue(host.screen(), host.screen().contains("Start time should be in the future."));
    }

    @Test
    public void refusesACustomerWhoseNameIsTaken() throws Exception {
        host.login("tech1", "tech1pass");
        host.menu("Create WO");
        host.menu("Create Customer");
        // No customer name is typed, yet the refusal names Jane Doe, the contact's first and last
        // names.
        host.type("customer_contact_first_name", "Jane");
        host.type("customer_contact_last_name", "Doe");
        host.type("customer_contact_phone", "555-0177");
        host.tap("Service package*");
        host.tap("Silver service package");
        host.tap("Work Zone*");
        host.tap("Downtown");
        host.tap("create_customer");
        assertTrue(host.screen(), host.screen().contains("Customer with name Jane Doe already exists. Please, use different name."));
        synchronized (AppHost.server.lock()) {
            // Three customers on the server show that the refused customer was not added.
            assertEquals(3, AppHost.server.state().customers.size());
        }
    }
}
