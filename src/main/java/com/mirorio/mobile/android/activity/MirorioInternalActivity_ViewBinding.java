/*
 * Binds the two buttons of MirorioInternalActivity to its changeEndpointClicked and
 * impersonateUserClicked methods through debouncing click listeners. No view fields are assigned
 * on the activity; only listeners are attached. Both button references are kept so unbind can
 * detach the listeners, and a second unbind throws.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class MirorioInternalActivity_ViewBinding implements Unbinder {
  private MirorioInternalActivity target;

  private View endpointButton;

  private View impersonationButton;

  public MirorioInternalActivity_ViewBinding(MirorioInternalActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MirorioInternalActivity_ViewBinding(final MirorioInternalActivity target,
      View source) {
    this.target = target;

    View view;
    // The single view variable is reused for both lookups; each button is stored in its own field
    // before the next lookup overwrites it.
    view = Utils.findRequiredView(source, R.id.changeEndpointButton, "method 'changeEndpointClicked'");
    endpointButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.changeEndpointClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.impersonateUserButton, "method 'impersonateUserClicked'");
    impersonationButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.impersonateUserClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Only the target reference is cleared here, because this binding assigns no fields on the
    // activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    endpointButton.setOnClickListener(null);
    endpointButton = null;
    impersonationButton.setOnClickListener(null);
    impersonationButton = null;
  }
}
