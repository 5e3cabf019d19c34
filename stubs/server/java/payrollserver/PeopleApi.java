/*
 * Stand-in for the payroll server: people (B1-B4) - profile pictures (kept in memory and served
 * under /cdn/), profiles, a manager's employee lists with who is clocked in - and manager tasks
 * (H1-H2). Also the small image helpers (generated PNGs, JPEG/PNG recognition).
 */
package payrollserver;

import static payrollserver.PayrollServer.bool;
import static payrollserver.PayrollServer.fullName;
import static payrollserver.PayrollServer.intv;
import static payrollserver.PayrollServer.obj;
import static payrollserver.PayrollServer.objAt;
import static payrollserver.PayrollServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.imageio.ImageIO;

import payrollserver.PayrollServer.ApiError;
import payrollserver.PayrollServer.Reply;

final class PeopleApi {
    private PeopleApi() {
    }

    static void register(PayrollServer s) {
        s.route("GET", "Employees/{}/Picture", true, c -> getPicture(s, c));
        s.route("POST", "Employees/{}/Picture", true, c -> postPicture(s, c));
        s.route("GET", "Employees/{}/Profile", true, c -> profile(s, c));
        s.route("GET", "Employees", true, c -> employees(s, c));
        s.route("GET", "Notifications/Tasks", true, c -> tasks(s, c));
        s.route("DELETE", "Notifications/Tasks", true, c -> deleteTask(s, c));
    }

    // ---------------------------------------------------------------- B1-B2 pictures

    private static Reply getPicture(PayrollServer s, Call c) {
        JsonObject me = c.me("callerID");
        JsonObject target = c.colleague(me, c.pathInt(1));
        String file = str(target, "pictureFile");
        if (file == null || !s.cdn.containsKey(file)) {
            throw new ApiError(404, fullName(target) + " has no picture.");
        }
        return Reply.ok(obj("profilePictureCDNThumbnail", s.cdnUrl(file)));
    }

    private static Reply postPicture(PayrollServer s, Call c) {
        JsonObject me = c.me("callerID");
        JsonObject target = selfOrReport(s, c, me, "change your own picture");
        byte[] image = multipartFile(c.header("Content-Type"), c.body, "file");
        String type = imageType(image);
        if (type == null) {
            throw new ApiError(400, "The picture must be a JPEG or PNG image.");
        }
        int version = intv(target, "pictureVersion", 0) + 1;
        String file = "emp" + intv(target, "employeeID", 0) + "-" + version + ("png".equals(type) ? ".png" : ".jpg");
        s.cdn.put(file, image);
        target.addProperty("pictureVersion", version);
        target.addProperty("pictureFile", file);
        return Reply.ok(obj("profilePictureCDNThumbnail", s.cdnUrl(file)));
    }

