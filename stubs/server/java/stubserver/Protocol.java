// Part of the stand-in that replaces the company server (stubs/server): the request handlers of the XML service.
package stubserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One handler per request tag. Every answer is computed from State and the request; every update
 * changes State, so later answers and other users' polls show it.
 */
public class Protocol {
    private static final int PAGE_SIZE = 30;
    private static final int NOTE_PREVIEW_LENGTH = 120;
    private static final int NOTE_CHUNK_SIZE = 65536;

    /** What a logged-in device has been told, for "changes only" answers and de-duplication. */
    public static class Device {
        final Map<String, Long> synced = new HashMap<>();
        final Set<Integer> listedWorkOrders = new HashSet<>();
        long polledUpTo;
        final Map<String, Integer> lastSequence = new HashMap<>();
        final Map<String, Answer> lastAnswer = new HashMap<>();
        final Map<String, Map<Integer, byte[]>> chunks = new HashMap<>();
    }

    public static class Session {
        El user;
        Device device;
        El answer;

        int userId() {
            return user.getInt("id", 0);
        }
    }

    public static class Answer {
        final El xml;
        final byte[] binary;

        Answer(El xml, byte[] binary) {
            this.xml = xml;
            this.binary = binary;
        }
    }

    private final State _state;
    private final File _outbox;
    private final Map<String, Device> _devices = new HashMap<>();
    private String _baseUrl;
    private int _nextDeviceNumber = 1;

    public Protocol(State state, File outbox) {
        _state = state;
        _outbox = outbox;
    }

    State state() {
        return _state;
    }

    void setBaseUrl(String baseUrl) {
        _baseUrl = baseUrl;
    }

    // ---- discovery

