/*
 * Each alarm broadcast moves the stored NOW_TIME value forward by ten seconds, if one is stored,
 * and then starts TimingService again, which schedules the next alarm.
 */
package com.midetix.gmp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ab.util.AbSharedUtil;
import com.midetix.gmp.util.AppUtil;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String time = AbSharedUtil.getString(context,"NOW_TIME");
        if (time != null){
            // A stored value that is not numeric makes parseLong throw here.
            long now = Long.parseLong(time);
            now += 10*1000;
            AbSharedUtil.putString(context,"NOW_TIME",""+now);
        }

        AppUtil.startMyService(context,new Intent(context,TimingService.class));
    }
}
