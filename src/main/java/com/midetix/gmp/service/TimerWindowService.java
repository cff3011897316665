/*
 * Ties the floating timer window to this service's lifetime: each start command creates the small
 * window, and destroying the service removes both the small and big windows before the base
 * teardown.
 */
package com.midetix.gmp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.midetix.gmp.main.nfc.TimerWindowManager;

public class TimerWindowService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TimerWindowManager.createSmallWindow(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        TimerWindowManager.removeSmallWindow(getApplicationContext());
        TimerWindowManager.removeBigWindow(getApplicationContext());
        super.onDestroy();
    }
}