    synchronized String discovery(String company) {
        if (company.equalsIgnoreCase(_state.company.get("name"))) {
            return "{\"Data\":{\"Domain\":\"" + _baseUrl + "\",\"Name\":\"" + json(_state.company.get("fmn", ""))
                    + "\",\"JCServiceUrl\":\"" + _baseUrl + "/JCService/Secured.aspx\",\"CorpUrl\":\"\",\"CNServiceUrl\":\"\"},"
                    + "\"Code\":200,\"Message\":\"OK\",\"Pagination\":null}";
        }
        // No Data: the app shows "Failed to get farm api link".
        return "{\"Data\":null,\"Code\":404,\"Message\":\"Unknown company " + json(company) + "\",\"Pagination\":null}";
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ---- login

    synchronized Session login(El request) {
        Session session = new Session();
        El answer = new El("l");
        session.answer = answer;
        if (!request.get("c", "").trim().equalsIgnoreCase(_state.company.get("name"))) {
            answer.set("xs", 403).set("xlr", 5);
            return session;
        }
        El user = _state.user(request.get("u", "").trim());
        if (user == null || !user.get("password", "").equals(request.get("p", ""))) {
            answer.set("xs", 403).set("xlr", 2);
            return session;
        }
        if (!user.getBool("mobile")) {
            answer.set("xs", 401);
            return session;
        }
        String deviceId = request.has("d") ? request.get("d") : "device-" + user.get("id") + "-" + _nextDeviceNumber++;
        Device device = _devices.computeIfAbsent(user.get("id") + "/" + deviceId, key -> new Device());
        if (request.getBool("h")) {
            // A login from the login screen may follow a reset of the app's database, which
            // restarts the sequence counters.
            device.lastSequence.clear();
            device.lastAnswer.clear();
        }
        device.polledUpTo = _state.changeNumber();
        session.user = user;
        session.device = device;
        El company = _state.company;
        answer.set("xs", 200).set("id", user.get("id")).set("db", company.get("db")).set("ma", user.get("ma"))
                .set("d", deviceId).set("up", user.get("up")).set("n", _state.employeeName(user.getInt("id", 0)))
                .set("dbt", company.get("dbt", "")).set("fmn", company.get("fmn", "")).set("fm", company.get("fm", ""))
                .set("sc", company.get("sc", "0")).set("b", company.get("b")).set("pi", company.get("pi", "60"))
                .set("p", user.get("cc", "0"));
        return session;
    }

    // ---- dispatch, batches and sequence numbers

    synchronized Answer handle(Session session, El request, byte[] binary) {
        _state.reloadStaticDataIfChanged();
        String sequenceKey = request.has("z0") ? "z0" : request.has("z1") ? "z1" : null;
        int sequenceNumber = sequenceKey == null ? 0 : request.getInt(sequenceKey, 0);
        Device device = session.device;
        if (sequenceKey != null && Integer.valueOf(sequenceNumber).equals(device.lastSequence.get(sequenceKey))) {
            // The same number again is a retry of a request already carried out: answer it again.
            return device.lastAnswer.get(sequenceKey);
        }
        Answer answer;
        if ("b".equals(request.name)) {
            El batch = new El("b").set("xs", 200);
            for (El child : request.children) {
                batch.add(single(session, child, null).xml);
            }
            answer = new Answer(batch, null);
        } else {
            answer = single(session, request, binary);
        }
        if (sequenceKey != null) {
            device.lastSequence.put(sequenceKey, sequenceNumber);
            device.lastAnswer.put(sequenceKey, answer);
        }
        return answer;
    }

    private Answer single(Session session, El request, byte[] binary) {
        try {
            if ("nf".equals(request.name)) {
                return noteContent(request, binary != null);
            }
            El answer = answer(session, request, binary);
            if (!answer.attrs.containsKey("xs")) {
                El withCode = new El(answer.name).set("xs", 200);
                withCode.attrs.putAll(answer.attrs);
                withCode.children.addAll(answer.children);
                withCode.text = answer.text;
                answer = withCode;
            }
            return new Answer(answer, null);
        } catch (Failure failure) {
            El answer = new El(request.name).set("xs", failure.code);
            if (failure.detail != null) {
                answer.set("xsc", failure.detail);
            }
            if (failure instanceof TimeCardFailure) {
                answer.set("sid", ((TimeCardFailure) failure)._state[0]).set("bid", ((TimeCardFailure) failure)._state[1]);
            }
            return new Answer(answer, null);
        } catch (RuntimeException e) {
            // A request the handlers could not carry out is a server error for the app.
            e.printStackTrace();
            return new Answer(new El(request.name).set("xs", 500), null);
        }
    }

    /** An error answer: xs code and optional xsc detail. */
    static class Failure extends RuntimeException {
        final int code;
        final String detail;

        Failure(int code, String detail) {
            super(code + " " + detail);
            this.code = code;
            this.detail = detail;
        }
    }

    private El answer(Session session, El request, byte[] binary) {
        switch (request.name) {
            case "ts": return timeSync(request);
            case "sr": return ratingSettings();
            case "poll": return poll(session);
            case "ds": return staticData(session, request);
            case "wl": return workOrderList(session, request);
            case "w": return workOrderDetails(session, request);
            case "dc": return cleanup(session, request);
            case "wa": return action(session, request);
            case "ws": return secondaryAction(session, request);
            case "uwm": return updateWorkOrder(session, request);
            case "i": return childUpdate(session, request, "i");
            case "n": return childUpdate(session, request, "n");
            case "cf": return childUpdate(session, request, "cf");
            case "c": return childUpdate(session, request, "c");
            case "ug": return childUpdate(session, request, "g");
            case "wn": return createWorkOrder(session, request);
            case "uc": return chunk(session, request, binary);
            case "g": return gpsFix(session, request);
            case "ueq": return newEquipment(session, request);
            case "ai": return equipmentAttribute(session, request);
            case "wdu": return documentUpload(session, request);
            case "es": return sendMail(session, request);
            case "eo": return mailDefaults(request);
            case "tc":
            case "tr": return timeCard(session, request);
            case "ut": return timeRecord(session, request);
            case "tp": return timeCardPeriod(session, request);
            case "owl": return onlineWorkOrders(session, request);
            case "sh": return history(request);
            case "tw": return teamWork(session, request);
            case "tl": return teamList(request);
            case "pl": return dispatchCenterList(request);
            case "el": return employeeList(request);
            case "av": return assignmentValidation(request);
            case "cl": return customerList(request);
            case "cll": return customerLocations(request);
            case "ccl": return customerContacts(request);
            case "al": return serviceCategories(request);
            case "tsl": return serviceList(request);
            case "cml": return communityList(request);
            case "ml": return modelList(request);
            case "cn": return createCustomer(session, request);
            case "cd": return customerDetails(request);
            case "ed": return employeeDetails(request);
            case "eq": return equipmentList(request);
            case "aa": return equipmentAttributes(request);
            case "fl": return priceListItems(request);
            case "fg": return priceListGroup(request);
            case "wdl": return documentList(request);
            case "pd": return paymentDetails(request);
            case "upd": return uploadPayment(session, request);
            default: throw new Failure(501, null);
        }
    }

    // ---- session infrastructure

    private El timeSync(El request) {
        long received = System.currentTimeMillis();
        return new El("ts").set("t1", State.formatDate(received)).set("t2", State.formatDate(System.currentTimeMillis()));
    }

    private El ratingSettings() {
        El answer = new El("sr");
        El settings = answer.add(new El("a"));
        El rating = _state.rating;
        settings.set("w", rating.get("w", "5")).set("l", rating.get("l", "3")).set("c", rating.get("c", "7"));
        settings.add(new El("p").set("n", "android").set("o", rating.get("o", "0")).set("e", rating.get("e", "")));
        return answer;
    }

    private El poll(Session session) {
        int userId = session.userId();
        Device device = session.device;
        long since = device.polledUpTo;
        El answer = new El("poll").set("xe", userId).set("db", _state.company.get("db"));
        El updates = new El("p");
        Set<Integer> mine = _state.workOrdersOf(userId);
        Set<Integer> changed = new LinkedHashSet<>();
        for (long[] change : _state.workOrderChanges) {
            int workOrderId = (int) change[1];
            if (change[0] > since && change[2] != userId
                    && (mine.contains(workOrderId) || device.listedWorkOrders.contains(workOrderId))) {
                changed.add(workOrderId);
            }
        }
        if (!mine.equals(device.listedWorkOrders)) {
            updates.add(new El("pwl"));
        }
        if (!changed.isEmpty()) {
            updates.add(new El("pw").set("id", join(changed)));
        }
        StringBuilder types = new StringBuilder();
        for (Map.Entry<String, List<El>> type : _state.staticData.entrySet()) {
            for (El row : type.getValue()) {
                if (_state.version(row) > since) {
                    types.append(type.getKey());
                    break;
                }
            }
        }
        for (El employee : _state.employees.values()) {
            if (_state.version(employee) > since) {
                types.append('d');
                break;
            }
        }
        if (types.length() > 0) {
            updates.add(new El("ps").set("c", types));
        }
        if (!updates.children.isEmpty()) {
            answer.add(updates);
        }
        List<El> alerts = _state.alerts.remove(userId);
        if (alerts != null) {
            answer.children.addAll(alerts);
        }
        device.polledUpTo = _state.changeNumber();
        return answer;
    }

    private El cleanup(Session session, El request) {
        if ("w".equals(request.get("t"))) {
            session.device.synced.remove("w:" + request.get("id"));
        } else {
            session.device.synced.remove("wl");
            session.device.listedWorkOrders.clear();
        }
        return new El("dc");
    }

    private El chunk(Session session, El request, byte[] binary) {
        String sequence = request.get("sid", "");
        Map<Integer, byte[]> chunks = session.device.chunks.get(sequence);
        if (request.getBool("r") || chunks == null) {
            chunks = new HashMap<>();
            session.device.chunks.put(sequence, chunks);
        }
        chunks.put(request.getInt("n", chunks.size() + 1), binary == null ? new byte[0] : binary);
        return new El("uc");
    }

    /** Joins the uploaded chunks of a sequence; they must be exactly 1..count. */
    private byte[] assemble(Session session, String sequence, int count) {
        Map<Integer, byte[]> chunks = session.device.chunks.remove(sequence);
        if (chunks == null || chunks.size() != count) {
            throw new Failure(400, null);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int index = 1; index <= count; index++) {
            byte[] chunk = chunks.get(index);
            if (chunk == null) {
                throw new Failure(400, null);
            }
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    private El gpsFix(Session session, El request) {
        El fix = request.wire();
        fix.set("_user", session.userId()).set("_received", State.formatDate(System.currentTimeMillis()));
        _state.gpsFixes.add(fix);
        return new El("g");
    }

    // ---- static data

    private El staticData(Session session, El request) {
        String type = request.get("id", "");
        boolean full = !"c".equals(request.get("rm"));
        String key = "ds:" + type;
        long since = full ? -1 : session.device.synced.getOrDefault(key, -1L);
        El answer = new El("ds").set("xs", 200).set("rm", full ? "f" : "c");
        List<El> rows;
        if ("d".equals(type)) {
            rows = new ArrayList<>();
            for (El employee : _state.employees.values()) {
                El row = new El("d").set("id", employee.get("id")).set("d", employee.get("d")).set("xcl", employee.get("xcl", "0"));
                row.set("_v", employee.get("_v"));
                rows.add(row);
            }
        } else if (_state.staticData.containsKey(type)) {
            rows = _state.staticData.get(type);
        } else {
            throw new Failure(400, null);
        }
        for (El row : rows) {
            if (_state.version(row) <= since) {
                continue;
            }
            if (State.deleted(row)) {
                if (!full) {
                    answer.add(new El(type).set("id", row.get("id")).set("rs", "d"));
                }
                continue;
            }
            answer.add(row.wireAs(type));
        }
        session.device.synced.put(key, _state.changeNumber());
        return answer;
    }

    // ---- work orders

    /** The header of a work order as the given user sees it (its "xo" and invoice totals). */
    private El header(El workOrder, String tag, int userId) {
        El header = workOrder.wireAs(tag);
        El assignee = State.findLiveAssignee(workOrder, userId);
        header.set("xo", assignee == null ? -1 : assignee.getBool("p") ? 0 : assignee.getInt("s", 2));
        if (workOrder.getInt("is", 0) != 0) {
            header.set("io", invoiceTotals(workOrder));
        }
        return header;
    }

    /** The invoice total ("io"), a plain decimal: labour quantities are minutes at an hourly rate. */
    private String invoiceTotals(El workOrder) {
        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal discountable = BigDecimal.ZERO;
        BigDecimal taxableDiscountable = BigDecimal.ZERO;
        BigDecimal taxable = BigDecimal.ZERO;
        for (El item : State.live(workOrder, "c")) {
            BigDecimal amount = decimal(item.get("q")).multiply(decimal(item.get("r")));
            if (item.getInt("t", 0) == 1) {
                amount = amount.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
            }
            subtotal = subtotal.add(amount);
            if (item.getBool("is")) {
                discountable = discountable.add(amount);
            }
            if (item.getBool("i")) {
                taxable = taxable.add(amount);
                if (item.getBool("is")) {
                    taxableDiscountable = taxableDiscountable.add(amount);
                }
            }
        }
        BigDecimal discount = decimal(workOrder.get("ii"));
        if (workOrder.getBool("iy")) {
            // Percentage discount of the discountable items.
            discount = discountable.multiply(discount).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        }
        discount = discount.setScale(2, RoundingMode.HALF_UP);
        BigDecimal taxBase = workOrder.getBool("if") && discountable.signum() != 0
                ? taxable.subtract(taxableDiscountable.multiply(discount).divide(discountable, 10, RoundingMode.HALF_UP)) : taxable;
        BigDecimal tax = taxBase.setScale(2, RoundingMode.HALF_UP).multiply(decimal(workOrder.get("it")))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return subtotal.setScale(2, RoundingMode.HALF_UP).add(tax).subtract(discount).toPlainString();
    }

    private static BigDecimal decimal(String value) {
        try {
            return value == null || value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private El workOrder(int id) {
        El workOrder = _state.workOrders.get(id);
        if (workOrder == null || State.deleted(workOrder)) {
            throw new Failure(404, null);
        }
        return workOrder;
    }

    private El workOrderList(Session session, El request) {
        int userId = session.userId();
        Device device = session.device;
        boolean full = !"c".equals(request.get("rm"));
        long since = full ? -1 : device.synced.getOrDefault("wl", -1L);
        El answer = new El("wl").set("xs", 200).set("rm", full ? "f" : "c");
        Set<Integer> mine = _state.workOrdersOf(userId);
        for (El workOrder : _state.workOrders.values()) {
            int id = workOrder.getInt("id", 0);
            if (mine.contains(id)) {
                if (full || _state.version(workOrder) > since || !device.listedWorkOrders.contains(id)) {
                    answer.add(header(workOrder, "w", userId));
                }
            } else if (!full && device.listedWorkOrders.contains(id)) {
                // No longer in this user's work: the app marks it deleted.
                answer.add(header(workOrder, "w", userId)).set("rs", "d");
            }
        }
        device.listedWorkOrders.clear();
        device.listedWorkOrders.addAll(mine);
        device.synced.put("wl", _state.changeNumber());
        return answer;
    }

    private El workOrderDetails(Session session, El request) {
        int id = request.getInt("id", 0);
        El workOrder = _state.workOrders.get(id);
        if (workOrder == null) {
            throw new Failure(404, null);
        }
        boolean full = !"c".equals(request.get("rm"));
        String key = "w:" + id;
        long since = full ? -1 : session.device.synced.getOrDefault(key, -1L);
        El answer = header(workOrder, "w", session.userId());
        answer.attrs.remove("xs");
        El result = new El("w").set("xs", 200);
        result.attrs.putAll(answer.attrs);
        result.set("rm", full ? "f" : "c");
        if (State.deleted(workOrder)) {
            result.set("rs", "d");
        }
        for (El child : workOrder.children) {
            if (!isWireChild(child) || _state.version(child) <= since) {
                continue;
            }
            if (State.deleted(child)) {
                if (!full) {
                    El gone = child.wire();
                    gone.set("rs", "d");
                    result.add(gone);
                }
                continue;
            }
            result.add(wireChild(child));
        }
        session.device.synced.put(key, _state.changeNumber());
        return result;
    }

    private static boolean isWireChild(El child) {
        switch (child.name) {
            case "e": case "i": case "n": case "g": case "c": case "cf": return true;
            default: return false;
        }
    }

    private El wireChild(El child) {
        El wire = child.wire();
        if ("n".equals(child.name) && "T".equals(child.get("m", "T"))) {
            String text = child.get("_full", child.get("n", ""));
            wire.set("n", text.length() > NOTE_PREVIEW_LENGTH ? text.substring(0, NOTE_PREVIEW_LENGTH) : text);
            wire.set("l", text.length() > NOTE_PREVIEW_LENGTH ? 1 : 0);
        }
        return wire;
    }

    /**
     * A concurrency id is stale when the record changed since the sender read it, by someone
     * else (the sender's own queued changes carry the id they read before their earlier change).
     */
    private void checkConcurrency(El record, El request, int userId) {
        if (!request.has("cid")) {
            return;
        }
        int sent = request.getInt("cid", 0);
        int current = record.getInt("cid", 0);
        if (sent != current && record.getInt("_by", 0) != userId) {
            throw new Failure(409, null);
        }
    }

    private int bumpConcurrency(El record) {
        int next = record.getInt("cid", 0) + 1;
        record.set("cid", next);
        return next;
    }

    private El action(Session session, El request) {
        int userId = session.userId();
        El workOrder = workOrder(request.getInt("id", 0));
        checkConcurrency(workOrder, request, userId);
        String code = request.get("t", "");
        int status = workOrder.getInt("s", 6);
        switch (code) {
            case "p":
                pickup(workOrder, userId, request.getInt("xeo", 0));
                status = 1;
                break;
            case "s": status = 8; break;
            case "u": status = 2; break;
            case "e": status = 4; break;
            case "c":
                El workflow = _state.staticRow("w", 1);
                if (workflow != null && workflow.getInt("r", 0) != 0 && request.getInt("r2", 0) == 0) {
                    throw new Failure(500, "811");
                }
                status = 9;
                workOrder.set("_xrc", request.get("r2", "0"));
                if (workOrder.getInt("is", 0) != 0) {
                    workOrder.set("ie", State.formatDate(System.currentTimeMillis()));
                }
                break;
            case "h":
                status = 7;
                workOrder.set("_xr", request.get("r", "0"));
                break;
            case "n":
                status = 3;
                workOrder.set("_xr", request.get("r", "0")).set("i", 0);
                int cancelled = invoiceStatusOfState(5);
                int invoiceState = invoiceState(workOrder.getInt("is", 0));
                if (workOrder.getInt("is", 0) != 0 && (invoiceState == 1 || invoiceState == 2) && cancelled != 0) {
                    workOrder.set("is", cancelled);
                }
                break;
            case "a":
                workOrder.set("xf", request.get("r", "0"));
                break;
            case "r":
                status = 6;
                if (invoiceState(workOrder.getInt("is", 0)) == 3 && invoiceStatusOfState(2) != 0) {
                    workOrder.set("is", invoiceStatusOfState(2));
                }
                break;
            case "t":
                status = State.primaryAssignee(workOrder) != 0 ? 1 : 6;
                break;
            default:
                throw new Failure(400, null);
        }
        if (status == 1 || status == 8 || status == 4 || status == 2) {
            El assignee = State.findLiveAssignee(workOrder, userId);
            if (assignee != null && !assignee.getBool("p")) {
                assignee.set("s", status == 8 ? 8 : status == 4 ? 4 : 2);
            }
        }
        workOrder.set("s", status);
        workOrder.set("_ad", request.has("d") ? State.formatDate(State.parseDate(request.get("d"))) : State.formatDate(System.currentTimeMillis()));
        El answer = new El("wa").set("xs", 200).set("id", workOrder.get("id"));
        El note = request.child("n");
        if (note != null) {
            note.set("pid", workOrder.get("id"));
            El noteAnswer = applyChild(session, workOrder, note, "n", "n");
            answer.add(new El("n").set("id", noteAnswer.get("id")).set("cid", noteAnswer.get("cid", "0")));
        }
        answer.set("cid", bumpConcurrency(workOrder));
        _state.touchWorkOrder(workOrder, userId);
        return answer;
    }

    private void pickup(El workOrder, int userId, int previousPrimary) {
        El assignee = State.findLiveAssignee(workOrder, userId);
        int primary = State.primaryAssignee(workOrder);
        if (primary != 0 && primary != userId) {
            El old = State.findLiveAssignee(workOrder, primary);
            old.set("p", 0).set("s", 2);
            _state.touch(old, userId);
        }
        if (assignee == null) {
            assignee = workOrder.add(new El("e").set("xe", userId).set("d", _state.employeeName(userId)));
        }
        assignee.set("p", 1).set("s", 0).set("cid", assignee.getInt("cid", 0) + 1);
        _state.touch(assignee, userId);
    }

    private int invoiceState(int invoiceStatusId) {
        El row = _state.staticRow("n", invoiceStatusId);
        return row == null ? 0 : row.getInt("s", 0);
    }

    private int invoiceStatusOfState(int invoiceState) {
        for (El row : _state.staticData.getOrDefault("n", new ArrayList<>())) {
            if (!State.deleted(row) && row.getInt("s", 0) == invoiceState) {
                return row.getInt("id", 0);
            }
        }
        return 0;
    }

    private El secondaryAction(Session session, El request) {
        int userId = session.userId();
        El workOrder = workOrder(request.getInt("id", 0));
        El assignee = State.findLiveAssignee(workOrder, userId);
        if (assignee == null || assignee.getBool("p")) {
            throw new Failure(400, null);
        }
        String code = request.get("t", "");
        assignee.set("s", "e".equals(code) ? 4 : "s".equals(code) ? 8 : 2);
        _state.touch(assignee, userId);
        _state.touchWorkOrder(workOrder, userId);
        return new El("ws");
    }

    private El updateWorkOrder(Session session, El request) {
        int userId = session.userId();
        El workOrder = workOrder(request.getInt("id", 0));
        checkConcurrency(workOrder, request, userId);
        if (request.has("xt") && request.getInt("xt", 0) != 0) {
            for (El change : request.all("e")) {
                El employee = _state.employees.get(change.getInt("xe", 0));
                if (!"d".equals(change.get("rs")) && (employee == null
                        || !("," + employee.get("teams", employee.get("xt", "")) + ",").contains("," + request.get("xt") + ","))) {
                    // The assignee is not a member of the chosen team.
                    throw new Failure(500, "10810");
                }
            }
        }
        for (String key : new String[] {"dd", "de", "ie"}) {
            if (request.attrs.containsKey(key)) {
                String value = request.get(key);
                workOrder.set(key, value.isEmpty() ? "" : State.formatDate(State.parseDate(value)));
            }
        }
        if (request.attrs.containsKey("xq")) {
            int equipmentId = request.getInt("xq", 0);
            El equipment = _state.equipment(equipmentId);
            workOrder.set("xq", equipmentId).set("q", equipment == null ? "" : equipment.get("d", ""));
        }
        for (String key : new String[] {"it", "if", "xz", "ir", "ii", "iy", "xcl"}) {
            if (request.attrs.containsKey(key)) {
                workOrder.set(key, request.get(key));
            }
        }
        if (request.attrs.containsKey("is")) {
            workOrder.set("is", request.get("is"));
            workOrder.set("i", request.get("i", workOrder.get("i", "0")));
        } else if (request.attrs.containsKey("i")) {
            boolean invoiceable = request.getBool("i");
            workOrder.set("i", invoiceable ? 1 : 0);
            if (invoiceable && invoiceState(workOrder.getInt("is", 0)) != 1 && invoiceState(workOrder.getInt("is", 0)) != 2) {
                workOrder.set("is", invoiceStatusOfState(1));
                workOrder.set("ie", State.formatDate(System.currentTimeMillis()));
            } else if (!invoiceable && invoiceStatusOfState(5) != 0 && workOrder.getInt("is", 0) != 0) {
                workOrder.set("is", invoiceStatusOfState(5));
            }
        }
        if (request.has("xt") && request.getInt("xt", 0) != 0) {
            workOrder.set("_xt", request.get("xt"));
        }
        for (El change : request.all("e")) {
            assignmentChange(session, workOrder, change);
        }
        El answer = new El("uwm").set("cid", bumpConcurrency(workOrder));
        _state.touchWorkOrder(workOrder, userId);
        return answer;
    }

    private void assignmentChange(Session session, El workOrder, El change) {
        int userId = session.userId();
        int employeeId = change.getInt("xe", 0);
        String operation = change.get("rs", "i");
        El assignee = State.findLiveAssignee(workOrder, employeeId);
        if ("d".equals(operation)) {
            if (assignee != null) {
                assignee.set("_del", 1);
                _state.touch(assignee, userId);
            }
            return;
        }
        if (change.getBool("p")) {
            int primary = State.primaryAssignee(workOrder);
            if (primary != 0 && primary != employeeId) {
                El old = State.findLiveAssignee(workOrder, primary);
                old.set("p", 0).set("s", 2);
                _state.touch(old, userId);
            }
        }
        boolean added = assignee == null;
        if (added) {
            assignee = workOrder.add(new El("e").set("xe", employeeId).set("d", _state.employeeName(employeeId)).set("cid", 1));
        }
        assignee.set("p", change.getBool("p") ? 1 : 0).set("s", change.getBool("p") ? 0 : assignee.getInt("s", 2));
        _state.touch(assignee, userId);
        if (added && employeeId != userId) {
            alert(employeeId, workOrder, "Work order " + workOrder.get("n") + " was assigned to you by "
                    + _state.employeeName(userId));
        }
    }

    private void alert(int employeeId, El workOrder, String text) {
        El alert = new El("alert").set("xw", workOrder.get("id")).set("n", workOrder.get("ia", workOrder.get("n", "")))
                .set("a", 1).set("xat", 1);
        alert.text = text;
        _state.addAlert(employeeId, alert);
    }

    // ---- work-order children (i, n, cf, c, ug)

    private El childUpdate(Session session, El request, String childTag) {
        El workOrder = workOrder(request.getInt("pid", 0));
        El answer = applyChild(session, workOrder, request, request.name, childTag);
        _state.touchWorkOrder(workOrder, session.userId());
        return answer;
    }

    private El applyChild(Session session, El workOrder, El request, String answerTag, String childTag) {
        int userId = session.userId();
        String operation = request.get("rs", "i");
        El answer = new El(answerTag).set("xs", 200);
        El child;
        boolean insert = "i".equals(operation);
        if (insert) {
            // Added to the work order only once it has been filled in without failure.
            child = new El(childTag).set("id", _state.newId()).set("cid", 0);
        } else {
            child = State.findChild(workOrder, childTag, "id", request.getInt("id", 0));
            if (child == null || State.deleted(child)) {
                throw new Failure(404, null);
            }
            checkConcurrency(child, request, userId);
        }
        if ("d".equals(operation)) {
            child.set("_del", 1);
            _state.touch(child, userId);
            if ("g".equals(childTag)) {
                deleteGroupContents(workOrder, child, userId);
            }
            return answer.set("id", child.get("id"));
        }
        switch (childTag) {
            case "i": applyItem(workOrder, child, request); break;
            case "n": applyNote(session, child, request); break;
            case "cf": child.set("xa", request.get("xa")).set("xd", request.get("xd")).set("v", request.get("v", "")); break;
            case "c": applyInvoiceItem(workOrder, child, request, userId); break;
            case "g": applyInvoiceGroup(workOrder, child, request, answer, operation, userId); break;
            default: throw new Failure(501, null);
        }
        if (insert) {
            workOrder.add(child);
        }
        answer.set("id", child.get("id")).set("cid", bumpConcurrency(child));
        _state.touch(child, userId);
        if ("i".equals(childTag)) {
            answer.set("pcid", bumpConcurrency(workOrder)).set("d", workOrder.get("d", ""));
        }
        if ("n".equals(childTag) && !"T".equals(child.get("m", "T"))) {
            answer.set("n", child.get("n", ""));
        }
        if ("c".equals(childTag) || "g".equals(childTag)) {
            answer.set("s", child.get("s"));
        }
        return answer;
    }

    private void applyItem(El workOrder, El item, El request) {
        for (String key : new String[] {"xa", "xt", "xm", "c", "xd", "g", "f"}) {
            if (request.attrs.containsKey(key)) {
                item.set(key, request.get(key));
            }
        }
        El equipment = _state.equipment(item.getInt("xa", 0));
        if (equipment != null) {
            item.set("a", equipment.get("d"));
        }
        for (El category : _state.serviceCategories) {
            // A new work order's item names the service category that the wizard chose.
            if (equipment == null && category.getInt("id", -1) == item.getInt("xa", 0)) {
                item.set("a", category.get("d"));
            }
        }
        for (El service : _state.services) {
            if (service.getInt("id", -1) == item.getInt("xt", 0)) {
                item.set("t", service.get("d"));
            }
        }
        for (String key : new String[] {"xa", "xm", "xt", "xd", "g"}) {
            if (!item.has(key)) {
                item.set(key, 0);
            }
        }
        if (item.getInt("xd", 0) == 0) {
            // A new item starts with the first disposition that is neither completed nor cancelled.
            for (El disposition : _state.staticData.getOrDefault("i", new ArrayList<>())) {
                if (!State.deleted(disposition) && disposition.getInt("c", 0) == 0 && item.getInt("xd", 0) == 0) {
                    item.set("xd", disposition.get("id"));
                }
            }
        }
    }

    private void applyNote(Session session, El note, El request) {
        String media = request.get("mt", note.get("m", "T"));
        note.set("d", request.has("d") ? State.formatDate(State.parseDate(request.get("d"))) : State.formatDate(System.currentTimeMillis()));
        note.set("b", _state.employeeName(session.userId()));
        note.set("m", media).set("t", request.get("t", note.get("t", "R")));
        String text = request.get("n", "");
        if ("T".equals(media)) {
            note.set("_full", text).set("n", text);
        } else {
            if (request.has("sid")) {
                byte[] content = assemble(session, request.get("sid"), request.getInt("ssz", -1));
                _state.binaries.put(note.getInt("id", 0), content);
                note.set("_mime", request.get("m", "image/jpeg"));
            } else if (!_state.binaries.containsKey(note.getInt("id", 0))) {
                throw new Failure(400, null);
            }
            note.set("n", text.isEmpty() ? "Picture " + note.get("d") : text).set("l", 0);
        }
    }

    private int nextSortValue(El workOrder) {
        int max = 0;
        for (El child : workOrder.children) {
            if ("c".equals(child.name) || "g".equals(child.name)) {
                max = Math.max(max, child.getInt("s", 0));
            }
        }
        return max + 1;
    }

    private void applyInvoiceItem(El workOrder, El item, El request, int userId) {
        for (String key : new String[] {"t", "xf", "d", "q", "r", "i", "is", "xx", "o", "e"}) {
            if (request.attrs.containsKey(key)) {
                item.set(key, request.get(key));
            }
        }
        int replacedGroup = request.getInt("xg", 0);
        if (replacedGroup > 0) {
            El group = State.findChild(workOrder, "g", "id", replacedGroup);
            if (group != null) {
                group.set("_del", 1);
                _state.touch(group, userId);
                deleteGroupContents(workOrder, group, userId);
            }
        }
        defaultsForInvoiceItem(workOrder, item);
        item.set("xg", 0);
    }

    private void defaultsForInvoiceItem(El workOrder, El item) {
        if (!item.has("s")) {
            item.set("s", nextSortValue(workOrder));
        }
        for (String key : new String[] {"t", "xf", "xx", "xg"}) {
            if (!item.has(key)) {
                item.set(key, 0);
            }
        }
        if (!item.has("f") && item.getInt("xf", 0) != 0) {
            El priceItem = _state.priceItem(item.getInt("xf", 0));
            item.set("f", priceItem == null ? "" : priceItem.get("d", ""));
        }
    }

    private void deleteGroupContents(El workOrder, El group, int userId) {
        for (El item : State.live(workOrder, "c")) {
            if (item.getInt("xg", 0) == group.getInt("id", -1)) {
                item.set("_del", 1);
                _state.touch(item, userId);
            }
        }
    }

    private void applyInvoiceGroup(El workOrder, El group, El request, El answer, String operation, int userId) {
        group.set("xf", request.get("xf", group.get("xf", "0"))).set("d", request.get("d", group.get("d", "")));
        El priceItem = _state.priceItem(group.getInt("xf", 0));
        group.set("f", priceItem == null ? group.get("d") : priceItem.get("d", ""));
        group.set("p", priceItem == null ? group.get("p", "0") : priceItem.get("print", "0"));
        if (!group.has("s")) {
            group.set("s", nextSortValue(workOrder));
        }
        int replacedItem = request.getInt("xi", 0);
        if (replacedItem > 0) {
            El item = State.findChild(workOrder, "c", "id", replacedItem);
            if (item != null) {
                item.set("_del", 1);
                _state.touch(item, userId);
            }
        }
        if ("i".equals(operation) || "r".equals(operation)) {
            if ("r".equals(operation)) {
                deleteGroupContents(workOrder, group, userId);
            }
            for (El content : request.all("c")) {
                El item = workOrder.add(new El("c").set("id", _state.newId()).set("cid", 1));
                for (String key : new String[] {"xf", "d", "q", "r", "i", "is", "xx"}) {
                    item.set(key, content.get(key, "0"));
                }
                El contentPrice = _state.priceItem(item.getInt("xf", 0));
                // The app holds a group's contents as price-list items (category 4), their quantity in units.
                item.set("t", 4);
                item.set("xg", group.get("id")).set("o", 0).set("e", 0).set("s", group.get("s"));
                item.set("f", contentPrice == null ? "" : contentPrice.get("d", ""));
                _state.touch(item, userId);
                answer.add(new El("c").set("id", item.get("id")).set("cid", item.get("cid")));
            }
        }
    }

    // ---- create work order

    private El createWorkOrder(Session session, El request) {
        int userId = session.userId();
        int id = _state.newId();
        // A copy sends "w" (or nothing) for values to be taken from the original work order.
        El original = request.has("xw") ? _state.workOrders.get(request.getInt("xw", 0)) : null;
        if (original != null) {
            String[][] fromOriginal = {{"xsp", "_site"}, {"lid", "lid"}, {"st", "xu"}};
            for (String[] pair : fromOriginal) {
                if (!request.has(pair[0]) || "w".equals(request.get(pair[0])) || "0".equals(request.get(pair[0]))) {
                    request.set(pair[0], original.get(pair[1], "0"));
                }
            }
        }
        El site = _state.site(request.getInt("xsp", 0));
        El customer = _state.customers.get(request.getInt("lid", 0));
        if (customer == null && site != null) {
            customer = _state.customerOfSite(site.getInt("id", 0));
        }
        if (customer == null || (request.getInt("xsp", 0) != 0 && site == null)) {
            // The chosen customer or site no longer exists.
            throw new Failure(500, "822");
        }
        El workOrder = new El("w");
        workOrder.set("id", id).set("cid", 1).set("n", _state.newWorkOrderNumber());
        workOrder.set("p", request.get("p", "3")).set("t", request.get("t", "4")).set("xa", request.get("xa", "1"));
        workOrder.set("xu", request.get("st", "0")).set("lid", customer.get("id")).set("xp", request.get("xp", customer.get("xp", "0")));
        workOrder.set("cs", customer.get("d")).set("ia", site == null ? "" : site.get("d")).set("l", site == null ? "" : site.get("addr", ""));
        workOrder.set("_site", site == null ? "0" : site.get("id"));
        workOrder.set("x", site == null ? "0" : site.get("x", "0")).set("y", site == null ? "0" : site.get("y", "0"));
        workOrder.set("s", 6).set("xf", 0).set("is", 0).set("xcl", 0).set("aw", request.get("aw", "0")).set("du", 60);
        workOrder.set("sd", request.has("sd") ? State.formatDate(State.parseDate(request.get("sd"))) : "");
        // Due by the creation time plus the priority's duration in hours.
        El priority = _state.staticRow("p", workOrder.getInt("p", 0));
        long created = request.has("cd") ? State.parseDate(request.get("cd")) : System.currentTimeMillis();
        workOrder.set("dd", State.formatDate(created + (priority == null ? 24 : priority.getInt("h", 24)) * 3600L * 1000));
        workOrder.set("_cd", State.formatDate(created));
        workOrder.set("c", "US").set("i", request.get("i", "0"));
        workOrder.set("it", request.get("it", site == null ? "0" : site.get("q", "0"))).set("ir", request.get("ir", site == null ? "0" : site.get("r", "0")));
        workOrder.set("xz", request.get("xz", "0")).set("xx", site == null ? "0" : site.get("xx", "0"));
        if (request.getBool("i")) {
            workOrder.set("is", invoiceStatusOfState(1)).set("ie", request.has("ie") ? State.formatDate(State.parseDate(request.get("ie"))) : State.formatDate(System.currentTimeMillis()));
        }
        El contact = _state.contact(request.getInt("xct", 0));
        if (contact == null) {
            for (El candidate : customer.all("contact")) {
                if (contact == null || candidate.getBool("p")) {
                    contact = candidate;
                }
            }
        }
        String contactName = request.get("cn", "");
        workOrder.set("cn", !contactName.isEmpty() ? contactName : contact == null ? "" : contact.get("d"));
        workOrder.set("xct", contact == null ? 0 : contact.get("id"));
        String contactValue = request.get("cp", "");
        if (contactValue.isEmpty() && contact != null) {
            for (El way : contact.all("a")) {
                if (contactValue.isEmpty() || way.getBool("p")) {
                    contactValue = way.get("v", "");
                    workOrder.set("cpf", "2".equals(way.get("id")) ? "e" : "p");
                }
            }
        } else {
            workOrder.set("cpf", contactValue.contains("@") ? "e" : "p");
        }
        workOrder.set("cp", contactValue);
        workOrder.set("q", "").set("xq", 0).set("de", "").set("_xt", request.get("xt", original == null ? firstTeamOf(userId) : original.get("_xt", "0")));
        workOrder.set("_sp", "0");
        StringBuilder description = new StringBuilder();
        for (El item : request.all("i")) {
            El newItem = workOrder.add(new El("i").set("id", _state.newId()).set("cid", 1));
            newItem.set("_xc", item.get("xc"));
            applyItem(workOrder, newItem, item);
            for (El service : _state.services) {
                if (service.getInt("id", -1) == newItem.getInt("xt", 0) && service.has("xsp")) {
                    workOrder.set("_sp", service.get("xsp"));
                }
            }
            if (description.length() > 0) {
                description.append("; ");
            }
            description.append(newItem.get("t", "")).append(item.has("c") && !item.get("c").isEmpty() ? " - " + item.get("c") : "");
            _state.touch(newItem, userId);
        }
        if (description.length() == 0 && original != null) {
            description.append(original.get("d", ""));
        }
        workOrder.set("d", description.toString());
        _state.workOrders.put(id, workOrder);
        for (El assignee : request.all("e")) {
            El change = new El("e").set("xe", assignee.get("xe")).set("p", assignee.get("p", "0")).set("rs", "i");
            assignmentChange(session, workOrder, change);
        }
        _state.touchWorkOrder(workOrder, userId);
        El answer = header(workOrder, "wn", userId);
        for (El child : workOrder.children) {
            El wire = wireChild(child);
            if ("i".equals(child.name) && child.has("_xc")) {
                wire.set("xc", child.get("_xc"));
            }
            answer.add(wire);
        }
        return answer;
    }

    private String firstTeamOf(int employeeId) {
        El employee = _state.employees.get(employeeId);
        return employee == null ? "0" : employee.get("xt", "0");
    }

    // ---- equipment

    private El newEquipment(Session session, El request) {
        int userId = session.userId();
        El workOrder = workOrder(request.getInt("xw", 0));
        El customer = _state.customers.get(workOrder.getInt("lid", 0));
        if (customer == null) {
            throw new Failure(404, null);
        }
        for (El existing : customer.all("equipment")) {
            if (existing.get("d", "").equalsIgnoreCase(request.get("d", "").trim())
                    && existing.get("site", "").equals(workOrder.get("_site", ""))) {
                // An equipment item with this name exists at the site already.
                throw new Failure(500, "10401");
            }
        }
        El model = _state.model(request.getInt("xm", 0));
        El equipment = customer.add(new El("equipment").set("id", _state.newId()).set("xm", request.get("xm", "0"))
                .set("d", request.get("d", "")).set("site", workOrder.get("_site", "0")));
        equipment.set("m", model == null ? "" : model.get("d"));
        for (El attribute : request.all("ai")) {
            equipment.add(new El("ai").set("xa", attribute.get("xa")).set("v", attribute.get("v", "")).set("cid", 1));
        }
        workOrder.set("xq", equipment.get("id")).set("q", equipment.get("d"));
        int cid = bumpConcurrency(workOrder);
        _state.touchWorkOrder(workOrder, userId);
        return new El("ueq").set("id", equipment.get("id")).set("cid", cid);
    }

    private El equipmentAttribute(Session session, El request) {
        El equipment = _state.equipment(request.getInt("pid", 0));
        if (equipment == null) {
            throw new Failure(404, null);
        }
        El attribute = State.findChild(equipment, "ai", "xa", request.getInt("xa", 0));
        if ("d".equals(request.get("rs"))) {
            if (attribute != null) {
                equipment.children.remove(attribute);
            }
            return new El("ai");
        }
        if (attribute == null) {
            attribute = equipment.add(new El("ai").set("xa", request.get("xa")).set("cid", 0));
        } else if (request.has("cid") && request.getInt("cid", 0) != attribute.getInt("cid", 0)
                && attribute.getInt("_by", 0) != session.userId()) {
            throw new Failure(409, null);
        }
        attribute.set("v", request.get("v", "")).set("cid", attribute.getInt("cid", 0) + 1).set("_by", session.userId());
        return new El("ai");
    }

    private El equipmentList(El request) {
        El workOrder = workOrder(request.getInt("xw", 0));
        El answer = new El("eq");
        El customer = _state.customers.get(workOrder.getInt("lid", 0));
        List<El> items = new ArrayList<>();
        if (customer != null) {
            String site = workOrder.get("_site", "0");
            for (El equipment : customer.all("equipment")) {
                if ("0".equals(site) || site.equals(equipment.get("site", site)) ) {
                    if (matches(equipment.get("d"), request.get("d"))) {
                        items.add(new El("a").set("id", equipment.get("id")).set("xm", equipment.get("xm"))
                                .set("d", equipment.get("d")).set("m", modelName(equipment)));
                    }
                }
            }
        }
        return page(answer, items, request);
    }

    private String modelName(El equipment) {
        El model = _state.model(equipment.getInt("xm", 0));
        return model == null ? equipment.get("m", "") : model.get("d", "");
    }

    private El equipmentAttributes(El request) {
        El equipment = _state.equipment(request.getInt("id", 0));
        if (equipment == null) {
            throw new Failure(404, null);
        }
        List<El> items = new ArrayList<>();
        for (El attribute : equipment.all("ai")) {
            items.add(new El("ai").set("xa", attribute.get("xa")).set("v", attribute.get("v", "")).set("cid", attribute.get("cid", "0")));
        }
        // The app reads the equipment's model id (xm) on the root to show the model's attributes.
        return page(new El("aa").set("xm", equipment.get("xm", "0")), items, request);
    }

    // ---- documents, notes and mail

    private El documentUpload(Session session, El request) {
        El workOrder = workOrder(request.getInt("pid", 0));
        byte[] content = assemble(session, request.get("sid", ""), request.getInt("ssz", -1));
        int id = _state.newId();
        String mime = request.get("t", "application/octet-stream");
        String extension = mime.contains("/") ? mime.substring(mime.indexOf('/') + 1) : "bin";
        String name = request.get("d", "Document " + id);
        El document = workOrder.add(new El("doc").set("id", id).set("dt", State.formatDate(System.currentTimeMillis()))
                .set("d", name).set("f", name + "." + extension).set("t", mime).set("e", extension)
                .set("s", content.length).set("xt", request.get("xt", "1")));
        _state.binaries.put(id, content);
        _state.touch(document, session.userId());
        _state.touchWorkOrder(workOrder, session.userId());
        return new El("wdu");
    }

    private El documentList(El request) {
        El workOrder = workOrder(request.getInt("xw", 0));
        List<El> items = new ArrayList<>();
        int type = request.getInt("xt", 0);
        for (El document : workOrder.all("doc")) {
            if (type == 0 || document.getInt("xt", 0) == type) {
                items.add(document.wireAs("d"));
            }
        }
        return page(new El("wdl"), items, request);
    }

    private Answer noteContent(El request, boolean binary) {
        int id = request.getInt("id", 0);
        El note = null;
        for (El workOrder : _state.workOrders.values()) {
            El found = State.findChild(workOrder, "n", "id", id);
            if (found != null) {
                note = found;
            }
        }
        if (note == null) {
            return new Answer(new El("nf").set("xs", 404), null);
        }
        if (!binary) {
            return new Answer(new El("nf").set("xs", 200).set("n", note.get("_full", note.get("n", ""))), null);
        }
        byte[] content = _state.binaries.get(id);
        if (content == null) {
            return new Answer(new El("nf").set("xs", 404), null);
        }
        int start = Math.max(0, request.getInt("r1", 0));
        int end = Math.min(content.length - 1, request.getInt("r2", start + NOTE_CHUNK_SIZE - 1));
        byte[] part = start > end ? new byte[0] : java.util.Arrays.copyOfRange(content, start, end + 1);
        return new Answer(new El("nf").set("xs", 200).set("t", content.length), part);
    }

    private El sendMail(Session session, El request) {
        El workOrder = workOrder(request.getInt("id", 0));
        if (!request.get("a", "").contains("@")) {
            throw new Failure(400, null);
        }
        StringBuilder attachments = new StringBuilder();
        for (El attachment : request.all("a")) {
            int attachmentId = attachment.getInt("id", 0);
            String name = "";
            El document = State.findChild(workOrder, "doc", "id", attachmentId);
            El note = State.findChild(workOrder, "n", "id", attachmentId);
            if (document != null) {
                name = document.get("f");
            } else if (note != null) {
                name = "picture-" + attachmentId + ".jpg";
            }
            attachments.append(attachments.length() > 0 ? ", " : "").append(name).append(" (")
                    .append(_state.binaries.containsKey(attachmentId) ? _state.binaries.get(attachmentId).length : 0).append(" bytes)");
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(_outbox, true))) {
            out.println("---- " + new java.util.Date());
            out.println("From: " + _state.employeeName(session.userId()) + " <" + _state.company.get("name") + ">");
            out.println("To: " + request.get("a"));
            out.println("Subject: " + request.get("s", ""));
            out.println("Work order: " + workOrder.get("n") + ("29".equals(request.get("xa")) ? " (invoice)" : " (work order)"));
            out.println("Attachments: " + attachments);
            out.println();
            out.println(request.text);
        } catch (IOException e) {
            throw new Failure(500, null);
        }
        return new El("es");
    }

    private El mailDefaults(El request) {
        El workOrder = workOrder(request.getInt("id", 0));
        boolean invoice = "29".equals(request.get("xa"));
        String email = "";
        El contact = _state.contact(workOrder.getInt("xct", 0));
        if (contact != null) {
            for (El way : contact.all("a")) {
                if ("2".equals(way.get("id"))) {
                    email = way.get("v", "");
                }
            }
        }
        El answer = new El("eo").set("a", email)
                .set("s", (invoice ? "Invoice for work order " : "Work order ") + workOrder.get("n"));
        answer.text = "Dear " + workOrder.get("cn", "customer") + ",\n\n"
                + (invoice ? "please find the invoice for work order " + workOrder.get("n") + ": total $" + invoiceTotals(workOrder)
                        : "work order " + workOrder.get("n") + " (" + workOrder.get("d", "") + ") at " + workOrder.get("ia", "")
                        + " is " + statusName(workOrder.getInt("s", 0)) + ".")
                + "\n\n" + _state.company.get("fmn", "");
        return answer;
    }

    private static String statusName(int status) {
        switch (status) {
            case 1: return "picked up";
            case 2: return "paused";
            case 3: return "cancelled";
            case 4: return "en route";
            case 5: return "waiting for acceptance";
            case 6: return "waiting for pickup";
            case 7: return "on hold";
            case 8: return "in progress";
            case 9: return "completed";
            default: return "open";
        }
    }

    // ---- payments

    private El paymentDetails(El request) {
        El workOrder = workOrder(request.getInt("id", 0));
        El payment = workOrder.child("payment");
        El answer = new El("pd");
        if (payment == null) {
            return answer.set("ipa", 0).set("xp", 0).set("a", "");
        }
        answer.attrs.putAll(payment.wire().attrs);
        return answer;
    }

    private El uploadPayment(Session session, El request) {
        El workOrder = workOrder(request.getInt("id", 0));
        El method = _state.staticRow("y", request.getInt("xp", 0));
        if (method == null) {
            throw new Failure(404, null);
        }
        if (workOrder.getInt("ipa", 0) == 2 || invoiceState(workOrder.getInt("is", 0)) == 4) {
            throw new Failure(500, "1200");
        }
        boolean card = "ADMTV".contains(method.get("t", "O")) || request.has("em");
        El answer = new El("upd");
        if (card) {
            // Card payments go to a billing service this stand-in does not have: declined.
            return answer.set("ipa", 0).set("xsc", "1201").set("xsm", "Card payment declined: the billing service is not available");
        }
        El payment = workOrder.child("payment");
        if (payment == null) {
            payment = workOrder.add(new El("payment"));
        }
        payment.set("ipa", 2).set("a", request.get("a", "")).set("xp", method.get("id")).set("p", request.get("p", ""))
                .set("n", request.get("n", "")).set("m", request.get("m", "")).set("sa", request.get("sa", ""))
                .set("z", request.get("z", "")).set("t", State.formatDate(System.currentTimeMillis()))
                .set("ct", "T" + _state.newId()).set("ca", "");
        workOrder.set("ipa", 2);
        if (invoiceStatusOfState(3) != 0) {
            workOrder.set("is", invoiceStatusOfState(3));
        }
        _state.touchWorkOrder(workOrder, session.userId());
        return answer.set("ipa", 2);
    }

    // ---- time cards

    private long[] timeCardState(int userId) {
        return _state.timeCardStates.computeIfAbsent(userId, key -> new long[4]);
    }

    private El timeCard(Session session, El request) {
        int userId = session.userId();
        long[] state = timeCardState(userId);
        long when = request.has("dc") ? State.parseDate(request.get("dc")) : System.currentTimeMillis();
        int action = "tr".equals(request.name) ? 0 : request.getInt("a", 0);
        if (action >= 1 && action <= 4) {
            checkTimeRecord(when, state);
        }
        switch (action) {
            case 1:
                if (state[0] != 0) {
                    throw new TimeCardFailure(409, state, null);
                }
                state[0] = _state.newId();
                state[2] = when;
                break;
            case 2:
                if (state[0] == 0) {
                    throw new TimeCardFailure(409, state, null);
                }
                if (when < state[2]) {
                    throw new TimeCardFailure(500, state, "10912");
                }
                addTimeRecord(userId, state[2], when, "Shift");
                state[0] = 0;
                state[1] = 0;
                break;
            case 3:
                if (state[0] == 0 || state[1] != 0) {
                    throw new TimeCardFailure(409, state, null);
                }
                state[1] = _state.newId();
                state[3] = when;
                break;
            case 4:
                if (state[1] == 0) {
                    throw new TimeCardFailure(409, state, null);
                }
                if (when < state[3]) {
                    throw new TimeCardFailure(500, state, "10912");
                }
                state[1] = 0;
                break;
            default:
                // Login, logout and refresh only report the state.
                break;
        }
        return new El(request.name).set("sid", state[0]).set("bid", state[1]);
    }

    /** Refuses a time in the future (1308) or in a period already approved or exported (10918). */
    private void checkTimeRecord(long when, long[] state) {
        if (when > System.currentTimeMillis() + 5 * 60 * 1000L) {
            throw new TimeCardFailure(500, state, "1308");
        }
        String status = periodStatus(weekStart(when));
        if ("P".equals(status) || "E".equals(status)) {
            throw new TimeCardFailure(500, state, "10918");
        }
    }

    /** A time card refusal also tells the app the real shift and break ids. */
    static class TimeCardFailure extends Failure {
        TimeCardFailure(int code, long[] state, String detail) {
            super(code, detail);
            _state = state == null ? new long[4] : state;
        }

        final long[] _state;
    }

    private void addTimeRecord(int userId, long start, long end, String kind) {
        El record = new El("record").set("user", userId).set("start", State.formatDate(start))
                .set("minutes", Math.max(0, (end - start) / 60000)).set("kind", kind);
        _state.timeRecords.add(record);
    }

    private El timeRecord(Session session, El request) {
        long start = State.parseDate(request.get("dc"));
        int minutes = request.getInt("d", 0);
        if (start == 0) {
            throw new Failure(400, null);
        }
        if (minutes <= 0) {
            throw new Failure(500, "10912");
        }
        if (start + minutes * 60000L > System.currentTimeMillis() + 5 * 60 * 1000L) {
            throw new Failure(500, "1308");
        }
        String status = periodStatus(weekStart(start));
        if ("P".equals(status) || "E".equals(status)) {
            throw new Failure(500, "10918");
        }
        addTimeRecord(session.userId(), start, start + minutes * 60000L, "Manual");
        return new El("ut");
    }

    private static long dayStart(long date) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(date);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }

    /** Time card periods are weeks starting on Monday. */
    private static long weekStart(long date) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(dayStart(date == 0 ? System.currentTimeMillis() : date));
        while (start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            start.add(Calendar.DAY_OF_MONTH, -1);
        }
        return start.getTimeInMillis();
    }

    private static long addWeeks(long weekStart, int weeks) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStart);
        calendar.add(Calendar.DAY_OF_MONTH, 7 * weeks);
        return calendar.getTimeInMillis();
    }

