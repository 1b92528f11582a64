// Stand-in for the outside pass SDK: tells whether the pass framework is being updated, written from
// its caller (ProcessPass). The stand-in framework is never updated while the app runs, so calls go
// straight on and parked listeners are kept only until removed.
package com.samsung.android.authfw.pass.sdk.util;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthFwUpdateChecker {
    private static final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();

    public interface UpdateListener {
        void onFinished();
    }

    public static boolean isUpdating(Context context) {
        return false;
    }

    public static void registerUpdateListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public static void removeUpdateListener(UpdateListener listener) {
        listeners.remove(listener);
    }
}
