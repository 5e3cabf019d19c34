// Stand-in for com.sbstrm.appirater.Appirater (not served by any registry): a small working
// "rate this app" prompt. Launches and significant events are counted in SharedPreferences;
// past a threshold the user is asked to rate the app on the store.
package com.sbstrm.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public final class Appirater {
    static final String PREFS_NAME = "appirater";
    static final String KEY_LAUNCHES = "launch_count";
    static final String KEY_EVENTS = "event_count";
    static final String KEY_RATED = "rated";
    static final String KEY_DECLINED = "declined";

    static final int LAUNCHES_UNTIL_PROMPT = 15;
    static final int EVENTS_UNTIL_PROMPT = 10;

    private static final String TAG = "Appirater";

    // True while a prompt is on screen, so a second event does not stack another dialog.
    private static boolean showing;

    private Appirater() {
    }

    /**
     * Counts an app launch and prompts when due. The listener (may be null) is told which
     * button the user chose (DialogInterface.BUTTON_POSITIVE/NEGATIVE/NEUTRAL).
     */
    public static void appLaunched(Context context, DialogInterface.OnClickListener listener) {
        increment(context, KEY_LAUNCHES);
        showIfDue(context, listener);
    }

    /** Counts a significant event (e.g. a form sent) and prompts when due. */
    public static void significantEvent(Context context) {
        increment(context, KEY_EVENTS);
        showIfDue(context, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void increment(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static void showIfDue(Context context, DialogInterface.OnClickListener listener) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_RATED, false) || prefs.getBoolean(KEY_DECLINED, false)) {
            return;
        }
        boolean due = prefs.getInt(KEY_LAUNCHES, 0) >= LAUNCHES_UNTIL_PROMPT
                || prefs.getInt(KEY_EVENTS, 0) >= EVENTS_UNTIL_PROMPT;
        // A dialog needs an Activity window.
        if (!due || showing || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        showRateDialog((Activity) context, listener);
    }

    private static void showRateDialog(final Activity activity,
            final DialogInterface.OnClickListener listener) {
        final SharedPreferences prefs = prefs(activity);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    prefs.edit().putBoolean(KEY_RATED, true).apply();
                    openStore(activity);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    prefs.edit().putBoolean(KEY_DECLINED, true).apply();
                } else {
                    // "Later": start counting again.
                    prefs.edit().putInt(KEY_LAUNCHES, 0).putInt(KEY_EVENTS, 0).apply();
                }
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName
                        + ", would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate", onClick)
                .setNegativeButton("No, thanks", onClick)
                .setNeutralButton("Later", onClick)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        showing = false;
                    }
                })
                .create();
        showing = true;
        dialog.show();
    }

    private static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app store to open", e);
        }
    }
}
