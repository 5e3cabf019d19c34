/*
 * Gets a photo from the camera or the gallery, sends it to a crop screen, and turns the cropped
 * result into a Bitmap or a Base64 JPEG string. The caller first starts capture or selection with
 * the dispatch methods, using a Uri from createPhotoUri for the camera. It then passes every
 * onActivityResult to getImageFromActivityResult. That method runs once for the capture or
 * selection result, which saves the image and launches the crop, and again for the crop result,
 * which returns the image. The request codes link the dispatch methods to the result checks.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class ImageUtils {

  // Request codes that the result methods compare against, so they must stay distinct from each
  // other and from the crop library's code.
  private static final int REQUEST_IMAGE_CAPTURE = 1;
  private static final int REQUEST_IMAGE_SELECT = 2;

  public static boolean dispatchTakePictureIntent(Activity activity, Uri photoUri) {
    if (activity == null) return false;
    try {
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // If no camera app can handle the intent, the method returns false and starts nothing.
      if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The grant flags let the camera app write the full-size photo to the FileProvider Uri.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        return true;
      }
    } catch (SecurityException e) { e.printStackTrace(); }
    return false;
  }

  public static boolean dispatchGetPictureFromGalleryIntent(Activity activity) {
    if (activity == null) return false;
    try {
      Intent getPictureFromGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
      getPictureFromGalleryIntent.setType("image/*");
      activity.startActivityForResult(getPictureFromGalleryIntent, REQUEST_IMAGE_SELECT);
      return true;
    } catch (SecurityException e) {
      e.printStackTrace();
      return false;
    }
  }

  public static Uri createPhotoUri(Activity activity) {
    try {
        // The name looks like "image_yyyyMMdd_HHmmss" with the current time filled in.
        // createTempFile adds digits to make it unique and appends ".jpg".
        String imageFileName = "image_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
            Locale.getDefault()).format(new Date());
        File file = File.createTempFile(imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)   /* directory */
        );
        // If the authority does not match a configured FileProvider, or the directory is
        // unavailable, the catch returns null.
        return FileProvider.getUriForFile(activity, "com.mirorio.mobile.android", file);
    } catch (Exception exc) {
      return null;
    }
  }

  public static String getBase64EncodedImageFromActivityResult(Activity activity, String uniqueImageString,
                                                               int requestCode, int resultCode, Intent data,
                                                               Uri selectedPhotoUri) {
    // A null bitmap becomes null JPEG data and then a null string, so callers get null until the
    // crop result arrives.
    Bitmap bitmap = getImageFromActivityResult(activity, uniqueImageString,
        requestCode, resultCode, data, selectedPhotoUri);
    byte[] imageData = getImageJPEGData(bitmap);
    return base64Encode(imageData);
  }

  public static Bitmap getImageFromActivityResult(Activity activity, String uniqueImageString,
                                                 int requestCode, int resultCode, Intent data,
                                                 Uri selectedPhotoUri) {
    if (activity == null) return null;
    // For example, "abc" gives the relative path "/images/abc".
    String imagePath = String.format("/images/%s", uniqueImageString);
    try {
      Bitmap bitmap = getCameraImageFromActivityResult(activity, requestCode, resultCode, selectedPhotoUri);
      // The camera result is tried first and the gallery second. Each one checks its own request
      // code, so at most one can match.
      if (bitmap == null) {
        bitmap = getGalleryImageFromActivityResult(activity, requestCode, resultCode, data);
      }
      if (bitmap != null) {
        File imageFile = Storage.saveFile(activity, imagePath, getImageJPEGData(bitmap));
        if (imageFile != null) {
          String imageInternalPath = imageFile.getAbsolutePath();
          Uri imageUri = addImageToGallery(imageInternalPath, activity);
          if (imageUri != null) {
            CropImage.activity(imageUri)
              .setGuidelines(CropImageView.Guidelines.ON)
              .start(activity);
          }
        }
      } else {
        // This branch runs on every call that has no camera or gallery image, including the crop
        // result. The saved copy is then deleted, so uniqueImageString must be the same on both
        // calls.
        Storage.deleteRelativePath(activity, imagePath);
      }

      // On the first call the request code is not the crop code, so this is null and the method
      // returns null.
      Uri croppedImageUri = getCroppedImageUriFromActivityResult(requestCode, resultCode, data);
      if (croppedImageUri != null) {
        return getImageFromUri(croppedImageUri, activity);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static Bitmap getCameraImageFromActivityResult(Activity activity, int requestCode, int resultCode, Uri photoUri) throws IOException {
    // The file is read from the Uri given to dispatchTakePictureIntent, because the camera writes
    // the photo there instead of returning it in the intent.
    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && photoUri != null && activity != null) {
      ContentResolver resolver = activity.getContentResolver();
      if (resolver != null) {
        return MediaStore.Images.Media.getBitmap(resolver, photoUri);
      }
    }
    return null;
  }

  private static Bitmap getGalleryImageFromActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (activity == null) return null;
    if (requestCode == REQUEST_IMAGE_SELECT && resultCode == Activity.RESULT_OK) {
      Uri photoUri = data.getData();
      // Try-with-resources closes the stream after decoding, even if decoding throws.
      try (InputStream imageStream = activity.getContentResolver().openInputStream(photoUri)) {
        return BitmapFactory.decodeStream(imageStream);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  private static Uri getCroppedImageUriFromActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      // The crop library's result is read before resultCode is checked, because both the success
      // and error branches need it.
      CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
      if (resultCode == Activity.RESULT_OK) {
        return activityResult.getUri();
      } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
        Exception error = activityResult.getError();
        if (error != null) {
          error.printStackTrace();
        }
      }
    }
    return null;
  }

  private static Uri addImageToGallery(String imagePath, Activity activity) {
    if (imagePath != null && activity != null) {
      Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      File file = new File(imagePath);
      Uri imageUri = Uri.fromFile(file);
      mediaScanIntent.setData(imageUri);
      activity.sendBroadcast(mediaScanIntent);
      return imageUri;
    }
    return null;
  }

  public static byte[] getImageJPEGData(Bitmap bitmap) {
    if (bitmap == null) return null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Quality 100 keeps the most detail but gives the largest output.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    return stream.toByteArray();
  }

  private static Bitmap getImageFromUri(Uri imageUri, Activity activity) throws IOException {
    if (imageUri != null && activity != null) {
      InputStream iStream = null;
      try {
        iStream = activity.getContentResolver().openInputStream(imageUri);
      }catch(Exception exc){
        exc.printStackTrace();
      }
      // If the stream cannot be opened, the exception is printed and null is returned.
      if (iStream == null) { return null; }
      Bitmap bitmap = BitmapFactory.decodeStream(iStream);
      iStream.close();
      return bitmap;
    }
    return null;
  }

  private static String base64Encode(byte[] data) {
    if (data == null) return null;
    // DEFAULT inserts line breaks into the encoded text.
    return Base64.encodeToString(data, Base64.DEFAULT);
  }
}
