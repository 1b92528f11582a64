package com.jalnefen.mobile.pguidea.network;

/**
 * Both outcomes receive the call's tag, so one handler can route on it alone.
 */
public interface ActionCallback {
    public abstract void onConfirm(String tag, String result);
    public abstract void onDismiss(String tag, String message);
}
