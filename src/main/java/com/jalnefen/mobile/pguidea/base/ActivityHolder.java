/*
 * Keeps one process-wide MainActivity reference behind a singleton built on the first getInstance
 * call; it is null until setActivity runs, and each later call replaces it.
 */
package com.jalnefen.mobile.pguidea.base;

import com.jalnefen.mobile.pguidea.activity.MainActivity;

/**
 * MainActivity 인스턴스를 보관하는 싱글턴 클래스
 */
public class ActivityHolder {

    private MainActivity activity;

    public static ActivityHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ActivityHolder() {
    }

    public MainActivity getActivity() {
        return activity;
    }

    public void setActivity(MainActivity activity) {

        this.activity = activity;
    }

    private static class SingletonHolder {
        public static final ActivityHolder INSTANCE = new ActivityHolder();
    }

}
