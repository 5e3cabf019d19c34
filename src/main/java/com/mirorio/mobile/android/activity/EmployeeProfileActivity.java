/*
 * Shows one employee's profile. onCreate reads the employee's ID, native ID and name from the
 * launching intent, then asks the API for that employee's profile in the selected workspace. On
 * success, jsonToField turns the JSON into display strings held in the ee* fields, and
 * setProfileText copies them into the text views on the UI thread. A second request then fetches
 * the profile picture, which setProfileImage downloads and decodes. One progress dialog spans both
 * requests; each failure branch, and the successful display of the image, hides it, so it stays up
 * until the picture step ends.
 */
package com.mirorio.mobile.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.SuperclassFieldExclusion;
import com.mirorio.mobile.android.api.model.EmployeeAddress;
import com.mirorio.mobile.android.api.model.EmployeeContact;
import com.mirorio.mobile.android.api.model.EmployeeProfile;
import com.mirorio.mobile.android.api.model.EmployeeProfilePicture;
import com.mirorio.mobile.android.api.model.Workspace;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

public class EmployeeProfileActivity extends MainActivity {
    /**
     * Display strings for the text views. eeNativeID and eeName come from the intent. The rest are
     * written by jsonToField on the network callback thread and read by setProfileText on the UI
     * thread, which is queued only after jsonToField returns.
     */
    private String eeNativeID;
    private String eeName;
    private String eeHireDate;
    private String eeWorkLocation;
    private String eeDepartment;
    private String eePosition;
    private String eeSupervisor;
    private String eeBirthDate;
    private String eeAddress;
    private String eeEmail;
    private String eePhone;
    private String eeECName;
    private String eeECPhone;


    private ImageView imageProfilePhoto;

