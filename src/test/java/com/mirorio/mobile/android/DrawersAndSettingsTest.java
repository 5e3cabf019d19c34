/*
 * Drives the logged-in screens through Robolectric and checks three areas: the left menu drawer,
 * the workspace drawer on the right and the settings screen. Most tests start from logInAsJohn,
 * which leaves a pay statements screen. They find views by id and run the main looper after each
 * tap, so posted work and delivered results finish before the asserts. The settings tests play the
 * gallery, the camera and the cropper by feeding intents back through shadowOf(...).receiveResult,
 * then check the upload against the harness server's data. The proxy test changes the process-wide
 * default ProxySelector and puts it back in a finally block.
 */
package com.mirorio.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.mirorio.mobile.android.activity.EmployeesActivity;
import com.mirorio.mobile.android.activity.LoginActivity;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.SettingsActivity;
import com.mirorio.mobile.android.activity.TimeOffActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 left drawer, J12 workspace switch (right drawer), J13 settings. */
public class DrawersAndSettingsTest extends AppHarness {

    /**
     * Logs in with the same company arguments the other tests pass, as user jdoe, and expects the
     * pay statements screen to come up first. The drawer tests below show this user is a manager
     * with two workspaces.
     */
    private PayStatementsActivity logInAsJohn() {
        return logIn("ACME1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
    }

    /**
     * Reads the texts of the list with that id; the drawer tests compare them against whole
     * expected menus.
     */
    private static List<String> rows(Activity activity, int listId) {
        return rowTexts(activity.findViewById(listId));
    }

    /** Taps the drawer row with that text. */
    private static void tapRow(Activity activity, int listId, String text) {
        // The position comes from the row texts, so a missing text gives -1, and the assert fails
        // before any click.
        ListView list = activity.findViewById(listId);
        int position = rows(activity, listId).indexOf(text);
        assertTrue(text + " is a row", position >= 0);
        // getChildAt takes an index among the laid-out children, so the adapter position is
        // shifted by the first visible position. With position 5 and the list scrolled so that
        // position 3 is first, child 2 is clicked. The item id comes from the adapter, so a
        // listener that reads it gets the real value.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
        // Running the main looper lets a started screen or a drawer change take effect before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shownBitmap(Activity activity, int imageId) {
        ImageView image = activity.findViewById(imageId);
        // Gives null while the image has no drawable or holds a drawable that is not a bitmap,
        // which lets waitUntil poll until a bitmap arrives.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Shows the window for a second of frames, so that an animation such as a sliding drawer ends. */
    private static void showFrames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out;
        // Bitmap.createBitmap throws for a zero width or height.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty steps of 17 ms make about one second at roughly sixty frames a second. Each step
        // advances the looper clock and then draws the window off screen, so animation frames run.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            window.draw(screen);
        }
    }

    @Test
    public void leftDrawerListsTheModulesAndOpensTheirScreens() {
        PayStatementsActivity pay = logInAsJohn();
        // The expected order puts the header rows Employee and Manager ahead of their modules; a
        // manager sees both sections.
        assertEquals(Arrays.asList("Employee", "Pay Statements", "Tax Forms", "Time Entry", "Time Off",
                "Receipt Upload", "Document Upload", "Manager", "Tasks", "Time Off Requests", "Employees",
                "Clocked In Employees"), rows(pay, R.id.left_drawer));

        assertEquals("John Doe", text(pay, R.id.txtEmployeeName));
        // The thumbnail arrives off the main thread, so the test waits for the view to show before
        // it reads the bitmap.
        waitUntil("the profile thumbnail", () -> pay.findViewById(R.id.imgProfileThumbnail).getVisibility() == View.VISIBLE);
        Bitmap thumbnail = shownBitmap(pay, R.id.imgProfileThumbnail);
        // The 96-pixel width and the colour at (10,10) belong to the picture the harness server
        // holds for this user, so a wrong image fails here.
        assertEquals(96, thumbnail.getWidth());
        assertEquals(Color.parseColor("#2E86C1"), thumbnail.getPixel(10, 10));

        // Employee is a header row, so tapping it must start no screen.
        tapRow(pay, R.id.left_drawer, "Employee");
        assertNull(shadowOf(pay).getNextStartedActivity());
        openFromMenu(pay, "Time Off", TimeOffActivity.class);
        openFromMenu(pay, "Employees", EmployeesActivity.class);
    }

