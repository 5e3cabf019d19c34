/*
 * Connects the activity's annotated fields and handlers to its views. The constructor looks up
 * each id in the source view, casts it to the field's type and assigns it, then installs listeners
 * that forward spinner selection and download clicks to the activity. The single-argument
 * constructor uses the window's decor view as the source, so the content layout must already be
 * inflated. unbind clears every field and listener, and a second call throws.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class PayStatementsActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null means the bindings have already been cleared.
   */
  private PayStatementsActivity target;

  /**
   * The views that carry listeners are kept so that unbind can detach those listeners after it has
   * nulled the activity's fields.
   */
  private View spnPayDatesView;
  private View downloadButtonView;

  public PayStatementsActivity_ViewBinding(PayStatementsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PayStatementsActivity_ViewBinding(final PayStatementsActivity target, View source) {
    this.target = target;

    View view;
    // The description string is used in the error message when the id is missing from the source
    // view.
    view = Utils.findRequiredView(source, R.id.spnPayDates, "field 'spnPayDates', method 'onItemSelected', and method 'onNothingSelected'");
    target.spnPayDates = Utils.castView(view, R.id.spnPayDates, "field 'spnPayDates'", Spinner.class);
    spnPayDatesView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // Only the position is forwarded; the activity maps it into its payRecords list.
        target.onItemSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        target.onNothingSelected();
      }
    });
    target.expandable = Utils.findRequiredViewAsType(source, R.id.expandable_list, "field 'expandable'", ExpandableListView.class);
    view = Utils.findRequiredView(source, R.id.btnDownload, "field 'downloadButton' and method 'onDownloadButtonClick'");
    target.downloadButton = Utils.castView(view, R.id.btnDownload, "field 'downloadButton'", Button.class);
    downloadButtonView = view;
    // DebouncingOnClickListener ignores further clicks until its posted reset runs, so rapid
    // repeat taps are collapsed into one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDownloadButtonClick();
      }
    });
    target.netPayTitle = Utils.findRequiredViewAsType(source, R.id.txtNetTitle, "field 'netPayTitle'", TextView.class);
    target.netPayCurrentTitle = Utils.findRequiredViewAsType(source, R.id.txtNetCurrent, "field 'netPayCurrentTitle'", TextView.class);
    target.netPayYearToDateTitle = Utils.findRequiredViewAsType(source, R.id.txtNetYear, "field 'netPayYearToDateTitle'", TextView.class);
    target.emptyDataSetLabel = Utils.findRequiredViewAsType(source, R.id.emptyDataSetLabel, "field 'emptyDataSetLabel'", TextView.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.relativeLayout, "field 'relativeLayout'", RelativeLayout.class);
    target.columnHeaders = Utils.findRequiredViewAsType(source, R.id.columnHeaders, "field 'columnHeaders'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PayStatementsActivity target = this.target;
    // A second unbind fails fast instead of dereferencing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spnPayDates = null;
    target.expandable = null;
    target.downloadButton = null;
    target.netPayTitle = null;
    target.netPayCurrentTitle = null;
    target.netPayYearToDateTitle = null;
    target.emptyDataSetLabel = null;
    target.relativeLayout = null;
    target.columnHeaders = null;

    ((AdapterView<?>) spnPayDatesView).setOnItemSelectedListener(null);
    spnPayDatesView = null;
    // Detaching the listeners drops the views' references to the activity held through the
    // anonymous listener classes.
    downloadButtonView.setOnClickListener(null);
    downloadButtonView = null;
  }
}
