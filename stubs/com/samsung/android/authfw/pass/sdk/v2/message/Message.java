// Stand-in for the outside pass SDK: what every v2 message and its builder offer, written from the
// message classes and GsonHelper.
package com.samsung.android.authfw.pass.sdk.v2.message;

public interface Message {
    String toJson();

    void validate();

    interface Builder {
        Message build();
    }
}
