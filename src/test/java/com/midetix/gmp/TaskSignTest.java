/*
 * Tests NFC sign-in (签到), sign-out (签退) and interrupt (中断) against the fake server. A test opens a
 * detail and taps its qd or qt bar button. It then opens the ReadTag that the tap started through
 * reader() and feeds it a tag with scan() and payload(). Results are checked in the phone's
 * YSJLTask row through task() and in the records the server keeps under "signs". signedInOnServer
 * changes server rows before console() syncs them, so it must run first. timer() and window() pick
 * out the floating timer service and its windows.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;

import com.ab.util.AbSharedUtil;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.nfc.ReadTag;
import com.midetix.gmp.main.ysjl.TaskDetailActivity;
import com.midetix.gmp.main.ysjl.TaskListActivity;
import com.midetix.gmp.service.TimerWindowService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 签到 / 签退 / 中断 by NFC tag at the lift, and the maintenance timer a sign-in starts (GuiZhou, the default client). */
public class TaskSignTest extends TaskTestBase {
	/**
	 * T1's tag serial and registration code. The reader compares both against the task.
	 */
	private static final String UID1 = "04A1B2C3D4E5F1", CODE1 = "31105201022018000001";
	/**
	 * One minute in milliseconds.
	 */
	private static final long MIN = 60000;

	/** The server holds a sign-in of the task (made on an earlier install) this long ago, in this state. */
	private void signedInOnServer(String seisn, String state, long ago) {
		// Sets the server time (BSIGNTIME) and the local time (LSIGNTIME) to the same moment, with
		// a running total of 0.
		JSONObject t = serverTask(seisn);
		t.put("SIGNSTATE", state);
		t.put("BSIGNTIME", time(ago));
		t.put("LSIGNTIME", time(ago));
		t.put("TOTALTIME", "0");
	}

	/**
	 * Keeps the controller so tests can pause and resume the detail, which makes it reread the
	 * task.
	 */
	private ActivityController<TaskDetailActivity> detail(String tile, String seisn) {
		return start(tapTask(launch(tile(console("wb001", "123456"), tile)), seisn));
	}

	@Test
	public void signInByTagTakesServerTimeAndPosition() {
		ActivityController<TaskDetailActivity> detail = detail("任务签到", T3);
		tapBar(detail.get(), R.id.qd);
		ActivityController<ReadTag> reader = reader();
		phoneAt(26.5601, 106.7102);
		// The serial and the payload both match T3, so the reader accepts the tag and signs in.
		scan(reader, "04A1B2C3D4E5F3", payload("04A1B2C3D4E5F3", "31105201032018000003"));
		waitFor(() -> dialogText().contains("定位完成"));

		YSJLTask t = task(T3);
		JSONObject signIn = serverList("signs").getJSONObject(0);
		assertEquals("1", t.getSIGNSTATE());
		// Both stored times equal those in the sign-in record the server received.
		assertEquals(signIn.getString("bsigntime"), t.getBSIGNTIME());
		assertEquals(signIn.getString("lsigntime"), t.getLSIGNTIME());
		assertEquals("wb001", t.getRPTEDITUNICODE());
		// The phone's fix from phoneAt is stored with the task.
		assertEquals("26.5601", t.getLATITUDE());
		assertEquals("106.7102", t.getLONGITUDE());
		press("确定");
		assertTrue(reader.get().isFinishing());
		detail.pause().resume();
		assertEquals("已签到", text(detail.get(), R.id.qdzt));
	}

	/** A sign-in reply that is not JSON (a proxy's page, say) still signs in, on the phone's time alone. */
	@Test
	public void signInWithAReplyThatIsNotJson() {
		ActivityController<TaskDetailActivity> detail = detail("任务签到", T3);
		tapBar(detail.get(), R.id.qd);
		ActivityController<ReadTag> reader = reader();
		phoneAt(26.5601, 106.7102);
		// Pointing serverMis at an HTML page makes the sign-in reply a non-JSON body.
		AbSharedUtil.putString(app, "serverMis", base() + "/ydpt/html/DTWB01.html?");
		scan(reader, "04A1B2C3D4E5F3", payload("04A1B2C3D4E5F3", "31105201032018000003"));
		waitFor(() -> dialogText().contains("定位完成"));
		YSJLTask t = task(T3);
		assertEquals("1", t.getSIGNSTATE());
		// With no server reply to read, no server time is kept and only the phone's time is
		// stored.
		assertNull(t.getBSIGNTIME());
		assertNotNull(t.getLSIGNTIME());
	}

