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

import k.x;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class HttpClientFactory
{
    /**
     * The base URL is system property clinic.server.url (default https://www.clinic.example). The
     * interceptor is passed through to createHttpClient.
     */
    public static Retrofit createRetrofit(x interceptor)
    {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(System.getProperty("clinic.server.url", "https://www.clinic.example"));
        builder.g(HttpClientFactory.createHttpClient(interceptor));
        builder.a(f.c.a.a.a.g_2.d());
        builder.b(n.x.a.a.f());
        return builder.e();
    }

    /**
     * Sets up the builder with a TLSv1.2 SSL context that uses the platform's default trust store.
     */
    public static OkHttpClient.Builder enableTls(OkHttpClient.Builder clientBuilder)
    {
        // If any setup step throws, sslContext stays null and the builder is returned without a
        // custom socket factory or hostname verifier.
        TrustManager[] trustManagers = null;
        SSLContext sslContext = null;
        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
        }
        catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e)
        {
            e.printStackTrace();
        }

        try
        {
            if (sslContext != null)
            {
                // This assumes the first trust manager is an X509TrustManager. Any exception from
                // here on is only logged, and the builder is still returned.
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

                // The hostname check delegates to the platform's default verifier.
                clientBuilder.hostnameVerifier(new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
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

    private static OkHttpClient createHttpClient(x interceptor)
    {
        OkHttpClient.Builder builder = new OkHttpClient().D();

        // A failure inside enableTls is only logged, so the client is still built.
        enableTls(builder);

        builder.e(30, TimeUnit.SECONDS);
        builder.K(30, TimeUnit.SECONDS);
        builder.I(30, TimeUnit.SECONDS);
        builder.c(null);
        builder.a(interceptor);

        return builder.b();
    }
}
