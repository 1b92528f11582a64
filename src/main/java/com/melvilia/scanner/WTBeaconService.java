/*
 * Bound service with a local binder: BeaconScanner binds it, gets the instance through
 * LocalBinder.getService and sets a TaskRemovedListener. onStartCommand only runs when the service
 * is also started; on O and later it raises a low-importance ongoing notification and enters the
 * foreground. START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package com.melvilia.scanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the beacon scan tied to the app's task: BeaconScanner binds it while scanning and is told
 * through TaskRemovedListener when the user removes the task, so the scan stops with the app.
 * From Android O on it is started as a foreground service; tapping its notification sends
 * BEACON_SETTINGS_ACTION, on which the app opens its beacon settings.
 */
public class WTBeaconService extends Service {
    public static final String BEACON_SETTINGS_ACTION = "com.jalnefen.mobile.beacon.service";
    private static final String CHANNEL_ID = "wtbeacon";
    /**
     * Must be non-zero: startForeground rejects 0.
     */
    private static final int NOTIFICATION_ID = 0x5742;

    public interface TaskRemovedListener {
        void onTaskRemoved();
    }

    public class LocalBinder extends Binder {
        public WTBeaconService getService() {
            return WTBeaconService.this;
        }
    }

    /**
     * One binder for the service's lifetime, so every bind in this process returns the same
     * instance.
     */
    private final IBinder binder = new LocalBinder();
    private TaskRemovedListener taskRemovedListener;

    public void setTaskRemovedListener(TaskRemovedListener listener) {
        taskRemovedListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates it, so repeating this on every
            // start is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Beacon", NotificationManager.IMPORTANCE_LOW));
            // setPackage makes the broadcast explicit to this app, and FLAG_IMMUTABLE is required
            // for PendingIntents from API 31 on.
            PendingIntent settings = PendingIntent.getBroadcast(this, 0,
                    new Intent(BEACON_SETTINGS_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .setContentText("비콘 스캔 중")
                    .setContentIntent(settings)
                    .setOngoing(true)
                    .build();
            // Called on the start request itself, which keeps within the time limit a service
            // started with startForegroundService has to call this.
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs only when the task is removed while the service is alive; without a listener
        // nothing else happens.
        super.onTaskRemoved(rootIntent);
        if (taskRemovedListener != null) {
            taskRemovedListener.onTaskRemoved();
        }
    }
}
