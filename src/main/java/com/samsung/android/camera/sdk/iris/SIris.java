/*
 * Wraps iris-hardware availability checks in a small SDK object. initialize stores the context and
 * throws unless a vendor check and SIrisManager both report supported hardware, and
 * isFeatureEnabled repeats the hardware check with that stored context.
 */
package com.samsung.android.camera.sdk.iris;

import android.content.Context;
import android.util.Log;

import sdk.common.support.check.UnsupportedSdkException;
import sdk.common.support.check.VendorCheck;

public final class SIris {
    public static final int DEVICE_SIRIS = 0;
    private static final String TAG = "SIris";
    private Context mContext;

    public SIris() {
        Log.d(TAG, "Create SIris object, SDK version = " + getVersionName());
    }

    public int getVersionCode() {
        return 16777229;
    }

    public String getVersionName() {
        // The version name is always "1.0.13".
        return String.format("%d.%d.%d", 1, 0, 13);
    }

    /**
     * Failures are told apart by the second argument of UnsupportedSdkException: 0 when the vendor
     * check fails, 1 when SIrisManager is missing or reports no hardware. A null context throws
     * IllegalArgumentException before either check.
     */
    public void initialize(Context context) throws UnsupportedSdkException {
        this.mContext = context;
        if (context == null) {
            throw new IllegalArgumentException("context may not be null!!");
        } else if (!VendorCheck.isVendorDevice()) {
            throw new UnsupportedSdkException("This is not Samsung device!!!", 0);
        } else {
            SIrisManager irisManager = SIrisManager.getSIrisManager(this.mContext);
            if (irisManager == null || !irisManager.isHardwareDetected()) {
                throw new UnsupportedSdkException("This device is not supported Siris!!!", 1);
            }
        }
    }

    public boolean isFeatureEnabled(int type) {
        // Uses the context saved by initialize, so initialize must be called first.
        SIrisManager irisManager = SIrisManager.getSIrisManager(this.mContext);
        return irisManager != null && irisManager.isHardwareDetected();
    }
}
