// Stand-in for the outside pass SDK: told the outcome of PassService.simpleLogInTransaction, written
// from its caller (PassAuthHelper); 0 is success, with the transaction's lifetime and start time.
package com.samsung.android.authfw.pass.sdk.listener;

public interface SimpleLogInTransactionListener {
    void onFinished(int errorCode, int expiredSec, long sentTime);
}
