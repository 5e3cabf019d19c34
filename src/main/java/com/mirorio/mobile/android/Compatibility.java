package com.mirorio.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

/**
 * Wrappers for framework calls whose form depends on the API level.
 */
public class Compatibility {

    /**
     * Returns the drawable as the resources give it, with no tint wrapper, so a bitmap resource
     * comes back as a BitmapDrawable.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Parses HTML into styled text. Links become URLSpans, which a LinkMovementMethod makes
     * clickable.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Makes the started activity open in its own task and stay out of the history, so Back
     * returns to this app.
     */
    @SuppressWarnings("deprecation")
    public static void clearHistory(Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
    }
}
