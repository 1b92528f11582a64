// Stand-in for the outside camera SDK's iris access, written from its caller (SIris): the hardware
// is there when the device declares the platform's iris feature.
package com.samsung.android.camera.sdk.iris;

import android.content.Context;
import android.content.pm.PackageManager;

public class SIrisManager {
    private final Context context;

    private SIrisManager(Context context) {
        this.context = context;
    }

    public static SIrisManager getSIrisManager(Context context) {
        return context == null ? null : new SIrisManager(context);
    }

    public boolean isHardwareDetected() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_IRIS);
    }
}