    /** The seed gives the status of past weeks by their offset from the current week. */
    private String periodStatus(long weekStart) {
        long thisWeek = weekStart(System.currentTimeMillis());
        for (El period : _state.timeCardPeriods) {
            if (addWeeks(thisWeek, period.getInt("week", 0)) == weekStart) {
                return period.get("s", "Z");
            }
        }
        return "Z";
    }

    private El timeCardPeriod(Session session, El request) {
        long from = addWeeks(weekStart(request.has("dc") ? State.parseDate(request.get("dc")) : 0), request.getInt("a", 0));
        long to = addWeeks(from, 1) - 1000;
        // One row per day worked, dated at the start of the day: the app fills the other days.
        Map<Long, Long> minutesByDay = new java.util.TreeMap<>();
        long totalMinutes = 0;
        for (El record : _state.timeRecords) {
            long recordStart = State.parseDate(record.get("start"));
            if (record.getInt("user", 0) == session.userId() && recordStart >= from && recordStart <= to) {
                int minutes = record.getInt("minutes", 0);
                totalMinutes += minutes;
                minutesByDay.merge(dayStart(recordStart), (long) minutes, Long::sum);
            }
        }
        List<El> items = new ArrayList<>();
        for (Map.Entry<Long, Long> day : minutesByDay.entrySet()) {
            items.add(new El("t").set("d", State.formatDate(day.getKey())).set("v", duration(day.getValue())));
        }
        El answer = new El("tp").set("d1", State.formatDate(from)).set("d2", State.formatDate(to)).set("s", periodStatus(from))
                .set("v", duration(totalMinutes));
        return page(answer, items, request);
    }