	/** A sign-in the server holds without the phone's time signs out, with a duration of 0. */
	@Test
	public void signOutWithoutALocalSignInTime() {
		signedInOnServer(T1, "1", 30 * MIN);
		// Removing LSIGNTIME leaves no local start to measure from, and the sign-out records
		// TOTALTIME as "0".
		serverTask(T1).remove("LSIGNTIME");
		tapBar(detail("任务签退", T1).get(), R.id.qt);
		scan(reader(), UID1, payload(UID1, CODE1));
		waitFor(() -> dialogText().contains("签退完成"));
		assertEquals("4", task(T1).getSIGNSTATE());
		assertEquals("0", task(T1).getTOTALTIME());
	}

	@Test
	public void signOutByTagRecordsTimesAndShowsTheDuration() {
		// Signed in 30 min 5 s ago, so the duration falls between 1800 and 1920 seconds and the
		// dialog reads 30 minutes.
		signedInOnServer(T1, "1", 30 * MIN + 5000);
		ActivityController<TaskDetailActivity> detail = detail("任务签退", T1);
		tapBar(detail.get(), R.id.qt);
		ActivityController<ReadTag> reader = reader();
		scan(reader, UID1, payload(UID1, CODE1));
		waitFor(() -> dialogText().contains("签退完成"));

		YSJLTask t = task(T1);
		JSONObject out = serverList("signs").getJSONObject(0);
		assertEquals("4", t.getSIGNSTATE());
		assertEquals("4", t.getREMOTESIGNSTATE());
		assertEquals(out.getString("bsignouttime"), t.getBSIGNOUTTIME());
		assertEquals(out.getString("lsignouttime"), t.getLSIGNOUTTIME());
		assertEquals(out.getString("totaltime"), t.getTOTALTIME());
		assertEquals("E0001", out.getString("sbid"));
		// TOTALTIME is in seconds. The lower bound is 30*60 = 1800; the upper bound of 32*60
		// leaves slack for the test's own run time.
		int secs = Integer.parseInt(t.getTOTALTIME());
		assertTrue(secs + "", secs >= 30 * 60 && secs < 32 * 60);
		assertTrue(dialogText().contains("本次维保工作耗时:30分钟"));
		press("确定");
		assertTrue(reader.get().isFinishing());
		detail.pause().resume();
		assertEquals("已签退", text(detail.get(), R.id.qdzt));
	}

