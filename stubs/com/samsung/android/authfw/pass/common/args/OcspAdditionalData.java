// Stand-in for the outside pass SDK: extra data of an online certificate check, written from its
// caller (ProcessPass.ocspVerify); nothing in the app fills it.
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.Gson;

public class OcspAdditionalData {
    public String toJson() {
        return new Gson().toJson(this);
    }
}
