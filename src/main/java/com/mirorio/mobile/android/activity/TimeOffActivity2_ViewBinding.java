/*
 * Connects TimeOffActivity2's bound fields to the views in its layout and routes the spinner
 * selection, the touches on the three date and time fields, and the submit button's clicks to the
 * activity's handler methods. The constructor fills every field and attaches the listeners. It
 * also keeps its own references to the five views that carry listeners, so unbind can detach them
 * after clearing the activity's fields. Binding must happen after the form layout is inflated,
 * since each lookup requires its view to be present.
 */
package com.mirorio.mobile.android.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class TimeOffActivity2_ViewBinding implements Unbinder {
  private TimeOffActivity2 target;

  /**
   * Kept only so unbind can remove the listeners attached here.
   */
  private View spnTimeOffCodeView;
  private View edtStartDateView;
  private View edtEndDateView;
  private View edtStartTimeView;
  private View btnTimeOffSubmitView;

  public TimeOffActivity2_ViewBinding(TimeOffActivity2 target) {
    // Uses the window's decor view as the root, so every id below is searched across the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  public TimeOffActivity2_ViewBinding(final TimeOffActivity2 target, View source) {
    this.target = target;

    View view;
    // The lookup fails at once when the id is missing from the layout, instead of leaving the
    // field null.
    view = Utils.findRequiredView(source, R.id.spnTimeOffCode2, "field 'spnTimeOffCode' and method 'onSpinnerItemSelected'");
    target.spnTimeOffCode = Utils.castView(view, R.id.spnTimeOffCode2, "field 'spnTimeOffCode'", Spinner.class);
    spnTimeOffCodeView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // Passes only the position; onSpinnerItemSelected reads the matching balance from the
        // cached options.
        target.onSpinnerItemSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.availableBalanceSection = Utils.findRequiredView(source, R.id.availableBalanceSection, "field 'availableBalanceSection'");
    target.currentBalanceSection = Utils.findRequiredViewAsType(source, R.id.currentBalanceSection, "field 'currentBalanceSection'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.edtStartDate, "field 'edtStartDate' and method 'startDateTouched'");
    target.edtStartDate = Utils.castView(view, R.id.edtStartDate, "field 'edtStartDate'", EditText.class);
    edtStartDateView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
        // The handler's return value decides whether the touch is consumed, so only finger-up
        // events stop here.
        return target.startDateTouched(event);
      }
    });
    target.txtStartDate = Utils.findRequiredViewAsType(source, R.id.txtTimeOffSDate2, "field 'txtStartDate'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edtEndDate, "field 'edtEndDate' and method 'endDateTouched'");
    target.edtEndDate = Utils.castView(view, R.id.edtEndDate, "field 'edtEndDate'", EditText.class);
    edtEndDateView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
        return target.endDateTouched(event);
      }
    });
    target.txtEndDate = Utils.findRequiredViewAsType(source, R.id.txtTimeOffEDate2, "field 'txtEndDate'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edtStartTime, "field 'edtStartTime' and method 'startTimeTouched'");
    target.edtStartTime = Utils.castView(view, R.id.edtStartTime, "field 'edtStartTime'", EditText.class);
    edtStartTimeView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
        return target.startTimeTouched(event);
      }
    });
    target.txtStartTime = Utils.findRequiredViewAsType(source, R.id.txtTimeOffSTime2, "field 'txtStartTime'", TextView.class);
    target.edtHours = Utils.findRequiredViewAsType(source, R.id.edtHours, "field 'edtHours'", EditText.class);
    target.txtCurrBal = Utils.findRequiredViewAsType(source, R.id.textCurrBal2, "field 'txtCurrBal'", TextView.class);
    target.txtAvailBal = Utils.findRequiredViewAsType(source, R.id.txtAvailBal2, "field 'txtAvailBal'", TextView.class);
    // The submit button has no field in the activity; it is looked up only to attach the click
    // handler.
    view = Utils.findRequiredView(source, R.id.btnTimeOffSubmit, "method 'onSubmitButtonClick'");
    btnTimeOffSubmitView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap does
    // not call onSubmitButtonClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSubmitButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    TimeOffActivity2 target = this.target;
    // A second unbind throws, because the target reference has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spnTimeOffCode = null;
    target.availableBalanceSection = null;
    target.currentBalanceSection = null;
    target.edtStartDate = null;
    target.txtStartDate = null;
    target.edtEndDate = null;
    target.txtEndDate = null;
    target.edtStartTime = null;
    target.txtStartTime = null;
    target.edtHours = null;
    target.txtCurrBal = null;
    target.txtAvailBal = null;

    ((AdapterView<?>) spnTimeOffCodeView).setOnItemSelectedListener(null);
    spnTimeOffCodeView = null;
    edtStartDateView.setOnTouchListener(null);
    edtStartDateView = null;
    edtEndDateView.setOnTouchListener(null);
    edtEndDateView = null;
    edtStartTimeView.setOnTouchListener(null);
    edtStartTimeView = null;
    btnTimeOffSubmitView.setOnClickListener(null);
    btnTimeOffSubmitView = null;
  }
}