	@Test
	public void interruptNeedsAReasonAndStaysOnThePhone() {
		signedInOnServer(T1, "1", 30 * MIN);
		TaskDetailActivity detail = detail("任务签退", T1).get();
		View zd = detail.getBottomBar().findViewById(R.id.zd);
		assertEquals(View.INVISIBLE, zd.getVisibility()); // the code keeps 中断 out of sight
		zd.performClick();
		// Confirming with an empty reason is refused with a toast, and the dialog stays open for
		// the next attempt.
		press("确定");
		assertEquals("请填写详细中断原因", ShadowToast.getTextOfLatestToast());
		((EditText) front().findViewById(R.id.reason)).setText("电梯停电");
		press("确定");

		YSJLTask t = task(T1);
		assertEquals("2", t.getSIGNSTATE());
		// An interrupt only sets state 2 on the phone. It records no sign-out time and sends
		// nothing to the server.
		assertNull(t.getLSIGNOUTTIME());
		assertTrue(serverList("signs").isEmpty());
		assertEquals("中断完成", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void timerCountsFromEachSignInAndEndsAtSignOut() {
		signedInOnServer(T2, "2", 40 * MIN + 10000); // first signed in 40 min ago, then interrupted
		// The first sign-in's local time, which a new sign-in after an interrupt keeps.
		String first = serverTask(T2).getString("LSIGNTIME");
		ConsoleActivity console = console("wb001", "123456");
		ActivityController<TaskDetailActivity> detail = start(tapTask(launch(tile(console, "任务签到")), T2));
		assertEquals("已中断", text(detail.get(), R.id.qdzt));
		tapBar(detail.get(), R.id.qd);
		scan(reader(), "04A1B2C3D4E5F2", payload("04A1B2C3D4E5F2", "31105201022018000002"));
		waitFor(() -> dialogText().contains("签到完成"));
		assertEquals("1", task(T2).getSIGNSTATE());
		assertEquals(first, task(T2).getLSIGNTIME());
		press("确定");
		ServiceController<TimerWindowService> timer = timer();
		Chronometer clock = window(R.id.chronometer).findViewById(R.id.chronometer);
		// The chronometer base is the first sign-in, so it counts from about 40 min 10 s rather
		// than from zero.
		long counted = SystemClock.elapsedRealtime() - clock.getBase();
		assertTrue(counted + "", counted >= 40 * MIN + 9000 && counted < 41 * MIN);
		assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("维保计时:40:"));
		// A down and an up at the same spot count as a tap on the small window.
		window(R.id.chronometer).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		window(R.id.chronometer).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
		assertNull(window(R.id.chronometer)); // a tap swaps the timer for the big window, Back swaps it back
		window(R.id.big_window_layout).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(window(R.id.big_window_layout));
		assertNotNull(window(R.id.chronometer));

		detail.pause().resume();
		tapBar(detail.get(), R.id.qt);
		scan(reader(), "04A1B2C3D4E5F2", payload("04A1B2C3D4E5F2", "31105201022018000002"));
		waitFor(() -> dialogText().contains("签退完成"));
		// Signing out stops the timer service.
		assertEquals(TimerWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		timer.destroy(); // the phone ends the stopped service
		assertNull(window(R.id.chronometer));

		press("确定");
		// T3 has never been signed in, so its new sign-in starts the timer at zero.
		tapBar(start(tapTask(launch(tile(console, "任务签到")), T3)).get(), R.id.qd);
		phoneAt(26.5601, 106.7102);
		scan(reader(), "04A1B2C3D4E5F3", payload("04A1B2C3D4E5F3", "31105201032018000003"));
		waitFor(() -> dialogText().contains("定位完成"));
		timer = timer();
		clock = window(R.id.chronometer).findViewById(R.id.chronometer);
		assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("维保计时:00:0"));
		timer.destroy();
	}

	/** Runs the timer service the last sign-in started, as the phone does. */
	private ServiceController<TimerWindowService> timer() {
		Intent started = null;
		// The last matching intent wins, so after a second sign-in the newest timer start is used.
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (TimerWindowService.class.getName().equals(i.getComponent().getClassName())) started = i;
		}
		assertNotNull("the sign-in starts the timer", started);
		// The service is started with no flags and start id 1.
		return Robolectric.buildService(TimerWindowService.class, started).create().startCommand(0, 1);
	}

	/** The floating timer window shown last that holds this view, or null. */
	private View window(int id) {
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
		View found = null;
		// Every view the window manager holds is checked, and the last that contains the id is
		// kept, so the newest window wins.
		for (View v : windows.getViews()) if (v.findViewById(id) != null) found = v;
		return found;
	}

