/*
 * Connects EndpointPicker's layout to its code for ButterKnife. The constructor looks up the
 * custom endpoint text field and the five buttons under a root view and wires each button to its
 * click method, and unbind reverses this. ButterKnife.bind in EndpointPicker creates this binding.
 * Each button view is kept in a field so unbind can detach its listener, and unbind may be called
 * only once.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class EndpointPicker_ViewBinding implements Unbinder {
    private EndpointPicker target;

    private View productionButtonView;

    private View developmentButtonView;

    private View sandboxButtonView;

    private View stagingButtonView;

    private View customEndpointButtonView;

    public EndpointPicker_ViewBinding(EndpointPicker target) {
        // Uses the window's decor view as the search root, so any view in the activity's content
        // can be found.
        this(target, target.getWindow().getDecorView());
    }

    public EndpointPicker_ViewBinding(final EndpointPicker target, View source) {
        this.target = target;

        View view;
        // findRequiredView and findRequiredViewAsType throw when the ID is absent from the layout,
        // naming the field or method in the message, so a layout missing any of these views fails
        // at bind time instead of at the first click.
        target.customEndpointEditText = Utils.findRequiredViewAsType(source, R.id.customEndpointEditText, "field 'customEndpointEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.productionButton, "method 'productionClicked'");
        productionButtonView = view;
        // DebouncingOnClickListener drops a second click that arrives in quick succession, so a
        // double tap does not set the endpoint twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.productionClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.developmentButton, "method 'developmentClicked'");
        developmentButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.developmentClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.sandboxButton, "method 'sandboxClicked'");
        sandboxButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.sandboxClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.stagingButton, "method 'stagingClicked'");
        stagingButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.stagingClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.customEndpointButton, "method 'customEndpointButtonClicked'");
        customEndpointButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.customEndpointButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        EndpointPicker target = this.target;
        // Clearing target first makes a second unbind fail with this exception instead of touching
        // the views again. Afterwards the activity's field and every listener are released, so the
        // views no longer reference the activity.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.customEndpointEditText = null;

        productionButtonView.setOnClickListener(null);
        productionButtonView = null;
        developmentButtonView.setOnClickListener(null);
        developmentButtonView = null;
        sandboxButtonView.setOnClickListener(null);
        sandboxButtonView = null;
        stagingButtonView.setOnClickListener(null);
        stagingButtonView = null;
        customEndpointButtonView.setOnClickListener(null);
        customEndpointButtonView = null;
    }
}
