/*
 * Keeps a started service alive that posts an updateLog request with the stored account every ten
 * seconds. On Android O and later it runs in the foreground with a minimal-importance
 * notification. onCreate starts the self-reposting runnable on the handler. onStartCommand only
 * asks for sticky restarts. onDestroy stops the loop and then starts the service again, so a
 * destroyed instance is replaced by a new one whose onCreate begins a fresh loop. Both response
 * callbacks are empty, so failed posts are simply skipped.
 */
package com.midetix.gmp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.midetix.gmp.R;
import com.midetix.gmp.util.AppUtil;

public class LogService extends Service {

    /**
     * Loop period in milliseconds: 10000 gives one updateLog post every ten seconds.
     */
    private static final int SCANSPAN = 10000;
    private static final String ID = "channel_2";
    private static final String NAME = "前台服务";
    private static final int SERV_ID = 1000;
    Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself before sending, so ticks start SCANSPAN apart whatever
            // the request does.
            handler.postDelayed(this, SCANSPAN);
            updateTime();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        int sdk_int = Build.VERSION.SDK_INT;
        // NotificationChannel and Notification.Builder(context, id), used in setForeground, exist
        // only from API 26, hence this check.
        if (sdk_int >= Build.VERSION_CODES.O) {
            setForeground();
        }
        /* 启动timer1 */
        handler.postDelayed(runnable, 0);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is unused. START_STICKY asks the system to recreate the service after it is
        // killed.
        return START_STICKY;


    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // 服务被系统杀死的时候，会重启自己
        // The dying instance's runnable is removed first, so only the restarted instance keeps
        // ticking.
        handler.removeCallbacks(runnable);
        Intent intent = new Intent(getApplicationContext(),LogService.class);
        AppUtil.startMyService(getApplicationContext(),intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private void updateTime(){
        AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(getApplicationContext());
        String url = AbSharedUtil.getString(getApplicationContext(),"serverMis") + "/GMPTaskAction.do?";
        AbRequestParams params = new AbRequestParams();
        params.put("method", "updateLog");
        params.put("ACCOUNT", AbSharedUtil.getString(getApplicationContext(),"userAccount"));
        mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
            }
            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
            }
        });
    }

    private NotificationManager manager;

    /**
     * Uses channel_2 and notification id 1000, which are separate from TimingService's channel_1
     * and id 999, so both can be in the foreground together.
     */
    private void setForeground() {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //android8.0以上通知问题
        NotificationChannel channel = new NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, ID)
            .setContentTitle("在线状态服务")
            .setContentText("在线状态通知")
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .build();
        startForeground(SERV_ID, notification);
    }
}
