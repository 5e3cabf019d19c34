/*
 * Opens LoginActivity immediately and finishes itself, so pressing back does not return to this
 * screen.
 */
package com.mirorio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(SplashActivity.this, LoginActivity.class));
		finish();
	}

}
