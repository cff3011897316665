/*
 * Tests 报告录入 from the task detail screen: template download, the report page and the hand
 * signature. Most tests log in until five tasks are synced, mark a task signed out, open its
 * detail and tap 录入. TemplateManager then downloads any missing or outdated template from the stub
 * server into the template directory and updates gmp_Template before YSJLEditActivity opens. The
 * page is a TemplatePage that holds field values and required ids and is advanced with run. Saved
 * results are read back from gmp_YSJLTask, gmp_YSJL and gmp_SceneSign, and served gives the stub
 * file each download must reproduce byte for byte.
 */
package com.midetix.gmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Spinner;

import com.ab.util.AbFileUtil;
import com.midetix.gmp.entity.Template;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.signature.SignatureActivity;
import com.midetix.gmp.main.ysjl.TaskDetailActivity;
import com.midetix.gmp.main.ysjl.TemplateManager;
import com.midetix.gmp.main.ysjl.YSJLEditActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 报告录入 from task detail: the template download, the report page (driven as its script would), the hand signature. */
public class ReportEntryTest extends ReportJobBase {

	@Test
	public void templateDownload() throws Exception {
		// The last argument waits until five tasks are synced.
		ConsoleActivity console = console("wb001", "123456", 5);
		// Marks task 3 signed out, so 录入 leads into the report.
		signedOut("0000010000003", true);
		detail(console, "0000010000003").findViewById(R.id.lr).performClick();
		// The download runs off the main thread; the finish dialog shows 完成 once every template is
		// in.
		waitFor(() -> dialog().isShowing() && findText(dialog().getWindow().getDecorView(), "完成") != null);
		// The finish dialog sits on top of the download list, so the list is the dialog shown just
		// before it.
		Dialog list = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		assertNotNull(findText(list.getWindow().getDecorView(), "电梯半月维护保养记录"));
		assertNotNull(findText(list.getWindow().getDecorView(), "100%"));
		// Confirming opens the editor, with mbx listing the template's items.
		click("确定");
		Intent edit = nextStarted();
		assertEquals(YSJLEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("BY01,BY03,BY07", edit.getStringExtra("mbx"));
		// The stored file must equal the served stub, and LOCALVERSION becomes "1".
		assertArrayEquals(served("DTWB02"), Files.readAllBytes(template("DTWB02").toPath()));
		assertEquals("1", value("select LOCALVERSION from gmp_Template where TEMPLATECODE='DTWB02'"));
	}

	/** One manager downloads again after its first download finished: the new file goes, and 完成 shows again. */
	@Test
	public void secondDownloadOnOneManager() throws Exception {
		// The same manager serves both downloads; the second must still reach 完成 and write its
		// file.
		TemplateManager manager = new TemplateManager(console("wb001", "123456", 5));
		manager.downloadTemplate(row(Template.class, "DTWB01"));
		waitFor(() -> findText(dialog().getWindow().getDecorView(), "完成") != null);
		click("确定");
		manager.downloadTemplate(row(Template.class, "DTWB02"));
		// isShowing makes this a new 完成 dialog, not the one already confirmed.
		waitFor(() -> dialog().isShowing() && findText(dialog().getWindow().getDecorView(), "完成") != null);
		assertArrayEquals(served("DTWB02"), Files.readAllBytes(template("DTWB02").toPath()));
	}

	/** Cancelling the download list stops the templates still queued. */
	@Test
	public void cancelStopsQueuedDownloads() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		CountDownLatch busy = new CountDownLatch(1), drained = new CountDownLatch(1);
		// Occupies the serial executor, so both downloads queue behind it instead of starting.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
		try {
			new TemplateManager(console).downloadTemplate(Arrays.asList(row(Template.class, "DTWB01"), row(Template.class, "DTWB02")));
			// The cancel arrives while both downloads are still queued.
			dialog().cancel();
			waitFor(() -> true);
		} finally {
			// Released in finally, so the shared executor is freed even if a step above fails;
			// otherwise later work on it would stall.
			busy.countDown();
		}
		// The serial executor runs in order, so this marker runs only after the queued downloads
		// were dealt with; 15 s bounds the wait.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		assertTrue(drained.await(15, TimeUnit.SECONDS));
		assertFalse(template("DTWB01").exists());
		assertFalse(template("DTWB02").exists());
	}

	/** A template file not ending with </html> counts as missing; an outdated one is offered for update; 模板刷新 always downloads. */
	@Test
	public void templateRules() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut("0000010000001", true);
		TaskDetailActivity detail = detail(console, "0000010000001");
		// The first entry downloads DTWB01, so a complete, current copy exists.
		enter(detail, R.id.lr);
		File f = template("DTWB01");
		byte[] served = served("DTWB01");

