/*
 * Wraps one MbiHttpCoroutine: the constructor fixes the tag, callback and context, setShowLoading
 * passes its flag to the coroutine's setEnabled, and setParams starts the call, so it comes last.
 */
package com.jalnefen.mobile.pguidea.network;

import android.content.Context;

import java.util.Map;

/**
 * The screens' face of MbiHttpCoroutine: one MBI service call whose answer goes to the ActionCallback under
 * serviceTag (a "serviceId" parameter overrides the service id that is sent).
 */
public class ApiRequest {
    private final MbiHttpCoroutine coroutine;

    public ApiRequest(String serviceTag, ActionCallback callback, Context context) {
        coroutine = new MbiHttpCoroutine(serviceTag, callback, context);
    }

    public void setShowLoading(boolean show) {
        coroutine.setEnabled(show);
    }

    /** Sends the call with these parameters; every caller passes a HashMap. */
    public void setParams(Map<String, ?> params) {
        coroutine.execute((Map<String, Object>) params);
    }
}
