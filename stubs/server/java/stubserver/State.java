// Part of the stand-in that replaces the company server (stubs/server): the server's data in memory.
package stubserver;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows, seeded from seed.xml and changed by the requests. Records are
 * El elements whose attributes use the wire names; attributes starting with "_" are the server's
 * own bookkeeping ("_v" change number, "_del" deleted, "_by" last changing user).
 */
public class State {
    public El company;
    public El rating;
    public final List<El> users = new ArrayList<>();
    /** Static data rows by type letter (except "d", which is built from the employees). */
    public final Map<String, List<El>> staticData = new LinkedHashMap<>();
    public final Map<Integer, El> employees = new LinkedHashMap<>();
    public final List<El> teams = new ArrayList<>();
    public final List<El> dispatchCenters = new ArrayList<>();
    public final List<El> communities = new ArrayList<>();
    public final Map<Integer, El> customers = new LinkedHashMap<>();
    public final List<El> models = new ArrayList<>();
    public final List<El> serviceCategories = new ArrayList<>();
    public final List<El> services = new ArrayList<>();
    public final List<El> priceList = new ArrayList<>();
    public final List<El> timeCardPeriods = new ArrayList<>();
    public final List<El> timeRecords = new ArrayList<>();
    public final Map<Integer, El> workOrders = new LinkedHashMap<>();
    /** Picture and document contents by note or document id. */
    public final Map<Integer, byte[]> binaries = new HashMap<>();
    /** Alerts waiting for the next poll of each user. */
    public final Map<Integer, List<El>> alerts = new HashMap<>();
    /** Changes of work orders: {change number, work order id, user id}. */
    public final List<long[]> workOrderChanges = new ArrayList<>();
    /** Shift and break state per user: {shift id, break id, shift start millis, break start millis}. */
    public final Map<Integer, long[]> timeCardStates = new HashMap<>();
    /** GPS fixes the app sent ("g"), oldest first, each with the sending user in "_user". */
    public final List<El> gpsFixes = new ArrayList<>();

    private File _seedFile;
    private long _seedModified;
    private long _changeNumber = 0;
    private int _nextId = 100000;
    private int _nextWorkOrderNumber = 5000;