    private static String duration(long minutes) {
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    // ---- online lists

    /** Keeps rows r1..r2 (1-based, inclusive) and sets r0 when more rows exist. */
    private static El page(El answer, List<El> items, El request) {
        int first = Math.max(1, request.getInt("r1", 1));
        int last = request.getInt("r2", first + PAGE_SIZE - 1);
        for (int index = first - 1; index < Math.min(last, items.size()); index++) {
            answer.add(items.get(index));
        }
        answer.set("r0", items.size() > last ? 1 : 0);
        return answer;
    }

    private static boolean matches(String value, String pattern) {
        return pattern == null || pattern.isEmpty()
                || (value != null && value.toLowerCase(Locale.US).contains(pattern.toLowerCase(Locale.US)));
    }

    private static String join(Iterable<?> values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            builder.append(builder.length() > 0 ? "," : "").append(value);
        }
        return builder.toString();
    }

    /**
     * Work orders within the scope of a request: team "xt", dispatch centre "xpr", or else the
     * teams of the user.
     */
    private boolean inScope(El workOrder, El request, Session session) {
        if (!request.has("xt") && !request.has("xpr")) {
            El employee = _state.employees.get(session.userId());
            return employee == null
                    || ("," + employee.get("teams", employee.get("xt", "")) + ",").contains("," + workOrder.get("_xt", "0") + ",");
        }
        if (request.has("xt") && !request.get("xt").equals(workOrder.get("_xt", "0"))) {
            return false;
        }
        if (request.has("xpr")) {
            El team = _state.team(workOrder.getInt("_xt", 0));
            return team != null && request.get("xpr").equals(team.get("xpr"));
        }
        return true;
    }

