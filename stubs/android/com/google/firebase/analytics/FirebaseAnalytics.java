// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (not served by any registry):
// only getInstance(Context), which MainActivity calls; it logs and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
            Log.i("Analytics", "FirebaseAnalytics.getInstance");
        }
        return instance;
    }
}
