package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

/**
 * Callbacks for a key being put with a value or removed.
 */
public interface ValueListener {
    void onPut(String key, Object value);
    void onRemove(String key, Object obj);
}