    private static boolean closed(El workOrder) {
        int status = workOrder.getInt("s", 0);
        return status == 3 || status == 9;
    }

    private static boolean overdue(El workOrder) {
        long due = State.parseDate(workOrder.get("dd"));
        return !closed(workOrder) && due != 0 && due < System.currentTimeMillis();
    }

    private static boolean recent(String date) {
        long value = State.parseDate(date);
        return value != 0 && value > System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
    }

    /** The team-work category (TeamWorkRequestType id) test for a work order. */
    private static boolean inCategory(El workOrder, int type) {
        int status = workOrder.getInt("s", 0);
        switch (type) {
            case 1: return State.primaryAssignee(workOrder) == 0 && !closed(workOrder);
            case 2: return workOrder.getInt("xf", 0) != 0 && !closed(workOrder);
            case 3: return status == 6 && State.primaryAssignee(workOrder) != 0;
            case 4: return status == 1 || status == 2 || status == 4 || status == 8;
            case 5: return status == 9 && recent(workOrder.get("_ad"));
            case 6: return status == 3 && recent(workOrder.get("_ad"));
            case 7: return status == 7;
            case 12: return status == 5;
            default: return !closed(workOrder);
        }
    }

    /** UI date filters: <L>t interval (0 overdue, 1 today, 2 this week, 3 before, 4 after, 5 on), <L>d date. */
    private static boolean dateFilter(String value, El request, String letter) {
        if (!request.has(letter + "t")) {
            return true;
        }
        long date = State.parseDate(value);
        int interval = request.getInt(letter + "t", -1);
        Calendar day = Calendar.getInstance();
        long reference = State.parseDate(request.get(letter + "d"));
        if (reference != 0) {
            day.setTimeInMillis(reference);
        }
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long dayStart = day.getTimeInMillis();
        long dayEnd = dayStart + 24L * 3600 * 1000;
        if (date == 0) {
            return false;
        }
        switch (interval) {
            case 0: return date < System.currentTimeMillis();
            case 1:
            case 5: return date >= dayStart && date < dayEnd;
            case 2: return date >= dayStart - 6L * 24 * 3600 * 1000 && date < dayStart + 7L * 24 * 3600 * 1000;
            case 3: return date < dayStart;
            case 4: return date >= dayEnd;
            default: return true;
        }
    }

