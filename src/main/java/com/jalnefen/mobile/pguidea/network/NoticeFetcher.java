/*
 * Each fetch sends an empty NOTICE0101 request without a loading indicator and turns the answer
 * into exactly one handler message. The message text and address are written onto the activity
 * before the message is sent, so the handler can read them when it runs.
 */
package com.jalnefen.mobile.pguidea.network;

import android.os.Handler;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.pguidea.activity.IntroActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the MBI server (service NOTICE0101, through ApiRequest: the call runs off the UI thread) for the start-up
 * notice and answers IntroActivity's handler: 0 = a message dialog (IntroActivity.dialogMessage), 1 = a blocking
 * notice page, 2 = the daily notice popup (both at IntroActivity.webClass), 3 = no notice. A failed call counts as
 * no notice.
 */
public class NoticeFetcher {
    private final IntroActivity activity;
    private final Handler handler;

    public NoticeFetcher(IntroActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void fetch() {
        ApiRequest request = new ApiRequest("NOTICE0101", new ActionCallback() {
            @Override
            public void onConfirm(String tag, String result) {
                // 3 is kept when the answer is not JSON, so a broken answer behaves like no
                // notice.
                int what = 3;
                try {
                    JSONObject notice = new JSONObject(result);
                    activity.dialogMessage = notice.optString("NOTICE_MSG");
                    activity.webClass = notice.optString("NOTICE_URL");
                    // A missing or non-numeric NOTICE_GB also gives 3; any other number is passed
                    // on as sent, even outside 0 to 3.
                    what = notice.optInt("NOTICE_GB", 3);
                } catch (JSONException e) {
                    Logger.d(e.toString());
                }
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onDismiss(String tag, String message) {
                handler.sendEmptyMessage(3);
            }
        }, activity);
        request.setShowLoading(false);
        request.setParams(new HashMap<String, Object>());
    }
}
