package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.ysjl.SignListActivity;
import com.midetix.gmp.main.ysjl.TaskListActivity;
import com.midetix.gmp.main.ysjl.wuxi.TaskDetailActivity;
import com.midetix.gmp.main.ysjl.wuxi.XCWBActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** WuXi: the 现场维保 tile, site photos that sign the task in and out, 跳过录入 and the upload with the photos. */
public class WuXiSiteTest extends ClientTestBase {

	@Test
	public void sitePhotosSignInAndOutThenSkippedReportUploadsThePhotos() {
		ConsoleActivity console = startAs("WuXi", "wb001");
		Intent list = tile(console, "现场维保");
		assertEquals("dqd", list.getStringExtra("type"));
		TaskListActivity tasks = launch(list);
		tapRow(tasks.findViewById(R.id.mListView), 0);
		Intent detailIntent = nextStarted();
		assertEquals(TaskDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		String seisn = detailIntent.getStringExtra("ywlsh");
		ActivityController<TaskDetailActivity> detail = start(detailIntent);

		detail.get().findViewById(R.id.xczp).performClick();
		XCWBActivity xcwb = launch(nextStarted());
		File[] photos = new File[4];
		int[] pics = { R.id.pic1, R.id.pic2, R.id.pic3, R.id.pic4 };
		for (int i = 0; i < 4; i++) {
			xcwb.findViewById(pics[i]).performClick();
			photos[i] = takePhoto(xcwb);
			final File f = photos[i];
			waitFor(() -> BitmapFactory.decodeFile(f.getPath()) != null && BitmapFactory.decodeFile(f.getPath()).getWidth() <= 1280);
			if (i == 0) assertEquals("the first photo signs in", "1", task(seisn).getSIGNSTATE());
		}
		assertEquals(seisn + "_pic4.jpg", photos[3].getName());
		xcwb.findViewById(R.id.ok).performClick();
		assertEquals("4", task(seisn).getSIGNSTATE());
		assertEquals("4", task(seisn).getREMOTESIGNSTATE());
		press(dialog(), "下一步");
		assertTrue(xcwb.isFinishing());

		detail.pause().resume();
		detail.get().findViewById(R.id.tglr).performClick();
		press(dialog(), "确定");
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(detail.get()).getResultCode());
		assertEquals("1", task(seisn).getUPLOADLSTATE());

		SignListActivity upload = launch(tile(console, "任务上报"));
		ListView rows = upload.findViewById(R.id.mListView);
		assertEquals(1, rows.getAdapter().getCount());
		tapRow(rows, 0);
		press(dialog(), "确定");
		ListView people = dialog().findViewById(R.id.mListView);
		tapRow(people, 0);
		press(dialog(), "确定");
		waitFor(() -> server.data().getJSONArray("reports") != null && !server.data().getJSONArray("reports").isEmpty());
		JSONObject report = server.data().getJSONArray("reports").getJSONObject(0);
		assertEquals(seisn, report.getString("YWLSH"));
		assertEquals("[\"" + seisn + "_pic1.jpg\",\"" + seisn + "_pic2.jpg\",\"" + seisn + "_pic3.jpg\",\"" + seisn
				+ "_pic4.jpg\"]", report.getJSONArray("FILES").toJSONString());
		waitFor(() -> task(seisn) == null);
		assertFalse("the photos are removed after the upload", photos[0].exists());
	}
}
