/*
 * Exercises the invoice screens of the app against the stub server, from making a work order
 * invoiceable to editing the header, line items, special tax items, payments, signatures, mailing
 * and the invoice date. Most tests sign in and open an invoice through openInvoice, act through
 * host taps and typing, then wait with settleUntil and assertShows until the app's background
 * reload is done. Afterwards they read the server copy of the work order and its items under the
 * server lock. A test that must seed server state calls host.launch first, changes state under the
 * lock, and only then signs in, so the app's first load sees the change.
 */
package com.mibetro.jobs;

import com.mibetro.host.AppHost;
import com.mibetro.ui.wo.invoice.InvoiceActivity;
import com.mibetro.ui.wo.invoice.InvoiceItemActivity;
import com.mibetro.ui.wo.payment.CCPaymentMethodActivity;
import com.mibetro.ui.wo.payment.PaymentPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import stubserver.El;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InvoiceJobsTest {
    private final AppHost host = new AppHost();

    /**
     * Logs in and opens the invoice of a work order from a My Work category. A test that sets server
     * state first starts the app itself (starting it restarts the server from its seed).
     */
    private void openInvoice(String user, String category, String number) throws Exception {
        // Launching again would restart the server from its seed and lose state a test has just
        // set, so launch happens only when no screen is open yet.
        if (host.current() == null) host.launch();
        // Every seeded user's password is the user name followed by "pass".
        host.signIn(user, user + "pass");
        host.tap(category);
        host.tap(number);
        host.tap("Invoice Total");
    }

    private El serverWorkOrder(int id) {
        synchronized (AppHost.server.lock()) {
            // Returns the server's own element for the work order, not a copy; callers read its
            // attributes after the lock is released.
            return AppHost.server.state().workOrders.get(id);
        }
    }

    private List<El> serverItems(int id) {
        synchronized (AppHost.server.lock()) {
            // Only the live "c" children of the work order, as State.live selects them, so deleted
            // items are not counted.
            return State.live(AppHost.server.state().workOrders.get(id), "c");
        }
    }

    /** Lets the app's online work finish until the screen comes up (a task may start late on a busy machine). */
    private void settleUntil(Class<?> screen) throws Exception {
        // Up to 100 settle rounds, stopping as soon as the wanted screen is current; it never
        // fails by itself, so the next assertion reports a screen that never came up.
        for (int i = 0; i < 100 && !screen.isInstance(host.current()); i++) host.settle();
    }

    /** Asserts the screen shows the text, once the app's reload after the last step is done. */
    private void assertShows(String text) throws Exception {
        // Polls up to 50 times at 200 ms, about 10 seconds, and the extra 500 ms lets a reload
        // that starts just after the text appears finish before the final check.
        for (int i = 0; i < 50 && !host.screen().contains(text); i++) host.waitFor(java.time.Duration.ofMillis(200));
        host.waitFor(java.time.Duration.ofMillis(500));
        String screen = host.screen();
        assertTrue(screen, screen.contains(text));
    }

    @Test
    public void managerMakesWorkOrderInvoiceableWithAssigneeClassThenDeletesIt() throws Exception {
        host.login("manager1", "manager1pass");
        host.menu("Team Work");
        host.tap("Completed Recently");
        host.tap("1010");
        host.tap("Invoice Total");
        // Work order 1010 has no invoice yet, so opening its total first asks to make it
        // invoiceable.
        assertShows("Do you want to make this Work Order invoiceable?");
        host.tap("Yes");
        assertTrue(host.screen(), host.current() instanceof InvoiceActivity);
        // The primary assignee's class (Tina Tech: Commercial), fetched from the server.
        assertShows("\"Commercial\"");
        assertShows("\"Not prepared\"");
        host.settle();
        El workOrder = serverWorkOrder(1010);
        // Making it invoiceable sets i to "1", xcl to "2" and status "is" to 1 on the server.
        assertEquals("1", workOrder.get("i"));
        assertEquals("2", workOrder.get("xcl"));
        assertEquals(1, workOrder.getInt("is", 0));

        host.menu("Delete invoice");
        host.tap("OK");
        host.settle();
        // Deleting the invoice sets i back to "0" and moves "is" to 5.
        assertEquals("0", serverWorkOrder(1010).get("i"));
        assertEquals(5, serverWorkOrder(1010).getInt("is", 0));
    }

    @Test
    public void editsInvoiceHeaderDiscountTaxAndCustomField() throws Exception {
        openInvoice("tech1", "Picked Up", "1003");
        // Starts at 85.00 plus 8.50% tax of 7.23, which gives 92.23.
        assertShows("\"$92.23\"");
        host.tap("Status");
        host.tap("Prepared");
        assertShows("\"Prepared\"");
        host.tap("Class");
        host.tap("Commercial");
        assertShows("\"Commercial\"");

        host.tap("Discount");
        host.tap("radio_percent");
        host.type("discount_amount", "10");
        host.tap("discount_save");
        // 85.00 less 10% = 8.50; tax 8.50% of 85.00 before discount = 7.23.
        assertShows("\"$8.50\"");
        // Total 85.00 - 8.50 + 7.23 = 83.73, with tax still taken before the discount.
        assertShows("\"$83.73\"");

        host.tap("Tax");
        host.tap("radio_after_discount");
        host.tap("State tax - 6.25%");
        // Tax 6.25% of 76.50 = 4.78; total 85.00 - 8.50 + 4.78.
        assertShows("\"$4.78\"");
        assertShows("\"$81.28\"");

        host.tap("PO reference");
        host.type("custom_field_input", "PO-42");
        host.tap("custom_field_button_save");
        assertShows("\"PO-42\"");

        host.settle();
        El workOrder = serverWorkOrder(1003);
        // Status Prepared, class, 10 percent discount, tax after discount and the 6.25 rate each
        // reach their own work order attribute.
        assertEquals(2, workOrder.getInt("is", 0));
        assertEquals("2", workOrder.get("xcl"));
        assertEquals("10", workOrder.get("ii"));
        assertEquals("1", workOrder.get("iy"));
        assertEquals("1", workOrder.get("if"));
        assertEquals("6.25", workOrder.get("it"));
        boolean poSaved = false;
        synchronized (AppHost.server.lock()) {
            // The PO value must be stored in a live custom field child whose xa is 29.
            for (El field : State.live(workOrder, "cf")) poSaved |= "PO-42".equals(field.get("v")) && field.getInt("xa", 0) == 29;
        }
        assertTrue(poSaved);
    }

    /** Opens a new Parts line item and fills its description, rate and quantity, unsaved. */
    private void fillNewPart(String description, String rate, String quantity) throws Exception {
        host.tap("Add new line item");
        host.tap("Parts");
        settleUntil(InvoiceItemActivity.class);
        host.type("invoice_item_description", description);
        host.type("invoice_item_rate", rate);
        host.type("invoice_item_quantity", quantity);
    }

    @Test
    public void zeroTaxRateWithTaxesOffHidesTaxRow() throws Exception {
        host.launch();
        synchronized (AppHost.server.lock()) {
            // Set before sign-in so the app's first load sees a zero tax rate and the workflow
            // setting dt off.
            AppHost.server.state().workOrders.get(1003).set("it", "0.00");
            AppHost.server.state().staticRow("w", 1).set("dt", 0);
        }
        openInvoice("tech1", "Picked Up", "1003");
        assertShows("\"$85.00\"");
        // With no tax the total equals the 85.00 subtotal and the Tax row is not shown at all.
        assertFalse(host.screen(), host.screen().contains("\"Tax\""));
    }

    @Test
    public void amountDiscountTaxedAfterDiscountWithDiscountablesSummingToZero() throws Exception {
        openInvoice("tech1", "Picked Up", "1003");
        host.tap("Discount");
        host.tap("radio_amount");
        host.type("discount_amount", "5");
        host.tap("discount_save");
        host.tap("Tax");
        host.tap("radio_after_discount");
        // Saving the header first keeps the amount discount and the after-discount tax on the
        // invoice before a line item is added.
        host.menu("Save");
        settleUntil(InvoiceActivity.class);

        // Rate 85 with quantity -1 gives a -85.00 line that cancels the existing 85.00 item.
        fillNewPart("Returned part", "85", "-1");
        // Toggles the item's discountable checkbox before saving.
        host.tap("invoice_item_discountable");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        // Subtotal 85.00 - 85.00; no tax on a zero subtotal; total 0.00 - 5.00.
        assertShows("\"$-5.00\"");
    }

    @Test
    public void addsEditsAndDeletesInvoiceItems() throws Exception {
        openInvoice("tech1", "Picked Up", "1003");
        host.tap("Add new line item");
        host.tap("Labor");
        settleUntil(InvoiceItemActivity.class);
        host.type("invoice_item_description", "Diagnosis");
        host.type("invoice_item_rate", "60");
        host.type("invoice_item_hour", "1");
        host.type("invoice_item_minute", "30");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        // Labor at 60 per hour for 1 h 30 min gives 90.00; the row shows the amount with a
        // trailing T.
        assertShows("\"$90.00T\"");

        // Two valves at 12.50 give 25.00; the next step raises the quantity to 3.
        fillNewPart("Valve", "12.50", "2");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        assertShows("\"Valve\"");

        host.tap("Valve");
        settleUntil(InvoiceItemActivity.class);
        host.type("invoice_item_quantity", "3");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        // 85.00 + 90.00 + 37.50 = 212.50
        assertShows("\"$212.50\"");

        host.tap("Diagnosis");
        settleUntil(InvoiceItemActivity.class);
        host.tap("invoice_item_delete_button");
        host.tap("OK");
        settleUntil(InvoiceActivity.class);
        // Deleting the 90.00 labor line leaves 212.50 - 90.00 = 122.50.
        assertShows("\"$122.50\"");

        host.tap("Add new line item");
        host.tap("Price List");
        host.tap("Parts");
        host.tap("Thermostat");
        settleUntil(InvoiceItemActivity.class);
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        // The price list thermostat adds 149.00: 122.50 + 149.00 = 271.50.
        assertShows("\"$271.50\"");

        host.tap("Add new line item");
        host.tap("Price List");
        host.tap("Packages");
        host.tap("AC tune-up package");
        settleUntil(InvoiceItemActivity.class);
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        // The group's contents from the price list: 127.50 + 24.99.
        assertShows("\"$152.49\"");
        // 271.50 + 152.49 = 423.99.
        assertShows("\"$423.99\"");

        host.settle();
        List<El> items = serverItems(1003);
        // The original item, the valve, the thermostat and the package's two contents make five
        // live items.
        assertEquals(5, items.size());
        assertEquals("3", items.get(1).get("q"));
        // The third item carries the price list reference xf "912"; the package becomes one live
        // "g" group with xf "921".
        assertEquals("912", items.get(2).get("xf"));
        synchronized (AppHost.server.lock()) {
            List<El> groups = State.live(serverWorkOrder(1003), "g");
            assertEquals(1, groups.size());
            assertEquals("921", groups.get(0).get("xf"));
        }
        // The server's copy of the group totals the same as the device.
        host.menu("Refresh");
        assertShows("\"$152.49\"");
    }

    @Test
    public void editingItemWhileDiscountIsHiddenKeepsItDiscountable() throws Exception {
        host.launch();
        synchronized (AppHost.server.lock()) {
            // Set before sign-in so the app loads the workflow with dc at 0, which the test name
            // ties to the discount being hidden.
            AppHost.server.state().staticRow("w", 1).set("dc", 0);
        }
        openInvoice("tech1", "Picked Up", "1003");
        host.tap("Labor hour");
        settleUntil(InvoiceItemActivity.class);
        host.type("invoice_item_minute", "30");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        // The seeded labor line of 1 hour at 85.00 becomes 1 h 30 min, so 85.00 × 1.5 = 127.50.
        assertShows("\"$127.50\"");
        host.settle();
        El item = serverItems(1003).get(0);
        // The server holds the quantity in minutes, 90, and the item's "is" flag stays "1".
        assertEquals("90", item.get("q"));
        assertEquals("1", item.get("is"));
    }

    @Test
    public void paysByCheckAfterCardIsDeclined() throws Exception {
        openInvoice("tech1", "Completed", "1005");
        host.menu("Pay invoice");
        host.tap("Visa");
        assertTrue(host.screen(), host.current() instanceof CCPaymentMethodActivity);
        // Five digits are fewer than the 13 the card form needs, so the charge is refused before
        // any request.
        host.type("card_number", "41111");
        host.tap("charge");
        assertShows("Field \"Card number\" length must be at least 13 characters.");
        host.tap("OK");

        host.type("card_number", "4111111111111111");
        host.type("card_name", "Jane Doe");
        host.tap("exp_month");
        host.tap("12");
        host.tap("exp_year");
        // An expiry two years ahead of the current year keeps the card unexpired whenever the test
        // runs.
        host.tap(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2));
        host.type("card_cvv", "123");
        host.tap("State");
        host.tap("Illinois");
        host.type("Street address", "7 Elm St");
        host.type("City", "Springfield");
        host.type("ZIP code", "62704");
        host.tap("charge");
        settleUntil(PaymentPreviewActivity.class);
        assertTrue(host.screen(), host.current() instanceof PaymentPreviewActivity);
        assertShows("Payment Failed (1201)");
        assertShows("Card payment declined");
        // A declined card leaves the server's payment attribute ipa at 0.
        assertEquals(0, serverWorkOrder(1005).getInt("ipa", -1));

        host.back();
        host.menu("Pay invoice");
        host.tap("Check");
        host.type("received_from", "Jane Doe");
        host.type("ref_number", "1042");
        host.type("memo", "Thank you");
        host.tap("charge");
        settleUntil(PaymentPreviewActivity.class);
        assertShows("Payment Recorded");
        assertShows("\"1042\"");
        // The recorded check sets ipa to 2 and moves the work order's "is" to 3.
        assertEquals(2, serverWorkOrder(1005).getInt("ipa", -1));
        assertEquals(3, serverWorkOrder(1005).getInt("is", 0));

        host.back();
        host.menu("Preview payment");
        assertShows("Payment Recorded");
        assertShows("\"Thank you\"");
        // The preview shows the check's memo and the paid amount, the same 92.23 as the invoice
        // total.
        assertShows("\"$92.23\"");
    }

    @Test
    public void signsInvoicePrintoutAndSendsInvoiceByMail() throws Exception {
        openInvoice("tech1", "Completed", "1005");
        host.menu("Accept signature");
        host.tap("wo_printout_btn");
        host.stroke("signature_container");
        host.menu("Accept");
        assertTrue(host.screen(), host.current() instanceof InvoiceActivity);
        host.settle();
        synchronized (AppHost.server.lock()) {
            El document = serverWorkOrder(1005).child("doc");
            // The accepted signature is uploaded as the work order's "doc" child, with a positive
            // "s" value.
            assertTrue(document != null && document.getInt("s", 0) > 0);
        }

        host.menu("Send");
        assertShows("Invoice for work order 1005");
        host.tap("wo_attachment_item_checkbox");
        host.tap("wo_mail_to_send_btn");
        host.settle();
        // The stub server writes each sent mail to this log, so the test reads the file instead of
        // a mailbox.
        String outbox = new String(java.nio.file.Files.readAllBytes(new java.io.File("target/stub-server/outbox.log").toPath()));
        assertTrue(outbox, outbox.contains("Work order: 1005 (invoice)"));
        assertTrue(outbox, outbox.contains("Invoice Signature"));
    }

    @Test
    public void refusedItemAndPaymentInputsAreNotSaved() throws Exception {
        openInvoice("tech1", "Picked Up", "1003");
        host.tap("Add new line item");
        host.tap("Labor");
        host.type("invoice_item_description", "Diagnosis");
        host.type("invoice_item_rate", "60");
        // 75 minutes is refused because minutes must be under 60.
        host.type("invoice_item_minute", "75");
        host.tap("invoice_item_save_button");
        assertShows("Amount of minutes should be less than 60");
        assertTrue(host.current() instanceof InvoiceItemActivity);
        host.settle();
        // Only the seeded item is on the server, so the refused line was never saved.
        assertEquals(1, serverItems(1003).size());

        host.tap("OK");
        host.back();
        host.menu("My Work");
        host.tap("Completed");
        host.tap("1005");
        host.tap("Invoice Total");
        host.menu("Pay invoice");
        host.tap("Cash");
        // Charging cash with an empty Received from field is refused, and ipa stays 0.
        host.tap("charge");
        assertShows("Field \"Received from\" must be not empty.");
        assertEquals(0, serverWorkOrder(1005).getInt("ipa", -1));
    }

    @Test
    public void addsEditsAndDeletesSpecialTaxItem() throws Exception {
        // 1004 has a requestor, and the workflow's special tax is on.
        openInvoice("tech1", "On Hold", "1004");
        host.tap("Yes");
        settleUntil(InvoiceActivity.class);
        // The new invoice gets the default tax item; with no tax item the requestor's invoice takes tax lines.
        host.tap("Tax");
        host.tap("*None*");
        settleUntil(InvoiceActivity.class);
        host.tap("Add new tax item");
        settleUntil(InvoiceItemActivity.class);
        // For a tax item, the typed quantity is the amount shown, here 4.25.
        host.type("invoice_item_quantity", "4.25");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        assertShows("\"$4.25\"");

        host.tap("Tax");
        settleUntil(InvoiceItemActivity.class);
        host.type("invoice_item_quantity", "5.10");
        host.tap("invoice_item_save_button");
        settleUntil(InvoiceActivity.class);
        assertShows("\"$5.10\"");
        host.settle();
        List<El> items = serverItems(1004);
        assertEquals(1, items.size());
        // Editing replaced the amount instead of adding a second line: one live item, described as
        // "Tax".
        assertEquals("Tax", items.get(0).get("d"));

        host.tap("Tax");
        settleUntil(InvoiceItemActivity.class);
        host.tap("invoice_item_delete_button");
        host.tap("OK");
        settleUntil(InvoiceActivity.class);
        host.settle();
        assertEquals(0, serverItems(1004).size());
    }

    @Test
    public void changesInvoiceDate() throws Exception {
        openInvoice("tech1", "Picked Up", "1003");
        host.tap("Date");
        host.tap("invoice_date_current_value");
        // The date is picked in the dialog, confirmed with OK, then submitted from the date
        // screen.
        host.date(2026, 3, 14);
        host.tap("OK");
        host.tap("invoice_date_submit");
        settleUntil(InvoiceActivity.class);
        host.settle();
        // The picked day reaches the server's ie attribute in its packed form.
        assertEquals("031426000000", serverWorkOrder(1003).get("ie"));
    }
}
