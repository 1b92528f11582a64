/*
 * Drives ApiRequest end to end: a request is built with a tag and a callback, given its
 * parameters, and its outcome arrives on onConfirm or onDismiss. AppServer is started before each
 * test and answers at the default server address. One test instead points the mbi.server.url
 * property at a local HttpServer and restores it afterwards. The call helper keeps the main looper
 * turning until the callback fires, since the result is delivered there.
 */
package com.jalnefen.mobile.pguidea.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestTest {

    @Before
    public void startServer() {
        // Runs before every test so that each call has a server to reach.
        AppServer.start();
    }

    /** Sends one call the way the screens do and waits for the callback: {"confirm" or "dismiss", tag, text}. */
    private static String[] call(String serviceTag, Map<String, Object> params) throws InterruptedException {
        // Slot 0 records which callback ran and stays null until then, which is the condition the
        // wait loop checks.
        String[] answer = new String[3];
        ApiRequest request = new ApiRequest(serviceTag, new ActionCallback() {
            @Override
            public void onConfirm(String tag, String id) {
                answer[0] = "confirm"; answer[1] = tag; answer[2] = id;
            }

            @Override
            public void onDismiss(String tag, String id) {
                answer[0] = "dismiss"; answer[1] = tag; answer[2] = id;
            }
        }, RuntimeEnvironment.getApplication());
        request.setShowLoading(false);
        request.setParams(params);
        // Waits at most 10 s. Each pass runs the tasks posted to the main looper, then sleeps 10
        // ms so the network work can progress. On timeout the array comes back holding nulls and
        // the asserts fail.
        for (long end = System.currentTimeMillis() + 10000; answer[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    @Test
    public void versionCheckReachesTheServerAndItsAnswerComesBackToTheCallback() throws Exception {
        String[] answer = call("versionCheck", new HashMap<>());

        assertEquals("confirm", answer[0]);
        assertEquals("versionCheck", answer[1]);
        // The confirm text is the raw JSON answer, parsed here to reach the version entry.
        assertEquals("1.0", new JSONObject(answer[2]).getJSONObject("smc_one_android").getString("version"));
    }

    @Test
    public void aMembersCallWithoutLoginIsDismissedWithTheResultCodeAndItsText() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("serviceId", "TIMELINE0101");
        params.put("ordYmd", "20250101");
        params.put("ptno", "10000001");

        String[] answer = call("TIMELINE0101", params);

        assertEquals("dismiss", answer[0]);
        assertEquals("TIMELINE0101", answer[1]);
        // The dismiss text is the server's message, followed on a new line by the result code in
        // parentheses.
        assertEquals("로그인 후 이용해 주시길 바랍니다.\n(3011)", answer[2]);
    }

    @Test
    public void aSuccessfulAnswerWithoutDataIsDismissedAsHavingNoData() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mbi/index.do", exchange -> {
            // The answer carries a success code but no data field, which ApiRequest reports
            // through onDismiss.
            byte[] body = "{\"resultCode\":1000}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = System.getProperty("mbi.server.url");
        // The property points ApiRequest at this server, and the old value is put back in finally.
        System.setProperty("mbi.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mbi/index.do");
        try {
            String[] answer = call("LOGOUT0101", new HashMap<>());
            assertEquals("dismiss", answer[0]);
            assertEquals("데이터가 없습니다.", answer[2]);
        } finally {
            System.setProperty("mbi.server.url", url);
            server.stop(0);
        }
    }
}
