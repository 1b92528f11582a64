/*
 * Sends an HTTP POST with no body to a URL and returns the response body as a Reader. fetch builds
 * a new client through createClient for each request. It keeps the request, response and stream in
 * static fields, which is why the method is synchronized: only one fetch runs at a time, and each
 * call overwrites the previous values.
 */
package com.jalnefen.mobile.pguidea.login;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.orhanobut.logger.Logger;

/**
 * HTTP 통신
 */
public class HttpFetcher {

    private static HttpPost httppost;
    private static HttpResponse response;
    private static StatusLine statusLine;
    private static HttpEntity entity;
    private static InputStream inputstream;
    private static Reader reader;

    static synchronized public Reader fetch(String url) {
        // Reset first so a failed or non-200 request returns null rather than the previous call's
        // reader.
        reader = null;
        try {
            httppost = new HttpPost(url);
            response = createClient().execute(httppost);

            statusLine = response.getStatusLine();
            // Only status 200 yields a body. Any other status, or any caught exception, leaves the
            // result null, which callers must check.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                entity = response.getEntity();
                // HTTP 리턴 값을 자바 스트림으로 변경
                inputstream = entity.getContent();
                // 스트림을 Reader로 변경
                reader = new InputStreamReader(inputstream);
            }
        } catch (ClientProtocolException e) {
            Logger.d(e.toString());
        } catch (IllegalStateException e) {
            Logger.d(e.toString());
        } catch (IOException e) {
            Logger.d(e.toString());
        }
        return reader;
    }

    private static HttpClient createClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpClient httpClient = null;
        try {
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            // Only plain http on port 80 is registered with this client's connection manager.
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
                    httpParams, registry);
            httpClient = new DefaultHttpClient(connectionManager, httpParams);
        } catch (Exception e) {
            // If building the configured client throws, a default client is used so fetch still
            // gets one.
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

}
