/*
 * Keeps one process-wide connection to a named binder service, which it looks up in the system
 * ServiceManager by reflection. The public calls start, getPass and addDeathRecipient all go
 * through ensureServiceConnected. That method reuses the cached proxy if it still answers;
 * otherwise it asks the system to start the service component and polls for up to 5 seconds until
 * the binder is registered. The connector registers itself as a death recipient, so binderDied
 * clears the cached proxy and the next call looks it up again.
 */
package com.samsung.android.authfw.pass.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import ipc.pass.RemotePassService;
import pass.sdk.internal.util.DeviceChecker;

import java.lang.reflect.Method;

/**
 * Class to manage connection to the Pass service (binder)
 *
 */
public class PassConnector implements IBinder.DeathRecipient {
    /**
     * The package and class identify the component that startPassService starts; isExistPackage
     * and isSupportedFWVersion also check the package.
     */
    private static final String PASS_SERVICE_PACKAGE = "com.samsung.android.authfw";
    private static final String PASS_SERVICE_CLASS = "com.samsung.android.authfw.pass.PassService";
    private static final String PASS_APPLICATION_PACKAGE = "com.samsung.android.samsungpass";

    private static final String TAG = PassConnector.class.getSimpleName();

    /**
     * A version-code threshold in the same units that isSupportedFWVersion compares against
     * PackageInfo.versionCode.
     */
    public static final int VERSION_TOGGLE_AUTH_TYPE = 103700000;

    private static final String PASS_SERVICE_ACTION = "com.samsung.android.pass.IPassService";
    /**
     * Base name looked up in ServiceManager; getPassService appends "_<userId>" when the process
     * runs in a non-zero user.
     */
    private static final String PASS_SERVICE_NAME = "com.samsung.android.pass.IPassService";

    /**
     * Static monitor used only for the timed waits in waitForService; nothing in this class
     * notifies it, so each pass of the loop sleeps about 100 ms.
     */
    private static final Object mWaitLock = new Object();

    /**
     * Cached proxy, null until the first successful lookup and reset to null by binderDied;
     * readers copy it to a local before using it.
     */
    private RemotePassService mIPassService;

    /**
     * Set only after the service was started (and, if requested, found); cleared by binderDied and
     * finalize, and never read to decide whether to reconnect.
     */
    private boolean mIsServiceConnected = false;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization guarantees it is created once.
     */
    private static class OperationsHolder {
        private static final PassConnector INSTANCE = new PassConnector();
    }

    /**
     * Synchronized on the singleton so that concurrent callers do not start the service or poll
     * for it twice; returns false if starting or waiting fails.
     */
    private synchronized boolean ensureServiceConnected(Context context, boolean needWait) {
        if(mIPassService == null) {
            mIPassService = getPassService();
        }

        // When a cached proxy answers, this returns true early, without re-linking death or
        // touching mIsServiceConnected.
        if(isPassServiceAlive()) {
            return true;
        }

        if(!startPassService(context)) {
            sdkLog.e(TAG, "startPassService failed");
            return false;
        }

        // With needWait false, success is reported right after the start request even though
        // mIPassService may still be null; start always passes true.
        if(needWait) {
            if(!waitForService()) {
                sdkLog.e(TAG, "waitForService failed");
                return false;
            }
        }
        sdkLog.v(TAG, "ensureServiceConnected succeeded");
        mIsServiceConnected = true;
        return true;
    }

