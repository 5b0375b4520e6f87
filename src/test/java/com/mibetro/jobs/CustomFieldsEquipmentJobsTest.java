/*
 * Drives the work order details screen of work order 1001 through the test host, editing its
 * custom fields and its equipment, then checks the stub server's copy of the data. Each test signs
 * in through openDetailsOf1001 and acts through taps and typing on the host. The edit, save and
 * refused helpers share one pattern: a row tap opens a field, typing plus the save button stores
 * it, and after a refused value the same field stays open for the next save. Server state is read
 * only inside the server lock, after waits that let the app's uploads arrive.
 */
package com.mibetro.jobs;

import com.mibetro.MibetroApplication;
import com.mibetro.host.AppHost;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderCustomField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

import stubserver.El;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CustomFieldsEquipmentJobsTest {
    /**
     * One host per test instance, so the app, its screens and the stub server state it reaches are
     * the ones this test drives.
     */
    private final AppHost host = new AppHost();

    @Test
    public void editsCustomFieldsOfEveryTypeAndRefusesBadValues() throws Exception {
        openDetailsOf1001();
        edit("Gate code", "A-1234");
        // The value does not fit a Java int, so the app shows its range error; refused closes it
        // and the next save types into the same still-open field.
        edit("Visit count", "99999999999");
        refused("Only numeric values in range from -2147483648 to 2147483647 are allowed");
        save("3");
        edit("Travel distance", "12.5");
        host.tap("Parking fee");
        host.type("custom_field_input", "7.255");
        // The money field's input filter takes no third decimal.
        assertEquals("", ((android.widget.TextView) host.find("custom_field_input")).getText().toString());
        // Typing a value with two decimals into the now empty input stores it as expected.
        save("7.25");
        edit("Site phone", "555-0199");
        // Picking *None* clears the field, so the server is expected to hold no live value for it.
        host.tap("Permit required");
        host.tap("*None*");
        save(null);
        host.tap("Access");
        host.tap("Back door");
        save(null);
        // Both fields open a picker from their input; OK keeps the picker's current value, so the
        // stored text depends on the run's clock and is checked only for being non-empty.
        for (String picked : new String[] {"Follow-up date", "Arrival time"}) {
            host.tap(picked);
            host.tap("custom_field_input");
            host.tap("OK");
            host.waitFor(Duration.ofSeconds(6));
            save(null);
        }
        // Gives the app time to send the edits before the server state is read.
        host.waitFor(Duration.ofSeconds(5));

        WorkOrder workOrder = app().getWorkOrderManager().getWOById(1001);
        // Indexed by descriptor id minus one; a null entry means only a non-empty server value is
        // required, except descriptor 3, which must be absent.
        String[] expected = {"A-1234", "3", null, "Back door", null, "12.5", "7.25", "555-0199", null};
        // The stub server changes its state on its own thread, so reads happen under its lock.
        synchronized (AppHost.server.lock()) {
            El serverWorkOrder = AppHost.server.state().workOrders.get(1001);
            for (int descriptor = 1; descriptor <= 9; descriptor++) {
                WorkOrderCustomField local = app().getWorkOrderManager().getWoCustomFieldByDescriptorId(workOrder, descriptor);
                El held = null;
                // Keeps the last matching child that is not deleted and has xa "15", so an older
                // deleted copy of the same field does not count.
                for (El child : serverWorkOrder.all("cf")) {
                    if (child.getInt("xd", 0) == descriptor && "15".equals(child.get("xa")) && !State.deleted(child)) held = child;
                }
                if (descriptor == 3) {
                    assertEquals("Permit required is cleared", null, held);
                    continue;
                }
                assertNotNull("field " + descriptor, held);
                // The server value must equal the device's own value for the same descriptor.
                assertEquals("field " + descriptor, local.getValue(), held.get("v"));
                // Only a prefix match is required, so a server value that extends the typed text
                // still passes.
                if (expected[descriptor - 1] != null) assertTrue(held.get("v"), held.get("v").startsWith(expected[descriptor - 1]));
                else assertTrue("field " + descriptor, held.get("v").length() > 0);
            }
        }
    }

    @Test
    public void picksAddsAndEditsEquipment() throws Exception {
        openDetailsOf1001();
        host.tap("Rooftop AC unit 1");
        host.tap("Edit Attributes");
        assertEquals("Rooftop AC unit 1 Attributes", host.current().getTitle().toString());
        edit("Serial number", "RTU-9");
        // "2021x" is not an integer, so the install year is refused and the seeded value stays.
        edit("Install year", "2021x");
        refused("Only numeric values in range from -2147483648 to 2147483647 are allowed");
        host.back();
        // Back from the attributes screen, the equipment row now shows the new serial number.
        assertTrue(host.screen(), host.screen().contains("RTU-9"));
        host.back();

        host.tap("Rooftop AC unit 1");
        host.tap("Change Equipment");
        host.tap("Rooftop AC unit 2");
        assertTrue(host.current() instanceof WODetailsActivity);
        host.waitFor(Duration.ofSeconds(5));
        // After the change reaches the app, work order 1001 points at equipment 802.
        assertEquals(802, app().getWorkOrderManager().getWOById(1001).getEquipmentId());

        host.tap("Rooftop AC unit 2");
        host.tap("Equipment History");
        assertTrue(host.screen(), host.screen().contains("1008"));
        host.back();

        host.tap("Rooftop AC unit 2");
        host.tap("Change Equipment");
        host.type("filter_by_name_edit_text", "North");
        host.tap("filter_by_name_search_btn");
        // The name filter leaves only the matching unit; no rooftop unit may remain on the list.
        assertTrue(host.screen(), host.screen().contains("North wing split unit") && !host.screen().contains("Rooftop AC unit"));
        host.menu("Add");
        host.tap("Gas boiler");
        host.type("equipment_name", "Boiler B-3");
        host.tap("Save");
        // Saving new equipment with an empty serial number is refused and the add screen stays
        // open.
        refused("Empty Serial number is not allowed");
        edit("Serial number", "GB-77");
        host.waitFor(Duration.ofSeconds(2));
        host.tap("Save");
        assertTrue(host.current() instanceof WODetailsActivity);
        assertTrue(host.screen(), host.screen().contains("Boiler B-3"));

        // The id the app assigned to the new equipment, compared with the server's work order and
        // customer 501's equipment list.
        int added = app().getWorkOrderManager().getWOById(1001).getEquipmentId();
        synchronized (AppHost.server.lock()) {
            State state = AppHost.server.state();
            assertEquals(String.valueOf(added), state.workOrders.get(1001).get("xq"));
            El equipment = null;
            for (El candidate : state.customers.get(501).all("equipment")) {
                if (candidate.getInt("id", 0) == added) equipment = candidate;
            }
            // Equipment attributes live in "ai" children keyed by xa; the new one must carry the
            // typed name and serial.
            assertEquals("Boiler B-3", equipment.get("d"));
            assertEquals("32", equipment.get("xm"));
            assertEquals("GB-77", State.findChild(equipment, "ai", "xa", 1).get("v"));
            El rooftop = null;
            for (El candidate : state.customers.get(501).all("equipment")) {
                if (candidate.getInt("id", 0) == 801) rooftop = candidate;
            }
            assertEquals("RTU-9", State.findChild(rooftop, "ai", "xa", 1).get("v"));
            // The refused "2021x" never reached the server, so unit 801 keeps its seeded install
            // year.
            assertEquals("2019", State.findChild(rooftop, "ai", "xa", 2).get("v"));
        }
    }

    private MibetroApplication app() {
        return (MibetroApplication) host.app();
    }

    private void openDetailsOf1001() throws Exception {
        // Granting permissions before any screen opens keeps permission prompts out of the taps
        // that follow.
        host.login("tech1", "tech1pass");
        host.permissions(true);
        host.tap("Waiting for Pickup");
        host.tap("1001");
        assertTrue(host.current() instanceof WODetailsActivity);
    }

    /** Opens a field from its row, types the value and saves it. */
    private void edit(String row, String value) throws Exception {
        host.tap(row);
        save(value);
    }

    /** Types the value (if any) into the open field and taps Save. */
    private void save(String value) throws Exception {
        if (value != null) host.type("custom_field_input", value);
        // The pause lets the app finish handling the typed text before Save is tapped.
        host.waitFor(Duration.ofSeconds(2));
        host.tap("custom_field_button_save");
    }

    /** The error the code shows for a refused value; OK closes it and the screen stays. */
    private void refused(String message) throws Exception {
        assertTrue(host.screen(), host.screen().contains(message));
        host.tap("OK");
        host.waitFor(Duration.ofSeconds(2));
    }
}
