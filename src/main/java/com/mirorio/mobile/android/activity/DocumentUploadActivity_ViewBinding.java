/*
 * Connects DocumentUploadActivity to its views. The constructor fills edtDocument from
 * edtDocumentName and routes clicks on btnDocumentContinue through a debouncing listener to
 * onContinueButtonClick. The one-argument form searches the window's decor view. unbind reverses
 * this once by clearing the field and the listener, and a second call throws
 * IllegalStateException.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class DocumentUploadActivity_ViewBinding implements Unbinder {
  private DocumentUploadActivity target;

  private View btnDocumentContinue;

  public DocumentUploadActivity_ViewBinding(DocumentUploadActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DocumentUploadActivity_ViewBinding(final DocumentUploadActivity target, View source) {
    this.target = target;

    View view;
    target.edtDocument = Utils.findRequiredViewAsType(source, R.id.edtDocumentName, "field 'edtDocument'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnDocumentContinue, "method 'onContinueButtonClick'");
    btnDocumentContinue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onContinueButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    DocumentUploadActivity target = this.target;
    // target doubles as the bound flag and becomes null after the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtDocument = null;

    btnDocumentContinue.setOnClickListener(null);
    btnDocumentContinue = null;
  }
}
