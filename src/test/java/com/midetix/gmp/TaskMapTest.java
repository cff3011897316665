/*
 * Tests the location screen reached from a task detail's dlwz entry, which is visible only for a
 * client other than the default. map() picks the client in the login menu, reaches the detail
 * through the console and the list, and starts the location activity. It then waits until the map
 * holds the phone's fix. The tests read markers, centre and own position through MapProbe, and
 * check saved positions in the server's "gps" list. phoneAt must come before map(), because map()
 * asserts that the map shows the phone at that position.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapView;
import com.midetix.gmp.main.login.LoginActivity;
import com.midetix.gmp.main.map.LocationActivity;
import com.midetix.gmp.main.ysjl.TaskDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 定位: the map of a task (shown for clients other than GuiZhou), its info dialog and 保存位置. */
public class TaskMapTest extends TaskTestBase {

	/** Picks 赤峰 in the login screen's menu, opens a task from 任务签到 and taps its 定位 entry. */
	private ActivityController<LocationActivity> map(String seisn) {
		// The activity that the menu pick starts is taken off the queue here, so the next
		// nextStarted returns the intent from the detail's entry.
		shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).clickMenuItem(2);
		nextStarted();
		TaskDetailActivity detail = launch(tapTask(launch(tile(console("wb001", "123456"), "任务签到")), seisn));
		View entry = detail.findViewById(R.id.dlwz);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		Intent open = nextStarted();
		// The location screen receives the lift's EQUDATASYSID as SBID.
		assertEquals(serverTask(seisn).getString("EQUDATASYSID"), open.getStringExtra("SBID"));
		ActivityController<LocationActivity> map = start(open);
		MapView view = map.get().findViewById(R.id.bmapView);
		// The fix reaches the map asynchronously, so the test polls until the map has one.
		waitFor(() -> MapProbe.me(view) != null);
		assertEquals(26.5790, MapProbe.me(view).latitude, 1e-9);
		assertEquals(106.7150, MapProbe.me(view).longitude, 1e-9);
		return map;
	}

	@Test
	public void mapShowsTheLiftAndThePhoneAndSavesThePosition() {
		phoneAt(26.5790, 106.7150);
		LocationActivity map = map(T1).get();
		MapView view = map.findViewById(R.id.bmapView);
		// T1 has a stored position, so one marker is drawn there and the map centres on it rather
		// than on the phone.
		assertEquals("26.578343,106.713478;", MapProbe.marks(view));
		assertEquals(26.578343, MapProbe.centre(view).latitude, 1e-9);

		map.findViewById(R.id.equ_info_ll).performClick();
		// The info dialog shows the lift's last stored longitude, latitude and address.
		assertTrue(dialogText(), dialogText().contains("上次定位信息\n经度：106.713478\n纬度：26.578343\n地址：云岩区中华北路100号 1号梯"));
		press("确定");
		// Saving uploads the phone's current fix together with the lift's SBID and the account.
		map.findViewById(R.id.gps_info_save).performClick();
		waitFor(() -> dialogText().contains("上传成功"));
		JSONObject gps = serverList("gps").getJSONObject(0);
		assertEquals("E0001", gps.getString("SBID"));
		assertEquals("wb001", gps.getString("account"));
		assertEquals("106.715", gps.getString("longitude")); // the phone's fix, not the lift's stored one
		assertEquals("26.579", gps.getString("latitude"));
	}

	/** 重新定位 centres the map on the phone's new fix, which 保存位置 then sends; leaving the map stops locating. */
	@Test
	public void mapOfALiftWithoutPositionShowsOnlyThePhoneAndRelocates() {
		phoneAt(26.5790, 106.7150);
		ActivityController<LocationActivity> screen = map(T3);
		LocationActivity map = screen.get();
		MapView view = map.findViewById(R.id.bmapView);
		// T3 has no stored position. A toast reports this, no marker is drawn, and the map centres
		// on the phone instead.
		assertEquals("设备经纬度信息为空, 无法定位到设备", ShadowToast.getTextOfLatestToast());
		assertEquals("", MapProbe.marks(view));
		assertEquals(26.5790, MapProbe.centre(view).latitude, 1e-9);
		map.findViewById(R.id.equ_info_ll).performClick();
		assertTrue(dialogText().contains("设备经纬度信息为空, 无法定位到设备"));
		press("确定");

		phoneAt(26.5812, 106.7163);
		// Moving the main looper 1100 ms forward lets the new fix reach the map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(26.5812, MapProbe.me(view).latitude, 1e-9);
		assertEquals(26.5790, MapProbe.centre(view).latitude, 1e-9); // later fixes only move the dot
		// gps_info_again recentres the map on the latest fix, and that fix is the one the save
		// below sends.
		map.findViewById(R.id.gps_info_again).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(26.5812, MapProbe.centre(view).latitude, 1e-9);
		assertEquals(106.7163, MapProbe.centre(view).longitude, 1e-9);
		map.findViewById(R.id.gps_info_save).performClick();
		waitFor(() -> dialogText().contains("上传成功"));
		JSONObject gps = serverList("gps").getJSONObject(0);
		assertEquals("106.7163,26.5812", gps.getString("longitude") + "," + gps.getString("latitude"));

		screen.pause().stop().destroy(); // leaving the map stops locating
		// Once the screen is destroyed, no GPS request remains registered.
		assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
