/*
 * Registers a notification channel on Android O and later and points a notification builder at it;
 * on older versions it does nothing.
 */
package com.midetix.gmp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.midetix.gmp.global.MyApp;

public class NotifyCompatUtil {

    /**
     * 适配8.0的消息通道
     */
    public static void setONotifyChannel(NotificationManager manager, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id and name are both the package name, the same id NotifyManager passes to
            // its builders, so repeated calls re-register one channel instead of adding new ones.
            NotificationChannel channel = new NotificationChannel(MyApp.getContext().getPackageName(), MyApp.getContext().getPackageName(),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.canBypassDnd();//可否绕过，请勿打扰模式
            channel.canShowBadge();//桌面launcher消息角标
            channel.enableLights(true);//是否会闪光
            channel.enableVibration(true);//是否会有震动
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏时不显示通知
            channel.setLightColor(Color.RED);//指定闪光是的灯光颜色
            channel.getAudioAttributes();//获取系统通知响铃声音配置
            channel.setVibrationPattern(new long[]{100, 200, 100});//震动的模型
            channel.shouldShowLights();//是否会有灯
            channel.setShowBadge(true);
            channel.canShowBadge();//是否显示角标
            // Either argument may be null, so a call can register the channel only or set the
            // builder's channel id only.
            if (null != manager) {
                manager.createNotificationChannel(channel);
            }
            if (null != builder) {
                builder.setChannelId(MyApp.getContext().getPackageName());
            }
        }
    }
}
