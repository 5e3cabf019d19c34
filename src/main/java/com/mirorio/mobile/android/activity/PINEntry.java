/*
 * Guards the internal activity with a fixed PIN typed into a text field. ButterKnife binds the
 * field and both button handlers once the layout is set. Go opens the internal screen only when
 * the PIN matches, and cancel returns to login.
 */
package com.mirorio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirorio.mobile.android.R;

public class PINEntry extends Activity
{
	@BindView(R.id.pinTextEdit)
	EditText pinTextEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinentry);

		// Must follow setContentView, because binding looks the views up in the inflated layout.
		ButterKnife.bind(this);

	}

	@OnClick(R.id.goButton)
	void goButtonPressed()
	{
		// Exact string match; any other input, including an empty field, shows the toast and stays
		// on this screen.
		if (pinTextEdit.getText().toString().compareTo("8675309") != 0)
		{
			Toast.makeText(this, R.string.wrong, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, MirorioInternalActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing instance of the target in the
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@OnClick(R.id.cancelButton)
	void cancelButtonPressed()
	{
		final Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
