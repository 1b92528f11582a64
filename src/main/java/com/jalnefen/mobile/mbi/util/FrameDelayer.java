package com.jalnefen.mobile.mbi.util;

import android.view.View;

// 한 프레임 뒤에 실행되도록 Runnable을 지연 등록합니다.
public class FrameDelayer {
    /**
     * The 16 ms delay is fixed, not tied to the display, so it equals one frame only at 60 Hz.
     */
    public static void postNextFrame(View view, Runnable runnable) {
        // 16ms is the duration of a frame at 60fps.
        view.postDelayed(runnable, 16);
    }
}
