// Stand-in for the outside pass SDK: tells whether this is a device of the pass service's maker,
// written from its callers (PassConnector, PassService.initialize).
package pass.sdk.internal.util;

import android.os.Build;

public class DeviceChecker {
    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
