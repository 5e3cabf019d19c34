package com.mirorio.mobile.android.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.ImageUtils;
import com.mirorio.mobile.android.R;

/**
 * Dialog that lets the user pick the camera or the gallery as the image source. newInstance fills
 * its fields and keeps the title and photo URI in its arguments too, so show() is the way to open
 * it. onCreateView fills the fields again from the arguments and the host activity, as a dialog
 * that the system recreates has only those.
 */
public class ImagePicker extends DialogFragment {
    private String titleText;
    private Activity parentActivity;
    @BindView(R.id.txtDialog) TextView titleTextView;

    private Uri photoUri;

    private void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    private void setTitleText(String text) {
        titleText = text;
    }

    private static ImagePicker newInstance(Activity activity, String title, Uri photoUri) {
        ImagePicker fragment = new ImagePicker();
        fragment.setParentActivity(activity);
        fragment.setTitleText(title);
        fragment.photoUri = photoUri;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putParcelable("photoUri", photoUri);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * `title` is a string resource id, resolved here. A null activity is ignored. Any exception
     * from the lookup or the show is logged and swallowed, so callers never see a failure.
     */
    public static void show(Activity activity, int title, Uri photoUri) {
        if (activity == null) {
            return;
        }

        try {
            ImagePicker picker = newInstance(activity, activity.getString(title), photoUri);
            // The tag "ImagePicker" identifies this dialog in the activity's fragment manager.
            picker.show(activity.getFragmentManager(), "ImagePicker");
        } catch (Exception e) {
            e.printStackTrace();
            App.logError("Failed to show image picker.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View view = inflater.inflate(R.layout.image_chooser, container, false);
        ButterKnife.bind(this, view);
        // A dialog recreated after a configuration change has only its arguments and host.
        setParentActivity(getActivity());
        setTitleText(getArguments().getString("title"));
        photoUri = getArguments().getParcelable("photoUri");

        // A null title leaves the layout's own text in place.
        if (titleText != null) {
            titleTextView.setText(titleText);
        }

        return view;
    }

    @OnClick(R.id.btnDialogCamera) void getImageFromCamera() {
        // The dialog is dismissed before the intent is dispatched, so it closes whether or not the
        // camera starts.
        dismiss();

        // Take photo straight from the camera
        boolean success = ImageUtils.dispatchTakePictureIntent(parentActivity, photoUri);

        // Does this device have a camera?
        if (!success) {
            // A false result means no picture intent was started; this logs it and shows a long
            // toast on the parent activity.
            App.logError("Need Camera Access");
            Toast.makeText(parentActivity, R.string.no_camera_access, Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.btnDialogGallery) void getImageFromGallery() {
        // As with the camera, the dialog closes first, whatever the outcome.
        dismiss();

        // Select photo from gallery
        boolean success = ImageUtils.dispatchGetPictureFromGalleryIntent(parentActivity);

        // Does this device have a photo gallery access?
        if (!success) {
            App.logError("Need Image Gallery Access");
            Toast.makeText(parentActivity, R.string.no_camera_access, Toast.LENGTH_LONG).show();
        }
    }
}
