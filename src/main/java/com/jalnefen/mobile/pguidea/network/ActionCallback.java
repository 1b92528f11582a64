package com.jalnefen.mobile.pguidea.network;

/**
 * Both outcomes receive the same tag and id, so a handler can route on those alone.
 */
public interface ActionCallback {
    public abstract void onConfirm(String tag, String id);
    public abstract void onDismiss(String tag, String id);
}
