package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

/**
 * Callbacks for an answer under a key: its value, or an error message.
 */
public interface ValueListener {
    void onError(String key, Object message);
    void onValue(String key, Object value);
}
