/*
 * Builds the Retrofit instance used for network calls. createRetrofit sets the base URL, the
 * RxJava2 call adapter and the Gson converter, and gets its OkHttp client from createHttpClient.
 * createHttpClient applies enableTls, 30-second connect, write and read timeouts, no cache and the
 * caller's interceptor. enableTls is public, so it can also be applied to other builders.
 */
package com.jalnefen.mobile.pguidea.login;

import com.orhanobut.logger.Logger;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class HttpClientFactory
{
    /**
     * The base URL is system property clinic.server.url (default https://www.clinic.example). The
     * interceptor is passed through to createHttpClient.
     */
    public static Retrofit createRetrofit(Interceptor interceptor)
    {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(System.getProperty("clinic.server.url", "https://www.clinic.example"));
        builder.client(HttpClientFactory.createHttpClient(interceptor));
        // Lets service methods return RxJava2 types, while Gson converts the request and response
        // bodies.
        builder.addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create());
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        return builder.build();
    }

    /**
     * Sets up the builder with a TLSv1.2 SSL context that uses the platform's default trust store.
     */
    public static OkHttpClient.Builder enableTls(OkHttpClient.Builder clientBuilder)
    {
        TrustManager[] trustManagers = null;
        SSLContext sslContext = null;
        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
        }
        catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e)
        {
            // On failure sslContext stays null, and the next block leaves the builder with
            // OkHttp's default TLS setup.
            e.printStackTrace();
        }

        try
        {
            if (sslContext != null)
            {
                // Takes the first trust manager as X509. A ClassCastException or an empty array is
                // caught below and only logged.
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

                clientBuilder.hostnameVerifier(new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        // Delegates every check to the platform's default HttpsURLConnection
                        // verifier.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }
        }
        catch (Exception e)
        {
            Logger.d(e.toString());
        }
        return clientBuilder;
    }

    private static OkHttpClient createHttpClient(Interceptor interceptor)
    {
        // Starts from a default OkHttpClient's settings.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        enableTls(builder);

        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        // No HTTP response cache, so every request goes to the server.
        builder.cache(null);
        // Added as an application interceptor, so it runs once per call.
        builder.addInterceptor(interceptor);

        return builder.build();
    }
}
