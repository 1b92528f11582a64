// Stand-in for the outside pass SDK's fingerprint sensor access, written from its callers
// (PassAuthHelper, PassDialog). The sensor is a stand-in too: system property standin.fingerprint
// says what it does - "match" (default: a registered finger is read and matches), "nomatch" (a
// finger is read and does not match), "unenrolled" (no finger registered), "absent" (no sensor).
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

public class FingerprintManager {
    private static FingerprintManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public interface FingerprintAuthenticateListener {
        void onAuthenticationSucceeded();

        void onAuthenticationError(int errorCode, CharSequence errString);

        void onAuthenticationFailed();

        void onAuthenticationHelp(int helpCode, CharSequence helpString);
    }

    public static synchronized FingerprintManager getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintManager();
        }
        return instance;
    }

    private static String sensor() {
        return System.getProperty("standin.fingerprint", "match");
    }

    public boolean isSupported() {
        return !"absent".equals(sensor());
    }

    public boolean isEnabled() {
        return isSupported() && !"unenrolled".equals(sensor());
    }

    /** The sensor answers on the main thread once a finger has been read; one reading per call. */
    public synchronized void startIdentify(CancellationSignal cancel, FingerprintAuthenticateListener listener) {
        cancelIdentify();
        boolean enabled = isEnabled();
        boolean match = "match".equals(sensor());
        pending = () -> {
            pending = null;
            if (!enabled) {
                listener.onAuthenticationError(11, "등록된 지문이 없습니다.");
            } else if (match) {
                listener.onAuthenticationSucceeded();
            } else {
                listener.onAuthenticationFailed();
            }
        };
        handler.post(pending);
    }

    public synchronized void cancelIdentify() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
