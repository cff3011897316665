/*
 * Runs a repeating heartbeat that posts an updateLog request with the stored account to the
 * serverMis address every five minutes. Work arrives through enqueueWork. onHandleWork does not do
 * the request itself. It starts a self-reposting Runnable on mHandler, so the loop runs on the
 * handler's looper and keeps going after onHandleWork returns. The loop stops only when onDestroy
 * clears the handler's queue. Server responses are ignored.
 */
package com.midetix.gmp.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;

public class LogJobService extends JobIntentService {

    //唯一标记
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context,Intent work) {
        // Every call uses the same JOB_ID, so all work is queued under one job.
        enqueueWork(context,LogJobService.class,JOB_ID,work);
    }
    Handler mHandler = new Handler();
    private static final int SCANSPAN = 300000;	// 10 * 30 * 1000
    @Override
    protected void onHandleWork(Intent intent) {
        /* 启动timer1 */
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Reposting before the request keeps a fixed 300000 ms (five-minute) gap between
                // tick starts, however the request goes.
                mHandler.postDelayed(this, SCANSPAN);
                updateTime();
            }
        }, 0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null token removes every pending tick, and this is what ends the loop.
        mHandler.removeCallbacksAndMessages(null);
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
}
