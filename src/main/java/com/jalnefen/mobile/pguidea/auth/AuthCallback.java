package com.jalnefen.mobile.pguidea.auth;

public interface AuthCallback {
    void onError(String message);

    void onSuccess(String param, String arg);

    void onMessage(String arg);

    void onDataReceived(String type, String arg);

    /**
     * Reports the whole outcome in one call. The two prefill flags are separate values.
     */
    public abstract void onAuthResult(boolean flagPrefill , boolean flagPrefillYN, String serverCert, String resultCode, String message, boolean response);
}