    /** The bytes of the multipart part with the given name, or a 400. */
    static byte[] multipartFile(String contentType, byte[] body, String partName) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || b < 0) {
            throw new ApiError(400, "A multipart/form-data body is expected.");
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), Math.max(headersEnd, 0));
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase(Locale.ROOT).contains("name=\"" + partName.toLowerCase(Locale.ROOT) + "\"")) {
                byte[] part = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, part, 0, part.length);
                return part;
            }
            pos = next + 2;
        }
        throw new ApiError(400, "The upload has no part named \"" + partName + "\".");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** "jpeg" or "png" from the file's first bytes, else null. */
    static String imageType(byte[] b) {
        if (b != null && b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return "jpeg";
        }
        if (b != null && b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        return null;
    }

    /** A 96x96 PNG of one colour ("#RRGGBB"). */
    static byte[] solidPng(String colour) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The employee named in the path, if that is the caller or one of the caller's reports. */
    private static JsonObject selfOrReport(PayrollServer s, Call c, JsonObject me, String action) {
        JsonObject target = c.colleague(me, c.pathInt(1));
        int targetID = intv(target, "employeeID", 0);
        if (targetID != intv(me, "employeeID", -1) && !s.manages(me, targetID)) {
            throw new ApiError(403, "You may only " + action + " or those of your employees.");
        }
        return target;
    }

    // ---------------------------------------------------------------- B3 profile

    private static Reply profile(PayrollServer s, Call c) {
        JsonObject me = c.me("callerID");
        JsonObject target = selfOrReport(s, c, me, "see your own profile");
        JsonObject options = objAt(s.workspace(intv(target, "workspaceID", 0)), "timeEntry");
        JsonObject p = PayrollServer.pick(target, "employeeID", "firstName", "lastName", "nativeID",
                "location", "department", "position");
        p.addProperty("hireDate", dateZ(str(target, "hireDate")));
        p.addProperty("birthDate", dateZ(str(target, "birthDate")));
        p.addProperty("locationFriendlyName", TimeEntryApi.describe(options, "locations", str(target, "location")));
        p.addProperty("departmentFriendlyName", TimeEntryApi.describe(options, "departments", str(target, "department")));
        p.addProperty("positionFriendlyName", TimeEntryApi.describe(options, "positions", str(target, "position")));
        p.addProperty("supervisorFullName", fullName(s.employee(intv(target, "managerID", -1))));
        JsonObject address = objAt(target, "address").deepCopy();
        address.addProperty("employeeID", intv(target, "employeeID", 0));
        p.add("address", address);
        p.add("emergencyContact", objAt(target, "emergencyContact").deepCopy());
        return Reply.ok(p);
    }

    /** "yyyy-MM-dd" data dates in the app's 'Z' format (local digits, literal Z). */
    private static String dateZ(String date) {
        return date == null ? null : PayrollServer.local(PayrollServer.parseLocal(date, "date")) + "Z";
    }

    // ---------------------------------------------------------------- B4 employee lists

    private static Reply employees(PayrollServer s, Call c) {
        JsonObject me = c.me();
        c.requireManager(me);
        boolean indirect = Boolean.TRUE.equals(c.queryBool("showIndirect")) && bool(me, "mayManageIndirect");
        boolean clockedIn = Boolean.TRUE.equals(c.queryBool("clockedIn"));
        JsonArray out = new JsonArray();
        for (JsonObject emp : s.reports(me, indirect)) {
            JsonObject o = PayrollServer.pick(emp, "employeeID", "firstName", "lastName", "nativeID");
            if (clockedIn) {
                JsonObject latest = TimeEntryApi.latest(s, emp);
                if (latest == null || "Clock Out".equals(str(latest, "eventType"))) {
                    continue;
                }
                o.addProperty("lastClockIn", str(TimeEntryApi.lastOfType(s, emp, "Clock In"), "eventTime"));
                o.add("timeCodeID", latest.get("timeCodeID"));
            }
            out.add(o);
        }
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- H1-H2 tasks

    private static Reply tasks(PayrollServer s, Call c) {
        JsonObject me = c.me();
        int myID = intv(me, "employeeID", 0);
        JsonArray out = new JsonArray();
        for (JsonObject m : s.all("messages")) {
            if (intv(m, "employeeID", -1) == myID) {
                JsonObject task = PayrollServer.pick(m, "messageID", "subject", "body", "link", "imageURL", "module",
                        "messageStartDateUTC", "timesViewed", "type", "createdBy", "createdByEmployeeID",
                        "createdByAdministrator", "timeOffRequestID", "timesheetID");
                task.addProperty("messageStartDateLocalFormatted", localFormatted(str(m, "messageStartDateUTC")));
                task.addProperty("isTask", true);
                out.add(task);
            }
        }
        if (bool(me, "isManager")) {
            for (JsonObject r : s.all("timeOffRequests")) {
                if ("Pending".equals(str(r, "reviewStatus")) && s.manages(me, intv(r, "employeeId", -1))
                        && !hiddenFor(r, myID)) {
                    out.add(requestTask(s, r));
                }
            }
        }
        return Reply.ok(out);
    }

    private static JsonObject requestTask(PayrollServer s, JsonObject r) {
        JsonObject emp = s.employee(intv(r, "employeeId", -1));
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        String start = PayrollServer.parseLocal(str(r, "startDate"), "start date").format(day);
        String end = PayrollServer.parseLocal(str(r, "endDate"), "end date").format(day);
        String created = str(r, "createdUTC");
        return obj("messageID", intv(r, "taskMessageID", 0),
                "subject", "Time off request from " + fullName(emp) + " for " + (start.equals(end) ? start : start + " - " + end),
                "body", str(r, "timeOffHours") + " hours of " + str(r, "timeOffCode") + " need your review.",
                "link", null, "imageURL", null, "module", "emp-timeoff",
                "messageStartDateUTC", created, "messageStartDateLocalFormatted", localFormatted(created),
                "isTask", true, "timesViewed", 0, "type", "TimeOffRequest",
                "createdBy", fullName(emp), "createdByEmployeeID", intv(r, "employeeId", 0),
                "createdByAdministrator", null, "timeOffRequestID", str(r, "guid"), "timesheetID", null);
    }

    private static String localFormatted(String utc) {
        if (utc == null) {
            return null;
        }
        LocalDateTime t = PayrollServer.parseUtcAsLocal(utc, "message date");
        return t.format(DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US));
    }

    private static boolean hiddenFor(JsonObject request, int employeeID) {
        for (JsonElement e : PayrollServer.arr(request, "taskHiddenFor")) {
            if (e.getAsInt() == employeeID) {
                return true;
            }
        }
        return false;
    }

    private static Reply deleteTask(PayrollServer s, Call c) {
        JsonObject me = c.me();
        int myID = intv(me, "employeeID", 0);
        Integer id = c.queryInt("messageID");
        if (id == null) {
            throw new ApiError(400, "The messageID is required.");
        }
        JsonArray messages = s.array("messages");
        for (int i = 0; i < messages.size(); i++) {
            JsonObject m = messages.get(i).getAsJsonObject();
            if (intv(m, "messageID", -1) == id && intv(m, "employeeID", -1) == myID) {
                messages.remove(i);
                return Reply.ok(obj("messageID", id, "deleted", true));
            }
        }
        for (JsonObject r : s.all("timeOffRequests")) {
            if (intv(r, "taskMessageID", -1) == id && s.manages(me, intv(r, "employeeId", -1)) && !hiddenFor(r, myID)) {
                if (!r.has("taskHiddenFor")) {
                    r.add("taskHiddenFor", new JsonArray());
                }
                r.getAsJsonArray("taskHiddenFor").add(myID);
                return Reply.ok(obj("messageID", id, "deleted", true));
            }
        }
        throw new ApiError(404, "Task " + id + " was not found.");
    }
}
