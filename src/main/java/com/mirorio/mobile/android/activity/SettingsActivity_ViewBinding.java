/*
 * Connects the fields and click handlers marked with ButterKnife annotations in SettingsActivity
 * to views found under a root view, and disconnects them again in unbind. The one-argument
 * constructor uses the window's decor view as that root. Each required lookup fails with a message
 * naming the field or method if its ID is missing from the layout. The clicked views are kept so
 * unbind can remove their listeners.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  private View profilePictureView;

  private View btnFeedbackView;

  private View btnRateView;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.profilePictureLarge, "field 'profilePicture' and method 'profilePictureClicked'");
    target.profilePicture = Utils.castView(view, R.id.profilePictureLarge, "field 'profilePicture'", ImageView.class);
    profilePictureView = view;
    // DebouncingOnClickListener ignores a click that follows another one too closely, so a double
    // tap opens the picker only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.profilePictureClicked();
      }
    });
    target.profilePictureLayout = Utils.findRequiredViewAsType(source, R.id.profilePictureLayout, "field 'profilePictureLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btnFeedback, "method 'sendEmail'");
    btnFeedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.sendEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRate, "method 'rateApp'");
    btnRateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.rateApp();
      }
    });
  }

  /**
   * Clears the activity's bound fields and the three click listeners. A second call throws
   * IllegalStateException because target is already null.
   */
  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profilePicture = null;
    target.profilePictureLayout = null;

    profilePictureView.setOnClickListener(null);
    profilePictureView = null;
    btnFeedbackView.setOnClickListener(null);
    btnFeedbackView = null;
    btnRateView.setOnClickListener(null);
    btnRateView = null;
  }
}
