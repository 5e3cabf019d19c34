// Stand-in for com.crashlytics.android.Crashlytics (not served by any registry):
// a kit object passed to Fabric.with; it reports no crashes.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
