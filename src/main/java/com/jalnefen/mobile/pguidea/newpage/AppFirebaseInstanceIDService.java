package com.jalnefen.mobile.pguidea.newpage;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

/**
 * 푸시 토큰을 저장하는 Firebase 서비스
 */
public class AppFirebaseInstanceIDService extends FirebaseMessagingService {


    /**
     * 전달받은 푸시 토큰을 저장하는 메소드
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved under "PushToken"; TimeChangeBroadcastReceiver reads this key when it
        // sends its log request.
        LoginHelper.putCommonPref(getApplicationContext(), "PushToken", token);
    }

}
