/*
 * Receives events from an authentication flow: a matched tag, unavailability, messages, received
 * data, and a final result carrying join, prefill and inactive flags.
 */
package com.jalnefen.mobile.pguidea.auth;

public interface AuthCallback {
    void onCiMatched(String tag);

    void onPassUnavailable(String message, String tag);

    void onMessage(String message);

    void onDataReceived(String tag, String ci);

    public abstract void onAuthResult(boolean joined, boolean hasPrefill, String prefillInfo, String ci, String requestJson, boolean inActive);
}
