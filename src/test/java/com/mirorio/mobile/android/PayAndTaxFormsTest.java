/*
 * Robolectric tests that log in as a fixture user and drive the pay statement and tax form screens
 * against the harness's server data. Each test reads the screen through view lookups and harness
 * helpers. It then checks what the screen sent by reading server.data() back. viewedPdf is the
 * shared check that a screen handed a PDF to a viewer through a content URI. The tax form tests
 * pass through the consent dialog fragment, which waitForConsentDialog finds by its tag. One test
 * also edits the server data while that dialog is open, so the consent that follows is refused.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.TaxFormActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 pay statements, J16 tax forms. */
public class PayAndTaxFormsTest extends AppHarness {

    /**
     * Every test here uses the same company and password; only the user name varies, and the login
     * must land on PayStatementsActivity.
     */
    private PayStatementsActivity logInAs(String user) {
        return logIn("ACME1", "Acme Widgets", false, user, "Passw0rd!", PayStatementsActivity.class);
    }

    /**
     * Builds the label the pay date spinner shows for a date the given number of days before
     * today, formatted as two-digit month, two-digit day and four-digit year. The expected labels
     * therefore move with the clock.
     */
    private static String payDate(int daysAgo) {
        return "Pay Date - " + LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    /** Checks the viewer intent the screen started and returns the text of the PDF it shares. */
    private static String viewedPdf(Activity activity) throws Exception {
        // The viewer is started asynchronously, so the peek waits for it first.
        // getNextStartedActivity then removes the intent from the queue, so a later call sees the
        // next viewer intent, not this one.
        waitUntil("the PDF viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer must be granted read access to the URI, or it could not open the file behind
        // it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        // Scheme and authority are compared as one string, so the PDF has to be served through the
        // app's content provider authority.
        assertEquals("content://com.mirorio.mobile.android", uri.getScheme() + "://" + uri.getAuthority());
        String pdf;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes survive the
            // conversion and text such as amounts can be found with contains.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // A PDF file begins with the %PDF header.
        assertTrue(pdf.startsWith("%PDF"));
        return pdf;
    }

    @Test
    public void payStatementsShowTheChosenStatementAndItsPdf() throws Exception {
        PayStatementsActivity pay = logInAs("jdoe");
        Spinner dates = pay.findViewById(R.id.spnPayDates);
        ExpandableListView statement = pay.findViewById(R.id.expandable_list);
        // A null adapter means no statement has been shown yet.
        waitUntil("the first statement", () -> statement.getExpandableListAdapter() != null);
        // Three statements, newest first, dated 3, 17 and 31 days back, two weeks apart.
        assertEquals(Arrays.asList(payDate(3), payDate(17), payDate(31)), items(dates));
        assertEquals("Net Pay $2,052.73 $45,587.05", text(pay, R.id.txtNetTitle) + " "
                + text(pay, R.id.txtNetCurrent) + " " + text(pay, R.id.txtNetYear));
        // Group 2 is Taxes: expanding it inserts its four tax lines after the Taxes row, between
        // Deductions and Benefits.
        statement.expandGroup(2);
        assertEquals(Arrays.asList("Gross Pay | $3,046.88 | $67,806.60", "Deductions | $237.34 | $5,345.33",
                "Taxes | $756.81 | $16,874.22", "Federal Income Tax | $372.90 | $8,330.70",
                "Social Security | $188.91 | $4,203.99", "Medicare | $44.18 | $983.19",
                "State Income Tax | $150.82 | $3,356.34", "Benefits | $401.40 | $9,164.20"),
                rowTexts(statement));
        // Opening Benefits collapses Taxes, so only one group is open at a time. With four group
        // rows at positions 0 to 3, the two benefit lines sit at positions 4 and 5.
        statement.expandGroup(3);
        assertFalse(statement.isGroupExpanded(2));
        assertEquals(Arrays.asList("Employer 401(k) Match | $91.40 | $2,034.20", "Employer Medical | $310.00 | $7,130.00"),
                rowTexts(statement).subList(4, 6));

        // External storage is not reported as mounted yet, so the first download stops at a toast.
        // After mounting, the second attempt produces the PDF.
        click(pay, R.id.btnDownload);
        assertEquals(pay.getString(R.string.external_storage_not_mounted), latestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(pay, R.id.btnDownload);
        String pdf = viewedPdf(pay);
        assertTrue(pdf.contains("Employer Medical"));
        // The PDF holds the same amounts without the dollar sign and thousands separator shown on
        // screen.
        assertTrue(pdf.contains("2052.73") && pdf.contains("45587.05"));

        // Selecting the second date loads its statement. The change in the current net pay text
        // shows it has arrived, and it has three groups instead of four.
        dates.setSelection(1);
        waitUntil("the second statement", () -> text(pay, R.id.txtNetCurrent).equals("$2,000.67"));
        assertEquals(3, statement.getExpandableListAdapter().getGroupCount());

        // A statement kept only as a PDF opens in the viewer instead.
        dates.setSelection(2);
        // viewedPdf consumes each viewer intent, so this one is new, started by the selection
        // alone without pressing Download.
        assertTrue(viewedPdf(pay).contains("Bonus"));
    }

    @Test
    public void taxFormsLoadTheLastW2AndAskForConsentBeforeShowingAnother() throws Exception {
        // Tax Forms is reached from the menu of the pay statements screen that the login lands on.
        TaxFormActivity forms = openFromMenu(logInAs("jdoe"), "Tax Forms", TaxFormActivity.class);
        Spinner spinner = forms.findViewById(R.id.spnTaxForm);
        assertEquals(Arrays.asList("2025 W2", "2024 W2", "2025 1099-DIV"), items(spinner));
        // Index 1, the 2024 W2, is preselected instead of the first entry. The 2025 W2 at index 0
        // is the form whose server record needs consent.
        assertEquals(1, spinner.getSelectedItemPosition());
        // The pdfView text reports the page count once the document has rendered.
        waitUntil("the 2024 W2", () -> text(forms, R.id.pdfView).equals("PDF document, 1 page(s)"));
        assertEquals("Download W2", text(forms, R.id.btnDownload));
        assertTrue(forms.findViewById(R.id.btnDownload).isShown());

        click(forms, R.id.btnDownload);
        String pdf = viewedPdf(forms);
        assertTrue(pdf.contains("2024 Form W2") && pdf.contains("62,900.40"));

        // Choosing the 2025 W2 brings up the consent dialog instead of loading the form.
        spinner.setSelection(0);
        DialogFragment consent = waitForConsentDialog(forms);
        consent.getDialog().findViewById(R.id.btnYEFConsentOnlineOnly).performClick();
        // Idling the main looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The wait below watches this first tax form record until its needsConsent flag turns
        // false, which shows the consent reached the server.
        JsonObject w2of2025 = server.data().getAsJsonArray("taxForms").get(0).getAsJsonObject();
        waitUntil("the consent", () -> !w2of2025.get("needsConsent").getAsBoolean());
        // the second W2 the screen has written to its cache, shown with its Download button
        waitUntil("the 2025 W2", () -> forms.getCacheDir().list((dir, name) -> name.startsWith("W2_")).length == 2
                && forms.findViewById(R.id.btnDownload).isShown());
        assertEquals("PDF document, 1 page(s)", text(forms, R.id.pdfView));
        click(forms, R.id.btnDownload);
        assertTrue(viewedPdf(forms).contains("2025 Form W2"));
    }

    @Test
    public void refusedOrImpossibleConsentLeadsToPayStatements() {
        TaxFormActivity forms = openFromMenu(logInAs("jdoe"), "Tax Forms", TaxFormActivity.class);
        // Waiting for the Download button ensures the initial W2 load has finished before the
        // selection changes.
        waitUntil("the 2024 W2", () -> forms.findViewById(R.id.btnDownload).isShown());
        ((Spinner) forms.findViewById(R.id.spnTaxForm)).setSelection(0);
        // Cancelling consent must lead to pay statements and leave needsConsent true on the
        // server.
        waitForConsentDialog(forms).getDialog().findViewById(R.id.btnYEFConsentCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        follow(forms, PayStatementsActivity.class);
        assertTrue(server.data().getAsJsonArray("taxForms").get(0).getAsJsonObject().get("needsConsent").getAsBoolean());

        // asmith's account may not consent: an alert explains it and leads to pay statements.
        TaxFormActivity hers = openFromMenu(logInAs("asmith"), "Tax Forms", TaxFormActivity.class);
        // ProgressDialog is a subclass of AlertDialog, so the latest dialog may still be the
        // loading spinner. The wait runs until it is some other dialog.
        waitUntil("the alert", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Electronic Distribution Not Enabled", shadowOf(alert).getTitle().toString());
        assertFalse(hers.findViewById(R.id.btnDownload).isShown());
        // The alert's positive button is what leads to pay statements.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        follow(hers, PayStatementsActivity.class);
    }

    @Test
    public void aConsentTheServerRefusesIsNotTakenAsGiven() {
        TaxFormActivity forms = openFromMenu(logInAs("jdoe"), "Tax Forms", TaxFormActivity.class);
        waitUntil("the 2024 W2", () -> forms.findViewById(R.id.btnDownload).isShown());
        ((Spinner) forms.findViewById(R.id.spnTaxForm)).setSelection(0);
        DialogFragment consent = waitForConsentDialog(forms);
        // Meanwhile the company turns electronic delivery off for jdoe.
        server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("taxPreconsent", false);
        consent.getDialog().findViewById(R.id.btnYEFConsentOnlineOnly).performClick();
        // A refused consent shows the consent_failed toast and leaves needsConsent true on the
        // server.
        waitUntil("the refusal", () -> forms.getString(R.string.consent_failed).equals(latestToast()));
        assertTrue(server.data().getAsJsonArray("taxForms").get(0).getAsJsonObject().get("needsConsent").getAsBoolean());
    }

    /**
     * The fragment is looked up by its tag twice: once inside the wait, and once to return it.
     */
    private static DialogFragment waitForConsentDialog(TaxFormActivity forms) {
        waitUntil("the consent dialog", () -> forms.getFragmentManager().findFragmentByTag("TaxFormConsentDialog") != null);
        return (DialogFragment) forms.getFragmentManager().findFragmentByTag("TaxFormConsentDialog");
    }
}
