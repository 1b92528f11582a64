package com.jalnefen.mobile.pguidea.auth;

import h.a.c;

import n.y.f_2;

/**
 * All four requests go to the same path with no parameters. They differ only in the type the
 * response is read into.
 */
public interface PassApi {
    @f_2("/apphome/pass/SamsungPass.do")
    c<SuccessResponse> requestSession();

    @f_2("/apphome/pass/SamsungPass.do")
    c<ValidationResponse> requestCertificate();

    @f_2("/apphome/pass/SamsungPass.do")
    c<PrefillResponse> requestPrefill();

    @f_2("/apphome/pass/SamsungPass.do")
    c<CertResponse> requestServiceCert();

}
