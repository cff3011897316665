/*
 * Keeps the app's notifications in one lazily created singleton: a version-update notification
 * whose text tracks download progress and a second notification with fixed text. Builders are
 * cached per notification id in a SparseArray so later updates reuse the same builder, and init
 * fetches the NotificationManager on first use. updateVersionNotify creates the version
 * notification itself if it was not shown yet.
 */
package com.midetix.gmp.util;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.midetix.gmp.R;
import com.midetix.gmp.global.MyApp;

public class NotifyManager {
    private static volatile NotifyManager INSTANCE;
    private NotificationManager manager;
    /**
     * Each id is both the notification id and the builder's key in notifyArray.
     */
    private static final int VERSION_NOTIFICATION = 125;
    private static final int TEST = 126;
    SparseArray<NotificationCompat.Builder> notifyArray = new SparseArray<NotificationCompat.Builder>();

    public static NotifyManager getInstance() {
        if (INSTANCE == null) {
            synchronized (NotifyManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotifyManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Must run before manager is used; each method that notifies reaches it directly or through
     * createVersionNotify.
     */
    private void init() {
        if (manager == null) {
            manager = (NotificationManager) MyApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }


    public void createVersionNotify() {
        init();
        String appName;
        String clientFlag = MyApp.getClient();
        if (clientFlag.equals("GuiZhou")) {
            appName = "【贵州电梯维保APP】";
        } else {
            appName = "【电梯维保】";
        }

        NotificationCompat.Builder builder = notifyArray.get(VERSION_NOTIFICATION);
        // Builder settings and the timestamp are applied once, when the builder is first created;
        // later calls only change the title and ticker.
        if (builder == null) {
            builder = new NotificationCompat.Builder(MyApp.getContext(), MyApp.getContext().getPackageName());
            NotifyCompatUtil.setONotifyChannel(manager, builder);
            builder.setOnlyAlertOnce(true);//确保消息来时只发出一次声音
            builder.setDefaults(NotificationCompat.FLAG_ONLY_ALERT_ONCE);
            builder.setShowWhen(true);//显示通知发生的时间
            builder.setWhen(System.currentTimeMillis());//通知将要显示的时间
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);//通知可以马上出现的级别
            // setDefaults replaces the earlier value, so the builder keeps DEFAULT_VIBRATE.
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);//默认震动
            builder.setSmallIcon(R.drawable.ic_launcher);
            notifyArray.put(VERSION_NOTIFICATION, builder);
        }
        builder.setContentTitle(appName + "版本更新");
        builder.setTicker(appName + "版本更新");
        manager.notify(VERSION_NOTIFICATION, builder.build());
    }

    public void showQiFuLampOutOfDateNotify() {
        init();
        NotificationCompat.Builder builder = notifyArray.get(TEST);
        if (builder == null) {
            builder = new NotificationCompat.Builder(MyApp.getContext(), MyApp.getContext().getPackageName());
            NotifyCompatUtil.setONotifyChannel(manager, builder);
            builder.setOnlyAlertOnce(true);//确保消息来时只发出一次声音
            builder.setDefaults(NotificationCompat.FLAG_ONLY_ALERT_ONCE);
            builder.setShowWhen(true);//显示通知发生的时间
            builder.setWhen(System.currentTimeMillis());//通知将要显示的时间
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);//通知可以马上出现的级别
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);//默认震动
            builder.setSmallIcon(R.drawable.ic_launcher);
            notifyArray.put(TEST, builder);
        }
        builder.setContentText("设置内容");
        manager.notify(TEST, builder.build());
    }

    /**
     * 更新下载进度，下载完成时取消通知
     */
    public void updateVersionNotify(int progress, int max) {
        if (null == notifyArray) return;
        // Reaching max cancels the notification but keeps the cached builder, so a new download
        // reuses it; progress 0 of max 0 also lands here, so the division below never runs with
        // max 0.
        if (progress == max) {
            cancel();
            Log.e("EE", "Notification cancel...");
        } else {
            NotificationCompat.Builder builder = notifyArray.get(VERSION_NOTIFICATION);
            if (builder == null) {
                createVersionNotify();
                builder = notifyArray.get(VERSION_NOTIFICATION);
            }
            builder.setProgress(max, progress, false);
            // Example: progress 512 of max 2048 gives 25.0, shown as "已下载25%"; the cast truncates,
            // so 99.9 shows as 99.
            double doubleValue = 100.0 * progress / max;
            builder.setContentText("已下载" + (int) doubleValue + "%");
            manager.notify(VERSION_NOTIFICATION, builder.build());
        }
    }

    public void cancel() {
        if (manager != null) {
            manager.cancel(VERSION_NOTIFICATION);
        }
    }

}
