/*
 * Stand-in for the payroll server: time entry (G1-G8) - the workspace's time clock options, an
 * employee's events (newest first, eventTime in true UTC with a trailing Z) and the clock events
 * (clock in, lunch, end lunch, transfer, clock out), each checked against the employee's state.
 *
 * Every event carries the codes of the work segment it belongs to, because the app labels its
 * clocked-in screen from events[0]: Start Lunch has timeCodeID "Lunch", End Lunch goes back to the
 * segment's time code, a Transfer changes the department (and the time code if one is sent).
 *
 * Each event is a punch that opens a segment ("Clock In", "Start Lunch") or closes the shift
 * ("Clock Out"): the app holds an employee as clocked in only while events[0] is "Clock In" or
 * "Start Lunch". So ending lunch and transferring are recorded as the "Clock In" that starts the
 * next work segment, with "reason" "End Lunch" or "Transfer" stored beside it.
 */
package payrollserver;

import static payrollserver.PayrollServer.blank;
import static payrollserver.PayrollServer.bool;
import static payrollserver.PayrollServer.intv;
import static payrollserver.PayrollServer.objAt;
import static payrollserver.PayrollServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import payrollserver.PayrollServer.ApiError;
import payrollserver.PayrollServer.Reply;

final class TimeEntryApi {
    static final String LUNCH = "Lunch";
    private static final String[] EVENT_KEYS = {"eventTime", "eventType", "timeCodeID", "departmentID", "locationID",
            "positionID", "customFields", "isTravelEntry", "odometerStart", "odometerEnd", "comments", "timeEntryMethod"};

    private TimeEntryApi() {
    }

    static void register(PayrollServer s) {
        s.route("GET", "TimeEntry/Options", true, c -> Reply.ok(options(s, me(c)).deepCopy()));
        s.route("GET", "TimeEntry/Events", true, c -> Reply.ok(eventList(s, me(c))));
        s.route("GET", "TimeEntry/Events/ClockedIn", true, c -> {
            JsonObject me = me(c);
            JsonObject latest = latest(s, me);
            boolean in = latest != null && !"Clock Out".equals(str(latest, "eventType"));
            return Reply.ok(in ? eventList(s, me) : new JsonArray());
        });
        s.route("POST", "TimeEntry/Events/ClockIn", true, c -> clockIn(s, c));
        s.route("POST", "TimeEntry/Events/StartLunch", true, c -> startLunch(s, c));
        s.route("POST", "TimeEntry/Events/EndLunch", true, c -> endLunch(s, c));
        s.route("POST", "TimeEntry/Events/ClockOut", true, c -> clockOut(s, c));
        s.route("POST", "TimeEntry/Events/Transfer", true, c -> transfer(s, c));
    }

    private static JsonObject me(Call c) {
        JsonObject me = c.me();
        c.requireModule(me, "emp-ate");
        return me;
    }

    static JsonObject options(PayrollServer s, JsonObject emp) {
        return objAt(s.workspace(intv(emp, "workspaceID", -1)), "timeEntry");
    }

