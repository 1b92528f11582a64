package com.jalnefen.mobile.mbi.util;

import android.app.Activity;
import android.os.Debug;
import android.view.Window;
import android.view.WindowManager;

/**
 * 액티비티의 윈도우에 대한 보안을 제공해 줍니다.
 */
public class WindowSecurity {

    /**
     * 현재 디버거 연결 여부를 반환합니다.
     *
     * @return 0 = 연결 안됨 | 1 = 연결됨
     */
    public static int isDebuggerAttached(){
        // This returns an int rather than a boolean: 1 when a debugger is connected, 0 otherwise.
        if(Debug.isDebuggerConnected()){
            // 디버거가 연결됨.
            return 1;
        } else {
            // 디버거가 연결되지 않음.
            return 0;
        }
    }

    /**
     * 액티비티의 윈도우에 보안 플래그(FLAG_SECURE)를 적용.
     *
     * @param activity 액티비티 객체
     */
    public static void enableSecureWindow(Activity activity){
        Window window = activity.getWindow();
        // FLAG_SECURE blocks screenshots and display on non-secure screens. It covers this
        // activity's window only; dialogs have their own windows.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