	@Test
	public void signInIsRefusedBeforeTheTagWithoutNetworkOnAnOldBuildOffClockOrWithAnotherTaskOpen() {
		// Build code 63 marks the app as out of date. The console then offers an update, and
		// sign-in is refused until the code is lowered to 62.
		server.data().getJSONObject("update").put("BUILDCODE", 63);
		// A sign-in already held by T2 blocks signing in to any other task.
		signedInOnServer(T2, "1", 10 * MIN);
		ConsoleActivity console = console("wb001", "123456");
		waitFor(() -> dialogText().contains("版本有更新"));
		press("以后再说");
		TaskDetailActivity detail = launch(tapTask(launch(tile(console, "任务签到")), T1));

		network(false);
		tapBar(detail, R.id.qd);
		// The network check runs before the version check.
		assertTrue(dialogText().contains("请先开启网络"));
		network(true);
		tapBar(detail, R.id.qd);
		assertTrue(dialogText().contains("请先升级到最新版再进行签到"));

		server.data().getJSONObject("update").put("BUILDCODE", 62);
		// Logging in again after lowering the build code lets the version check pass.
		login("wb001", "123456");
		// A stored NOW_TIME six minutes behind the clock is refused as drift, while four minutes
		// behind is accepted.
		AbSharedUtil.putString(app, "NOW_TIME", "" + (System.currentTimeMillis() - 6 * MIN));
		tapBar(detail, R.id.qd);
		assertTrue(dialogText().contains("检测到时间存在偏差"));
		AbSharedUtil.putString(app, "NOW_TIME", "" + (System.currentTimeMillis() - 4 * MIN));
		tapBar(detail, R.id.qd);
		assertTrue(dialogText().contains("电梯编号【GY0002】已经签到，无法再签到其它任务"));
		// None of the refusals opened the tag reader.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void readerRefusesOtherTagsAndAStaleDayAndRegistersAFirstTag() {
		// An empty RESID lets the first tag scanned become the task's tag.
		serverTask(T5).put("RESID", ""); // its tag was never registered
		TaskListActivity list = launch(tile(console("wb001", "123456"), "任务签到"));
		tapBar(start(tapTask(list, T1)).get(), R.id.qd);
		ActivityController<ReadTag> reader = reader();

		// T2's tag scanned for T1's task is refused, and the dialog names the scanned registration
		// code.
		scan(reader, "04A1B2C3D4E5F2", payload("04A1B2C3D4E5F2", "31105201022018000002"));
		assertTrue(dialogText().contains("非当前任务电梯"));
		assertTrue(dialogText().contains("NFC卡注册代码:\n31105201022018000002"));
		press("确定");
		// A serial that differs from the payload's RESID is refused.
		scan(reader, "04A1B2C3D4E5FF", payload(UID1, CODE1));
		assertTrue(dialogText().contains("NFC序列号不一致"));
		press("确定");
		// A bare code without the RESID:…,EQULOGCODE:… form cannot be read.
		scan(reader, UID1, CODE1);
		assertTrue(dialogText().contains("无法识别NFC标签内容"));
		press("确定");
		// The drift check runs again at the tag, here with a server time six minutes ahead.
		AbSharedUtil.putString(app, "NOW_TIME", "" + (System.currentTimeMillis() + 6 * MIN));
		scan(reader, UID1, payload(UID1, CODE1));
		assertTrue(dialogText().contains("检测到时间存在偏差"));
		press("我知道了");
		AbSharedUtil.putString(app, "NOW_TIME", "" + System.currentTimeMillis());
		String today = AbSharedUtil.getString(app, "LAST_DATE");
		// A LAST_DATE unlike today's date is reported as a date mismatch, and the real value is
		// restored afterwards.
		AbSharedUtil.putString(app, "LAST_DATE", "2020-01-01");
		scan(reader, UID1, payload(UID1, CODE1));
		assertTrue(dialogText().contains("检测到手机日期与服务端不一致"));
		press("我知道了");
		AbSharedUtil.putString(app, "LAST_DATE", today);
		network(false);
		scan(reader, UID1, payload(UID1, CODE1));
		assertTrue(dialogText().contains("请先开启网络"));
		press("我知道了");
		network(true);
		// None of the refused scans signed in the task or reached the server.
		assertNull(task(T1).getSIGNSTATE());
		assertTrue(serverList("signs").isEmpty());

		reader.get().finish();
		tapBar(start(tapTask(list, T5)).get(), R.id.qd);
		scan(reader(), "04A1B2C3D4E5FA", payload("04A1B2C3D4E5FA", "34105201022018000005"));
		waitFor(() -> dialogText().contains("定位失败")); // no fix: signed in without a position
		YSJLTask t = task(T5);
		// The scanned serial is stored as T5's RESID.
		assertEquals("04A1B2C3D4E5FA", t.getRESID());
		assertEquals("1", t.getSIGNSTATE());
		assertNull(t.getLONGITUDE());
	}

	@Test
	public void signOutUnderTwentyMinutesWarnsFirst() {
		// Five minutes into the work, qt first warns. 稍候再说 stops there, while 继续签退 opens the
		// reader with type QT, the task's SEISN and its registration code.
		signedInOnServer(T1, "1", 5 * MIN);
		TaskDetailActivity detail = detail("任务签退", T1).get();
		tapBar(detail, R.id.qt);
		assertTrue(dialogText().contains("维保时间少于20分钟,该行为将被记录,是否继续?"));
		press("稍候再说");
		assertNull(shadowOf(app).getNextStartedActivity());
		tapBar(detail, R.id.qt);
		press("继续签退");
		Intent read = nextStarted();
		assertEquals(ReadTag.class.getName(), read.getComponent().getClassName());
		assertEquals("QT", read.getStringExtra("TYPE"));
		assertEquals(T1, read.getStringExtra("SEISN"));
		assertEquals(CODE1, read.getStringExtra("SBZCDM"));
	}
}