		// Dropping the last 12 bytes leaves a file without its closing </html>, which counts as
		// missing and is downloaded again on entry.
		Files.write(f.toPath(), Arrays.copyOf(served, served.length - 12));
		enter(detail, R.id.lr);
		assertArrayEquals(served, Files.readAllBytes(f.toPath()));

		// Remembers the dialog count, because a complete, current template must open without any
		// new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		enter(detail, R.id.lr);
		assertEquals("a complete current template opens at once", dialogs, ShadowDialog.getShownDialogs().size());

		byte[] old = "<html><body>旧模板</body>\n</html>\n".getBytes(StandardCharsets.UTF_8);
		Files.write(f.toPath(), old);
		// LOCALVERSION "0" marks the stored copy as outdated, so 录入 asks before updating.
		setTemplateVersion("0");
		detail.findViewById(R.id.lr).performClick();
		// 以后再说 opens the editor with the old file; its intent is taken off the queue so later
		// reads see the next one.
		click("以后再说");
		nextStarted();
		assertArrayEquals(old, Files.readAllBytes(f.toPath()));
		detail.findViewById(R.id.lr).performClick();
		click("立即更新");
		// 立即更新 downloads first and then opens the editor.
		editorAfterDownload();
		assertArrayEquals(served, Files.readAllBytes(f.toPath()));
		assertEquals("1", value("select LOCALVERSION from gmp_Template where TEMPLATECODE='DTWB01'"));

		Files.write(f.toPath(), old);
		// 模板刷新 (mbsx) rewrites even a complete file.
		enter(detail, R.id.mbsx);
		assertArrayEquals(served, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void reportEntry() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut("0000010000001", true);
		YSJLEditActivity edit = openReport(console, "0000010000001");
		assertEquals("1", value("select LOCALVERSION from gmp_Template where TEMPLATECODE='DTWB01'"));
		TemplatePage page = page(edit, "DTWB01");

		Spinner pages = edit.findViewById(R.id.spinnerPages);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals("保养项目", pages.getAdapter().getItem(1));
		// The unit and the staff name come filled in from the task and the user.
		assertEquals("贵阳市云岩区阳光花园物业服务中心", page.values.get("SYDW_MC"));
		assertEquals("张明", page.values.get("WBRY"));
		// must holds the ids that have to be answered.
		assertEquals(List.of("RC01", "RC02", "RC03"), page.must);

		// Option 0 of RC01 is 合格.
		pick(page, "RC01", 0);
		assertEquals("合格", page.values.get("RC01"));

		page.tap("WBRQ");
		DatePickerDialog date = (DatePickerDialog) dialog();
		// DatePicker months count from 0, so month 11 appears as the twelfth month in the page's
		// date text.
		date.updateDate(2026, 11, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// run lets the page handle what the dialog passed back before the value is read.
		page.run();
		assertEquals("2026年12月20日", page.values.get("WBRQ"));

		edit.findViewById(R.id.save).performClick();
		page.run();
		// Saving sets RECORDSTATE "1" and writes BGNR, where each field is stored as id=value
		// after a й; the unanswered RC02 is stored empty.
		assertEquals("1", value("select RECORDSTATE from gmp_YSJLTask where SEISN='0000010000001'"));
		String bgnr = value("select BGNR from gmp_YSJL where YWLSH='0000010000001'");
		assertTrue(bgnr, bgnr.contains("йRC01=合格йRC02=й") && bgnr.contains("йWBRQ=2026年12月20日"));
	}

	@Test
	public void handSignature() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut("0000010000001", true);
		YSJLEditActivity edit = openReport(console, "0000010000001");
		TemplatePage page = page(edit, "DTWB01");

		page.tap("WBQM");
		Intent toSign = nextStarted();
		SignatureActivity sign = launch(toSign);
		// One stroke across the pad, so the signature is not blank.
		stroke(sign.findViewById(R.id.handwritingview), 20, 40, 200, 120);
		sign.findViewById(R.id.save).performClick();

		File jpg = new File(AbFileUtil.getTemplateDownloadDir(app), "image/WBQM_0000010000001.jpg");
		byte[] jpeg = Files.readAllBytes(jpg.toPath());
		// JPEG files start with the bytes FF D8.
		assertTrue("a JPEG", jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		assertEquals(jpg.getPath(), value("select PATH from gmp_SceneSign where YWLSH='0000010000001' and COLUMN='WBQM'"));
		// The path is recorded per report and column, and QMSTATE becomes "1".
		assertEquals("1", value("select QMSTATE from gmp_YSJLTask where SEISN='0000010000001'"));
		assertTrue(sign.isFinishing());
		// Hands the signature result back to the editor as the platform would.
		shadowOf(edit).receiveResult(toSign, Activity.RESULT_OK, shadowOf(sign).getResultIntent());
		page.run();
		// The page field gets the file name without directory or extension.
		assertEquals("WBQM_0000010000001", page.values.get("WBQM"));
	}

	/** Back offers to save; a saved report opens again from 录入 with its saved values and required fields. */
	@Test
	public void savedReportReopens() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut("0000010000001", true);
		YSJLEditActivity edit = openReport(console, "0000010000001");
		TemplatePage page = page(edit, "DTWB01");
		// Option 1 of RC02 is 不合格.
		pick(page, "RC02", 1);
		page.set("RC05", "曳引轮有油污");
		edit.onBackPressed();
		// Back asks whether to save; 确定 saves and closes the editor.
		click("确定");
		page.run();
		assertTrue(edit.isFinishing());

		TaskDetailActivity detail = detail(console, "0000010000001");
		detail.findViewById(R.id.lr).performClick();
		Intent again = nextStarted();
		// Reopening passes no bgdm, so the page loads from the saved report.
		assertNull(again.getStringExtra("bgdm"));
		TemplatePage saved = page(launch(again), "DTWB01");
		assertEquals("不合格", saved.values.get("RC02"));
		assertEquals("曳引轮有油污", saved.values.get("RC05"));
		assertEquals(List.of("RC01", "RC02", "RC03"), saved.must);
	}

