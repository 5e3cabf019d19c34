/*
 * Connects TaxFormActivity's bound fields and handlers to its views. The constructor looks up each
 * required view by id, casts it and assigns it to the activity. It also attaches listeners that
 * forward spinner selections and button clicks. unbind reverses all of this once, clearing the
 * fields and detaching the listeners.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.barteksc.pdfviewer.PDFView;
import com.mirorio.mobile.android.R;

public class TaxFormActivity_ViewBinding implements Unbinder {
  private TaxFormActivity target;

  private View taxFormSpinnerView;
  private View btnDownloadView;

  /**
   * Uses the window's decor view as the root, so each id is searched for in the whole activity
   * layout.
   */
  public TaxFormActivity_ViewBinding(TaxFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TaxFormActivity_ViewBinding(final TaxFormActivity target, View source) {
    this.target = target;

    View view;
    // The description string goes into the error that is thrown if the view is missing.
    view = Utils.findRequiredView(source, R.id.spnTaxForm, "field 'taxFormSpinner' and method 'onSpinnerItemSelected'");
    target.taxFormSpinner = Utils.castView(view, R.id.spnTaxForm, "field 'taxFormSpinner'", Spinner.class);
    // Kept so unbind can still detach the listener after it clears the activity's field.
    taxFormSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onSpinnerItemSelected(position);
      }

      // Clearing the selection is ignored, so the activity keeps its previous form.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDownload, "field 'btnDownload' and method 'downloadButtonClicked'");
    target.btnDownload = Utils.castView(view, R.id.btnDownload, "field 'btnDownload'", Button.class);
    btnDownloadView = view;
    // The debouncing listener drops repeat clicks that arrive before the previous click has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.downloadButtonClicked();
      }
    });
    target.pdfView = Utils.findRequiredViewAsType(source, R.id.pdfView, "field 'pdfView'", PDFView.class);
    target.emptyDataSetLabel = Utils.findRequiredViewAsType(source, R.id.emptyDataSetLabel, "field 'emptyDataSetLabel'", TextView.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.relativeLayout, "field 'relativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    TaxFormActivity target = this.target;
    // A second unbind throws, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.taxFormSpinner = null;
    target.btnDownload = null;
    target.pdfView = null;
    target.emptyDataSetLabel = null;
    target.relativeLayout = null;

    ((AdapterView<?>) taxFormSpinnerView).setOnItemSelectedListener(null);
    taxFormSpinnerView = null;
    btnDownloadView.setOnClickListener(null);
    btnDownloadView = null;
  }
}
