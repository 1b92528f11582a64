// Stand-in for the outside camera SDK: tells whether this is a device of the SDK's maker, written
// from its caller (SIris).
package sdk.common.support.check;

import android.os.Build;

public class VendorCheck {
    public static boolean isVendorDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