	/** 下一步 needs the WBQM signature: none, or its file gone, sends the user to sign; signed, it marks the task for upload. */
	@Test
	public void commitNeedsSignature() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut("0000010000001", true);
		YSJLEditActivity edit = openReport(console, "0000010000001");
		TemplatePage page = page(edit, "DTWB01");
		for (String id : new String[] { "RC01", "RC02", "RC03" }) pick(page, id, 0);

		// 下一步 with no signature row shows a dialog that sends the user to sign the WBQM column.
		edit.findViewById(R.id.next).performClick();
		page.run();
		assertNotNull(findText(dialog().getWindow().getDecorView(), "尚未签名,无法提交到下一步"));
		click("确定");
		Intent toSign = nextStarted();
		assertEquals("WBQM", toSign.getStringExtra("column"));
		sign(edit, toSign);

		// The row stays but its file is gone; this gives a different prompt and still blocks the
		// commit.
		new File(value("select PATH from gmp_SceneSign where YWLSH='0000010000001'")).delete();
		edit.findViewById(R.id.next).performClick();
		page.run();
		assertNotNull(findText(dialog().getWindow().getDecorView(), "请先签名后再提交"));
		click("确定");
		assertNull(value("select UPLOADLSTATE from gmp_YSJLTask where SEISN='0000010000001'"));
		sign(edit, nextStarted());

		edit.findViewById(R.id.next).performClick();
		page.run();
		click("确定");
		// With the signature in place, the commit sets UPLOADLSTATE "1", keeps RECORDSTATE and
		// closes with RESULT_OK.
		assertEquals("1", value("select UPLOADLSTATE from gmp_YSJLTask where SEISN='0000010000001'"));
		assertEquals("the commit keeps the saved report's state", "1", value("select RECORDSTATE from gmp_YSJLTask where SEISN='0000010000001'"));
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(value("select BGNR from gmp_YSJL where YWLSH='0000010000001'").contains("йRC03=合格"));
	}

	/** A signature screen where nothing was drawn saves nothing, also after another report was signed. */
	@Test
	public void blankSignatureIsNotSaved() throws Exception {
		ConsoleActivity console = console("wb001", "123456", 5);
		signedOut("0000010000001", true);
		signedOut("0000010000002", true);
		// Signs task 1's report, so a stored signature exists before the blank attempt on task 2.
		report(console, "0000010000001");
		TemplatePage page = page(openReport(console, "0000010000002"), "DTWB01");
		page.tap("WBQM");
		SignatureActivity blank = launch(nextStarted());
		blank.findViewById(R.id.save).performClick();
		// Saving a blank pad only warns: the screen stays open, and no row or QMSTATE is written
		// for task 2.
		assertEquals("请签名后再保存", ShadowToast.getTextOfLatestToast());
		assertFalse(blank.isFinishing());
		assertEquals(0, count("select count(*) from gmp_SceneSign where YWLSH='0000010000002'"));
		assertNull(value("select QMSTATE from gmp_YSJLTask where SEISN='0000010000002'"));
	}

	private void setTemplateVersion(String v) {
		// Writes the version straight into gmp_Template, as if an older template were installed.
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("LOCALVERSION", v);
		com.midetix.gmp.db.DBHelper.getDBHelper(app).getWritableDatabase().update("gmp_Template", cv, "TEMPLATECODE='DTWB01'", null);
	}

	static byte[] served(String code) throws Exception {
		// Stub files sit under stubs/server/files, relative to the working directory, at the path
		// the server serves them from.
		return Files.readAllBytes(Paths.get("stubs/server/files/ydpt/html/" + code + ".html"));
	}
}
