/*
 * Tests three lists of the maintenance app against the test server and the local gmp_YSJLTask
 * table: task confirmation (任务接受), group tasks (同组任务) and signed-out tasks not yet backed up
 * (已刷卡未备份). Each test logs in through console, opens a tile and drives the list and its detail or
 * dialog, then checks the server's qrTasks or tasks array and local rows read by SQL through value
 * and count. qrTask finds a confirmation task in the server data by APPMAINSYSID, so a test can
 * read or change its state. One test holds back the list loaders' background work to check when
 * the list view learns of new rows, and then restores normal execution.
 */
package com.midetix.gmp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ab.util.AbSharedUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.ysjl.BakListActivity;
import com.midetix.gmp.main.ysjl.QRTaskDetailActivity;
import com.midetix.gmp.main.ysjl.QRTaskListActivity;
import com.midetix.gmp.main.ysjl.TZTaskListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 任务接受 (confirming the tasks the centre assigned), 同组任务 and 已刷卡未备份. */
public class TaskConfirmTest extends ReportJobBase {

	@Test
	public void confirmTaskWithChosenType() {
		ConsoleActivity console = console("wb001", "123456", 5);
		QRTaskListActivity list = launch(tile(console, "任务接受"));
		// The server holds two confirmation tasks, so both fit on the first page.
		waitFor(() -> text(list, R.id.loadCount).equals("2"));
		tapRow(list, 0);
		QRTaskDetailActivity detail = launch(nextStarted());
		assertEquals("贵阳观山湖万科物业管理有限公司", text(detail, R.id.sydw_mc));
		Spinner type = detail.findViewById(R.id.rwlx);
		assertEquals(0, type.getSelectedItemPosition());
		// Position 0 is the default; position 2 is the type the confirmation dialog then quotes.
		type.setSelection(2);
		waitFor(() -> true);

		detail.findViewById(R.id.tg).performClick();
		assertNotNull(findText(dialog().getWindow().getDecorView(), "是否确认任务类型为[季度维保]?"));
		click("已确认");
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "成功") != null);
		// Confirming marks the server task as passed and creates two local tasks, one each for
		// E0011 and E0012, with the chosen type's APPTYPE and BGDM.
		assertEquals("已通过", qrTask("QR0001").getString("STATE"));
		assertEquals("03", value("select APPTYPE from gmp_YSJLTask where EQUDATASYSID='E0011' and PERSONUNICODE='wb001'"));
		assertEquals("DTWB02", value("select BGDM from gmp_YSJLTask where EQUDATASYSID='E0012' and PERSONUNICODE='wb001'"));
		click("确定");
		// The final 确定 closes the detail.
		assertTrue(detail.isFinishing());
	}

	/** Paging appends the next page; the filter narrows the search; 不通过 returns the task. */
	@Test
	public void confirmationSearchAndRefusal() {
		JSONArray qr = server.data().getJSONArray("qrTasks");
		for (int i = 0; i < 10; i++) {
			// Each copy of the second task gets a new id and a unit name without the search text,
			// so only the original row matches the filter later.
			JSONObject more = (JSONObject) qr.getJSONObject(1).clone();
			more.put("APPMAINSYSID", "QR9" + i);
			more.put("USEORGNAME", "贵阳测试物业" + i);
			qr.add(more);
		}
		ConsoleActivity console = console("wb001", "123456", 5);
		QRTaskListActivity list = launch(tile(console, "任务接受"));
		waitFor(() -> text(list, R.id.loadCount).equals("10"));
		// Twelve tasks in all, ten on the first page; the footer load brings the last two.
		assertEquals("12", text(list, R.id.allCount));
		((AbPullToRefreshView.OnFooterLoadListener) list).onFooterLoad(list.findViewById(R.id.mPullView));
		waitFor(() -> text(list, R.id.loadCount).equals("12"));

		((EditText) list.findViewById(R.id.sydw_mc)).setText("阳光");
		list.findViewById(R.id.search).performClick();
		// Both counts must drop to 1, so the search replaced the loaded rows instead of adding to
		// them.
		waitFor(() -> text(list, R.id.allCount).equals("1") && text(list, R.id.loadCount).equals("1"));
		tapRow(list, 0);
		QRTaskDetailActivity detail = launch(nextStarted());
		detail.findViewById(R.id.btg).performClick();
		click("确定");
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "已退回该任务") != null);
		// The only match is QR0002; refusing it marks it as not passed on the server.
		assertEquals("未通过", qrTask("QR0002").getString("STATE"));
		// A refused task creates no local task for its equipment.
		assertEquals(0, count("select count(*) from gmp_YSJLTask where EQUDATASYSID='E0013'"));
	}

	/** Paged search of the group's open tasks (filtered by registration code); a tap shows its details. */
	@Test
	public void groupTasks() {
		ConsoleActivity console = console("wb001", "123456", 5);
		TZTaskListActivity list = launch(tile(console, "同组任务"));
		// The group has six open tasks, all on one page.
		waitFor(() -> text(list, R.id.loadCount).equals("6"));
		assertEquals("6", text(list, R.id.allCount));
		((EditText) list.findViewById(R.id.sbzcdm)).setText("31105201152018000006");
		list.findViewById(R.id.search).performClick();
		// Filtering by one registration code leaves a single task.
		waitFor(() -> text(list, R.id.allCount).equals("1") && text(list, R.id.loadCount).equals("1"));
		tapRow(list, 0);
		assertNotNull(findText(dialog().getWindow().getDecorView(), "李华"));
		assertNotNull(findText(dialog().getWindow().getDecorView(), "31105201152018000006"));
	}

	/**
	 * Both lists add a page on the main thread, telling the list view; a detail request that fails
	 * closes its loading dialog and says why; a refresh answered by a web page leaves the lists empty.
	 */
	@Test
	public void listsStayInStepAndFailuresLeaveNothingBlocked() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		List<Runnable> background = new ArrayList<>();
		// Page loads queue their background step here instead of running it, so the test decides
		// when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		List<Activity> lists = new ArrayList<>();
		String[] titles = { "任务接受", "同组任务" }; // tiles of the console's first and second list
		for (int i = 0; i < 2; i++) {
			Activity list = launch(tile(console, titles[i]));
			ListView rows = list.findViewById(R.id.mListView);
			waitFor(() -> !background.isEmpty());
			background.remove(0).run(); // the page's background step, before its result is back on the main thread
			// The list view's own count must still match its adapter right after the background
			// step, so rows only reach the adapter through the main thread with the view told.
			assertEquals(rows.getCount(), rows.getAdapter().getCount());
			waitFor(() -> rows.getCount() > 0);
			lists.add(list);
		}
		// Normal execution is restored before the detail requests below, which would otherwise
		// wait in the queue forever.
		ShadowPausedAsyncTask.reset();

		Activity qr = lists.get(0);
		// Changing the id on the server makes the listed QR0001 unknown to it, so the detail
		// request fails by name.
		qrTask("QR0001").put("APPMAINSYSID", "QR0009"); // handled elsewhere since the list came
		tapRow(qr, 0);
		waitFor(() -> "确认任务不存在:QR0001".equals(ShadowToast.getTextOfLatestToast()));
		// Each failure must close the loading dialog, or the screen would stay blocked.
		assertFalse(dialog().isShowing());
		// With the server stopped, the request fails outright, and the dialog must still close.
		server.stop();
		tapRow(qr, 1);
		waitFor(() -> !dialog().isShowing());
		// A web page answering in place of the server gives the network error toast.
		AbSharedUtil.putString(app, "serverMis", portal());
		tapRow(qr, 1);
		waitFor(() -> "网络环境异常,请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog().isShowing());
		for (Activity list : lists) refreshedToNoRows(list);
	}

	/** Signed-out tasks the server has not confirmed: a tap sends the swipe (REMOTESIGNSTATE 4); a failed send keeps it listed. */
	@Test
	public void swipesNotYetSent() {
		ConsoleActivity console = console("wb001", "123456", 5);
		// Three tasks are signed out, and the list counts 2, leaving out the one signed out with
		// true.
		signedOut("0000010000001", false);
		signedOut("0000010000002", true);
		signedOut("0000010000003", false);
		BakListActivity list = launch(tile(console, "已刷卡未备份"));
		assertEquals("2", text(list, R.id.allCount));

		tapRow(list, 0);
		click("确定");
		waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful send sets REMOTESIGNSTATE 4 locally and on the server's task, along with
		// the sign-out time, and the row leaves the list.
		assertEquals("4", value("select REMOTESIGNSTATE from gmp_YSJLTask where SEISN='0000010000001'"));
		JSONObject t = server.data().getJSONArray("tasks").getJSONObject(0);
		assertEquals("4", t.getString("REMOTESIGNSTATE"));
		assertEquals("2026-12-10 09:40:00", t.getString("LSIGNOUTTIME"));
		assertEquals("1", text(list, R.id.allCount));

		// With the server stopped, the send fails and the row stays, its REMOTESIGNSTATE left
		// null.
		server.stop();
		tapRow(list, 0);
		click("确定");
		waitFor(() -> "同步失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(list, R.id.allCount));
		assertNull(value("select REMOTESIGNSTATE from gmp_YSJLTask where SEISN='0000010000003'"));
	}

	private JSONObject qrTask(String id) {
		// A linear search by APPMAINSYSID; the first match is returned, and a missing id fails the
		// test with that id as the message.
		JSONArray qr = server.data().getJSONArray("qrTasks");
		for (int i = 0; i < qr.size(); i++)
			if (id.equals(qr.getJSONObject(i).getString("APPMAINSYSID"))) return qr.getJSONObject(i);
		throw new AssertionError(id);
	}
}
