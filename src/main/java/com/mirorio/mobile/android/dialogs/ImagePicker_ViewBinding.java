package com.mirorio.mobile.android.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

/**
 * Wires the title text and the camera and gallery buttons to ImagePicker. unbind undoes this, and
 * only once.
 */
public class ImagePicker_ViewBinding implements Unbinder {
  private ImagePicker target;

  private View view2131296308;
  private View view2131296310;

  public ImagePicker_ViewBinding(final ImagePicker target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if `source` lacks the id, and the message names the field or method
    // it was for.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.txtDialog, "field 'titleTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnDialogCamera, "method 'getImageFromCamera'");
    view2131296308 = view;
    // The debouncing listener drops rapid repeat taps, so one burst of clicks runs the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getImageFromCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDialogGallery, "method 'getImageFromGallery'");
    view2131296310 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getImageFromGallery();
      }
    });
  }

  @Override
  public void unbind() {
    ImagePicker target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;

    // Removing the listeners drops the views' references to the dialog.
    view2131296308.setOnClickListener(null);
    view2131296308 = null;
    view2131296310.setOnClickListener(null);
    view2131296310 = null;
  }
}
