/*
 * Connects the activity's bound fields and handler methods to views found by id under a root view,
 * and later undoes that. The constructor looks up each required view, casts it to its field type,
 * assigns the target's field, and installs listeners that forward to the target's methods. Views
 * that got listeners are kept so unbind can remove them. unbind clears every bound field and
 * listener and drops the target, so a second call throws.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.NoDefaultSpinner;
import com.mirorio.mobile.android.R;

public class ReceiptUploadActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private ReceiptUploadActivity target;

  /**
   * These five views keep a reference only so unbind can take their listeners off.
   */
  private View edtExpenseAmtView;

  private View expenseDateFieldView;

  private View receiptUploadExpenseCategoryLabelView;

  private View spnExpenseCategoryView;

  private View btnReceiptContinueView;

  @UiThread
  public ReceiptUploadActivity_ViewBinding(ReceiptUploadActivity target) {
    // Uses the window's decor view as the root, so ids anywhere in the activity's layout can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReceiptUploadActivity_ViewBinding(final ReceiptUploadActivity target, View source) {
    this.target = target;

    View view;
    target.edtVendorName = Utils.findRequiredViewAsType(source, R.id.edtVendorName, "field 'edtVendorName'", EditText.class);
    target.edtExpenseDesc = Utils.findRequiredViewAsType(source, R.id.edtExpenseDesc, "field 'edtExpenseDesc'", EditText.class);
    // Fails if the id isn't in the layout. The description names the field and method in that
    // error.
    view = Utils.findRequiredView(source, R.id.edtExpenseAmt1, "field 'edtExpenseAmt' and method 'focusChanged'");
    target.edtExpenseAmt = Utils.castView(view, R.id.edtExpenseAmt1, "field 'edtExpenseAmt'", EditText.class);
    edtExpenseAmtView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.focusChanged(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.edtDate, "field 'expenseDateField' and method 'onDateEditClick'");
    target.expenseDateField = Utils.castView(view, R.id.edtDate, "field 'expenseDateField'", TextView.class);
    expenseDateFieldView = view;
    // The debouncing listener ignores a click that follows another too quickly, so one tap can't
    // open two date pickers.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDateEditClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.receiptUploadExpenseCategoryLabel, "field 'receiptUploadExpenseCategoryLabel' and method 'onReceiptUploadExpenseCategoryLabelClick'");
    target.receiptUploadExpenseCategoryLabel = Utils.castView(view, R.id.receiptUploadExpenseCategoryLabel, "field 'receiptUploadExpenseCategoryLabel'", TextView.class);
    receiptUploadExpenseCategoryLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onReceiptUploadExpenseCategoryLabelClick();
      }
    });
    // Only onItemSelected forwards. onNothingSelected is empty, so selectedCategory keeps its last
    // value when the selection clears.
    view = Utils.findRequiredView(source, R.id.spnExpenseCategory, "field 'spnExpenseCategory' and method 'onExpenseCategoryItemSelected'");
    target.spnExpenseCategory = Utils.castView(view, R.id.spnExpenseCategory, "field 'spnExpenseCategory'", NoDefaultSpinner.class);
    spnExpenseCategoryView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onExpenseCategoryItemSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Views without listeners are only assigned, not kept.
    target.emptyDataSetLabel = Utils.findRequiredViewAsType(source, R.id.emptyDataSetLabel, "field 'emptyDataSetLabel'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    // The Continue button has no field. It is looked up only to attach the click handler.
    view = Utils.findRequiredView(source, R.id.btnReceiptContinue, "method 'onContinueButtonClick'");
    btnReceiptContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onContinueButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiptUploadActivity target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields stops the activity from holding its views after unbind.
    target.edtVendorName = null;
    target.edtExpenseDesc = null;
    target.edtExpenseAmt = null;
    target.expenseDateField = null;
    target.receiptUploadExpenseCategoryLabel = null;
    target.spnExpenseCategory = null;
    target.emptyDataSetLabel = null;
    target.scrollView = null;

    // Each listener is removed before its reference is dropped, so the views no longer call into
    // the activity.
    edtExpenseAmtView.setOnFocusChangeListener(null);
    edtExpenseAmtView = null;
    expenseDateFieldView.setOnClickListener(null);
    expenseDateFieldView = null;
    receiptUploadExpenseCategoryLabelView.setOnClickListener(null);
    receiptUploadExpenseCategoryLabelView = null;
    ((AdapterView<?>) spnExpenseCategoryView).setOnItemSelectedListener(null);
    spnExpenseCategoryView = null;
    btnReceiptContinueView.setOnClickListener(null);
    btnReceiptContinueView = null;
  }
}