    @Test
    public void theThumbnailIsFetchedOffTheMainThread() {
        // Each connection asks the proxy selector for its route: this one notes who fetches the thumbnail.
        ProxySelector system = ProxySelector.getDefault();
        // A copy-on-write list, because select runs on whichever thread opens the connection,
        // possibly several at once, while the test reads the list from the main thread.
        List<Thread> fetchers = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests under /cdn/ are counted, which keeps the login and data calls out
                // of the record.
                if (uri.getPath().startsWith("/cdn/")) {
                    fetchers.add(Thread.currentThread());
                }
                // NO_PROXY keeps every connection direct, so the selector only observes.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            PayStatementsActivity pay = logInAsJohn();
            waitUntil("the profile thumbnail", () -> pay.findViewById(R.id.imgProfileThumbnail).getVisibility() == View.VISIBLE);
        } finally {
            // Putting the old selector back in finally keeps a failed login or a timeout from
            // leaving later tests routed through this one.
            ProxySelector.setDefault(system);
        }
        // Exactly one fetch, and from a thread other than the main looper's.
        assertEquals(1, fetchers.size());
        assertFalse(fetchers.contains(Looper.getMainLooper().getThread()));
    }

    @Test
    public void aMenuRowDrawnInAHeadersPlaceLooksAndActsLikeAMenuRow() {
        // Passes the header's own view back to getView as the convertView for the next position,
        // as a ListView does when it reuses a view that scrolled off.
        ListView menu = logInAsJohn().findViewById(R.id.left_drawer);
        // Scrolling hands the view of the "Employee" header to the row that comes in.
        View row = menu.getAdapter().getView(1, menu.getAdapter().getView(0, null, menu), menu);
        assertEquals("Pay Statements", ((TextView) row.findViewById(R.id.txtLeft)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgLeft).getVisibility());
        // Each of these asserts fails if getView leaves the header's styling on the reused view: a
        // background, bold type or a hidden icon. getTypeface may return null for the default
        // face, which counts as not bold.
        assertNull(row.getBackground());
        Typeface typeface = ((TextView) row.findViewById(R.id.txtLeft)).getTypeface();
        assertTrue(typeface == null || !typeface.isBold());
        // A clickable row keeps a tap to itself, and the list never opens the screen.
        assertFalse(row.isClickable());
    }

    @Test
    public void rightDrawerSwitchesTheWorkspace() {
        PayStatementsActivity pay = logInAsJohn();
        // isShown needs the view and every parent to be visible. The button shows because this
        // user has two workspaces; compare the one-workspace test below.
        assertTrue(pay.findViewById(R.id.rightMenuButton).isShown());
        assertEquals(Arrays.asList("Acme Widgets", "Acme Widgets Retail"), rows(pay, R.id.right_drawer));

        click(pay, R.id.rightMenuButton);
        // The drawer slides open over several frames, so isDrawerOpen is read only after
        // showFrames has let the slide end.
        showFrames(pay);
        DrawerLayout drawers = pay.findViewById(R.id.drawer_layout);
        assertTrue(drawers.isDrawerOpen(Gravity.END));

        // Picking a row changes the selected workspace at once and restarts the pay statements
        // screen. Its menu then holds only the two modules of the second workspace, while the
        // workspace list stays the same.
        tapRow(pay, R.id.right_drawer, "Acme Widgets Retail");
        assertEquals("Acme Widgets Retail", Workspaces.getSelectedWorkspace().getName());
        PayStatementsActivity retail = follow(pay, PayStatementsActivity.class);
        assertEquals(Arrays.asList("Pay Statements", "Tax Forms"), rows(retail, R.id.left_drawer));
        assertEquals(Arrays.asList("Acme Widgets", "Acme Widgets Retail"), rows(retail, R.id.right_drawer));
    }

    @Test
    public void theWorkspacePickedLastOpensAtTheNextLogin() {
        // typed in lower case: the app keeps the workspace's name under the upper-cased code
        PayStatementsActivity pay = logIn("acme1", "Acme Widgets", false, "jdoe", "Passw0rd!", PayStatementsActivity.class);
        tapRow(pay, R.id.right_drawer, "Acme Widgets Retail");
        PayStatementsActivity retail = follow(pay, PayStatementsActivity.class);
        click(retail, R.id.logoutView);
        // After logout only the user name and password are typed, so this login runs under the
        // company given at the first one.
        LoginActivity login = follow(retail, LoginActivity.class);

        typeLogin(login, "jdoe", "Passw0rd!");
        PayStatementsActivity next = follow(login, PayStatementsActivity.class);
        // The workspace picked before logout is selected again, and the menu shows its two
        // modules.
        assertEquals("Acme Widgets Retail", Workspaces.getSelectedWorkspace().getName());
        assertEquals(Arrays.asList("Pay Statements", "Tax Forms"), rows(next, R.id.left_drawer));
    }

    @Test
    public void withOneWorkspaceTheWorkspaceButtonStaysHidden() {
        // Logs in as asmith, who these asserts show has one workspace and no manager rows.
        PayStatementsActivity pay = logIn("ACME1", "Acme Widgets", false, "asmith", "Passw0rd!", PayStatementsActivity.class);
        assertFalse(pay.findViewById(R.id.rightMenuButton).isShown());
        // Not a manager: no section headers and no manager rows.
        assertEquals(Arrays.asList("Pay Statements", "Tax Forms", "Time Entry", "Time Off", "Receipt Upload",
                "Document Upload"), rows(pay, R.id.left_drawer));
    }

    private SettingsActivity openSettings() {
        // Reaches settings the way a user does, through the drawer's settings view, so the screen
        // opens within the logged-in session.
        PayStatementsActivity pay = logInAsJohn();
        click(pay, R.id.settingsView);
        return follow(pay, SettingsActivity.class);
    }

    /** Taps the profile picture and, in the picker dialog, the camera or gallery button. */
    private static void pickFrom(SettingsActivity settings, int buttonId) {
        click(settings, R.id.profilePictureLarge);
        // The picker is a framework DialogFragment, so it is found by its tag in
        // getFragmentManager.
        DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("ImagePicker");
        View dialog = picker.getDialog().getWindow().getDecorView();
        assertEquals(settings.getString(R.string.profile_method), ((TextView) dialog.findViewById(R.id.txtDialog)).getText().toString());
        assertTrue(dialog.findViewById(R.id.btnDialogCamera).isShown());
        assertTrue(dialog.findViewById(R.id.btnDialogGallery).isShown());
        // After the click and a looper run, the button's handler must have dismissed the picker,
        // which isAdded confirms.
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isAdded());
    }

    /** A white JPEG picture of the given size. */
    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        // RGB without alpha, since the JPEG writer in ImageIO cannot write an alpha channel.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(java.awt.Color.WHITE);
        paint.fillRect(0, 0, width, height);
        // The try closes the stream passed in, so callers hand it over. ImageIO.write returns
        // false when no writer handles the format, and the assert turns that into a failure.
        try (OutputStream file = out) {
            assertTrue(ImageIO.write(image, "jpeg", file));
        }
    }

    /** Runs the cropper that the settings screen started and hands its result back. */
    private static void crop(SettingsActivity settings) {
        // The cropper must be the next activity started for a result, so this runs right after the
        // picture's source result is delivered.
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = launch(CropImageActivity.class, crop.intent);
        // Runs the cropper as a real activity, then hands its result code and data back to
        // settings as onActivityResult.
        shadowOf(settings).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private String johnsPictureFile() {
        // Scans the server's employee records for id 1001 and returns its pictureFile. It gives
        // null when no record matches, and the equality asserts then fail.
        for (JsonElement employee : server.data().getAsJsonArray("employees")) {
            if (employee.getAsJsonObject().get("employeeID").getAsInt() == 1001) {
                return employee.getAsJsonObject().get("pictureFile").getAsString();
            }
        }
        return null;
    }

    @Test
    public void settingsUploadsAPictureFromTheGallery() throws Exception {
        SettingsActivity settings = openSettings();
        // The first bitmap is the 96-pixel picture already held for the user. Waiting for it first
        // keeps the later 40-pixel checks from reading the old image.
        waitUntil("the profile picture", () -> shownBitmap(settings, R.id.profilePictureLarge) != null);
        assertEquals(96, shownBitmap(settings, R.id.profilePictureLarge).getWidth());

        pickFrom(settings, R.id.btnDialogGallery);
        ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The photo goes into the app's external cache folder, so the app can open the file Uri
        // handed back.
        File photo = new File(settings.getExternalCacheDir(), "beach.jpg");
        // 40 by 30 differs from the 96-pixel starting picture, so the width asserts show that the
        // new picture is the one displayed.
        writeJpeg(new FileOutputStream(photo), 40, 30);
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(settings);

        waitUntil("the upload", () -> settings.getString(R.string.profile_upload_succeeded).equals(latestToast()));
        assertEquals(40, shownBitmap(settings, R.id.profilePictureLarge).getWidth());
        // The server's record for employee 1001 now names the uploaded file.
        assertEquals("emp1001-1.jpg", johnsPictureFile());

        // The next screen's drawer shows the new picture as the thumbnail.
        click(settings, R.id.settingsView);
        SettingsActivity again = follow(settings, SettingsActivity.class);
        waitUntil("the new thumbnail", () -> again.findViewById(R.id.imgProfileThumbnail).getVisibility() == View.VISIBLE);
        assertEquals(40, shownBitmap(again, R.id.imgProfileThumbnail).getWidth());
        // Pixel (20,15) is the middle of the 40 by 30 white picture, so reading white shows that
        // the thumbnail is the uploaded image.
        assertEquals(Color.WHITE, shownBitmap(again, R.id.imgProfileThumbnail).getPixel(20, 15));
    }

    @Test
    public void thePickerStillPicksAfterTheScreenTurns() throws Exception {
        PayStatementsActivity pay = logInAsJohn();
        click(pay, R.id.settingsView);
        // Built with an ActivityController rather than launch, so the test can recreate this very
        // activity.
        ActivityController<SettingsActivity> screen =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(pay).getNextStartedActivity()).setup();
        click(screen.get(), R.id.profilePictureLarge);
        // Turning the device builds the screen and its open picker anew.
        SettingsActivity settings = screen.recreate().get();
        // Running the looper lets the restored picker attach its dialog to the new activity before
        // the test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("ImagePicker");
        View dialog = picker.getDialog().getWindow().getDecorView();
        assertEquals(settings.getString(R.string.profile_method), ((TextView) dialog.findViewById(R.id.txtDialog)).getText().toString());
        dialog.findViewById(R.id.btnDialogGallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The gallery request must come from the recreated screen, which shows that the restored
        // picker's button reaches the live activity.
        ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(settings.getExternalCacheDir(), "beach.jpg");
        writeJpeg(new FileOutputStream(photo), 40, 30);
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(settings);
        waitUntil("the upload", () -> settings.getString(R.string.profile_upload_succeeded).equals(latestToast()));
    }

    @Test
    public void settingsUploadsAPhotoFromTheCameraAppAndSaysWhenThereIsNone() throws Exception {
        // The user allowed the camera when the settings screen first asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SettingsActivity settings = openSettings();
        pickFrom(settings, R.id.btnDialogCamera);
        // Nothing resolves ACTION_IMAGE_CAPTURE yet, so the screen shows the no-camera toast and
        // starts nothing.
        assertEquals(settings.getString(R.string.no_camera_access), latestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering a resolver for the capture intent makes a camera app available, so the
        // second tap starts it.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        pickFrom(settings, R.id.btnDialogCamera);
        ShadowActivity.IntentForResult capture = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its photo where EXTRA_OUTPUT points.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(settings.getContentResolver().openOutputStream(output), 40, 30);
        // Meanwhile the system has rebuilt the settings screen from its saved state.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(settings, state);
        // setup(state) creates, starts, restores and resumes the new activity from the saved
        // bundle, so it has to recover the photo's output Uri from that state.
        SettingsActivity rebuilt = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup(state).get();
        // The null data matches a camera that returns its photo only through EXTRA_OUTPUT.
        shadowOf(rebuilt).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // The rebuilt screen starts the cropper, so crop reads the started intents of that
        // activity.
        crop(rebuilt);

        waitUntil("the upload", () -> rebuilt.getString(R.string.profile_upload_succeeded).equals(latestToast()));
        assertEquals("emp1001-1.jpg", johnsPictureFile());
    }

    @Test
    public void feedbackWritesAMailAndRateOpensTheStore() {
        SettingsActivity settings = openSettings();

        click(settings, R.id.btnFeedback);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail goes through a chooser, so the SENDTO intent is read back out of EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Mirorio Android Feedback (v3.1.7)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, R.id.btnRate);
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Robolectric does not check started activities by default, so starting the market Uri
        // succeeds and the store app route is taken.
        assertEquals("market://details?id=com.mirorio.mobile.android", market.getDataString());
    }

    @Test
    public void withoutAStoreAppRateOpensTheStoreWebPage() {
        SettingsActivity settings = openSettings();
        Uri page = Uri.parse("http://play.google.com/store/apps/details?id=com.mirorio.mobile.android");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browse";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        // checkActivities(true) makes starting an intent that nothing resolves throw, as on a
        // device without a store app. Only the web page has a resolver, so the market intent fails
        // and the screen falls back to the page.
        shadowOf(settings.getApplication()).checkActivities(true);

        click(settings, R.id.btnRate);
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(page, web.getData());
    }
}
