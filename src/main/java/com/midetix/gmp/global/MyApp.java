/*
 * Application subclass that stores the application context in a static field when it is created.
 * It also initialises the x library and installs a default handler for uncaught exceptions. The
 * static getters let code without a Context reach that context, the client pref and the debug
 * flag.
 */
package com.midetix.gmp.global;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ab.util.AbSharedUtil;
import com.midetix.gmp.BuildConfig;
import com.midetix.gmp.main.crash.CrashSubmitActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.xutils.x;

/**
 * The application: keeps the app context, the client (region) chosen in the pref "clientName",
 * and sends uncaught exceptions to CrashSubmitActivity.
 */
public class MyApp extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		x.Ext.init(this);
		// Logs the full stack trace, then opens CrashSubmitActivity with the trace under the extra
		// "result". NEW_TASK is required because the application context has no activity task. The
		// process is then killed so the crashed state does not continue.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Log.e("MyApp", sw.toString());
				Intent intent = new Intent(mContext, CrashSubmitActivity.class);
				intent.putExtra("result", sw.toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public static Context getContext() {
		return mContext;
	}

	/** 当前客户端（地区），未设置时为贵州 */
	public static String getClient() {
		// Reads with the context saved in onCreate, so it must not be called before the
		// application is created.
		String client = AbSharedUtil.getString(mContext, "clientName");
		return client == null ? "GuiZhou" : client;
	}

	public static void setClient(Context context, String client) {
		AbSharedUtil.putString(context, "clientName", client);
	}

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

}
