/*
 * Sets up crash reporting when the application process starts and offers two static helpers that
 * send analytics events. The helpers go through the shared Answers instance, so they only report
 * once onCreate has registered the Fabric kits.
 */
package com.mirorio.mobile.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

  @Override public void onCreate() {
    super.onCreate();
    // Crashlytics must be registered with Fabric here, before any call to logError or logLogin
    // reaches Answers.
    Fabric.with(this, new Crashlytics());
  }

  public static void logError(String errorInfo) {
    // Each error is sent as a custom event named "Error", with its text under the "ErrorInfo"
    // attribute.
    CustomEvent customEvent = new CustomEvent("Error");
    customEvent.putCustomAttribute("ErrorInfo", errorInfo);
    Answers.getInstance().logCustom(customEvent);
  }

  public static void logLogin(String method, Boolean success) {
    Answers.getInstance().logLogin(new LoginEvent()
        .putMethod(method)
        .putSuccess(success));
  }
}
