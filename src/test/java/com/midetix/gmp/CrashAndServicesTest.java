/*
 * Checks the app's crash path and its two background services under Robolectric's controlled
 * clock. The crash test throws on a plain thread and follows the crash screen the handler starts,
 * then submits that screen to the stub server. The service tests build TimingService and
 * LogService directly and advance the main looper to see the alarm and the repeated reports.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.ab.util.AbSharedUtil;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.main.crash.CrashSubmitActivity;
import com.midetix.gmp.service.AlarmReceiver;
import com.midetix.gmp.service.LogService;
import com.midetix.gmp.service.TimingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** Crash report (MyApp's handler, CrashSubmitActivity) and the background services. */
public class CrashAndServicesTest extends AppSteps {

	@Test
	public void uncaughtExceptionOpensCrashReportThatIsSent() throws Exception {
		// Logs in first, so the crash report carries the account and its name.
		login("wb001", "123456");
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("签到数据异常");
		}, "worker");
		worker.start();
		// join lets the handler finish before the started activity is read.
		worker.join();

		Intent report = nextStarted();
		assertEquals(CrashSubmitActivity.class.getName(), report.getComponent().getClassName());
		// The report text starts with the exception's toString: class name, then message.
		assertTrue(report.getStringExtra("result").startsWith("java.lang.IllegalStateException: 签到数据异常"));
		// The handler also kills the process; the shadow only records the kill.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		CrashSubmitActivity crash = launch(report);
		crash.findViewById(R.id.mSubmit).performClick();
		waitFor(crash::isFinishing);
		JSONObject sent = server.data().getJSONArray("messages").getJSONObject(0);
		assertEquals("wb001|张明", sent.getString("ACCOUNT") + "|" + sent.getString("NAME"));
		// The log sent is exactly the report text shown in tip3.
		assertEquals(text(crash, R.id.tip3), sent.getString("LOG"));
	}

	/** TimingService runs in the foreground and sets a 10 s alarm; AlarmReceiver moves NOW_TIME on 10 s and starts the service again. */
	@Test
	public void timingAlarmKeepsServerTimeMoving() throws Exception {
		// NOW_TIME is a millisecond count kept as a string.
		AbSharedUtil.putString(app, "NOW_TIME", "1797292800000");
		TimingService timing = Robolectric.buildService(TimingService.class).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(timing).getLastForegroundNotification());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The trigger time minus the current elapsed realtime is exactly 10000 ms.
		assertEquals(10000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
		PendingIntent fire = alarm.operation;
		assertEquals(AlarmReceiver.class.getName(), shadowOf(fire).getSavedIntent().getComponent().getClassName());

		// Firing the alarm runs AlarmReceiver; idling the looper delivers it.
		fire.send();
		shadowOf(Looper.getMainLooper()).idle();
		// 1797292800000 + 10000 = 1797292810000: one alarm moves the stored time on by one
		// interval.
		assertEquals("1797292810000", AbSharedUtil.getString(app, "NOW_TIME"));
		assertEquals(TimingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** LogService reports the account online at once and again every 10 s, until it is destroyed. */
	@Test
	public void logServiceSendsUpdateLogEvery10Seconds() {
		login("wb001", "123456");
		ServiceController<LogService> log = Robolectric.buildService(LogService.class).create();
		// The first report is sent on create, without waiting a period.
		waitFor(() -> server.data().getJSONObject("online") != null);
		assertNotNull(server.data().getJSONObject("online").getString("wb001"));
		// Removing the entry lets the next report be told apart from the first.
		server.data().remove("online");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// At 9 s of looper time the second report is not yet due.
		assertNull(server.data().getJSONObject("online"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The tenth second makes it due; the send runs in the background, so it is polled.
		waitFor(() -> server.data().getJSONObject("online") != null);

		log.destroy();
		server.data().remove("online");
		// After destroy, 20 s cover two periods and still nothing is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> true);
		assertNull(server.data().getJSONObject("online"));
	}
}
