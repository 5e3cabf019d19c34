/*
 * Connects ImpersonationActivity's layout to its fields. The constructor looks up five EditText
 * views by id and assigns them to the activity. It also wires the login button to
 * impersonateLoginClicked through a debouncing click listener. unbind reverses this by nulling the
 * fields and removing the listener, and it throws if called a second time.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class ImpersonationActivity_ViewBinding implements Unbinder {
  private ImpersonationActivity target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View impersonateLoginButton;

  public ImpersonationActivity_ViewBinding(ImpersonationActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  public ImpersonationActivity_ViewBinding(final ImpersonationActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view is not an EditText; the description string names the
    // field in that error.
    target.userEmailEdit = Utils.findRequiredViewAsType(source, R.id.userEmailEdit, "field 'userEmailEdit'", EditText.class);
    target.domainUsernameEdit = Utils.findRequiredViewAsType(source, R.id.domainUsernameEdit, "field 'domainUsernameEdit'", EditText.class);
    target.domainPasswordEdit = Utils.findRequiredViewAsType(source, R.id.domainPasswordEdit, "field 'domainPasswordEdit'", EditText.class);
    target.workspaceIdsEdit = Utils.findRequiredViewAsType(source, R.id.workspaceIdsEdit, "field 'workspaceIdsEdit'", EditText.class);
    target.accessReasonEdit = Utils.findRequiredViewAsType(source, R.id.accessReasonEdit, "field 'accessReasonEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.impersonateLoginButton, "method 'impersonateLoginClicked'");
    impersonateLoginButton = view;
    // Debouncing stops rapid repeated taps from starting several impersonated logins at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.impersonateLoginClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ImpersonationActivity target = this.target;
    // A null target means unbind already ran, so a second call fails here rather than
    // dereferencing cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userEmailEdit = null;
    target.domainUsernameEdit = null;
    target.domainPasswordEdit = null;
    target.workspaceIdsEdit = null;
    target.accessReasonEdit = null;

    impersonateLoginButton.setOnClickListener(null);
    impersonateLoginButton = null;
  }
}
