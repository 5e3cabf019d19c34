/*
 * Stand-in for the payroll server: time off (F1-F5) - options with balances (available =
 * current - pending and approved hours), requests (own, or a manager's view with filters),
 * new requests with the duplicate check, and a manager's review.
 *
 * Request dates are stored as local "yyyy-MM-dd'T'HH:mm:ss" text. Lists (Retrofit's Gson) get
 * them as they are; the single request (F4) and the PATCH reply (APIManager.gson) get a literal
 * 'Z' appended, the form that Gson instance reads.
 */
package payrollserver;

import static payrollserver.PayrollServer.bool;
import static payrollserver.PayrollServer.intv;
import static payrollserver.PayrollServer.num;
import static payrollserver.PayrollServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import payrollserver.PayrollServer.ApiError;
import payrollserver.PayrollServer.Reply;

final class TimeOffApi {
    static final String DUPLICATE = "A time off request already exists for this time. Do you want to submit it anyway?";
    private static final String[] REQUEST_KEYS = {"guid", "employeeId", "employeeName", "timeOffCode",
            "timeOffCodeFriendlyName", "startDate", "startTime", "endDate", "availableBalance", "timeOffHours",
            "comments", "reviewStatus", "reviewComments"};

    private TimeOffApi() {
    }

    static void register(PayrollServer s) {
        for (JsonObject r : s.all("timeOffRequests")) {
            if (!r.has("taskMessageID")) {
                r.addProperty("taskMessageID", nextTaskID(s));
            }
            if (!r.has("createdUTC")) {
                r.addProperty("createdUTC", PayrollServer.utc(Instant.now()));
            }
        }
        s.route("GET", "TimeOff/Options", true, c -> options(s, c));
        s.route("GET", "TimeOff/Requests", true, c -> list(s, c));
        s.route("POST", "TimeOff/Requests", true, c -> create(s, c));
        s.route("GET", "TimeOff/Requests/{}", true, c -> {
            JsonObject me = me(c);
            JsonObject r = request(s, c.path(1));
            if (intv(r, "employeeId", -1) != intv(me, "employeeID", -2) && !s.manages(me, intv(r, "employeeId", -1))) {
                throw new ApiError(404, "Time off request " + c.path(1) + " was not found.");
            }
            return Reply.ok(view(s, r, true));
        });
        s.route("PATCH", "TimeOff/Requests/{}", true, c -> review(s, c));
    }

    private static JsonObject me(Call c) {
        JsonObject me = c.me();
        c.requireModule(me, "emp-timeoff");
        return me;
    }

    private static int nextTaskID(PayrollServer s) {
        int max = 50000;
        for (JsonObject m : s.all("messages")) {
            max = Math.max(max, intv(m, "messageID", 0));
        }
        for (JsonObject r : s.all("timeOffRequests")) {
            max = Math.max(max, intv(r, "taskMessageID", 0));
        }
        return max + 1;
    }

    private static JsonObject request(PayrollServer s, String guid) {
        for (JsonObject r : s.all("timeOffRequests")) {
            if (str(r, "guid").equalsIgnoreCase(guid)) {
                return r;
            }
        }
        throw new ApiError(404, "Time off request " + guid + " was not found.");
    }

