// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry):
// only the static with(Context, kits...) that App calls; it just logs the kits.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static final String TAG = "Analytics";

    private Fabric() {
    }

    /** Logs the kits it is given; nothing is sent anywhere. */
    public static void with(Context context, Object... kits) {
        StringBuilder names = new StringBuilder();
        for (Object kit : kits) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(kit == null ? "null" : kit.getClass().getSimpleName());
        }
        Log.i(TAG, "Fabric.with(" + names + ")");
    }
}
