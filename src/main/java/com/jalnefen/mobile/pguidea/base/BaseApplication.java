/*
 * Process-wide setup run once at start. It enables multidex and ends the process when either
 * ProcessChecker check reports true or a debugger count is positive. It silences Logger, picks
 * regular and bold typefaces by SDK level, and initialises the pass service, noting any failure in
 * passUnsupported.
 */
package com.jalnefen.mobile.pguidea.base;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.orhanobut.logger.Logger;
import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.TypefaceUtil;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.login.ProcessChecker;

public class BaseApplication extends MultiDexApplication {

    /**
     * Becomes true only when pass initialisation throws; it is static so other code can read it
     * after onCreate.
     */
    public static boolean passUnsupported = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each check ends the process at once, so the logger, font and pass setup below never run
        // when a check fires.
        if (isRooted()) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        if (isTampered()) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        int debugger = WindowSecurity.isDebuggerAttached();
        if (debugger > 0) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        Logger.addLogAdapter(new com.orhanobut.logger.AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Every priority is reported as not loggable, so Logger calls routed through this
                // adapter print nothing.
                return false;
            }
        });

        Typeface regTf;
        Typeface boldTf;
        // Above SDK 19 the system serif face and its bold are used. At 19 and below the woff
        // assets are tried first, and on any exception the ttf assets under font are loaded.
        if (Build.VERSION.SDK_INT > 19) {
            regTf = Typeface.SERIF;
            boldTf = Typeface.create(regTf, Typeface.BOLD);
            TypefaceUtil.setTypefaces(regTf, boldTf);
        } else {
            try {
                regTf = Typeface.createFromAsset(getAssets(), "www/component/static/font/NanumBarunGothic.woff");
                boldTf = Typeface.createFromAsset(getAssets(), "www/component/static/font/NanumBarunGothicBold.woff");
                TypefaceUtil.setTypefaces(regTf, boldTf);
            } catch (Exception e) {
                regTf = Typeface.createFromAsset(getAssets(), "font/android_font.ttf");
                boldTf = Typeface.createFromAsset(getAssets(), "font/android_Bold.ttf");
                TypefaceUtil.setTypefaces(regTf, boldTf);
            }
        }

        try {
            PassService passService = PassService.getInstance(this);
            passService.initialize();
        } catch (PassUnsupportedException | SecurityException e) {
            Logger.d(e.toString());
            passUnsupported = true;
        }
    }

    private Boolean isRooted() {
        return new ProcessChecker(BaseApplication.this).hasSuspiciousProcess();
    }

    private Boolean isTampered() {
        return new ProcessChecker(BaseApplication.this).tryExecute();
    }
}
