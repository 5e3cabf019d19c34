/*
 * Stand-in for the payroll server: pay stubs (C1-C3, totals summed from the lines, PDF on
 * Accept: application/pdf), tax forms (D1-D5: list, consent, preconsent setting, PDF) and
 * uploads (E1-E3: expense categories, receipts and documents, checked and stored).
 */
package payrollserver;

import static payrollserver.PayrollServer.arr;
import static payrollserver.PayrollServer.blank;
import static payrollserver.PayrollServer.bool;
import static payrollserver.PayrollServer.intv;
import static payrollserver.PayrollServer.num;
import static payrollserver.PayrollServer.obj;
import static payrollserver.PayrollServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import payrollserver.PayrollServer.ApiError;
import payrollserver.PayrollServer.Reply;

final class PayApi {
    private static final String[] GROUPS = {"earnings", "deductions", "taxes", "benefits"};
    private static final String[] TOTALS = {"grossWagesTotal", "deductionsTotal", "taxesTotal", "benefitsTotal"};
    private static final String[] TOTAL_NAMES = {"Gross Pay", "Deductions", "Taxes", "Benefits"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private PayApi() {
    }

    static void register(PayrollServer s) {
        s.route("GET", "PayHistory/PayStubs", true, c -> payStubs(s, c));
        s.route("GET", "PayHistory/PayStubs/{}", true, c -> payStub(s, c));
        s.route("GET", "PayHistory/TaxForms/eeForms", true, c -> {
            JsonArray out = new JsonArray();
            for (JsonObject f : s.all("taxForms")) {
                if (intv(f, "userID", -1) == intv(c.account(), "userID", -2)) {
                    out.add(PayrollServer.pick(f, "formType", "formYear", "grossWages", "parentCompanyID",
                            "theirCompanyID", "nativeID", "name", "userID"));
                }
            }
            return Reply.ok(out);
        });
        s.route("GET", "PayHistory/TaxForms/consent/{}/{}/{}", true,
                c -> Reply.ok(obj("needsConsent", bool(taxForm(s, c), "needsConsent"))));
        s.route("POST", "PayHistory/TaxForms/consent/{}/{}/{}", true, c -> {
            JsonObject form = taxForm(s, c);
            if (!bool(c.account(), "taxPreconsent")) {
                throw new ApiError(403, "Electronic delivery of tax forms is not enabled for you.");
            }
            form.addProperty("needsConsent", false);
            form.addProperty("consentedUTC", PayrollServer.utc(Instant.now()));
            return Reply.ok(obj("needsConsent", false));
        });
        s.route("GET", "PayHistory/TaxForms/preconsent/setting", true,
                c -> Reply.ok(new JsonPrimitive(bool(c.account(), "taxPreconsent"))));
        s.route("GET", "PayHistory/TaxForms/formPDF/{}/{}/{}", true, c -> taxFormPdf(s, c));
        s.route("GET", "ExpenseReporting/Categories", true, c -> {
            JsonObject me = c.me();
            c.requireModule(me, "emp-exp");
            return Reply.ok(arr(s.workspace(intv(me, "workspaceID", -1)), "expenseCategories").deepCopy());
        });
        s.route("POST", "DocumentManagement/Receipts", true, c -> receipt(s, c));
        s.route("POST", "DocumentManagement/Documents", true, c -> document(s, c));
    }

    // ---------------------------------------------------------------- C1-C3 pay stubs

    private static Reply payStubs(PayrollServer s, Call c) {
        JsonObject me = c.me();
        c.requireModule(me, "emp-paystub");
        List<JsonObject> stubs = new ArrayList<>();
        for (JsonObject p : s.all("payStubs")) {
            if (intv(p, "employeeID", -1) == intv(me, "employeeID", -2)) {
                stubs.add(p);
            }
        }
        stubs.sort(Comparator.comparing((JsonObject p) -> str(p, "checkDate")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : stubs) {
            out.add(PayrollServer.pick(p, "payRecordId", "checkDate"));
        }
        return Reply.ok(out);
    }

    private static Reply payStub(PayrollServer s, Call c) {
        JsonObject me = c.me();
        c.requireModule(me, "emp-paystub");
        JsonObject stub = s.byInt("payStubs", "payRecordId", c.pathInt(1));
        if (stub == null || intv(stub, "employeeID", -1) != intv(me, "employeeID", -2)) {
            throw new ApiError(404, "Pay statement " + c.path(1) + " was not found.");
        }
        JsonObject detail = detail(stub);
        String accept = c.header("Accept");
        if (accept != null && accept.toLowerCase(Locale.ROOT).contains("application/pdf")) {
            return Reply.bytes("application/pdf", Pdf.page("Pay Statement", stubLines(s, me, detail)));
        }
        if (bool(stub, "pdfOnly")) {
            throw new ApiError(406, "This pay statement is only available as a PDF.");
        }
        return Reply.ok(detail);
    }

    private static JsonObject amount(String name, double amount, double ytd) {
        return obj("name", name, "amount", PayrollServer.round2(amount), "yearToDate", PayrollServer.round2(ytd));
    }

    /** The PayRecordDetail reply: the four line groups and totals summed from them. */
    static JsonObject detail(JsonObject stub) {
        JsonObject d = PayrollServer.pick(stub, "payRecordId", "checkDate", "periodStartDate", "periodEndDate");
        d.addProperty("hideBenefits", bool(stub, "hideBenefits"));
        d.addProperty("isCheck", bool(stub, "isCheck"));
        double[] amounts = new double[4];
        double[] ytds = new double[4];
        for (int g = 0; g < GROUPS.length; g++) {
            JsonArray lines = new JsonArray();
            for (JsonElement e : arr(stub, GROUPS[g])) {
                JsonObject line = e.getAsJsonObject();
                lines.add(amount(str(line, "name"), num(line, "amount"), num(line, "yearToDate")));
                amounts[g] += num(line, "amount");
                ytds[g] += num(line, "yearToDate");
            }
            d.add(GROUPS[g], lines);
            d.add(TOTALS[g], amount(TOTAL_NAMES[g], amounts[g], ytds[g]));
        }
        d.add("netWagesTotal", amount("Net Pay", amounts[0] - amounts[1] - amounts[2], ytds[0] - ytds[1] - ytds[2]));
        return d;
    }

    private static List<String> stubLines(PayrollServer s, JsonObject me, JsonObject d) {
        JsonObject ws = s.workspace(intv(me, "workspaceID", -1));
        List<String> lines = new ArrayList<>();
        lines.add(str(ws, "workspaceName"));
        lines.add("Employee: " + PayrollServer.fullName(me) + " (" + str(me, "nativeID") + ")");
        lines.add("Check date: " + day(str(d, "checkDate")) + "   Pay period: " + day(str(d, "periodStartDate"))
                + " - " + day(str(d, "periodEndDate")));
        lines.add(bool(d, "isCheck") ? "Paid by check" : "Paid by direct deposit");
        lines.add("");
        lines.add(String.format(Locale.US, "%-34s %12s %14s", "", "Current", "Year to date"));
        for (int g = 0; g < GROUPS.length; g++) {
            if (g == 3 && bool(d, "hideBenefits")) {
                continue;
            }
            JsonObject total = d.getAsJsonObject(TOTALS[g]);
            lines.add("");
            lines.add(row(str(total, "name").toUpperCase(Locale.US), total));
            for (JsonElement e : d.getAsJsonArray(GROUPS[g])) {
                lines.add(row("  " + str(e.getAsJsonObject(), "name"), e.getAsJsonObject()));
            }
        }
        lines.add("");
        lines.add(row("NET PAY", d.getAsJsonObject("netWagesTotal")));
        return lines;
    }

    private static String row(String label, JsonObject amount) {
        return String.format(Locale.US, "%-34.34s %12.2f %14.2f", label, num(amount, "amount"), num(amount, "yearToDate"));
    }

    private static String day(String localDate) {
        return localDate == null ? "" : PayrollServer.parseLocal(localDate, "date").format(DAY);
    }

    // ---------------------------------------------------------------- D tax forms

    /** The account's form named by the path userID/formYear/formType, or 404. */
    private static JsonObject taxForm(PayrollServer s, Call c) {
        int userID = c.pathInt(1);
        int year = c.pathInt(2);
        String type = c.path(3);
        if (userID == intv(c.account(), "userID", -2)) {
            for (JsonObject f : s.all("taxForms")) {
                if (intv(f, "userID", -1) == userID && intv(f, "formYear", -1) == year && str(f, "formType").equals(type)) {
                    return f;
                }
            }
        }
        throw new ApiError(404, "No " + type + " form for " + year + " was found.");
    }

    private static Reply taxFormPdf(PayrollServer s, Call c) {
        JsonObject form = taxForm(s, c);
        if (bool(form, "needsConsent")) {
            throw new ApiError(403, "Please consent to electronic delivery before viewing this form.");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Tax year " + str(form, "formYear") + "   Form " + str(form, "formType"));
        lines.add("Payer: " + str(form, "payer"));
        lines.add("Recipient: " + str(form, "name") + " (" + str(form, "nativeID") + ")");
        lines.add("");
        for (JsonElement e : arr(form, "boxes")) {
            JsonObject box = e.getAsJsonObject();
            lines.add(String.format(Locale.US, "%-48.48s %14s", str(box, "label"), str(box, "value")));
        }
        return Reply.bytes("application/pdf", Pdf.page(str(form, "formYear") + " Form " + str(form, "formType"), lines));
    }

    // ---------------------------------------------------------------- E uploads

    /** Checks the Document fields (file name, content type, base64 image) and returns what to store. */
    private static JsonObject checkedFile(JsonObject body, String what) {
        if (blank(str(body, "fileName"))) {
            throw new ApiError(400, "Please enter a name for the " + what + ".");
        }
        if (blank(str(body, "contentType")) || !str(body, "contentType").toLowerCase(Locale.ROOT).startsWith("image/")) {
            throw new ApiError(400, "The " + what + " must be an image.");
        }
        String base64 = str(body, "base64EncodedFileData") == null ? "" : str(body, "base64EncodedFileData").replaceAll("\\s", "");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "The " + what + " image is not valid base64.");
        }
        String type = PeopleApi.imageType(bytes);
        if (type == null) {
            throw new ApiError(400, "The " + what + " image must be a JPEG or PNG picture.");
        }
        return obj("fileName", str(body, "fileName").trim(), "contentType", str(body, "contentType"),
                "imageType", type, "byteCount", bytes.length, "base64EncodedFileData", base64);
    }

    private static JsonObject stored(PayrollServer s, String key, JsonObject me, JsonObject item) {
        JsonObject out = obj("id", s.array(key).size() + 1, "employeeID", intv(me, "employeeID", 0),
                "workspaceID", intv(me, "workspaceID", 0));
        for (String k : item.keySet()) {
            out.add(k, item.get(k));
        }
        out.addProperty("receivedUTC", PayrollServer.utc(Instant.now()));
        s.array(key).add(out);
        return out;
    }

    private static Reply receipt(PayrollServer s, Call c) {
        JsonObject me = c.me();
        c.requireModule(me, "emp-exp");
        JsonObject body = c.json();
        int category = intv(body, "categoryID", -1);
        JsonObject match = null;
        for (JsonElement e : arr(s.workspace(intv(me, "workspaceID", -1)), "expenseCategories")) {
            if (intv(e.getAsJsonObject(), "categoryId", -2) == category) {
                match = e.getAsJsonObject();
            }
        }
        if (match == null) {
            throw new ApiError(400, "Please choose a valid expense category.");
        }
        double amount = num(body, "amount");
        if (!(amount > 0)) {
            throw new ApiError(400, "The amount must be more than 0.");
        }
        if (blank(str(body, "vendor"))) {
            throw new ApiError(400, "Please enter the vendor.");
        }
        String date = PayrollServer.local(PayrollServer.parseLocal(str(body, "date"), "receipt date"));
        JsonObject item = checkedFile(body, "receipt");
        item.addProperty("categoryID", category);
        item.addProperty("categoryDescription", str(match, "description"));
        item.addProperty("amount", PayrollServer.round2(amount));
        item.addProperty("date", date);
        item.addProperty("description", str(body, "description"));
        item.addProperty("vendor", str(body, "vendor").trim());
        JsonObject saved = stored(s, "receipts", me, item);
        return Reply.ok(obj("receiptID", intv(saved, "id", 0), "fileName", str(saved, "fileName")));
    }

    private static Reply document(PayrollServer s, Call c) {
        JsonObject me = c.me();
        c.requireModule(me, "emp-asd");
        JsonObject saved = stored(s, "documents", me, checkedFile(c.json(), "document"));
        return Reply.ok(obj("documentID", intv(saved, "id", 0), "fileName", str(saved, "fileName")));
    }
}
