/*
 * Connects TimeOffActivity's bound fields to views in its layout by id, covering the code spinner,
 * balance labels, list, header, layouts and the request button. Spinner selections go to
 * onSpinnerItemSelected and request-button clicks go to onRequestTimeOffButtonClick. Only the
 * spinner and the button get listeners, so they are the only views this class keeps for unbind to
 * detach. Calling unbind clears every bound field and throws if the bindings are already cleared.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class TimeOffActivity_ViewBinding implements Unbinder {
  private TimeOffActivity target;

  private View spnTimeOffCodeView;
  private View requestButtonView;

  /**
   * Searches the whole window, starting from its decor view, for each id.
   */
  public TimeOffActivity_ViewBinding(TimeOffActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TimeOffActivity_ViewBinding(final TimeOffActivity target, View source) {
    this.target = target;

    View view;
    // This screen's spinner uses the spnTimeOffCode1 id, while the request form uses
    // spnTimeOffCode2.
    view = Utils.findRequiredView(source, R.id.spnTimeOffCode1, "field 'spnTimeOffCode' and method 'onSpinnerItemSelected'");
    target.spnTimeOffCode = Utils.castView(view, R.id.spnTimeOffCode1, "field 'spnTimeOffCode'", Spinner.class);
    spnTimeOffCodeView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onSpinnerItemSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView3, "field 'listView'", ListView.class);
    target.txtCurrBal = Utils.findRequiredViewAsType(source, R.id.textCurrBal, "field 'txtCurrBal'", TextView.class);
    target.txtAvailBal = Utils.findRequiredViewAsType(source, R.id.txtAvailBal, "field 'txtAvailBal'", TextView.class);
    target.availableBalanceSection = Utils.findRequiredView(source, R.id.availableBalanceSection, "field 'availableBalanceSection'");
    target.currentBalanceSection = Utils.findRequiredViewAsType(source, R.id.currentBalanceSection, "field 'currentBalanceSection'", LinearLayout.class);
    target.balancesLayout = Utils.findRequiredViewAsType(source, R.id.balancesLayout, "field 'balancesLayout'", LinearLayout.class);
    target.timeOffTableHeader = Utils.findRequiredViewAsType(source, R.id.timeOffTableHeader, "field 'timeOffTableHeader'", LinearLayout.class);
    // The request button is a LinearLayout here, so castView checks that type rather than Button.
    view = Utils.findRequiredView(source, R.id.btnRequestTimeOff, "field 'requestButton' and method 'onRequestTimeOffButtonClick'");
    target.requestButton = Utils.castView(view, R.id.btnRequestTimeOff, "field 'requestButton'", LinearLayout.class);
    requestButtonView = view;
    // The debouncing listener ignores rapid repeat clicks on the request button.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRequestTimeOffButtonClick();
      }
    });
    target.emptyDataSetLabel = Utils.findRequiredViewAsType(source, R.id.emptyDataSetLabel, "field 'emptyDataSetLabel'", TextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TimeOffActivity target = this.target;
    // Guards against a second unbind once the target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spnTimeOffCode = null;
    target.listView = null;
    target.txtCurrBal = null;
    target.txtAvailBal = null;
    target.availableBalanceSection = null;
    target.currentBalanceSection = null;
    target.balancesLayout = null;
    target.timeOffTableHeader = null;
    target.requestButton = null;
    target.emptyDataSetLabel = null;
    target.layout = null;

    ((AdapterView<?>) spnTimeOffCodeView).setOnItemSelectedListener(null);
    spnTimeOffCodeView = null;
    requestButtonView.setOnClickListener(null);
    requestButtonView = null;
  }
}