    private El onlineWorkOrder(El workOrder) {
        int primary = State.primaryAssignee(workOrder);
        El row = new El("w").set("id", workOrder.get("id")).set("d", workOrder.get("d", "")).set("n", workOrder.get("n"))
                .set("sp", _state.staticName("e", workOrder.getInt("_sp", 0))).set("e", _state.employeeName(primary))
                .set("cid", workOrder.get("cid")).set("dd", workOrder.get("dd", "")).set("ad", workOrder.get("_ad", ""))
                .set("t", workOrder.get("t")).set("xe", primary).set("xr", workOrder.get("_xr", "0")).set("xa", workOrder.get("xa"))
                .set("s", workOrder.get("s")).set("ia", workOrder.get("ia", "")).set("xf", workOrder.get("xf", "0"))
                .set("xrc", workOrder.get("_xrc", "0")).set("p", workOrder.get("p")).set("cs", workOrder.get("cs", ""));
        return row;
    }

    /** An id filter: absent or negative ("All") lets every value through. */
    private static boolean idFilter(El record, String key, El request, String filter) {
        int wanted = request.getInt(filter, -1);
        return wanted < 0 || record.getInt(key, -1) == wanted;
    }

    private boolean commonFilters(El workOrder, El request) {
        if (!idFilter(workOrder, "p", request, "p") || !idFilter(workOrder, "_sp", request, "sp")
                || !idFilter(workOrder, "_xr", request, "xr") || !idFilter(workOrder, "xf", request, "xf")) {
            return false;
        }
        if (request.has("e") && !matches(_state.employeeName(State.primaryAssignee(workOrder)), request.get("e"))) {
            return false;
        }
        return dateFilter(workOrder.get("dd"), request, "d") && dateFilter(workOrder.get("_cd"), request, "c")
                && dateFilter(workOrder.get("_ad"), request, "a");
    }