    /** The description of the option with that id in options[listKey], or null. */
    static String describe(JsonObject options, String listKey, String id) {
        for (JsonElement e : PayrollServer.arr(options, listKey)) {
            if (id != null && id.equals(str(e.getAsJsonObject(), "id"))) {
                return str(e.getAsJsonObject(), "description");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reading events

    /** The employee's stored events, newest first (same second: the later stored one first). */
    static List<JsonObject> events(PayrollServer s, JsonObject emp) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : s.all("timeEntryEvents")) {
            if (intv(e, "employeeID", -1) == intv(emp, "employeeID", -2)) {
                list.add(e);
            }
        }
        Collections.reverse(list);
        list.sort(Comparator.comparing((JsonObject e) -> Instant.parse(str(e, "eventTime"))).reversed());
        return list;
    }

    static JsonObject latest(PayrollServer s, JsonObject emp) {
        List<JsonObject> list = events(s, emp);
        return list.isEmpty() ? null : list.get(0);
    }

    static JsonObject lastOfType(PayrollServer s, JsonObject emp, String type) {
        for (JsonObject e : events(s, emp)) {
            if (type.equals(str(e, "eventType"))) {
                return e;
            }
        }
        return null;
    }

    private static JsonArray eventList(PayrollServer s, JsonObject emp) {
        JsonArray out = new JsonArray();
        for (JsonObject e : events(s, emp)) {
            out.add(PayrollServer.pick(e, EVENT_KEYS));
        }
        return out;
    }

    /** "out" (no events or last Clock Out), "lunch" or "in". */
    private static String state(JsonObject latest) {
        String type = latest == null ? "Clock Out" : str(latest, "eventType");
        return "Clock Out".equals(type) ? "out" : "Start Lunch".equals(type) ? "lunch" : "in";
    }

    // ---------------------------------------------------------------- recording events

    /** A new event for emp at the server's current time, carrying the codes of the current segment. */
    private static JsonObject record(PayrollServer s, JsonObject emp, String type, JsonObject from, JsonObject body) {
        JsonObject e = new JsonObject();
        e.addProperty("employeeID", intv(emp, "employeeID", 0));
        e.addProperty("workspaceID", intv(emp, "workspaceID", 0));
        e.addProperty("eventTime", PayrollServer.utc(Instant.now()));
        e.addProperty("eventType", type);
        for (String k : new String[] {"timeCodeID", "departmentID", "locationID", "positionID", "customFields",
                "isTravelEntry", "odometerStart"}) {
            JsonElement v = from == null ? null : from.get(k);
            e.add(k, v == null ? JsonNull.INSTANCE : v.deepCopy());
        }
        e.add("odometerEnd", JsonNull.INSTANCE);
        e.add("comments", body.has("comments") ? body.get("comments") : JsonNull.INSTANCE);
        String method = str(body, "timeEntryMethod");
        e.addProperty("timeEntryMethod", method != null ? method : "Mobile App");
        s.array("timeEntryEvents").add(e);
        return e;
    }

    /** The time code of the segment (the latest event whose code is not the lunch code). */
    private static JsonElement segmentTimeCode(PayrollServer s, JsonObject emp) {
        for (JsonObject e : events(s, emp)) {
            if (!LUNCH.equalsIgnoreCase(str(e, "timeCodeID"))) {
                return e.get("timeCodeID");
            }
        }
        return JsonNull.INSTANCE;
    }

    private static String known(JsonObject options, String listKey, String id, String defaultKey, String what) {
        String value = blank(id) ? str(options, defaultKey) : id.trim();
        if (value == null) {
            return null;
        }
        if (describe(options, listKey, value) == null) {
            throw new ApiError(400, "Unknown " + what + ": " + value + ".");
        }
        return value;
    }

    private static Reply clockIn(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject body = c.json();
        JsonObject options = options(s, me);
        if (!"out".equals(state(latest(s, me)))) {
            throw new ApiError(400, "You are already clocked in.");
        }
        if (blank(str(body, "timeCodeID"))) {
            throw new ApiError(400, "Please select a time code.");
        }
        String timeCode = known(options, "timeCodes", str(body, "timeCodeID"), "defaultTimeCodeId", "time code");
        String department = known(options, "departments", str(body, "departmentID"), "defaultDepartmentId", "department");
        String location = known(options, "locations", str(body, "locationID"), "defaultLocationId", "location");
        String position = known(options, "positions", str(body, "positionID"), "defaultPositionId", "position");
        JsonArray fields = new JsonArray();
        for (JsonElement f : PayrollServer.arr(body, "customFieldValues")) {
            String label = str(f.getAsJsonObject(), "label");
            boolean configured = false;
            for (JsonElement cf : PayrollServer.arr(options, "customFields")) {
                configured |= cf.getAsJsonObject().has("label") && str(cf.getAsJsonObject(), "label").equals(label);
            }
            if (!configured) {
                throw new ApiError(400, "Unknown custom field: " + label + ".");
            }
            fields.add(PayrollServer.obj("label", label, "value", str(f.getAsJsonObject(), "value")));
        }
        if ("Always".equalsIgnoreCase(str(options, "requireClockInComments")) && blank(str(body, "comments"))) {
            throw new ApiError(400, "Please enter a comment to clock in.");
        }
        boolean travel = bool(body, "isTravelEntry");
        Integer odometer = body.has("odometerStart") && !body.get("odometerStart").isJsonNull()
                ? body.get("odometerStart").getAsInt() : null;
        if (travel && !bool(options, "allowTravelEntry")) {
            throw new ApiError(400, "Travel entries are not allowed in this workspace.");
        }
        if (travel && (odometer == null || odometer < 0)) {
            throw new ApiError(400, "Please enter the starting odometer reading.");
        }
        JsonObject from = PayrollServer.obj("timeCodeID", timeCode, "departmentID", department, "locationID", location,
                "positionID", position == null ? null : Integer.valueOf(position), "customFields", fields,
                "isTravelEntry", travel, "odometerStart", travel ? odometer : null);
        return Reply.ok(PayrollServer.pick(record(s, me, "Clock In", from, body), EVENT_KEYS));
    }

    /** Reads odometerEnd; for a travel segment it may not be below the segment's start reading. */
    private static Integer odometerEnd(JsonObject body, JsonObject latest) {
        if (!body.has("odometerEnd") || body.get("odometerEnd").isJsonNull()) {
            return null;
        }
        int end = body.get("odometerEnd").getAsInt();
        int start = intv(latest, "odometerStart", Integer.MIN_VALUE);
        if (bool(latest, "isTravelEntry") && start != Integer.MIN_VALUE && end < start) {
            throw new ApiError(400, "The ending odometer reading may not be less than the starting reading (" + start + ").");
        }
        return end;
    }

    private static Reply startLunch(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject body = c.json();
        JsonObject latest = latest(s, me);
        if (!bool(options(s, me), "hasLunchOption")) {
            throw new ApiError(400, "Lunch breaks are not recorded in this workspace.");
        }
        String state = state(latest);
        if (!"in".equals(state)) {
            throw new ApiError(400, "lunch".equals(state) ? "You are already at lunch." : "You are not clocked in.");
        }
        Integer end = odometerEnd(body, latest);
        JsonObject e = record(s, me, "Start Lunch", latest, body);
        e.addProperty("timeCodeID", LUNCH);
        e.addProperty("odometerEnd", end);
        return Reply.ok(PayrollServer.pick(e, EVENT_KEYS));
    }

    private static Reply endLunch(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject body = c.json();
        JsonObject latest = latest(s, me);
        if (!"lunch".equals(state(latest))) {
            throw new ApiError(400, "You are not at lunch.");
        }
        JsonObject e = record(s, me, "Clock In", latest, body);
        e.addProperty("reason", "End Lunch");
        e.add("timeCodeID", segmentTimeCode(s, me));
        if (latest.has("odometerEnd") && !latest.get("odometerEnd").isJsonNull()) {
            e.add("odometerStart", latest.get("odometerEnd"));
        }
        return Reply.ok(PayrollServer.pick(e, EVENT_KEYS));
    }

    private static Reply clockOut(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject body = c.json();
        JsonObject latest = latest(s, me);
        String state = state(latest);
        if (!"in".equals(state)) {
            throw new ApiError(400, "lunch".equals(state) ? "Please end your lunch before clocking out." : "You are not clocked in.");
        }
        Integer end = odometerEnd(body, latest);
        if (bool(latest, "isTravelEntry") && end == null) {
            throw new ApiError(400, "Please enter the ending odometer reading.");
        }
        JsonObject e = record(s, me, "Clock Out", latest, body);
        e.addProperty("odometerEnd", end);
        return Reply.ok(PayrollServer.pick(e, EVENT_KEYS));
    }

    private static Reply transfer(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject body = c.json();
        JsonObject options = options(s, me);
        JsonObject latest = latest(s, me);
        if (!bool(options, "hasTransferOption")) {
            throw new ApiError(400, "Transfers are not allowed in this workspace.");
        }
        if (!"in".equals(state(latest))) {
            throw new ApiError(400, "You must be clocked in (and not at lunch) to transfer.");
        }
        String department = str(body, "departmentID");
        if (blank(department) || describe(options, "departments", department.trim()) == null) {
            throw new ApiError(400, "Please choose a valid department to transfer to.");
        }
        if (department.trim().equals(str(latest, "departmentID"))) {
            throw new ApiError(400, "You are already in that department.");
        }
        JsonObject reading = new JsonObject();
        reading.add("odometerEnd", body.get("odometerStart"));
        odometerEnd(reading, latest);
        JsonObject e = record(s, me, "Clock In", latest, body);
        e.addProperty("reason", "Transfer");
        e.addProperty("departmentID", department.trim());
        String code = str(body, "timeCodeID");
        if (!blank(code) && describe(options, "timeCodes", code.trim()) != null) {
            e.addProperty("timeCodeID", code.trim());
        }
        if (body.has("odometerStart") && !body.get("odometerStart").isJsonNull()) {
            e.add("odometerStart", body.get("odometerStart"));
        }
        return Reply.ok(PayrollServer.pick(e, EVENT_KEYS));
    }
}
