/*
 * Exercises the 任务上报 screen end to end. Each test signs tasks out in the local database, commits
 * reports through the editor, then selects rows in the upload list, confirms and picks a recipient
 * by name. Assertions read what the server recorded in its reports list and what remains in the
 * local task, report and signature tables and on disk. The last test sends two overlapping
 * requests through the one HttpUtil instance and checks that the replies are not crossed.
 */
package com.midetix.gmp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.ysjl.SignListActivity;
import com.midetix.gmp.util.HttpUtil;

import org.junit.Test;

import java.io.File;
import java.util.Map;

/** 任务上报: committed reports go to the server with their signature, to a recipient picked from gmp_NBRY. */
public class ReportUploadTest extends ReportJobBase {

	/**
	 * These are the SEISN values of two of the five tasks the account gets at login.
	 */
	private static final String T1 = "0000010000001", T2 = "0000010000002";

	@Test
	public void uploadOneReport() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut(T1, true);
		// T2 gets no report, and the final assertion on the list depends on that.
		signedOut(T2, true);
		report(console, T1);
		// The signature's path is read now because a successful upload deletes its gmp_SceneSign
		// row.
		File jpg = new File(value("select PATH from gmp_SceneSign where YWLSH=?", T1));

		SignListActivity list = launch(tile(console, "任务上报"));
		// Only T1 counts, since it is the one signed-out task with a committed report.
		assertEquals("1", text(list, R.id.allCount));
		tapRow(list, 0);
		click("确定");
		recipient("李华");
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "上传成功") != null);

		JSONObject rep = serverList("reports").getJSONObject(0);
		assertEquals(T1, rep.getString("YWLSH"));
		// The recipient picked by name is sent as that person's account, wb002.
		assertEquals("wb002", rep.getString("RECPERSONUNICODE"));
		assertEquals("合格", rep.getJSONObject("FIELDS").getString("RC01"));
		// The attached file is named after the signature column and the task: WBQM_ plus the SEISN
		// plus .jpg.
		assertEquals("WBQM_" + T1 + ".jpg", rep.getJSONArray("FILES").getString(0));
		// A finished upload removes the task, its report, its signature row and the image file.
		assertEquals(0, count("select count(*) from gmp_YSJLTask where SEISN=?", T1));
		assertEquals(0, count("select count(*) from gmp_YSJL where YWLSH=?", T1));
		assertEquals(0, count("select count(*) from gmp_SceneSign where YWLSH=?", T1));
		assertFalse(jpg.exists());
		assertEquals("a signed-out task without a committed report stays unlisted", "0", text(list, R.id.allCount));
	}

	/** Long press, 全选, 提交: every checked report goes up, one after another; only reports ready to send stay listed. */
	@Test
	public void uploadSeveralAtOnce() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut(T1, true);
		signedOut(T2, true);
		signedOut("0000010000004", true);
		report(console, T1);
		report(console, T2);

		SignListActivity list = launch(tile(console, "任务上报"));
		assertEquals("2", text(list, R.id.allCount));
		ListView lv = list.findViewById(R.id.mListView);
		// The long press is made by calling the list's listener directly with row 0's view. 全选
		// then checks every row before 提交.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		list.findViewById(R.id.textBtn).performClick();
		list.findViewById(R.id.commit).performClick();
		click("确定");
		// Confirming alone sends nothing, because the upload waits for the recipient.
		assertEquals("no recipient picked: nothing sent", 0, serverList("reports").size());
		recipient("张明");
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "本次上传已结束") != null);

		assertEquals(2, serverList("reports").size());
		// Reports go up in list order, so T2's is the second one the server received.
		assertEquals("WBQM_" + T2 + ".jpg", serverList("reports").getJSONObject(1).getJSONArray("FILES").getString(0));
		assertEquals(0, count("select count(*) from gmp_YSJLTask where SEISN in (?,?)", T1, T2));
		assertEquals("after the upload the list keeps its filter: no report waits", "0", text(list, R.id.allCount));
		assertEquals(0, lv.getAdapter().getCount());
	}

	/**
	 * A report whose signature file is gone sends the user to sign first; a report without its content goes back
	 * to 报告录入; an upload the server refuses, or that cannot reach it, keeps the task, report and signature.
	 */
	@Test
	public void uploadRules() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut(T1, true);
		signedOut(T2, true);
		report(console, T1);
		report(console, T2);
		File jpg = new File(value("select PATH from gmp_SceneSign where YWLSH=?", T1));
		// The delete must succeed, so the test starts from a missing signature file.
		assertTrue(jpg.delete());

		SignListActivity list = launch(tile(console, "任务上报"));
		upload(list, 0);
		assertNotNull(findText(dialog().getWindow().getDecorView(), "未找到对应签名图片文件,可能被意外删除,请重新签名"));
		click("签名");
		Intent toSign = nextStarted();
		// The signature screen is started for the failing report, with its SEISN and the WBQM
		// column as extras.
		assertEquals(T1, toSign.getStringExtra("ywlsh"));
		assertEquals("WBQM", toSign.getStringExtra("column"));
		assertEquals(0, serverList("reports").size());
		sign(list, toSign);
		assertTrue(jpg.exists());

		// The server marks T1 cancelled, so the next upload is refused with a message naming the
		// task.
		serverTask(T1).put("_CANCELLED", true);
		upload(list, 0);
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "任务已取消:" + T1) != null);
		// With the server stopped, the upload cannot connect and shows the error dialog.
		server.stop();
		upload(list, 0);
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "错误") != null && dialog().findViewById(R.id.error_frame).isShown());
		// Both failures leave the task in place with UPLOADLSTATE 1, and keep the report and the
		// image.
		assertEquals(1, count("select count(*) from gmp_YSJLTask where SEISN=? and UPLOADLSTATE='1'", T1));
		assertEquals(1, count("select count(*) from gmp_YSJL where YWLSH=?", T1));
		assertTrue(jpg.exists());

		com.midetix.gmp.db.DBHelper.getDBHelper(app).getWritableDatabase().delete("gmp_YSJL", "YWLSH=?", new String[] { T2 });
		// After T2's report row is deleted, row 1 of the list still holds T2.
		tapRow(list, 1);
		click("确定");
		recipient("张明");
		assertNotNull(findText(dialog().getWindow().getDecorView(), "该条记录内容不存在,请重新录入。"));
		click("确认");
		// The missing content clears T2's upload state, and the confirmation closes the list.
		assertEquals("", value("select UPLOADLSTATE from gmp_YSJLTask where SEISN=?", T2));
		assertTrue(list.isFinishing());
	}

	/** Two requests at once on the shared HttpUtil: each caller hears its own reply and its end (a number as parameter). */
	@Test
	public void overlappingRequestsAnswerTheirOwnCallers() {
		String url = base() + "/GMPTaskAction.do?";
		StringBuilder a = new StringBuilder(), b = new StringBuilder();
		// The first request carries the integer 1 and the second the string x, so each reply's
		// error names its own request.
		HttpUtil.getInstance(app).AbPost(url, Map.<String, Object>of("method", 1), null, heard(a));
		HttpUtil.getInstance(app).XPost(url, Map.<String, Object>of("method", "x"), null, heard(b));
		// Both logs must end with |end, which each listener writes from onFinish.
		waitFor(() -> a.toString().endsWith("|end") && b.toString().endsWith("|end"));
		assertTrue(a.toString(), a.toString().startsWith("{") && a.toString().contains("未知的方法:1"));
		assertTrue(b.toString(), b.toString().startsWith("{") && b.toString().contains("未知的方法:x"));
	}

	private static HttpUtil.OnHttpListener heard(StringBuilder log) {
		// Success appends the body, failure appends failure: and the message, and finish appends
		// |end, so one log holds a request's whole course.
		return new HttpUtil.OnHttpListener() {
			public void onSuccess(String str) { log.append(str); }
			public void onFailure(String exception) { log.append("failure:").append(exception); }
			public void onFinish() { log.append("|end"); }
		};
	}

	private void upload(SignListActivity list, int row) {
		// Every upload here goes to the same recipient after the row's confirm dialog.
		tapRow(list, row);
		click("确定");
		recipient("张明");
	}
}
