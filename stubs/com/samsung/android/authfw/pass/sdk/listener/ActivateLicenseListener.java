// Stand-in for the outside pass SDK: told the outcome of a licence activation, written from its
// caller (ProcessPass).
package com.samsung.android.authfw.pass.sdk.listener;

public interface ActivateLicenseListener {
    void onFinished(int errorCode);
}
