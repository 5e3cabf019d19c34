/*
 * Connects the image picker to its inflated view: it finds the title text view and the camera and
 * gallery buttons by id, and sends button clicks to the picker's camera and gallery handlers.
 * unbind later removes those links.
 */
package com.mirorio.mobile.android.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class ImagePicker_ViewBinding implements Unbinder {
  private ImagePicker target;

  private View btnDialogCameraView;
  private View btnDialogGalleryView;

  public ImagePicker_ViewBinding(final ImagePicker target, View source) {
    this.target = target;

    View view;
    // Each lookup fails at once if its id is missing from the inflated layout, so the layout must
    // keep all three ids.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.txtDialog, "field 'titleTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnDialogCamera, "method 'getImageFromCamera'");
    btnDialogCameraView = view;
    // The debouncing listener filters out rapid repeated taps, so one quick double tap runs the
    // handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.getImageFromCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDialogGallery, "method 'getImageFromGallery'");
    btnDialogGalleryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.getImageFromGallery();
      }
    });
  }

  @Override
  public void unbind() {
    ImagePicker target = this.target;
    // Calling unbind a second time throws. Clearing the listeners and references means the
    // bindings no longer hold the picker or its views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;

    btnDialogCameraView.setOnClickListener(null);
    btnDialogCameraView = null;
    btnDialogGalleryView.setOnClickListener(null);
    btnDialogGalleryView = null;
  }
}
