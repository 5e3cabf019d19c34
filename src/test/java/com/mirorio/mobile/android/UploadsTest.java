/*
 * Tests the receipt and document upload screens from login to the server's stored record. Each
 * flow fills the screen's fields and presses continue, which opens the "ImagePicker" dialog
 * fragment. `pickPhoto` or `takePhotoWhileRecreated` then delivers an image through a camera or
 * gallery result and runs the cropper, feeding its result back. `confirmUpload` answers the
 * question dialog that follows and waits for the outcome toast. The helpers must run in that
 * order: each one looks up what the previous step left behind, the picker fragment and then the
 * latest dialog. The tests finish by checking which fields were cleared or kept and the server's
 * `receipts` or `documents` arrays.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.DocumentUploadActivity;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.ReceiptUploadActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 receipt upload, J18 document upload. */
public class UploadsTest extends AppHarness {

    /**
     * Every test here uploads as the same user, whose stored receipts carry employee id 1001.
     */
    private PayStatementsActivity logInAsJohn() {
        return logIn("ACME1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
    }

    /**
     * Takes a small photo with the device's camera app, or picks it from the gallery, in the
     * picker the screen shows, then lets the cropper hand it back.
     */
    private static void pickPhoto(Activity screen, int title, boolean camera) throws Exception {
        // Relies on the continue button having already added the fragment under the "ImagePicker"
        // tag; the lookup returns null otherwise and the cast then fails.
        DialogFragment picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ImagePicker");
        Dialog dialog = picker.getDialog();
        assertEquals(screen.getString(title), ((TextView) dialog.findViewById(R.id.txtDialog)).getText().toString());
        // A 40 by 30 solid orange image is drawn with `java.awt` and written as JPEG, so the
        // cropper gets a real decodable picture.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics paint = image.getGraphics();
        paint.setColor(Color.ORANGE);
        paint.fillRect(0, 0, 40, 30);
        if (camera) {
            // Registers an activity for `ACTION_IMAGE_CAPTURE`; without it the camera button only
            // shows the no camera message (see the last test).
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.example.camera";
            app.activityInfo.name = "com.example.camera.Capture";
            shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
            dialog.findViewById(R.id.btnDialogCamera).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The camera button must start the capture intent for result; its request code and
            // intent are reused to return the photo.
            ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            // The camera app writes the photo to the app's FileProvider Uri and returns no data.
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The photo is written through the content resolver to the Uri in `EXTRA_OUTPUT`,
            // which is the only place the screen can find it.
            try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
                assertTrue(ImageIO.write(image, "jpeg", out));
            }
            // RESULT_OK with null data, as a capture that saves to `EXTRA_OUTPUT` returns nothing
            // else.
            shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        } else {
            dialog.findViewById(R.id.btnDialogGallery).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
            // The gallery result carries a `file:` Uri to a JPEG in the cache directory, passed as
            // the result intent's data.
            File photo = new File(screen.getCacheDir(), "photo.jpg");
            assertTrue(ImageIO.write(image, "jpeg", photo));
            shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }

        // Whichever way the image came in, the screen must next start the cropper for result.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper runs with the screen's own intent, and its result code and intent are handed
        // back as if the system had returned them.
        CropImageActivity cropper = launch(CropImageActivity.class, crop.intent);
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Confirms the upload in the dialog the screen shows and waits for the toast. */
    private static void confirmUpload(Activity screen, int question, int uploaded) {
        // Reads the latest dialog, so it must be called only after the cropper result has made the
        // screen ask its question.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(question), ((TextView) confirm.findViewById(R.id.txtDialog)).getText().toString());
        confirm.findViewById(R.id.btnDialogOK).performClick();
        // `uploaded` is whatever toast ends the attempt; the refusal test passes the error message
        // here.
        waitUntil("the upload", () -> screen.getString(uploaded).equals(latestToast()));
    }

    /** Waits for the receipt screen's expense categories to load and returns their spinner. */
    private static Spinner loadedCategories(ReceiptUploadActivity screen) {
        Spinner categories = screen.findViewById(R.id.spnExpenseCategory);
        // The categories arrive after the screen opens, so an empty spinner means they are still
        // loading.
        waitUntil("the categories", () -> categories.getCount() > 0);
        return categories;
    }

    @Test
    public void receiptIsUploadedWithItsDetailsAndPicture() throws Exception {
        ReceiptUploadActivity screen = openFromMenu(logInAsJohn(), "Receipt Upload", ReceiptUploadActivity.class);
        Spinner categories = loadedCategories(screen);
        // Server categories in order; index 1, "Travel", is the one later selected.
        assertEquals(Arrays.asList("Meals", "Travel", "Office Supplies", "Mileage"), items(categories));

        setText(screen, R.id.edtVendorName, "Joe's Diner");
        // The amount is typed with focus on its field and reformatted only once focus moves to the
        // description: "1234.5" becomes "$1,234.50".
        screen.findViewById(R.id.edtExpenseAmt1).requestFocus();
        setText(screen, R.id.edtExpenseAmt1, "1234.5");
        screen.findViewById(R.id.edtExpenseDesc).requestFocus();
        assertEquals("$1,234.50", text(screen, R.id.edtExpenseAmt1));
        setText(screen, R.id.edtExpenseDesc, "Client lunch");
        click(screen, R.id.edtDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `Calendar.MARCH` is the zero-based month constant the dialog expects.
        date.updateDate(2025, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mar 14, 2025", text(screen, R.id.edtDate));
        categories.setSelection(1);
        click(screen, R.id.btnReceiptContinue);
        pickPhoto(screen, R.string.receipt_up_model, true);
        // The camera path is used here and the gallery path in the document test, so both result
        // shapes are covered.
        confirmUpload(screen, R.string.upload_receipt_warning, R.string.receipt_uploaded);

        // After a successful upload the vendor, description and amount fields are all empty, which
        // the concatenation checks in one assertion.
        assertEquals("", text(screen, R.id.edtVendorName) + text(screen, R.id.edtExpenseDesc) + text(screen, R.id.edtExpenseAmt1));
        JsonArray receipts = server.data().getAsJsonArray("receipts");
        assertEquals(1, receipts.size());
        JsonObject receipt = receipts.get(0).getAsJsonObject();
        assertEquals("Joe's Diner", receipt.get("vendor").getAsString());
        assertEquals("Client lunch", receipt.get("description").getAsString());
        // The server receives the plain number even though the field displayed the currency text.
        assertEquals(1234.5, receipt.get("amount").getAsDouble(), 0);
        assertEquals("Travel", receipt.get("categoryDescription").getAsString());
        assertTrue(receipt.get("date").getAsString().startsWith("2025-03-14T"));
        assertEquals("receipt.jpg", receipt.get("fileName").getAsString());
        assertEquals(1001, receipt.get("employeeID").getAsInt());
    }

    @Test
    public void documentIsUploadedUnderItsName() throws Exception {
        DocumentUploadActivity screen = openFromMenu(logInAsJohn(), "Document Upload", DocumentUploadActivity.class);
        // Leading and trailing spaces are typed on purpose; the stored file name is the trimmed
        // text.
        setText(screen, R.id.edtDocumentName, "  Lease agreement ");
        click(screen, R.id.btnDocumentContinue);
        pickPhoto(screen, R.string.document_up_model, false);
        confirmUpload(screen, R.string.do_you_want_to_upload_document, R.string.document_uploaded);

        assertEquals("", text(screen, R.id.edtDocumentName));
        JsonArray documents = server.data().getAsJsonArray("documents");
        assertEquals(1, documents.size());
        assertEquals("Lease agreement", documents.get(0).getAsJsonObject().get("fileName").getAsString());
    }

    @Test
    public void anAmountInTheDevicesCurrencyFormatIsReadBack() throws Exception {
        // The default locale is process-wide, so the previous one is kept and restored in
        // `finally` for later tests.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ReceiptUploadActivity screen = openFromMenu(logInAsJohn(), "Receipt Upload", ReceiptUploadActivity.class);
            loadedCategories(screen);
            setText(screen, R.id.edtVendorName, "Joe's Diner");
            screen.findViewById(R.id.edtExpenseAmt1).requestFocus();
            setText(screen, R.id.edtExpenseAmt1, "1234.5");
            screen.findViewById(R.id.edtExpenseDesc).requestFocus();
            // German formatting puts a non-breaking space before the euro sign; replacing it lets
            // the assertion use an ordinary space.
            assertEquals("1.234,50 €", text(screen, R.id.edtExpenseAmt1).replace('\u00a0', ' '));
            setText(screen, R.id.edtExpenseDesc, "Client lunch");
            click(screen, R.id.btnReceiptContinue);
            pickPhoto(screen, R.string.receipt_up_model, false);
            confirmUpload(screen, R.string.upload_receipt_warning, R.string.receipt_uploaded);
            // The amount is read back from the German text as 1234.5, not misread through the
            // period and comma.
            assertEquals(1234.5, server.data().getAsJsonArray("receipts").get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        } finally {
            Locale.setDefault(device);
        }
    }

    /**
     * Takes a photo with the camera app while the system recreates the screen, and returns the
     * recreated screen once the cropper has handed the photo back to it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T takePhotoWhileRecreated(T screen) throws Exception {
        // Only the camera path is used, because its result arrives while the screen is being
        // recreated.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.camera";
        app.activityInfo.name = "com.example.camera.Capture";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
        ((DialogFragment) screen.getFragmentManager().findFragmentByTag("ImagePicker")).getDialog()
                .findViewById(R.id.btnDialogCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        try (OutputStream out = screen.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A blank 40 by 30 image is enough; its content is never inspected.
            assertTrue(ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", out));
        }

        // Saves the current screen's state, then builds a fresh instance of the same class and
        // intent restored from it. The photo result is delivered to that instance only, so
        // whatever the upload needs must survive in the saved state.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        T again = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
        // The original request code with null data is delivered to the new instance, just as the
        // system would after recreation.
        shadowOf(again).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = launch(CropImageActivity.class, crop.intent);
        // From here on the old `screen` is unused; callers continue with the returned instance.
        shadowOf(again).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return again;
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsUploadedWithItsDetails() throws Exception {
        // The document screen is recreated first, then the receipt screen, each after its details
        // were entered.
        DocumentUploadActivity document = openFromMenu(logInAsJohn(), "Document Upload", DocumentUploadActivity.class);
        setText(document, R.id.edtDocumentName, "Lease agreement");
        click(document, R.id.btnDocumentContinue);
        DocumentUploadActivity recreated = takePhotoWhileRecreated(document);
        confirmUpload(recreated, R.string.do_you_want_to_upload_document, R.string.document_uploaded);
        assertEquals("Lease agreement", server.data().getAsJsonArray("documents").get(0).getAsJsonObject().get("fileName").getAsString());

        // The recreated screen is used as the starting point for the menu, so navigation from it
        // must still work.
        ReceiptUploadActivity receipt = openFromMenu(recreated, "Receipt Upload", ReceiptUploadActivity.class);
        Spinner categories = loadedCategories(receipt);
        setText(receipt, R.id.edtVendorName, "Joe's Diner");
        setText(receipt, R.id.edtExpenseDesc, "Client lunch");
        setText(receipt, R.id.edtExpenseAmt1, "12.50");
        categories.setSelection(1);
        click(receipt, R.id.btnReceiptContinue);
        ReceiptUploadActivity again = takePhotoWhileRecreated(receipt);
        // A recreated receipt screen loads its categories again, and the upload should wait for
        // them.
        loadedCategories(again);
        confirmUpload(again, R.string.upload_receipt_warning, R.string.receipt_uploaded);
        JsonObject sent = server.data().getAsJsonArray("receipts").get(0).getAsJsonObject();
        // Joins the four stored fields to show that the vendor, description, amount and selected
        // category all came through the recreation.
        assertEquals("Joe's Diner | Client lunch | 12.5 | Travel", sent.get("vendor").getAsString() + " | "
                + sent.get("description").getAsString() + " | " + sent.get("amount").getAsDouble() + " | "
                + sent.get("categoryDescription").getAsString());
    }

    @Test
    public void aReceiptTheServerRefusesKeepsItsDetails() throws Exception {
        ReceiptUploadActivity screen = openFromMenu(logInAsJohn(), "Receipt Upload", ReceiptUploadActivity.class);
        loadedCategories(screen);
        setText(screen, R.id.edtVendorName, "Joe's Diner");
        setText(screen, R.id.edtExpenseDesc, "Client lunch");
        // An amount of 0 passes the screen's own checks, but the upload ends with the general
        // error message.
        setText(screen, R.id.edtExpenseAmt1, "0");
        click(screen, R.id.btnReceiptContinue);
        pickPhoto(screen, R.string.receipt_up_model, false);
        confirmUpload(screen, R.string.upload_receipt_warning, R.string.an_error_occurred);

        // On refusal the entered details stay on screen and nothing is stored.
        assertEquals("Joe's Diner", text(screen, R.id.edtVendorName));
        assertEquals(0, server.data().getAsJsonArray("receipts").size());
    }

    @Test
    public void blankOrInvalidInputAndAMissingCameraOpenNothing() {
        ReceiptUploadActivity receipt = openFromMenu(logInAsJohn(), "Receipt Upload", ReceiptUploadActivity.class);
        loadedCategories(receipt);
        setText(receipt, R.id.edtVendorName, "Joe's Diner");
        setText(receipt, R.id.edtExpenseDesc, "Client lunch");
        // Text that is not a number is refused at continue, and the amount field is cleared.
        setText(receipt, R.id.edtExpenseAmt1, "12 dollars");
        click(receipt, R.id.btnReceiptContinue);
        assertEquals(receipt.getString(R.string.invalid_number_format), latestToast());
        assertEquals("", text(receipt, R.id.edtExpenseAmt1));

        setText(receipt, R.id.edtExpenseAmt1, "12.00");
        // Whitespace-only counts as blank, and no image picker is added.
        setText(receipt, R.id.edtVendorName, "  ");
        click(receipt, R.id.btnReceiptContinue);
        assertEquals("Do not leave any field blank", latestToast());
        assertNull(receipt.getFragmentManager().findFragmentByTag("ImagePicker"));

        DocumentUploadActivity document = openFromMenu(receipt, "Document Upload", DocumentUploadActivity.class);
        // A single space counts as an empty document name.
        setText(document, R.id.edtDocumentName, " ");
        click(document, R.id.btnDocumentContinue);
        assertEquals("Please enter document name", latestToast());
        assertNull(document.getFragmentManager().findFragmentByTag("ImagePicker"));

        // This device has no camera app.
        setText(document, R.id.edtDocumentName, "Lease");
        // A valid name opens the picker, but no activity is registered for the capture intent
        // here.
        click(document, R.id.btnDocumentContinue);
        ((DialogFragment) document.getFragmentManager().findFragmentByTag("ImagePicker")).getDialog()
                .findViewById(R.id.btnDialogCamera).performClick();
        // Idle so the camera click has run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(document.getString(R.string.no_camera_access), latestToast());
    }
}
