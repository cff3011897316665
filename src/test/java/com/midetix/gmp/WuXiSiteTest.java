/*
 * Drives the WuXi client end to end under Robolectric against the test server, from the console
 * tiles through the task list, task detail, photo screen and upload list. Assertions read the
 * local task record through task(seisn) and the reports the server stored. Each test edits server
 * data before startAs when it wants the first sync to see the change, and after startAs when only
 * a later refresh or restart should pick it up.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.util.AbFileUtil;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.ysjl.YSJLEditActivity;
import com.midetix.gmp.main.ysjl.SignListActivity;
import com.midetix.gmp.main.ysjl.TaskListActivity;
import com.midetix.gmp.main.ysjl.wuxi.TaskDetailActivity;
import com.midetix.gmp.main.ysjl.wuxi.XCWBActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** WuXi: the 现场维保 tile, site photos that sign the task in and out, 跳过录入 and the upload with the photos. */
public class WuXiSiteTest extends ClientTestBase {

	/** Luban has replaced the camera's 1600 px photo with its smaller copy. */
	private void waitForCompressed(File f) {
		// Polls until the file decodes as an image no wider than 1280 px. A file that is not yet a
		// readable image decodes to null, so the width is only read from a real bitmap.
		waitFor(() -> BitmapFactory.decodeFile(f.getPath()) != null && BitmapFactory.decodeFile(f.getPath()).getWidth() <= 1280);
	}

	@Test
	public void sitePhotosSignInAndOutThenSkippedReportUploadsThePhotos() {
		ConsoleActivity console = startAs("WuXi");
		Intent list = tile(console, "现场维保");
		assertEquals("dqd", list.getStringExtra("type"));
		TaskListActivity tasks = launch(list);
		tapRow(tasks.findViewById(R.id.mListView), 0);
		Intent detailIntent = nextStarted();
		assertEquals(TaskDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		// This serial number keys the local task record and names the photo files.
		String seisn = detailIntent.getStringExtra("ywlsh");
		ActivityController<TaskDetailActivity> detail = start(detailIntent);

		detail.get().findViewById(R.id.xczp).performClick();
		XCWBActivity xcwb = launch(nextStarted());
		File[] photos = new File[4];
		int[] pics = { R.id.pic1, R.id.pic2, R.id.pic3, R.id.pic4 };
		// Each tap on picN starts the camera, and takePhoto answers it. The loop waits for
		// compression before the next photo.
		for (int i = 0; i < 4; i++) {
			xcwb.findViewById(pics[i]).performClick();
			photos[i] = takePhoto(xcwb);
			waitForCompressed(photos[i]);
			// Sign-in happens on the first photo, not when OK is pressed.
			if (i == 0) assertEquals("the first photo signs in", "1", task(seisn).getSIGNSTATE());
		}
		// Files are named serial_picN.jpg, and the report's FILES list below expects exactly these
		// names.
		assertEquals(seisn + "_pic4.jpg", photos[3].getName());
		xcwb.findViewById(R.id.ok).performClick();
		// With all four photos taken, OK sets both the local and the remote sign state to "4".
		assertEquals("4", task(seisn).getSIGNSTATE());
		assertEquals("4", task(seisn).getREMOTESIGNSTATE());
		press(dialog(), "下一步");
		assertTrue(xcwb.isFinishing());

		// Cycles the detail screen through pause and resume, as when the photo screen finishes on
		// top of it.
		detail.pause().resume();
		detail.get().findViewById(R.id.tglr).performClick();
		// 跳过录入 is confirmed: the detail finishes with RESULT_OK and the task's upload state
		// becomes "1".
		press(dialog(), "确定");
		assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());
		assertEquals("1", task(seisn).getUPLOADLSTATE());

		SignListActivity upload = launch(tile(console, "任务上报"));
		ListView rows = upload.findViewById(R.id.mListView);
		// Only this task is waiting for upload.
		assertEquals(1, rows.getAdapter().getCount());
		tapRow(rows, 0);
		// Confirm the upload, pick the first person in the list, then confirm again.
		press(dialog(), "确定");
		ListView people = dialog().findViewById(R.id.mListView);
		tapRow(people, 0);
		press(dialog(), "确定");
		// The upload runs in the background, so the test waits for the server to store a report.
		waitFor(() -> server.data().getJSONArray("reports") != null && !server.data().getJSONArray("reports").isEmpty());
		JSONObject report = server.data().getJSONArray("reports").getJSONObject(0);
		assertEquals(seisn, report.getString("YWLSH"));
		// The exact JSON text is compared, so the pic1 to pic4 order and the names both matter.
		assertEquals("[\"" + seisn + "_pic1.jpg\",\"" + seisn + "_pic2.jpg\",\"" + seisn + "_pic3.jpg\",\"" + seisn
				+ "_pic4.jpg\"]", report.getJSONArray("FILES").toJSONString());
		// After the upload the local task is deleted, and its photos with it.
		waitFor(() -> task(seisn) == null);
		assertFalse("the photos are removed after the upload", photos[0].exists());
	}

