package com.mirorio.mobile.android.api;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Helpers for calls made through an OkHttpClient.
 */
public class OkHttpUtils {

    /**
     * Cancels every queued or running call of the client whose request tag equals tag. Calls
     * without a tag are left alone.
     */
    public static void cancelCallWithTag(OkHttpClient client, String tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
