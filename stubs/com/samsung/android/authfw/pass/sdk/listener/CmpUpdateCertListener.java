// Stand-in for the outside pass SDK: a listener type ProcessPass takes; nothing in the app calls or
// implements its methods, so it has none.
package com.samsung.android.authfw.pass.sdk.listener;

public interface CmpUpdateCertListener {
}
