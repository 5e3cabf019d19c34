/*
 * An internal tools menu whose two buttons open the endpoint picker or the impersonation screen,
 * each with CLEAR_TOP, so an existing instance of that screen comes back with the activities above
 * it closed. It extends plain Activity, so none of MainActivity's setup applies here.
 */
package com.mirorio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirorio.mobile.android.R;

public class MirorioInternalActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mirorio_internal);
		ButterKnife.bind(this);
	}

	@OnClick(R.id.changeEndpointButton)
	void changeEndpointClicked()
	{
		Intent intent = new Intent(this, EndpointPicker.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@OnClick(R.id.impersonateUserButton)
	void impersonateUserClicked()
	{
		Intent intent = new Intent(this, ImpersonationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
