/*
 * Shows the settings screen inside the content stub provided by MainActivity, loads the employee's
 * profile picture, and lets the user replace it, send feedback by email or open the store listing.
 * Replacing a picture is a round trip: a tap creates a photo URI and opens ImagePicker,
 * onActivityResult asks ImageUtils for a cropped bitmap using that same URI, and
 * uploadProfileImage sends it as JPEG bytes through apiManager. photoUri is kept in the saved
 * state so that round trip survives the activity being recreated. Both picture calls use the
 * selected workspace and the employeeID from the launching intent. They do nothing when no
 * workspace is selected.
 */
package com.mirorio.mobile.android.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.Compatibility;
import com.mirorio.mobile.android.ImageUtils;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.EmployeeProfilePicture;
import com.mirorio.mobile.android.api.model.Workspace;
import com.mirorio.mobile.android.dialogs.ImagePicker;
import com.sbstrm.appirater.Appirater;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class SettingsActivity extends MainActivity {

	/**
	 * Set when the picker opens, kept in the saved state and read again in onActivityResult, so a
	 * camera capture can be found at the URI handed to the picker.
	 */
	private Uri photoUri = null;

	@BindView(R.id.profilePictureLarge) ImageView profilePicture;
	@BindView(R.id.profilePictureLayout) RelativeLayout profilePictureLayout;

	/**
	 * Read from the "employeeID" intent extra, with -1 when the extra is absent, and stays 0 if
	 * there is no intent. It is passed as the first argument of both picture calls.
	 */
	private int employeeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The settings layout must be inflated into the stub before ButterKnife.bind runs, or the
		// required views below would not be found.
		ViewStub stub = findViewById(R.id.content_frame);
		if (stub != null) {
			stub.setLayoutResource(R.layout.settings);
			stub.inflate();
		}

		ButterKnife.bind(this);

		setTitle("Settings");

		// The system may recreate this screen while the camera app is in front.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			employeeID = intent.getIntExtra("employeeID", -1);
		}

		// Users limited to year-end forms get no picture section, and no picture request is sent
		// for them.
		if (Workspaces.isYearEndFormsOnlyUser()) {
			profilePictureLayout.setVisibility(View.GONE);
		} else {
			refreshProfileImage();
		}

		// On API 23 and later the camera permission is requested at runtime, with request code 1,
		// and only when it is not already granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// photoUri may be null here if the picker was never opened. It is restored in onCreate.
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Settings").putContentType("Screen"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ImageUtils is given the saved photoUri so a camera capture can be located. Only a
		// non-null bitmap starts an upload, so a cancelled or unusable result is ignored.
		Bitmap croppedImage = ImageUtils.getImageFromActivityResult(this, "fullSizedProfilePicture.jpg", requestCode, resultCode, data, photoUri);
		if (croppedImage != null) {
			uploadProfileImage(croppedImage);
		}
	}

	@OnClick(R.id.btnFeedback)
	void sendEmail() {
		Answers.getInstance().logCustom(new CustomEvent("Send Feedback Email"));

		// ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject comes from
		// a format string filled with a fixed version label.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@company.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.feedback_subject), "3.1.7"));
		startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
	}

	@OnClick(R.id.btnRate)
	void rateApp() {
		Answers.getInstance().logCustom(new CustomEvent("Rate App"));

		// The market: scheme opens an installed store app. If no app handles it, startActivity
		// throws ActivityNotFoundException and the web store page is opened instead.
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		Compatibility.clearHistory(intent);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
		}
	}

	@OnClick(R.id.profilePictureLarge)
	void profilePictureClicked() {
		// A fresh URI is made on every tap. If it cannot be created, the picker is not shown.
		photoUri = ImageUtils.createPhotoUri(this);
		if (photoUri != null) {
			ImagePicker.show(this, R.string.profile_method, photoUri);
		}
	}

	// Helpers
	private void uploadProfileImage(final Bitmap croppedImage) {
		try {
			Answers.getInstance().logCustom(new CustomEvent("Profile Picture Upload Attempt"));

			// The upload stops without any message when no workspace is selected or when JPEG
			// encoding returns null.
			Workspace workspace = Workspaces.getSelectedWorkspace();
			if (workspace == null) return;

			byte[] data = ImageUtils.getImageJPEGData(croppedImage);
			if (data == null) return;

			// Both the intent's employeeID and the workspace's own employee ID are sent, together
			// with the JPEG bytes.
			apiManager.putEmployeePicture(employeeID, workspace.getWorkspaceID(), data, workspace.getEmployeeID(), new retrofit2.Callback<EmployeeProfilePicture>() {
				@Override
				public void onFailure(Call call, Throwable t) {
					App.logError("Failed to upload profile picture");
					displayToast(R.string.profile_upload_failed);
				}

				@Override
				public void onResponse(Call call, Response response) {
					if (response != null) {
						if (response.isSuccessful()) {
							Answers.getInstance().logCustom(new CustomEvent("Profile Picture Uploaded"));
							// The bitmap is set through runOnUiThread so the view is only touched
							// on the main thread, whatever thread runs the callback.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									profilePicture.setImageBitmap(croppedImage);
								}
							});
							displayToast(R.string.profile_upload_succeeded);
							// Counts a successful upload as a significant event for the Appirater
							// rating prompt.
							Appirater.significantEvent(SettingsActivity.this);
						} else {
							App.logError(String.format(Locale.US, "Failed to upload profile picture with %d", response.code()));
							String message = getString(R.string.profile_upload_failed);
							// A non-blank reason phrase is appended to the toast. For example, a
							// 400 response with "Bad Request" gives the failure text followed by "
							// (Bad Request)".
							if (response.message() != null && !response.message().trim().equals("")) {
								message = message + " (" + response.message() + ")";
							}
							displayToast(message);
						}
					} else {
						App.logError("No Response...WTF?");
					}
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the picture record with OkHttp while a progress dialog is shown, then downloads the
	 * thumbnail from its CDN URL on a separate thread, because network access is not allowed on
	 * the main thread. The decoded bitmap is posted back to the view. A 404 is not logged, so an
	 * employee with no picture keeps whatever image the view already shows.
	 */
	private void refreshProfileImage() {
		Workspace workspace = Workspaces.getSelectedWorkspace();
		if (workspace == null) return;

		showProgressDialog(R.string.loading_profile);
		apiManager.getEmployeePicture(employeeID, workspace.getWorkspaceID(), workspace.getEmployeeID(), new okhttp3.Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				hideProgressDialog();
				App.logError("Failed to refresh profile image");
			}

			@Override
			public void onResponse(okhttp3.Call call, okhttp3.Response response) {
				hideProgressDialog();
				if (response.isSuccessful()) {
					JsonObject obj = APIManager.responseToJsonObject(response);
					final EmployeeProfilePicture employeePicture = APIManager.gson.fromJson(obj, EmployeeProfilePicture.class);

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// try-with-resources closes the download stream after decoding,
							// whether or not decoding succeeds.
							try (InputStream in = new URL(employeePicture.getProfilePictureCDNThumbnail()).openConnection().getInputStream()) {
								final Bitmap profileImage = BitmapFactory.decodeStream(in);
								profilePicture.post(new Runnable() {
									@Override
									public void run() {
										profilePicture.setImageBitmap(profileImage);
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
				} else if (response.code() != 404) {
					App.logError(String.format(Locale.US, "Failed to refresh profile picture with %d", response.code()));
				}
				// The response is closed on both the success path and the error path, after the
				// body has been read.
				response.close();
			}
		});
	}

}
