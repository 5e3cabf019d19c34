/*
 * Wires PINEntry's views in ButterKnife's binding form. The constructor finds the PIN field and
 * both buttons in the given root view, assigns the field to the activity, and attaches debounced
 * click listeners that call its handler methods. unbind reverses this, and the stored button views
 * are kept only so their listeners can be removed.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class PINEntry_ViewBinding implements Unbinder
{
	private PINEntry target;
	
	private View goButtonView;
	private View cancelButtonView;

	public PINEntry_ViewBinding(PINEntry target)
	{
		// Uses the window's decor view as the root, so it only finds the views once the layout has
		// been set.
		this(target, target.getWindow().getDecorView());
	}

	public PINEntry_ViewBinding(final PINEntry target, View source)
	{
		this.target = target;

		// The required-view lookups throw if an id is missing, and the description string names
		// the field or method in that error.
		target.pinTextEdit = Utils.findRequiredViewAsType(source, R.id.pinTextEdit, "field 'pinTextEdit'", EditText.class);

		View view = Utils.findRequiredView(source, R.id.goButton, "method 'goButtonPressed'");
		goButtonView = view;
		// The debouncing listener ignores another click that arrives before the current one has
		// been handled.
		goButtonView.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View clicked)
			{
				target.goButtonPressed();
			}
		});

		view = Utils.findRequiredView(source, R.id.cancelButton, "method 'cancelButtonPressed'");
		cancelButtonView = view;
		cancelButtonView.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View clicked)
			{
				target.cancelButtonPressed();
			}
		});
	}

	@Override
	public void unbind()
	{
		PINEntry target = this.target;
		// Clearing target first makes a second unbind call fail here instead of touching views
		// that are already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.pinTextEdit = null;

		goButtonView.setOnClickListener(null);
		goButtonView = null;
		
		cancelButtonView.setOnClickListener(null);
		cancelButtonView = null;
	}
}