    public static State load(File seedFile) throws Exception {
        State state = new State();
        state._seedFile = seedFile;
        state._seedModified = seedFile.lastModified();
        El seed = El.parse(seedFile);
        for (El section : seed.children) {
            switch (section.name) {
                case "company": state.company = section; break;
                case "rating": state.rating = section; break;
                case "users": state.users.addAll(section.all("user")); break;
                case "staticData":
                    for (El type : section.all("type")) {
                        List<El> rows = new ArrayList<>();
                        for (El row : type.children) {
                            state.touch(row, 0);
                            rows.add(row);
                        }
                        state.staticData.put(type.get("id"), rows);
                    }
                    break;
                case "employees":
                    for (El employee : section.all("employee")) {
                        state.touch(employee, 0);
                        state.employees.put(employee.getInt("id", 0), employee);
                    }
                    break;
                case "teams": state.teams.addAll(section.all("team")); break;
                case "dispatchCenters": state.dispatchCenters.addAll(section.all("dispatchCenter")); break;
                case "communities": state.communities.addAll(section.all("community")); break;
                case "customers":
                    for (El customer : section.all("customer")) {
                        state.customers.put(customer.getInt("id", 0), customer);
                    }
                    break;
                case "models": state.models.addAll(section.all("model")); break;
                case "serviceCategories": state.serviceCategories.addAll(section.all("category")); break;
                case "services": state.services.addAll(section.all("service")); break;
                case "priceList": state.priceList.addAll(section.all("f")); break;
                case "timeCards":
                    state.timeCardPeriods.addAll(section.all("period"));
                    for (El record : section.all("record")) {
                        resolveDates(record);
                        state.timeRecords.add(record);
                    }
                    break;
                case "workOrders":
                    for (El workOrder : section.all("w")) {
                        resolveDates(workOrder);
                        for (El child : workOrder.children) {
                            resolveDates(child);
                            state.touch(child, 0);
                        }
                        state.touch(workOrder, 0);
                        state.workOrders.put(workOrder.getInt("id", 0), workOrder);
                        state._nextWorkOrderNumber = Math.max(state._nextWorkOrderNumber,
                                workOrder.getInt("id", 0) + 1);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown seed section " + section.name);
            }
        }
        return state;
    }

    /**
     * Static data is administered on the server side: when seed.xml is edited while the server
     * runs, its static data section is read again, and added, changed and removed rows become
     * changes that "ds" with rm=c and the "ps" poll event report.
     */
    public void reloadStaticDataIfChanged() {
        if (_seedFile == null || _seedFile.lastModified() == _seedModified) {
            return;
        }
        _seedModified = _seedFile.lastModified();
        El staticSection;
        try {
            staticSection = El.parse(_seedFile).child("staticData");
        } catch (Exception e) {
            System.err.println("seed.xml not reloaded: " + e);
            return;
        }
        if (staticSection == null) {
            return;
        }
        for (El type : staticSection.all("type")) {
            List<El> rows = staticData.computeIfAbsent(type.get("id"), key -> new ArrayList<>());
            Set<String> present = new HashSet<>();
            for (El newRow : type.children) {
                present.add(newRow.get("id"));
                El oldRow = null;
                for (El row : rows) {
                    if (row.get("id").equals(newRow.get("id"))) {
                        oldRow = row;
                    }
                }
                if (oldRow == null) {
                    touch(newRow, 0);
                    rows.add(newRow);
                } else if (deleted(oldRow) || !oldRow.wire().attrs.equals(newRow.wire().attrs)) {
                    oldRow.attrs.clear();
                    oldRow.attrs.putAll(newRow.attrs);
                    touch(oldRow, 0);
                }
            }
            for (El row : rows) {
                if (!present.contains(row.get("id")) && !deleted(row)) {
                    row.set("_del", 1);
                    touch(row, 0);
                }
            }
        }
    }

    /** Seed dates may be written relative to the start, e.g. "+2d", "-3h" or "+1d@09:30". */
    private static void resolveDates(El element) {
        for (Map.Entry<String, String> entry : element.attrs.entrySet()) {
            String value = entry.getValue();
            if (value.matches("[+-]\\d+[dhm](@\\d\\d:\\d\\d)?")) {
                Calendar calendar = Calendar.getInstance();
                int at = value.indexOf('@');
                String amount = at < 0 ? value : value.substring(0, at);
                int number = Integer.parseInt(amount.substring(0, amount.length() - 1));
                char unit = amount.charAt(amount.length() - 1);
                calendar.add(unit == 'd' ? Calendar.DAY_OF_MONTH : unit == 'h' ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, number);
                if (at >= 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(at + 1, at + 3)));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(value.substring(at + 4, at + 6)));
                    calendar.set(Calendar.SECOND, 0);
                }
                entry.setValue(formatDate(calendar.getTimeInMillis()));
            }
        }
    }

    // ---- change numbers and ids

    public long changeNumber() {
        return _changeNumber;
    }

    /** Marks a record as changed now by the given user. */
    public void touch(El record, int userId) {
        record.set("_v", ++_changeNumber);
        record.set("_by", userId);
    }

    public long version(El record) {
        String value = record.get("_v");
        return value == null ? 0 : Long.parseLong(value);
    }

    public static boolean deleted(El record) {
        return record.getBool("_del");
    }

    /** Marks a work order as changed by the user, for later answers and for other users' polls. */
    public void touchWorkOrder(El workOrder, int userId) {
        touch(workOrder, userId);
        workOrderChanges.add(new long[] {_changeNumber, workOrder.getInt("id", 0), userId});
    }

    public int newId() {
        return ++_nextId;
    }

    public String newWorkOrderNumber() {
        return String.valueOf(_nextWorkOrderNumber++);
    }

    // ---- look-ups

    public El user(String login) {
        for (El user : users) {
            if (user.get("u", "").equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    public El userById(int id) {
        for (El user : users) {
            if (user.getInt("id", -1) == id) {
                return user;
            }
        }
        return null;
    }

    public String employeeName(int id) {
        El employee = employees.get(id);
        return employee == null ? "" : employee.get("d", "");
    }

    public El staticRow(String type, int id) {
        for (El row : staticData.getOrDefault(type, new ArrayList<>())) {
            if (row.getInt("id", -1) == id && !deleted(row)) {
                return row;
            }
        }
        return null;
    }

    public String staticName(String type, int id) {
        El row = staticRow(type, id);
        return row == null ? "" : row.get("d", "");
    }

    public El team(int id) {
        for (El team : teams) {
            if (team.getInt("id", -1) == id) {
                return team;
            }
        }
        return null;
    }

    public El site(int siteId) {
        for (El customer : customers.values()) {
            for (El site : customer.all("site")) {
                if (site.getInt("id", -1) == siteId) {
                    return site;
                }
            }
        }
        return null;
    }

    public El customerOfSite(int siteId) {
        for (El customer : customers.values()) {
            for (El site : customer.all("site")) {
                if (site.getInt("id", -1) == siteId) {
                    return customer;
                }
            }
        }
        return null;
    }

    public El contact(int contactId) {
        for (El customer : customers.values()) {
            for (El contact : customer.all("contact")) {
                if (contact.getInt("id", -1) == contactId) {
                    return contact;
                }
            }
        }
        return null;
    }

    public El equipment(int equipmentId) {
        for (El customer : customers.values()) {
            for (El equipment : customer.all("equipment")) {
                if (equipment.getInt("id", -1) == equipmentId) {
                    return equipment;
                }
            }
        }
        return null;
    }

    public El model(int modelId) {
        for (El model : models) {
            if (model.getInt("id", -1) == modelId) {
                return model;
            }
        }
        return null;
    }

    public El priceItem(int id) {
        for (El item : priceList) {
            if (item.getInt("id", -1) == id) {
                return item;
            }
            for (El content : item.all("f")) {
                if (content.getInt("id", -1) == id) {
                    return content;
                }
            }
        }
        return null;
    }

    /** The live (not deleted) children of a work order with the given tag. */
    public static List<El> live(El parent, String tag) {
        List<El> result = new ArrayList<>();
        for (El child : parent.all(tag)) {
            if (!deleted(child)) {
                result.add(child);
            }
        }
        return result;
    }

    public static El findChild(El parent, String tag, String idAttribute, int id) {
        for (El child : parent.all(tag)) {
            if (child.getInt(idAttribute, Integer.MIN_VALUE) == id) {
                return child;
            }
        }
        return null;
    }

    /** The primary assignee's employee id, or 0. */
    public static int primaryAssignee(El workOrder) {
        for (El employee : live(workOrder, "e")) {
            if (employee.getBool("p")) {
                return employee.getInt("xe", 0);
            }
        }
        return 0;
    }

    public static boolean isAssigned(El workOrder, int employeeId) {
        return findLiveAssignee(workOrder, employeeId) != null;
    }

    public static El findLiveAssignee(El workOrder, int employeeId) {
        for (El employee : live(workOrder, "e")) {
            if (employee.getInt("xe", 0) == employeeId) {
                return employee;
            }
        }
        return null;
    }

    public Set<Integer> workOrdersOf(int employeeId) {
        Set<Integer> result = new HashSet<>();
        for (El workOrder : workOrders.values()) {
            if (!deleted(workOrder) && isAssigned(workOrder, employeeId)) {
                result.add(workOrder.getInt("id", 0));
            }
        }
        return result;
    }

    public void addAlert(int employeeId, El alert) {
        alerts.computeIfAbsent(employeeId, key -> new ArrayList<>()).add(alert);
    }

    // ---- dates: MMddyyHHmmss in the server's time zone; "s"-prefixed values are server times too

    public static String formatDate(long millis) {
        return new SimpleDateFormat("MMddyyHHmmss", Locale.US).format(new Date(millis));
    }

    public static long parseDate(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        String plain = value.startsWith("s") ? value.substring(1) : value;
        try {
            return new SimpleDateFormat("MMddyyHHmmss", Locale.US).parse(plain).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
