/*
 * Declares four Retrofit GET calls to one identical path, none taking parameters; they differ only
 * in the response model each returned Observable is converted to.
 */
package com.jalnefen.mobile.pguidea.auth;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface PassApi {
    @GET("/apphome/pass/SamsungPass.do")
    Observable<SuccessResponse> requestSession();

    @GET("/apphome/pass/SamsungPass.do")
    Observable<ValidationResponse> requestCertificate();

    @GET("/apphome/pass/SamsungPass.do")
    Observable<PrefillResponse> requestPrefill();

    @GET("/apphome/pass/SamsungPass.do")
    Observable<CertResponse> requestServiceCert();

}
