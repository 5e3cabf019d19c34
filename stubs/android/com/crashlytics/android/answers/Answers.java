// Stand-in for com.crashlytics.android.answers.Answers (not served by any registry):
// a singleton that writes each event to android.util.Log (tag "Analytics") instead of sending it.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    static final String TAG = "Analytics";
    private static final Answers INSTANCE = new Answers();

    /** Never null, even if Fabric.with was not called. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        log("logCustom", event);
    }

    public void logContentView(ContentViewEvent event) {
        log("logContentView", event);
    }

    public void logSearch(SearchEvent event) {
        log("logSearch", event);
    }

    public void logLogin(LoginEvent event) {
        log("logLogin", event);
    }

    private static void log(String kind, AnswersEvent<?> event) {
        Log.i(TAG, kind + ": " + event);
    }
}
