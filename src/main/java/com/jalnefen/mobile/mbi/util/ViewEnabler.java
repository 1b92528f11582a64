/*
 * A Runnable that turns the given view back on by calling setEnabled(true) when run.
 */
package com.jalnefen.mobile.mbi.util;

import android.view.View;

/**
 * 실행 시 뷰를 활성화합니다.
 */
public class ViewEnabler implements Runnable {
    View view;

    public ViewEnabler(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setEnabled(true);
    }
}