    /**
     * Checks run in order and the first failure throws DEVICE_NOT_SUPPORTED: device type, then the
     * service package, then the application package.
     */
    private static void checkSamsungPassSupported(Context context) throws PassUnsupportedException {
        if(!DeviceChecker.isSamsungDevice()) {
            sdkLog.e(TAG, "This is not samsung device!");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }

        if(!isExistPackage(context, PASS_SERVICE_PACKAGE)) {
            sdkLog.e(TAG, "Device not supported - AuthFramework");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }

        if(!isExistPackage(context, PASS_APPLICATION_PACKAGE)) {
            sdkLog.e(TAG, "Device not supported - Samsung Pass Application");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
    }

    /**
     * @return instance of the PassConnector
     */
    public static PassConnector getInstance() {
        return OperationsHolder.INSTANCE;
    }

    /**
     * ServiceManager.getService is a hidden platform API, so it is called by reflection; any
     * failure in the lookup is logged and yields null.
     */
    private RemotePassService getPassService() {
        RemotePassService remotePassService = null;
        try {
            Class sm = Class.forName("android.os.ServiceManager");
            Method getService = sm.getMethod("getService", String.class);

            String serviceName = PASS_SERVICE_NAME;
            // Android uids are userId * 100000 + appId, so uid 1010123 gives user 10 and the name
            // "com.samsung.android.pass.IPassService_10".
            int myuid = android.os.Process.myUid();
            // user (persona) id of this process
            int myCurrentPersonalId = myuid / 100000;
            sdkLog.i(TAG, "personaId : " + myCurrentPersonalId);
            if (myCurrentPersonalId != 0) {
                serviceName += ("_" + myCurrentPersonalId);
            }

            sdkLog.d(TAG, "[Service Name]" + serviceName);
            // getService is static, so the receiver passed to invoke is ignored; a name that is
            // not registered gives a null binder, and asInterface then returns null.
            IBinder binder = (IBinder) getService.invoke(this, serviceName);
            remotePassService = RemotePassService.Stub.asInterface(binder);
        } catch (Exception e) {
            sdkLog.e(TAG, "getPassService failed");
        }

        return remotePassService;
    }


    /**
     * Any package the PackageManager cannot find ends in the catch and returns false; the name is
     * trimmed before the lookup.
     */
    private static boolean isExistPackage(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName.trim(), PackageManager.GET_META_DATA);
            if(info != null) {
                return true;
            }
        } catch(PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Pings the service with getStatusCode: only DeadObjectException counts as dead, and any other
     * RemoteException still counts as alive.
     */
    private boolean isPassServiceAlive() {
        RemotePassService service = mIPassService;
        if(service == null) {
            return false;
        }
        try {
            service.getStatusCode();
            sdkLog.v(TAG, "PassService is alive");
            return true;
        } catch(RemoteException se) {
            if(se instanceof DeadObjectException) {
                sdkLog.v(TAG, "isPassServiceAlive : PassService died");
                return false;
            } else {
                sdkLog.v(TAG, "PassService is alive");
                return true;
            }
        }
    }

    /**
     * Verify required firmware version
     *
     * @param context  the context
     * @param fwVersion required minimum version of Auth Framework
     *
     * @return return true if fwVersion is same or newer than required, false otherwise
     */
    public static boolean isSupportedFWVersion(Context context, int fwVersion) {
        // True when the installed versionCode is at least fwVersion; for example, 103700000
        // against VERSION_TOGGLE_AUTH_TYPE passes and 103600000 fails. If the package is absent,
        // the result is false.
        try {
            PackageManager pkgmng = context.getPackageManager();
            PackageInfo packageInfo = pkgmng.getPackageInfo(PASS_SERVICE_PACKAGE, PackageManager.GET_META_DATA);
            if(packageInfo.versionCode < fwVersion) {
                sdkLog.w(TAG, "Not supported function");
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            sdkLog.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Uses an explicit component plus action; startService returns null when no such service
     * exists, and that maps to false. The service is started, not bound.
     */
    private boolean startPassService(Context context) {
        Intent bindIntent = new Intent();
        bindIntent.setComponent(new ComponentName(PASS_SERVICE_PACKAGE, PASS_SERVICE_CLASS));
        bindIntent.setAction(PASS_SERVICE_ACTION);
        sdkLog.v(TAG, "Start Pass Service");
        if(context.startService(bindIntent) == null) {
            sdkLog.e(TAG, "Failed to startService");
            return false;
        }
        sdkLog.v(TAG, "startPassService Done");
        return true;
    }

    /**
     * The deadline uses elapsedRealtime, which is monotonic and so unaffected by wall-clock
     * changes. That gives about 50 lookups at 100 ms intervals before the method gives up.
     */
    private boolean waitForService() {
        long timeoutTime = SystemClock.elapsedRealtime() + 5000;
        while(true) {
            synchronized (mWaitLock) {
                mIPassService = getPassService();
                if (mIPassService != null) {
                    sdkLog.v(TAG, "waitForService : Pass Service started");
                    try {
                        // Linking this connector makes binderDied clear the cache when the remote
                        // process dies.
                        mIPassService.asBinder().linkToDeath(this, 0);
                    } catch (RemoteException re) {
                        sdkLog.e(TAG, "linkToDeath failed");
                    } catch (NullPointerException ne) {
                        sdkLog.e(TAG, "NullPointerException");
                    }
                    try {
                        // isReady's result is ignored, and a failure here is only logged; the
                        // method still reports success because the binder was found.
                        mIPassService.isReady();
                    } catch(RemoteException e) {
                        sdkLog.e(TAG, "initialize failed");
                    }
                    return true;
                }

                // The deadline is tested after each lookup, so at least one lookup always happens,
                // and a service that appears just at the deadline is still found.
                if (SystemClock.elapsedRealtime() >= timeoutTime) {
                    sdkLog.e(TAG, "waitForService : timeout");
                    return false;
                }

                try {
                    sdkLog.v(TAG, "try to timed wait");
                    // An interrupt only ends this wait early; the loop continues until the service
                    // is found or the deadline passes.
                    mWaitLock.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * add death recipient of given binder service
     * @param context Context
     * @param r DeathRecipient to be added
     */
    public void addDeathRecipient(Context context, IBinder.DeathRecipient r) {
        // A failed start is logged rather than thrown, so the recipient is linked only if some
        // proxy happens to be cached.
        sdkLog.v(TAG, "addDeathRecipient");
        try {
            start(context);
        } catch(PassUnsupportedException e) {
            sdkLog.e(TAG, "PassUnsupportedException(" + e.getMessage() + ")");
        }

        RemotePassService service = mIPassService;
        if(service != null) {
            try {
                service.asBinder().linkToDeath(r, 0);
            } catch (RemoteException re) {
                sdkLog.e(TAG, "linkToDeath failed");
            } catch (NullPointerException ne) {
                sdkLog.e(TAG, "NullPointerException");
            }
        }
    }

    @Override
    public void binderDied() {
        // Runs on a binder thread without the instance lock; clearing the proxy forces the next
        // ensureServiceConnected to look the service up again.
        mIsServiceConnected = false;
        mIPassService = null;
        sdkLog.w(TAG, "binderDied : Pass Service died");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if(mIsServiceConnected) {
            mIsServiceConnected = false;
        }
    }

    /**
     * Start failures are swallowed, so the returned proxy may be null or left over from an earlier
     * connection.
     */
    public RemotePassService getPass(Context context) {
        try {
            start(context);
        } catch (PassUnsupportedException e) {
            sdkLog.e(TAG, e.getMessage());
        }
        return mIPassService;
    }

    /**
     * remove death recipient of the binder service provided by system service
     * @param r DeathRecipient to be removed
     */
    public void removeDeathRecipient(IBinder.DeathRecipient r) {
        sdkLog.v(TAG, "removeDeathRecipient");
        try {
            // When no proxy is cached, the resulting NullPointerException is caught and only its
            // message is logged.
            mIPassService.asBinder().unlinkToDeath(r, 0);
        } catch(Exception e) {
            sdkLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Start Pass services and wait until the service is connected
     * @param context the context
     *
     * @throws PassUnsupportedException
     *                thrown if the service could not be connected
     */
    public void start(Context context) throws PassUnsupportedException {
        // Waits for the service, then turns any failure to start or find it into
        // PassUnsupportedException.
        if(!ensureServiceConnected(context, true)) {
            sdkLog.e(TAG, "start : ensureServiceConnected failed");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
    }
}
