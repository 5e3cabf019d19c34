/*
 * Stand-in for the payroll server: one incoming request (path parts, query, body, signed-in
 * account) with the checks every area needs (which workspace, which of the account's employees).
 */
package payrollserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;

import payrollserver.PayrollServer.ApiError;
import payrollserver.PayrollServer.Session;

final class Call {
    final PayrollServer server;
    final HttpExchange exchange;
    final Matcher path;
    final Map<String, String> rawQuery;
    final byte[] body;
    /** The signed-in account's session, or null (routes without auth may see null). */
    Session session;

    Call(PayrollServer server, HttpExchange exchange, Matcher path, byte[] body) {
        this.server = server;
        this.exchange = exchange;
        this.path = path;
        this.rawQuery = PayrollServer.rawPairs(exchange.getRequestURI().getRawQuery());
        this.body = body;
    }

    String path(int group) {
        return path.group(group);
    }

    int pathInt(int group) {
        try {
            return Integer.parseInt(path.group(group));
        } catch (NumberFormatException e) {
            throw new ApiError(404, "Not found: " + path.group(group));
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String query(String name) {
        for (Map.Entry<String, String> e : rawQuery.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return PayrollServer.formDecode(e.getValue());
            }
        }
        return null;
    }

    Integer queryInt(String name) {
        String v = query(name);
        if (PayrollServer.blank(v)) {
            return null;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "The value of " + name + " is not a number.");
        }
    }

    /** null when absent; "true" (any case) is true, anything else false. */
    Boolean queryBool(String name) {
        String v = query(name);
        return PayrollServer.blank(v) ? null : Boolean.valueOf(v.trim());
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty body is an empty object. */
    JsonObject json() {
        String text = text().trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new ApiError(400, "The request body is not a JSON object.");
    }

    JsonObject account() {
        if (session == null) {
            throw new ApiError(401, "Authorization has been denied for this request.");
        }
        return session.account;
    }

    /** The workspace named by ?workspaceID=, which must be one of the account's workspaces. */
    JsonObject workspace() {
        Integer id = queryInt("workspaceID");
        if (id == null) {
            throw new ApiError(400, "The workspaceID is required.");
        }
        for (JsonObject emp : server.employeesOf(account())) {
            if (PayrollServer.intv(emp, "workspaceID", -1) == id) {
                return server.workspace(id);
            }
        }
        throw new ApiError(403, "You do not have access to workspace " + id + ".");
    }

    /** The account's own employee named by the query parameter (employeeID or callerID). */
    JsonObject me(String param) {
        JsonObject ws = workspace();
        Integer id = queryInt(param);
        if (id == null) {
            throw new ApiError(400, "The " + param + " is required.");
        }
        JsonObject emp = server.employee(id);
        if (emp == null || PayrollServer.intv(emp, "userID", -1) != PayrollServer.intv(account(), "userID", -2)
                || PayrollServer.intv(emp, "workspaceID", -1) != PayrollServer.intv(ws, "workspaceID", -2)) {
            throw new ApiError(403, "Employee " + id + " is not you in this workspace.");
        }
        return emp;
    }

    JsonObject me() {
        return me("employeeID");
    }

    /** Refuses the call when the employee's workspace does not have the module. */
    void requireModule(JsonObject emp, String module) {
        JsonObject ws = server.workspace(PayrollServer.intv(emp, "workspaceID", -1));
        for (JsonElement m : PayrollServer.arr(ws, "modules")) {
            if (m.getAsString().equalsIgnoreCase(module)) {
                return;
            }
        }
        throw new ApiError(403, "This module (" + module + ") is not enabled in your workspace.");
    }

    /** Refuses the call when the employee is not a manager. */
    void requireManager(JsonObject emp) {
        if (!PayrollServer.bool(emp, "isManager")) {
            throw new ApiError(403, "Only managers may do this.");
        }
    }

    /** An employee in the same workspace as me, or 404. */
    JsonObject colleague(JsonObject me, int employeeID) {
        JsonObject emp = server.employee(employeeID);
        if (emp == null || PayrollServer.intv(emp, "workspaceID", -1) != PayrollServer.intv(me, "workspaceID", -2)) {
            throw new ApiError(404, "Employee " + employeeID + " was not found in this workspace.");
        }
        return emp;
    }
}
