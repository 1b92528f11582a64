package com.jalnefen.mobile.pguidea.auth;

import f.b.c.y.c;

/**
 * Fields start as empty strings, so getServerCert returns "" rather than null unless a value is
 * assigned.
 */
public class CertResponse {

    @c("resultMessage")
    private String resultMessage = "";

    @c("serviceRootCert")
    private String serviceRootCert = "";

    @c("serverCert")
    private String serverCert = "";

    @c("resultCode")
    private String resultCode = "";

    public CertResponse() {

    }

    public String getServerCert() {
        return serverCert;
    }
}
