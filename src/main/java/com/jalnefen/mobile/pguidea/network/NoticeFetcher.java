package com.jalnefen.mobile.pguidea.network;

import android.os.Handler;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.pguidea.activity.IntroActivity;

import org.json.JSONObject;

import java.util.HashMap;

import mbi.agent.client.request.MbiAgent;

/**
 * Asks the MBI server (service NOTICE0101) for the start-up notice, off the UI thread, and answers IntroActivity's
 * handler: 0 = a message dialog (IntroActivity.dialogMessage), 1 = a blocking notice page, 2 = the daily notice popup
 * (both at IntroActivity.webClass), 3 = no notice. A failed call counts as no notice.
 */
public class NoticeFetcher {
    private final IntroActivity activity;
    private final Handler handler;

    public NoticeFetcher(IntroActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void fetch() {
        new Thread(() -> {
            int what = 3;
            try {
                MbiAgent agent = new MbiAgent();
                agent.setUrl(System.getProperty("mbi.server.url", "https://server.example:19797/mbi/index.do"));
                String body = agent.MBIAgentForString("YOUR_SYSTEM_ID", "NOTICE0101", new HashMap<>());
                if (agent.resultCode() == 1000 && body != null) {
                    JSONObject notice = new JSONObject(body);
                    activity.dialogMessage = notice.optString("NOTICE_MSG");
                    activity.webClass = notice.optString("NOTICE_URL");
                    what = notice.optInt("NOTICE_GB", 3);
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            handler.sendEmptyMessage(what);
        }).start();
    }
}
