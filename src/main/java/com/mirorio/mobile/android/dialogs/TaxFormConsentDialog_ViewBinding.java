/*
 * Wires the consent dialog's two buttons to its cancel and consent handlers when built with the
 * dialog and its inflated view. unbind removes those listeners and references.
 */
package com.mirorio.mobile.android.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class TaxFormConsentDialog_ViewBinding implements Unbinder {
  private TaxFormConsentDialog target;

  private View btnYEFConsentCancelView;
  private View btnYEFConsentOnlineOnlyView;

  public TaxFormConsentDialog_ViewBinding(final TaxFormConsentDialog target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent from the layout, so the layout must hold both button ids. The
    // description string names the handler in that error.
    view = Utils.findRequiredView(source, R.id.btnYEFConsentCancel, "method 'cancelButtonClicked'");
    btnYEFConsentCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cancelButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnYEFConsentOnlineOnly, "method 'consentClicked'");
    btnYEFConsentOnlineOnlyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.consentClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TaxFormConsentDialog target = this.target;
    // Unbinding twice throws. The dialog has no bound fields, so only the two button listeners and
    // their view references are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    btnYEFConsentCancelView.setOnClickListener(null);
    btnYEFConsentCancelView = null;
    btnYEFConsentOnlineOnlyView.setOnClickListener(null);
    btnYEFConsentOnlineOnlyView = null;
  }
}
