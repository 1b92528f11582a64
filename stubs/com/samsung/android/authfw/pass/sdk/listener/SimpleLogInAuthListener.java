// Stand-in for the outside pass SDK: told the outcome of PassService.simpleLogInAuthenticate, written
// from its caller (PassAuthHelper); 0 is success, with the sealed sign-in token.
package com.samsung.android.authfw.pass.sdk.listener;

public interface SimpleLogInAuthListener {
    void onFinished(int errorCode, String authToken);
}
