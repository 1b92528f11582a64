/*
 * Gson model for a certificate reply whose fields start as empty strings, so keys missing from the
 * JSON leave them non-null; only the server certificate has a getter.
 */
package com.jalnefen.mobile.pguidea.auth;

import com.google.gson.annotations.SerializedName;

public class CertResponse {

    @SerializedName("resultMessage")
    private String resultMessage = "";

    @SerializedName("serviceRootCert")
    private String serviceRootCert = "";

    @SerializedName("serverCert")
    private String serverCert = "";

    @SerializedName("resultCode")
    private String resultCode = "";

    public CertResponse() {

    }

    public String getServerCert() {
        return serverCert;
    }
}