    private El onlineWorkOrders(Session session, El request) {
        int type = request.getInt("t", 0);
        El answer = new El("owl");
        List<El> items = new ArrayList<>();
        if (type == 10) {
            // Workload: each assignee in scope with the number of open work orders.
            Map<Integer, Integer> counts = new java.util.TreeMap<>();
            for (El workOrder : _state.workOrders.values()) {
                if (State.deleted(workOrder) || closed(workOrder) || !inScope(workOrder, request, session)) {
                    continue;
                }
                for (El assignee : State.live(workOrder, "e")) {
                    counts.merge(assignee.getInt("xe", 0), 1, Integer::sum);
                }
            }
            for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
                int value = count.getValue();
                if ((request.has("cg") && value <= request.getInt("cg", 0)) || (request.has("cl") && value >= request.getInt("cl", 0))) {
                    continue;
                }
                items.add(new El("w").set("xe", count.getKey()).set("e", _state.employeeName(count.getKey())).set("c", value));
            }
            return page(answer, items, request);
        }
        for (El workOrder : _state.workOrders.values()) {
            if (State.deleted(workOrder)) {
                continue;
            }
            boolean selected;
            if (type == 11) {
                selected = matches(workOrder.get("n"), request.get("wn")) && matches(workOrder.get("cs"), request.get("cs"))
                        && matches(workOrder.get("cn"), request.get("cn"));
            } else if (type == 8) {
                selected = !closed(workOrder) && State.isAssigned(workOrder, request.getInt("xe", 0));
            } else {
                selected = inScope(workOrder, request, session) && inCategory(workOrder, type);
            }
            if (selected && commonFilters(workOrder, request)) {
                items.add(onlineWorkOrder(workOrder));
            }
        }
        return page(answer, items, request);
    }

    private El history(El request) {
        List<El> items = new ArrayList<>();
        boolean byEquipment = "e".equals(request.get("m"));
        int id = request.getInt("id", 0);
        El current = _state.workOrders.get(request.getInt("xw", byEquipment ? 0 : id));
        String site = current == null ? null : current.get("_site");
        for (El workOrder : _state.workOrders.values()) {
            if (State.deleted(workOrder) || (current != null && workOrder == current)) {
                continue;
            }
            boolean selected = byEquipment ? workOrder.getInt("xq", 0) == id : site != null && site.equals(workOrder.get("_site"));
            if (!idFilter(workOrder, "s", request, "s") || !idFilter(workOrder, "xu", request, "t")) {
                selected = false;
            }
            if (selected && request.has("e") && !matches(_state.employeeName(State.primaryAssignee(workOrder)), request.get("e"))) {
                selected = false;
            }
            if (selected && dateFilter(workOrder.get("_ad"), request, "a")) {
                items.add(onlineWorkOrder(workOrder));
            }
        }
        return page(new El("sh"), items, request);
    }

    private El teamWork(Session session, El request) {
        El answer = new El("tw");
        String[][] categories = {{"u", "1"}, {"t", "12"}, {"f", "2"}, {"w", "3"}, {"p", "4"}, {"co", "5"}, {"ca", "6"}, {"h", "7"}};
        for (String[] category : categories) {
            int count = 0;
            int overdue = 0;
            for (El workOrder : _state.workOrders.values()) {
                if (!State.deleted(workOrder) && inScope(workOrder, request, session) && inCategory(workOrder, Integer.parseInt(category[1]))) {
                    count++;
                    if (overdue(workOrder)) {
                        overdue++;
                    }
                }
            }
            answer.set(category[0], count).set("o" + category[0], overdue);
        }
        return answer;
    }

    private El teamList(El request) {
        List<El> items = new ArrayList<>();
        El employee = request.has("xe") ? _state.employees.get(request.getInt("xe", 0)) : null;
        El workOrder = request.has("xw") ? _state.workOrders.get(request.getInt("xw", 0)) : null;
        for (El team : _state.teams) {
            boolean selected = true;
            if (employee != null) {
                selected = ("," + employee.get("teams", employee.get("xt", "")) + ",").contains("," + team.get("id") + ",");
            }
            if (request.has("xp")) {
                selected = selected && ("," + team.get("communities", "") + ",").contains("," + request.get("xp") + ",");
            }
            if (workOrder != null) {
                selected = selected && ("," + team.get("communities", "") + ",").contains("," + workOrder.get("xp") + ",");
            }
            if (selected && matches(team.get("d"), request.get("p"))) {
                items.add(new El("t").set("id", team.get("id")).set("d", team.get("d")));
            }
        }
        return page(new El("tl"), items, request);
    }

    private El dispatchCenterList(El request) {
        List<El> items = new ArrayList<>();
        El employee = request.has("xe") ? _state.employees.get(request.getInt("xe", 0)) : null;
        for (El center : _state.dispatchCenters) {
            boolean selected = employee == null;
            if (employee != null) {
                for (El team : _state.teams) {
                    if (team.get("xpr", "").equals(center.get("id"))
                            && ("," + employee.get("teams", employee.get("xt", "")) + ",").contains("," + team.get("id") + ",")) {
                        selected = true;
                    }
                }
            }
            if (selected && matches(center.get("d"), request.get("p"))) {
                items.add(new El("p").set("id", center.get("id")).set("d", center.get("d")));
            }
        }
        return page(new El("pl"), items, request);
    }

    private int openCount(int employeeId) {
        int count = 0;
        for (El workOrder : _state.workOrders.values()) {
            if (!State.deleted(workOrder) && !closed(workOrder) && State.isAssigned(workOrder, employeeId)) {
                count++;
            }
        }
        return count;
    }

    private El employeeList(El request) {
        El answer = new El("el");
        int teamId = request.getInt("xt", 0);
        El workOrder = request.has("xw") ? _state.workOrders.get(request.getInt("xw", 0)) : null;
        if (teamId == 0 && workOrder != null) {
            teamId = workOrder.getInt("_xt", 0);
        }
        String community = request.has("xp") ? request.get("xp") : workOrder != null ? workOrder.get("xp") : null;
        El team = _state.team(teamId);
        answer.set("xt", teamId).set("td", team == null ? "" : team.get("d"));
        Set<String> assigned = new LinkedHashSet<>();
        for (String id : request.get("xe", "").split(",")) {
            if (!id.trim().isEmpty()) {
                assigned.add(id.trim());
            }
        }
        El assignedList = answer.add(new El("al"));
        El availableList = answer.add(new El("ul"));
        List<El> available = new ArrayList<>();
        for (El employee : _state.employees.values()) {
            El row = new El("e").set("id", employee.get("id")).set("d", employee.get("d")).set("c", openCount(employee.getInt("id", 0)));
            if (assigned.contains(employee.get("id"))) {
                assignedList.add(row);
                continue;
            }
            boolean inTeam = teamId == 0 || ("," + employee.get("teams", employee.get("xt", "")) + ",").contains("," + teamId + ",");
            boolean inCommunity = community == null || teamServesCommunity(employee, community);
            if (employee.getBool("tech") && inTeam && inCommunity && matches(employee.get("d"), request.get("p"))) {
                available.add(row);
            }
        }
        if ("c".equals(request.get("f"))) {
            available.sort((left, right) -> Integer.compare(left.getInt("c", 0), right.getInt("c", 0)));
        } else {
            available.sort((left, right) -> left.get("d").compareToIgnoreCase(right.get("d")));
        }
        if ("d".equals(request.get("o"))) {
            java.util.Collections.reverse(available);
        }
        availableList.children.addAll(available);
        return answer;
    }

    private boolean teamServesCommunity(El employee, String community) {
        for (String teamId : employee.get("teams", employee.get("xt", "")).split(",")) {
            El team = _state.team(parseInt(teamId));
            if (team != null && ("," + team.get("communities", "") + ",").contains("," + community + ",")) {
                return true;
            }
        }
        return false;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private El assignmentValidation(El request) {
        List<String> valid = new ArrayList<>();
        String community = request.get("xp", "");
        for (String id : request.get("xe", "").split(",")) {
            El employee = _state.employees.get(parseInt(id));
            if (employee != null && (community.isEmpty() || "0".equals(community) || teamServesCommunity(employee, community))) {
                valid.add(employee.get("id"));
            }
        }
        return new El("av").set("xe", String.join(",", valid));
    }

    private boolean customerInScope(El customer, El request) {
        if (!request.has("xt") && !request.has("xpr")) {
            return true;
        }
        for (El team : _state.teams) {
            boolean teamSelected = request.has("xt") ? request.get("xt").equals(team.get("id")) : request.get("xpr").equals(team.get("xpr"));
            if (teamSelected && ("," + team.get("communities", "") + ",").contains("," + customer.get("xp") + ",")) {
                return true;
            }
        }
        return false;
    }

    private El customerList(El request) {
        String pattern = request.get("p", "");
        El answer = new El("cl");
        if (pattern.trim().isEmpty()) {
            return answer.set("s", 1).set("r0", 0);
        }
        String by = request.get("t", "c");
        List<El> items = new ArrayList<>();
        for (El customer : _state.customers.values()) {
            if (!customerInScope(customer, request)) {
                continue;
            }
            for (El site : customer.all("site")) {
                El contact = primaryContact(customer);
                String matched = null;
                switch (by) {
                    case "n":
                        for (El candidate : customer.all("contact")) {
                            if (matches(candidate.get("d"), pattern)) {
                                matched = candidate.get("d");
                                contact = candidate;
                            }
                        }
                        break;
                    case "s": matched = matches(site.get("d"), pattern) ? site.get("d") : null; break;
                    case "a": matched = matches(site.get("addr"), pattern) ? site.get("addr") : null; break;
                    case "p":
                        for (El candidate : customer.all("contact")) {
                            for (El way : candidate.all("a")) {
                                if (!"2".equals(way.get("id")) && digits(way.get("v")).contains(digits(pattern)) && !digits(pattern).isEmpty()) {
                                    matched = way.get("v");
                                    contact = candidate;
                                }
                            }
                        }
                        break;
                    default: matched = matches(customer.get("d"), pattern) ? customer.get("d") : null; break;
                }
                if (matched != null) {
                    items.add(new El("c").set("id", customer.get("id")).set("d", customer.get("d"))
                            .set("xp", customer.get("xp", "0")).set("p", matched).set("xsp", site.get("id"))
                            .set("xct", contact == null ? 0 : contact.get("id")).set("cp", preferredWay(contact)));
                }
            }
        }
        return page(answer, items, request);
    }

    /** The contact's preferred phone or e-mail (the first one when none is preferred). */
    private static String preferredWay(El contact) {
        String result = "";
        if (contact != null) {
            for (El way : contact.all("a")) {
                if (result.isEmpty() || way.getBool("p")) {
                    result = way.get("v", "");
                }
            }
        }
        return result;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    private static El primaryContact(El customer) {
        El result = null;
        for (El contact : customer.all("contact")) {
            if (result == null || contact.getBool("p")) {
                result = contact;
            }
        }
        return result;
    }

    private El customerLocations(El request) {
        El customer = _state.customers.get(request.getInt("xc", 0));
        if (customer == null) {
            throw new Failure(404, null);
        }
        List<El> items = new ArrayList<>();
        for (El site : customer.all("site")) {
            if (matches(site.get("d"), request.get("p"))) {
                items.add(new El("l").set("id", site.get("id")).set("d", site.get("d") + (site.has("addr") ? ", " + site.get("addr") : ""))
                        .set("xsp", site.get("id")).set("xz", site.get("xz", "0")).set("q", site.get("q", "0"))
                        .set("r", site.get("r", "0")).set("xx", site.get("xx", "0")));
            }
        }
        return page(new El("cll"), items, request);
    }

    private El customerContacts(El request) {
        El customer = _state.customers.get(request.getInt("xc", 0));
        if (customer == null) {
            throw new Failure(404, null);
        }
        List<El> items = new ArrayList<>();
        for (El contact : customer.all("contact")) {
            if (matches(contact.get("d"), request.get("p"))) {
                El row = new El("c").set("id", contact.get("id")).set("d", contact.get("d")).set("p", contact.get("p", "0"));
                for (El way : contact.all("a")) {
                    row.add(way.wire());
                }
                items.add(row);
            }
        }
        return page(new El("ccl"), items, request);
    }

    private El serviceCategories(El request) {
        List<El> items = new ArrayList<>();
        Set<String> modelsAtSite = new HashSet<>();
        int location = request.getInt("id", 0);
        if ("w".equals(request.get("t"))) {
            El workOrder = _state.workOrders.get(location);
            location = workOrder == null ? 0 : workOrder.getInt("_site", 0);
        }
        El customer = _state.customerOfSite(location);
        if (customer != null) {
            for (El equipment : customer.all("equipment")) {
                if (String.valueOf(location).equals(equipment.get("site", String.valueOf(location)))) {
                    modelsAtSite.add(equipment.get("xm"));
                }
            }
        }
        for (El category : _state.serviceCategories) {
            // Categories of equipment at the location come first; the others follow.
            if (modelsAtSite.contains(category.get("xm")) && matches(category.get("d"), request.get("p"))) {
                items.add(category.wireAs("a"));
            }
        }
        for (El category : _state.serviceCategories) {
            if (!modelsAtSite.contains(category.get("xm")) && matches(category.get("d"), request.get("p"))) {
                items.add(category.wireAs("a"));
            }
        }
        return page(new El("al").set("pid", 0), items, request);
    }

    private El serviceList(El request) {
        List<El> items = new ArrayList<>();
        for (El service : _state.services) {
            if ((!request.has("xm") || request.get("xm").equals(service.get("xm"))) && matches(service.get("d"), request.get("p"))) {
                items.add(new El("t").set("id", service.get("id")).set("d", service.get("d"))
                        .set("xsp", service.get("xsp", "0")).set("p", service.get("p", "0")));
            }
        }
        return page(new El("tsl"), items, request);
    }

    private El communityList(El request) {
        List<El> items = new ArrayList<>();
        El employee = _state.employees.get(request.getInt("xe", 0));
        for (El community : _state.communities) {
            if ((employee == null || teamServesCommunity(employee, community.get("id"))) && matches(community.get("d"), request.get("p"))) {
                items.add(new El("c").set("id", community.get("id")).set("d", community.get("d")));
            }
        }
        return page(new El("cml"), items, request);
    }

    private El modelList(El request) {
        List<El> items = new ArrayList<>();
        for (El model : _state.models) {
            if ((!request.has("t") || request.get("t").equals(model.get("t"))) && matches(model.get("d"), request.get("p"))) {
                items.add(new El("m").set("id", model.get("id")).set("d", model.get("d")).set("t", model.get("c", model.get("t"))));
            }
        }
        return page(new El("ml"), items, request);
    }

    private El createCustomer(Session session, El request) {
        String name = request.get("d", request.get("n", (request.get("f", "") + " " + request.get("l", "")).trim()));
        if (name.isEmpty()) {
            throw new Failure(400, null);
        }
        for (El existing : _state.customers.values()) {
            if (existing.get("d", "").equalsIgnoreCase(name)) {
                // A customer with this name exists already.
                throw new Failure(500, "4");
            }
        }
        El customer = new El("customer").set("id", _state.newId()).set("d", name).set("n", name)
                .set("dba", request.get("d", name)).set("c", "C-" + _state.changeNumber()).set("t", request.get("t", "R"))
                .set("xp", request.get("xp", "0")).set("xm", request.get("xm", "0"));
        El address = request.child("sa");
        String street = address == null ? "" : address.get("st", "");
        String fullAddress = address == null ? "" : String.join(", ", street, address.get("ct", ""), address.get("sa", "") + " " + address.get("z", "")).trim();
        El site = customer.add(new El("site").set("id", _state.newId()).set("d", request.get("ld", name)).set("addr", fullAddress)
                .set("xz", request.get("xz", "0")).set("xx", request.get("xx", "0")));
        El taxItem = _state.staticRow("z", site.getInt("xz", 0));
        site.set("q", taxItem == null ? "0" : taxItem.get("q")).set("r", taxItem == null ? "0" : taxItem.get("r"));
        String contactName = (request.get("f", "") + " " + request.get("l", "")).trim();
        El contact = customer.add(new El("contact").set("id", _state.newId()).set("d", contactName.isEmpty() ? name : contactName).set("p", 1));
        String number = "";
        for (El way : request.all("a")) {
            if (!way.get("v", "").isEmpty()) {
                contact.add(new El("a").set("id", way.get("id")).set("v", way.get("v")).set("p", number.isEmpty() ? 1 : 0));
                if (number.isEmpty()) {
                    number = way.get("v");
                }
            }
        }
        _state.customers.put(customer.getInt("id", 0), customer);
        return new El("cn").set("id", customer.get("id")).set("xct", contact.get("id")).set("p", number).set("xsp", site.get("id"));
    }

    private El customerDetails(El request) {
        El customer = _state.customers.get(request.getInt("id", 0));
        if (customer == null) {
            throw new Failure(404, null);
        }
        El answer = new El("cd").set("n", customer.get("d")).set("d", customer.get("dba", "")).set("c", customer.get("c", ""));
        List<El> items = new ArrayList<>();
        for (El contact : customer.all("contact")) {
            El row = new El("c").set("id", contact.get("id")).set("n", contact.get("d"));
            for (El way : contact.all("a")) {
                row.set("2".equals(way.get("id")) ? "e" : "p", way.get("v"));
            }
            items.add(row);
        }
        return page(answer, items, request);
    }

    private El employeeDetails(El request) {
        El employee = _state.employees.get(request.getInt("id", 0));
        if (employee == null) {
            throw new Failure(404, null);
        }
        El answer = new El("ed").set("xcl", employee.get("xcl", "0"));
        List<El> items = new ArrayList<>();
        for (El way : employee.all("a")) {
            items.add(way.wire());
        }
        return page(answer, items, request);
    }

    private El priceListItems(El request) {
        List<El> items = new ArrayList<>();
        boolean groupsOnly = request.getBool("g");
        for (El item : _state.priceList) {
            if (request.has("pid") && !request.get("pid").equals(item.get("pid"))) {
                continue;
            }
            if (groupsOnly && !item.getBool("g")) {
                continue;
            }
            if (matches(item.get("d"), request.get("p")) || matches(item.get("s"), request.get("p"))) {
                items.add(item.wire());
            }
        }
        return page(new El("fl"), items, request);
    }

    private El priceListGroup(El request) {
        El group = _state.priceItem(request.getInt("id", 0));
        if (group == null || !group.getBool("g")) {
            throw new Failure(404, null);
        }
        El answer = new El("fg").set("p", group.get("print", "0"));
        List<El> items = new ArrayList<>();
        for (El content : group.all("f")) {
            items.add(content.wire());
        }
        return page(answer, items, request);
    }
}