	@Test
	public void photosAreNeededInFullAndOnlyOneElevatorIsWorkedAtATime() {
		ConsoleActivity console = startAs("WuXi");
		String seisn = "0000010000001";
		ActivityController<TaskDetailActivity> detail = openTask(console, "现场维保", seisn);
		detail.get().findViewById(R.id.xczp).performClick();
		XCWBActivity xcwb = launch(nextStarted());
		xcwb.findViewById(R.id.pic1).performClick();
		// The camera intent is answered with RESULT_CANCELED and no data.
		Intent camera = shadowOf(xcwb).getNextStartedActivityForResult().intent;
		shadowOf(xcwb).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull("a cancelled photo does not sign in", task(seisn).getSIGNSTATE());
		xcwb.findViewById(R.id.pic1).performClick();
		File photo = takePhoto(xcwb);
		waitForCompressed(photo);
		assertEquals("1", task(seisn).getSIGNSTATE());
		// With only pic1 taken, OK shows a dialog about the 轿顶 photo, and the sign state stays "1"
		// instead of "4".
		xcwb.findViewById(R.id.ok).performClick();
		assertTrue(text(dialog()).contains("轿顶照片"));
		assertEquals("1", task(seisn).getSIGNSTATE());

		// A task that is signed in but not finished is still listed under 现场维保.
		openTask(console, "现场维保", seisn); // a task signed in stays under 现场维保
		ActivityController<TaskDetailActivity> other = openTask(console, "现场维保", "0000010000002");
		other.get().findViewById(R.id.xczp).performClick();
		// A second elevator cannot start its photos while GY0001's photos are unfinished.
		assertTrue(text(dialog()).contains("电梯编号【GY0001】未完成现场拍照"));

		// The server marks the first task cancelled, and a new console is built so the client
		// syncs again. The sync removes the local task and its photo.
		server.data().getJSONArray("tasks").getJSONObject(0).put("_CANCELLED", true);
		Robolectric.buildActivity(ConsoleActivity.class, console.getIntent()).setup();
		waitFor(() -> task(seisn) == null);
		assertFalse("the cancelled task's photos are removed", photo.exists());
	}

	@Test
	public void batchUploadSendsEachTasksPhotos() {
		String[] seisns = { "0000010000001", "0000010000002" };
		for (int i = 0; i < 2; i++) { // photographed and signed out on the server's record
			// Both tasks are photographed and signed out on the server, so the client syncs them
			// as ready to upload.
			server.data().getJSONArray("tasks").getJSONObject(i).fluentPut("SIGNSTATE", "4").fluentPut("UPLOADLSTATE", "1");
		}
		ConsoleActivity console = startAs("WuXi");
		for (String seisn : seisns) { // 跳过录入 and the four photos, as the phone keeps them
			YSJL ysjl = new YSJL();
			ysjl.setYWLSH(seisn);
			// An empty BGNR is what 跳过录入 leaves. Each task then gets four small 32×24 jpegs at the
			// names the upload sends.
			ysjl.setBGNR("");
			save(ysjl);
			for (int n = 1; n <= 4; n++) jpeg(new File(AbFileUtil.getImageDownloadDir(app), seisn + "_pic" + n + ".jpg"), 32, 24);
		}
		SignListActivity upload = launch(tile(console, "任务上报"));
		ListView rows = upload.findViewById(R.id.mListView);
		// Long press, the title bar's text button, then commit. The wait below needs both rows to
		// be sent.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		upload.getTitleBar().findViewById(R.id.textBtn).performClick();
		upload.findViewById(R.id.commit).performClick();
		tapRow((ListView) dialog().findViewById(R.id.mListView), 0);
		press(dialog(), "确定");
		waitFor(() -> server.data().getJSONArray("reports") != null && server.data().getJSONArray("reports").size() == 2);
		for (int i = 0; i < 2; i++) {
			JSONObject report = server.data().getJSONArray("reports").getJSONObject(i);
			// Reports are expected in the same order as the server's tasks.
			assertEquals(seisns[i], report.getString("YWLSH"));
			assertEquals(4, report.getJSONArray("FILES").size());
		}
	}

	@Test
	public void detailRefreshesFromTheServerAndOpensTheReportWithItsTemplate() {
		// The second task counts as photographed, so it appears under 报告录入.
		server.data().getJSONArray("tasks").getJSONObject(1).put("SIGNSTATE", "4"); // photographed already
		ConsoleActivity console = startAs("WuXi");
		// This is changed after startAs, so only the refresh button can bring the new MAINDATE in.
		server.data().getJSONArray("tasks").getJSONObject(0).put("MAINDATE", "2026-12-11");
		TaskListActivity list = launch(tile(console, "现场维保"));
		tapRow(list.findViewById(R.id.mListView), 0);
		Intent open = nextStarted();
		TaskDetailActivity detail = launch(open);
		detail.getBottomBar().findViewById(R.id.rwsx).performClick();
		waitFor(() -> detail.isFinishing());
		assertEquals("2026-12-11", task("0000010000001").getMAINDATE());
		// The detail's result goes back to the list, which then opens the same task again.
		result(list, open, detail);
		assertEquals("the list opens the refreshed task again", "0000010000001", nextStarted().getStringExtra("ywlsh"));

		ActivityController<TaskDetailActivity> done = openTask(console, "报告录入", "0000010000002");
		done.get().findViewById(R.id.lr).performClick();
		// Opening the report waits for a success alert before 确定 can be pressed.
		waitFor(() -> dialog() instanceof SweetAlertDialog && ((SweetAlertDialog) dialog()).getAlerType() == SweetAlertDialog.SUCCESS_TYPE);
		press(dialog(), "确定");
		Intent edit = nextStarted();
		assertEquals(YSJLEditActivity.class.getName(), edit.getComponent().getClassName());
		// The edit screen is told the report code and a template list with three comma-separated
		// entries.
		assertEquals("DTWB01", edit.getStringExtra("bgdm"));
		assertEquals(3, edit.getStringExtra("mbx").split(",").length);
	}
}
