/*
 * Drives a ten-second tick with a one-shot alarm instead of a repeating one. Each start command
 * schedules a wakeup alarm ten seconds ahead that fires AlarmReceiver. The receiver advances the
 * stored time and starts this service again, which schedules the next alarm, so the loop continues
 * only while every step succeeds. On Android O and later the service runs in the foreground, and
 * when destroyed it starts itself again.
 */
package com.midetix.gmp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.midetix.gmp.R;
import com.midetix.gmp.util.AppUtil;

public class TimingService extends Service {
    private static final String ID = "channel_1";
    private static final String NAME = "前台服务";
    private static final int SERV_ID = 999;

    @Override
    public void onCreate() {
        super.onCreate();
        int sdk_int = Build.VERSION.SDK_INT;
        if (sdk_int >= Build.VERSION_CODES.O) {
            setForeground();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        int interval = 10*1000;
        // elapsedRealtime counts from boot, including deep sleep, which matches
        // ELAPSED_REALTIME_WAKEUP. The alarm wakes the device ten seconds from now.
        long triggerTime = SystemClock.elapsedRealtime() + interval;
        Intent alarmIntent = new Intent(this,AlarmReceiver.class);
        // The same request code and intent give the same PendingIntent each time, so set replaces
        // any pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,alarmIntent,0);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,triggerTime,pendingIntent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // 服务被系统杀死的时候，会重启自己
        Intent intent = new Intent(getApplicationContext(),TimingService.class);
        AppUtil.startMyService(getApplicationContext(),intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private NotificationManager manager;

    /**
     * Uses channel_1 and id 999, separate from LogService's channel and id.
     */
    private void setForeground() {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //android8.0以上通知问题
        NotificationChannel channel = new NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, ID)
            .setContentTitle("计时服务")
            .setContentText("计时服务通知")
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .build();
        startForeground(SERV_ID, notification);
    }
}