    private TextView txtEEID;
    private TextView txtEEName;
    private TextView txtEEHireDate;
    private TextView txtEEWorkLocation;
    private TextView txtEEDepartment;
    private TextView txtEEPosition;
    private TextView txtEESupervisor;
    private TextView txtEEBirthDate;
    private TextView txtEEAddress;
    private TextView txtEEEmail;
    private TextView txtEEPhone;
    private TextView txtECName;
    private TextView txtECPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub must be filled with this screen's layout before the findViewById calls below,
        // because they look up views inside that layout; the null check skips inflation when no
        // stub with that ID is found.
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_employeeprofile);
            stub.inflate();
        }

        setTitle("Employee Profile");

        imageProfilePhoto = findViewById(R.id.image_emp_photo);

        txtEEID = findViewById(R.id.employeeID);
        txtEEName = findViewById(R.id.employeeName);
        txtEEHireDate = findViewById(R.id.employeeHireDate);
        txtEEWorkLocation = findViewById(R.id.employeeWorkLocation);
        txtEEDepartment = findViewById(R.id.employeeDepartment);
        txtEEPosition = findViewById(R.id.employeePosition);
        txtEESupervisor = findViewById(R.id.employeeSupervisor);
        txtEEBirthDate = findViewById(R.id.employeeBirthDate);
        txtEEAddress = findViewById(R.id.employeeAddress);
        txtEEEmail = findViewById(R.id.employeeEmail);
        txtEEPhone = findViewById(R.id.employeePhone);
        txtECName = findViewById(R.id.employeeEmergencyName);
        txtECPhone = findViewById(R.id.employeeEmergencyPhone);

        // With no extras the lookup asks for employee ID 0 and both header strings are empty; with
        // extras that lack a key, getInt yields 0 and getString yields null.
        Bundle extras = getIntent().getExtras();
        int employeeID = extras == null ? 0 : extras.getInt("EmployeeID");
        eeNativeID = extras == null ? "" : extras.getString("EmployeeNativeID");
        eeName = extras == null ? "" : extras.getString("EmployeeName");

        // Without a selected workspace no request is sent, no dialog is shown and the views keep
        // their layout defaults.
        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null) {
            showProgressDialog("Loading Employee...");

            // The profile request takes the workspace ID, then the viewed employee's ID, then the
            // signed-in user's own employee ID from the workspace; getEmployeePicture below takes
            // the first two in the opposite order.
            apiManager.getEmployeeByID(selectedWorkspace.getWorkspaceID(), employeeID, selectedWorkspace.getEmployeeID(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure ends the chain here: no fields are filled and no picture
                    // request is made.
                    hideProgressDialog();
                    displayToast("Unable to load employee profile. Please try again later.");
                    App.logError("Failed to load Employee Profile");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        JsonObject object = APIManager.responseToJsonObject(response);
                        // Fills the ee* fields before the picture request is queued and before
                        // setProfileText is posted, so the text shown always reflects this
                        // response.
                        jsonToField(object, EmployeeProfile.class);

                        // The picture request starts only after a successful profile response, and
                        // the dialog from onCreate is left open for it; the profile text below is
                        // posted without waiting for the picture.
                        apiManager.getEmployeePicture(employeeID, selectedWorkspace.getWorkspaceID(), selectedWorkspace.getEmployeeID(), new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                hideProgressDialog();
                                displayToast("Unable to load current profile picture. Please try again later.");
                                App.logError("Call to load profile picture failed");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    JsonObject object = APIManager.responseToJsonObject(response);
                                    EmployeeProfilePicture picture = APIManager.gson.fromJson(object, EmployeeProfilePicture.class);
                                    // A missing thumbnail or one that is not a valid URL shows no
                                    // picture and hides the dialog.
                                    try {
                                        URL url = new URL(picture.getProfilePictureCDNThumbnail());
                                        setProfileImage(url);
                                    } catch (MalformedURLException e) {
                                        hideProgressDialog();
                                    }
                                } else {
                                    int code = response.code();
                                    // A missing picture is not logged as an error
                                    if (code != 404) {
                                        App.logError(String.format(Locale.US, "Failed to load Profile picture with %d", code));
                                    }
                                    hideProgressDialog();
                                    // Closing releases the connection, since this branch never
                                    // reads the body.
                                    response.close();
                                }
                            }
                        });

                        // Views may only be changed on the UI thread, while this callback runs on
                        // the HTTP client's thread, so the copy into the text views is posted.
                        runOnUiThread(() -> setProfileText());
                    } else {
                        // An HTTP error status leaves the picture request unsent and shows a
                        // generic long toast instead of the profile.
                        App.logError(String.format(Locale.US, "Failed to load Employee Profile with %d", response.code()));
                        response.close();

                        hideProgressDialog();
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Unable to load information.", Toast.LENGTH_LONG).show());
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs a screen view each time the activity becomes visible, including when the user
        // returns from another screen.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Employee Profile")
                .putContentType("Screen")
        );
    }

    /**
     * Parses the profile with its own Gson instance rather than APIManager.gson, applying
     * SuperclassFieldExclusion in both directions and a timestamp pattern with a literal T
     * separator and a trailing Z. Each friendly name falls back to its raw value. For example, a
     * null location friendly name becomes empty, so eeWorkLocation takes getLocation() instead; if
     * both are null it stays empty.
     */
    private void jsonToField(JsonObject object, Class<EmployeeProfile> c) {
        EmployeeProfile em = new GsonBuilder()
                .addDeserializationExclusionStrategy(new SuperclassFieldExclusion())
                .addSerializationExclusionStrategy(new SuperclassFieldExclusion())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .create()
                .fromJson(object, c);

        // Every derived field is blanked first, so a null model or a missing address, contact or
        // date leaves an empty view rather than a value from an earlier parse; eeName and
        // eeNativeID are left alone because they come from the intent.
        eeECPhone = "";
        eeECName = "";
        eePhone = "";
        eeEmail = "";
        eeAddress = "";
        eeBirthDate = "";
        eeSupervisor = "";
        eePosition = "";
        eeDepartment = "";
        eeWorkLocation = "";
        eeHireDate = "";

        if (em != null) {
            // The pattern uses the device locale, so month abbreviations follow the user's
            // language.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

            if (em.getHireDate() != null) eeHireDate = dateFormat.format(em.getHireDate());
            eeWorkLocation = toSafeString(em.getLocationFriendlyName());
            eeWorkLocation = eeWorkLocation.equals("") ? toSafeString(em.getLocation()) : eeWorkLocation;
            eeDepartment = toSafeString(em.getDepartmentFriendlyName());
            eeDepartment = eeDepartment.equals("") ? toSafeString(em.getDepartment()) : eeDepartment;
            eePosition = toSafeString(em.getPositionFriendlyName());
            eePosition = eePosition.equals("") ? toSafeString(em.getPosition()) : eePosition;
            if (em.getBirthDate() != null) eeBirthDate = dateFormat.format(em.getBirthDate());

            EmployeeAddress address = em.getAddress();
            if (address != null) {
                // The address, email and phone all come from the same address object; without one,
                // all three stay empty.
                eeAddress = toSafeString(address.addressToString());
                eeEmail = toSafeString(address.getEmail());
                // Phone and extension pairs are passed in priority order; getFirstValidPhone
                // decides which pair counts as valid.
                eePhone = toSafeString(EmployeeAddress.getFirstValidPhone(
                        address.getPhoneOne(), address.getPhoneOneExtension(),
                        address.getPhoneTwo(), address.getPhoneTwoExtension(),
                        address.getPhoneThree(), address.getPhoneThreeExtension()));
            }

            EmployeeContact employeeContact = em.getEmergencyContact();
            if (employeeContact != null) {
                eeECName = toSafeString(employeeContact.getName());
                // The emergency contact has only home and work numbers, so the third pair is
                // passed as nulls.
                eeECPhone = toSafeString(EmployeeAddress.getFirstValidPhone(
                        employeeContact.getHomePhone(), employeeContact.getHomePhoneExtension(),
                        employeeContact.getWorkPhone(), employeeContact.getWorkPhoneExtension(),
                        null, null));
            }

            if (em.getSupervisorFullName() != null)
                eeSupervisor = toSafeString(em.getSupervisorFullName());
        }
    }

    /**
     * Downloads the thumbnail and decodes it into a bitmap, then posts the image update and the
     * dialog dismissal to the ImageView, which runs them on the UI thread. decodeStream returns
     * null for data it cannot decode, which clears the image; a failed connection or read only
     * hides the dialog and prints the trace.
     */
    private void setProfileImage(URL url) {
        // run() executes on the calling thread, which here is the network callback thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream after decoding, whether or not decoding
                // succeeds.
                try (InputStream in = url.openConnection().getInputStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);

                    imageProfilePhoto.post(new Runnable() {
                        @Override
                        public void run() {
                            imageProfilePhoto.setImageBitmap(bitmap);

                            hideProgressDialog();
                        }
                    });
                } catch (IOException e) {
                    hideProgressDialog();

                    e.printStackTrace();
                }
            }
        }).run();
    }

    /**
     * Copies every display field into its view; it must run on the UI thread and after
     * jsonToField, or it shows empty or earlier values.
     */
    private void setProfileText() {
        txtEEName.setText(eeName);
        txtEEID.setText(eeNativeID);
        txtEEHireDate.setText(eeHireDate);
        txtEEWorkLocation.setText(eeWorkLocation);
        txtEEDepartment.setText(eeDepartment);
        txtEEPosition.setText(eePosition);
        txtEESupervisor.setText(eeSupervisor);
        txtEEBirthDate.setText(eeBirthDate);
        txtEEAddress.setText(eeAddress);
        txtEEEmail.setText(eeEmail);
        txtEEPhone.setText(eePhone);
        txtECName.setText(eeECName);
        txtECPhone.setText(eeECPhone);
    }

    /**
     * Treats both a real null and the literal text "null" as missing: toSafeString("null") returns
     * an empty string, while "Sales" passes through unchanged.
     */
    private String toSafeString(String value) {
        return !(value == null || value.equals("null")) ? value : "";
    }
}
