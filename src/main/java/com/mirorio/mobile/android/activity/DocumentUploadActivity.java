/*
 * Uploads a named document image to the selected workspace. The user enters a name and taps
 * Continue, which stores the trimmed name, creates a photo Uri and opens the image picker.
 * onActivityResult turns the picked or captured image into a base64 string through ImageUtils and,
 * if it is non-empty, opens a confirm dialog. Confirming builds a Document from the stored name
 * and data and sends it with apiManager.uploadDocument behind a progress dialog. photoUri and
 * documentName survive recreation through the saved-state bundle.
 */
package com.mirorio.mobile.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.ImageUtils;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.model.Document;
import com.mirorio.mobile.android.api.model.Workspace;
import com.mirorio.mobile.android.dialogs.ImagePicker;
import com.sbstrm.appirater.Appirater;

import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DocumentUploadActivity extends MainActivity {

    /**
     * Bound by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.edtDocumentName) EditText edtDocument;

    private Dialog confirmUploadDialog;
    /**
     * Set on each activity result. Null or empty means there is no image to upload.
     */
    private String base64EncodedFileData = null;
    private String documentName = "";
    private Uri photoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The document layout is inflated into the base layout's content_frame stub. If the stub
        // is absent, nothing is inflated here.
        ViewStub stub = findViewById(R.id.content_frame);
        if (stub != null) {
            stub.setLayoutResource(R.layout.document_upload);
            stub.inflate();
        }

        // Must come after the stub inflation, because edtDocumentName and btnDocumentContinue live
        // in the inflated layout.
        ButterKnife.bind(this);

        setTitle("Document Upload");

        // The system may recreate this screen while the camera app is in front.
        if (savedInstanceState != null) {
            // Restores the Uri the camera writes to, so onActivityResult in a recreated screen
            // still finds the image. It also restores the name used for the upload.
            photoUri = savedInstanceState.getParcelable("photoUri");
            documentName = savedInstanceState.getString("documentName");
        }

        // see if we need to ask permission for Camera Access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1. The screen carries on without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
        outState.putString("documentName", documentName);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Document Upload")
                .putContentType("Screen"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        edtDocument.requestFocus();     // request focus to the document name field.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes photoUri so a camera capture can be read from the file it was written to. A null
        // or empty result, such as from a cancelled pick, opens no dialog.
        base64EncodedFileData = ImageUtils.getBase64EncodedImageFromActivityResult(this, "document.jpg", requestCode, resultCode, data, photoUri);
        if (base64EncodedFileData != null && !base64EncodedFileData.equals("")) {
            showConfirmUpload();
        }
    }

    @OnClick(R.id.btnDocumentContinue)
    void onContinueButtonClick() {
        // Kept in the field because the upload happens later, after the picker returns.
        documentName = edtDocument.getText().toString().trim();
        if (documentName.equals("")) {
            App.logError("Document Name Missing");
            Toast.makeText(this, "Please enter document name", Toast.LENGTH_LONG).show();
            return;
        }

        // let the user pick or capture the document image
        photoUri = ImageUtils.createPhotoUri(this);
        // A fresh Uri is created on each Continue tap, and onSaveInstanceState keeps it.
        ImagePicker.show(this, R.string.document_up_model, photoUri);
    }

    /**
     * Builds and shows a new confirm dialog each time an image arrives. The field holds the latest
     * dialog, so both buttons dismiss it.
     */
    private void showConfirmUpload(){
        confirmUploadDialog = new Dialog(this);
        confirmUploadDialog.setContentView(R.layout.my_dialog);
        confirmUploadDialog.setTitle(R.string.confirm_upload);
        confirmUploadDialog.setCancelable(true);

        confirmUploadDialog.show();

        TextView txt = confirmUploadDialog.findViewById(R.id.txtDialog);
        txt.setText(R.string.do_you_want_to_upload_document);
        Button button = confirmUploadDialog.findViewById(R.id.btnDialogOK);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Workspace workspace = Workspaces.getSelectedWorkspace();
                // Uploads only when connected and a workspace is selected. Otherwise it logs and
                // shows the connection warning.
                if (apiManager.isConnected() && workspace != null) {

                    // Document Upload attempt...
                    Answers.getInstance().logCustom(new CustomEvent("Document Upload Attempt"));

                    Document document = new Document();
                    document.setFileName(documentName);
                    // The content type is always the literal "IMAGE/JPG", whatever image was
                    // picked.
                    document.setContentType("IMAGE/JPG");
                    document.setBase64EncodedFileData(base64EncodedFileData);

                    // Both upload callbacks hide this progress dialog.
                    showProgressDialog(getString(R.string.uploading));

                    apiManager.uploadDocument(workspace.getWorkspaceID(), workspace.getEmployeeID(), document, new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            hideProgressDialog();
                            // On success the name box is cleared so the next document starts
                            // blank. The stored base64 data stays until the next activity result.
                            if (response.isSuccessful()) {
                                DocumentUploadActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        edtDocument.setText("");    // clear out document name text box.
                                        Toast.makeText(DocumentUploadActivity.this, getString(R.string.document_uploaded), Toast.LENGTH_LONG).show();
                                        Answers.getInstance().logCustom(new CustomEvent("Document Uploaded"));
                                        // consider this a significant event
                                        Appirater.significantEvent(DocumentUploadActivity.this);
                                    }
                                });
                            } else {
                                // show Document upload error.
                                Toast.makeText(DocumentUploadActivity.this, getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show();
                                Answers.getInstance().logCustom(new CustomEvent("Document Upload Failed"));
                                App.logError(String.format(Locale.US, "Document Upload Failed with %d", response.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // show Document Upload failed.
                            hideProgressDialog();
                            Toast.makeText(DocumentUploadActivity.this, getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show();
                            Answers.getInstance().logCustom(new CustomEvent("Document Upload Failed"));
                            App.logError("Document Upload Failed");
                        }
                    });

                } else {
                    App.logError("Not Connected for Document Upload");
                    // show connection error.
                    Toast.makeText(DocumentUploadActivity.this, getString(R.string.connection_warning), Toast.LENGTH_LONG).show();
                }

                // Dismissed as soon as the request is sent or refused, so the dialog does not wait
                // for the upload result.
                if (confirmUploadDialog != null) {
                    confirmUploadDialog.dismiss();
                }
            }
        });

        Button btnCancel = confirmUploadDialog.findViewById(R.id.btnDialogCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmUploadDialog != null) {
                    confirmUploadDialog.dismiss();
                }
            }
        });
    }

}