    private static JsonObject code(PayrollServer s, JsonObject emp, String timeOffCode) {
        JsonObject options = PayrollServer.objAt(s.workspace(intv(emp, "workspaceID", -1)), "timeOff");
        for (JsonElement e : PayrollServer.arr(options, "codes")) {
            if (timeOffCode != null && str(e.getAsJsonObject(), "timeOffCode").equalsIgnoreCase(timeOffCode.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject balanceEntry(JsonObject emp, String timeOffCode) {
        for (JsonElement e : PayrollServer.arr(emp, "timeOffBalances")) {
            if (str(e.getAsJsonObject(), "timeOffCode").equals(timeOffCode)) {
                return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** Hours of the employee's Pending and Approved requests of that code. */
    private static double bookedHours(PayrollServer s, JsonObject emp, String timeOffCode) {
        double hours = 0;
        for (JsonObject r : s.all("timeOffRequests")) {
            String status = str(r, "reviewStatus");
            if (intv(r, "employeeId", -1) == intv(emp, "employeeID", -2) && timeOffCode.equals(str(r, "timeOffCode"))
                    && ("Pending".equals(status) || "Approved".equals(status))) {
                hours += num(r, "timeOffHours");
            }
        }
        return hours;
    }

    static double availableBalance(PayrollServer s, JsonObject emp, String timeOffCode) {
        return PayrollServer.round2(num(balanceEntry(emp, timeOffCode), "currentBalance") - bookedHours(s, emp, timeOffCode));
    }

    /** The request as the app reads it; withZ adds the literal 'Z' that APIManager.gson expects. */
    private static JsonObject view(PayrollServer s, JsonObject r, boolean withZ) {
        JsonObject emp = s.employee(intv(r, "employeeId", -1));
        JsonObject out = PayrollServer.pick(r, REQUEST_KEYS);
        out.addProperty("employeeName", PayrollServer.fullName(emp));
        JsonObject code = code(s, emp, str(r, "timeOffCode"));
        out.addProperty("timeOffCodeFriendlyName", code == null ? str(r, "timeOffCode") : str(code, "friendlyName"));
        out.addProperty("availableBalance", availableBalance(s, emp, str(r, "timeOffCode")));
        if (withZ) {
            for (String k : new String[] {"startDate", "startTime", "endDate"}) {
                if (str(out, k) != null) {
                    out.addProperty(k, str(out, k) + "Z");
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- F1 options

    private static Reply options(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject options = PayrollServer.objAt(s.workspace(intv(me, "workspaceID", -1)), "timeOff");
        JsonArray balances = new JsonArray();
        for (JsonElement e : PayrollServer.arr(options, "codes")) {
            JsonObject code = e.getAsJsonObject();
            String id = str(code, "timeOffCode");
            JsonObject entry = balanceEntry(me, id);
            double booked = bookedHours(s, me, id);
            balances.add(PayrollServer.obj("timeOffCode", id, "friendlyName", str(code, "friendlyName"),
                    "combinedBalanceGroup", str(code, "combinedBalanceGroup"),
                    "currentBalance", num(entry, "currentBalance"), "upcomingUsageAmount", PayrollServer.round2(booked),
                    "accrued", num(entry, "accrued"), "usedHours", num(entry, "usedHours"),
                    "availableBalance", availableBalance(s, me, id)));
        }
        JsonObject out = PayrollServer.pick(options, "maxDaysInPast", "maxDaysInFuture", "requestIncrements", "maxRequestHours");
        out.add("timeOffBalances", balances);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- F2 lists

    private static LocalDate day(JsonObject r, String key) {
        return PayrollServer.parseLocal(str(r, key), key).toLocalDate();
    }

    private static boolean overlaps(JsonObject r, LocalDate from, LocalDate to) {
        return !day(r, "startDate").isAfter(to) && !day(r, "endDate").isBefore(from);
    }

    private static Reply list(PayrollServer s, Call c) {
        JsonObject me = me(c);
        List<Integer> whose = new ArrayList<>();
        if (Boolean.TRUE.equals(c.queryBool("isManager"))) {
            c.requireManager(me);
            boolean direct = Boolean.TRUE.equals(c.queryBool("directSubordinatesOnly")) || !bool(me, "mayManageIndirect");
            for (JsonObject e : s.reports(me, !direct)) {
                whose.add(intv(e, "employeeID", 0));
            }
        } else {
            whose.add(intv(me, "employeeID", 0));
        }
        String location = sameAs(s, c, me, "sameLocationAsEmployeeWithID", "location");
        String department = sameAs(s, c, me, "sameDepartmentAsEmployeeWithID", "department");
        String within = c.query("withinSevenDays");
        LocalDate from = within == null ? null : PayrollServer.parseUtcAsLocal(within, "withinSevenDays").toLocalDate();
        boolean today = Boolean.TRUE.equals(c.queryBool("today"));
        boolean approvedOnly = Boolean.TRUE.equals(c.queryBool("approvedRequestsOnly"));

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : s.all("timeOffRequests")) {
            JsonObject emp = s.employee(intv(r, "employeeId", -1));
            if (!whose.contains(intv(r, "employeeId", -1))
                    || (today && !overlaps(r, LocalDate.now(), LocalDate.now()))
                    || (from != null && !overlaps(r, from, from.plusDays(7)))
                    || (approvedOnly && !"Approved".equals(str(r, "reviewStatus")))
                    || (location != null && !location.equals(str(emp, "location")))
                    || (department != null && !department.equals(str(emp, "department")))) {
                continue;
            }
            found.add(r);
        }
        found.sort(Comparator.comparing((JsonObject r) -> str(r, "startDate")));
        JsonArray out = new JsonArray();
        for (JsonObject r : found) {
            out.add(view(s, r, false));
        }
        return Reply.ok(out);
    }

    /** The location/department of the employee named by the query parameter, or null without it. */
    private static String sameAs(PayrollServer s, Call c, JsonObject me, String param, String field) {
        Integer id = c.queryInt(param);
        if (id == null) {
            return null;
        }
        JsonObject other = c.colleague(me, id);
        return str(other, field) == null ? "" : str(other, field);
    }

    // ---------------------------------------------------------------- F3 new request

    private static Reply create(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject body = c.json();
        int bodyEmployee = intv(body, "employeeId", 0);
        if (bodyEmployee != 0 && bodyEmployee != intv(me, "employeeID", -1)) {
            throw new ApiError(403, "You may only request time off for yourself.");
        }
        JsonObject code = code(s, me, str(body, "timeOffCode"));
        if (code == null) {
            throw new ApiError(400, "Please choose a valid time off code.");
        }
        LocalDateTime start = PayrollServer.parseLocal(str(body, "startDate"), "start date");
        LocalDateTime end = PayrollServer.parseLocal(str(body, "endDate"), "end date");
        if (end.toLocalDate().isBefore(start.toLocalDate())) {
            throw new ApiError(400, "The end date must be on or after the start date.");
        }
        double hours = num(body, "timeOffHours");
        if (hours <= 0) {
            throw new ApiError(400, "Please enter the number of hours (more than 0).");
        }
        // The start time is a time of day: the app's date part is the day the form was opened.
        String startTime = str(body, "startTime") == null ? null : PayrollServer.local(start.toLocalDate()
                .atTime(PayrollServer.parseLocal(str(body, "startTime"), "start time").toLocalTime()));
        String timeOffCode = str(code, "timeOffCode");
        if (!bool(body, "acceptDuplicateRequests")) {
            for (JsonObject r : s.all("timeOffRequests")) {
                if (intv(r, "employeeId", -1) == intv(me, "employeeID", -2) && timeOffCode.equals(str(r, "timeOffCode"))
                        && !"Denied".equals(str(r, "reviewStatus"))
                        && overlaps(r, start.toLocalDate(), end.toLocalDate())) {
                    throw new ApiError(400, DUPLICATE);
                }
            }
        }
        JsonObject r = PayrollServer.obj("guid", UUID.randomUUID().toString(), "employeeId", intv(me, "employeeID", 0),
                "timeOffCode", timeOffCode, "startDate", PayrollServer.local(start), "startTime", startTime,
                "endDate", PayrollServer.local(end), "timeOffHours", hours, "comments", str(body, "comments"),
                "reviewStatus", "Pending", "reviewComments", null,
                "createdUTC", PayrollServer.utc(Instant.now()), "taskMessageID", nextTaskID(s));
        s.array("timeOffRequests").add(r);
        return Reply.ok(view(s, r, false));
    }

    // ---------------------------------------------------------------- F5 review

    private static Reply review(PayrollServer s, Call c) {
        JsonObject me = me(c);
        JsonObject r = request(s, c.path(1));
        if (!s.manages(me, intv(r, "employeeId", -1))) {
            throw new ApiError(403, "You are not allowed to review this time off request.");
        }
        JsonObject body = c.json();
        String status = str(body, "reviewStatus");
        if (!"Approved".equals(status) && !"Denied".equals(status)) {
            throw new ApiError(400, "The review status must be Approved or Denied.");
        }
        if (!"Pending".equals(str(r, "reviewStatus"))) {
            throw new ApiError(400, "This request was already " + str(r, "reviewStatus").toLowerCase() + ".");
        }
        r.addProperty("reviewStatus", status);
        r.addProperty("reviewComments", str(body, "reviewComments"));
        r.addProperty("reviewedByEmployeeID", intv(me, "employeeID", 0));
        r.addProperty("reviewedUTC", PayrollServer.utc(Instant.now()));
        return Reply.ok(view(s, r, true));
    }
}
