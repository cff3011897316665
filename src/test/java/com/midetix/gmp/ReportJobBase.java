/*
 * Lets the report tests act as the user. console logs in and waits for the task sync. detail and
 * openReport walk from a console tile to the editor. report fills three list fields, signs through
 * the signature screen and commits. recipient picks a person in the submit dialog. Tasks are put
 * into their signed-out state directly in the local database with setTask, and count and value
 * read that database back for the assertions. Each test gets the spinner setting before it runs
 * and loses it afterwards.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ab.util.AbFileUtil;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.NBRY;
import com.midetix.gmp.main.signature.SignatureActivity;
import com.midetix.gmp.main.ysjl.TaskDetailActivity;
import com.midetix.gmp.main.ysjl.YSJLEditActivity;
import com.midetix.gmp.main.console.ConsoleActivity;

import org.junit.After;
import org.junit.Before;

import java.io.File;

/** Drives the console and the report screens as the user does; helpers shared by the report/task job tests. */
public abstract class ReportJobBase extends AppTestBase {

	/** A spinner reports its selection with the selected row's view after layout, as on a phone. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinners() {
		// System properties last for the whole JVM, so clearing the setting keeps it from reaching
		// test classes that run later in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Logs in and opens the console; its compare sync brings the account's open tasks. */
	protected ConsoleActivity console(String account, String password, int tasks) {
		ConsoleActivity console = launch(login(account, password));
		// The condition needs exactly tasks rows for the account, so more rows keep it false just
		// as fewer do.
		waitFor(() -> count("select count(*) from gmp_YSJLTask where PERSONUNICODE=?", account) == tasks);
		return console;
	}

	/** Taps row i of a list screen's ListView. */
	protected void tapRow(Activity a, int i) {
		tapRow((ListView) a.findViewById(R.id.mListView), i);
		waitFor(() -> true);
	}

	/** Sets columns of a local task row as the earlier jobs (sign-in/out) leave it. */
	protected void setTask(String seisn, String... colValues) {
		ContentValues v = new ContentValues();
		// Arguments come in column, value pairs, so ("SIGNSTATE", "4") sets SIGNSTATE to 4. An odd
		// count throws ArrayIndexOutOfBoundsException at the last column, and a null value is
		// stored as NULL.
		for (int i = 0; i < colValues.length; i += 2) v.put(colValues[i], colValues[i + 1]);
		SQLiteDatabase db = DBHelper.getDBHelper(app).getWritableDatabase();
		// A SEISN with no local row updates nothing and raises no error.
		db.update("gmp_YSJLTask", v, "SEISN=?", new String[] { seisn });
	}

	/** A task signed in and out at the lift: remote = the server answered the sign-out. */
	protected void signedOut(String seisn, boolean remote) {
		// Without the remote answer, BSIGNOUTTIME and REMOTESIGNSTATE are written as NULL while
		// the local sign-out time stays. TOTALTIME 2400 is the forty minutes between the sign-in
		// and sign-out times, in seconds.
		setTask(seisn, "SIGNSTATE", "4", "RPTEDITUNICODE", "wb001", "RPTEDITNAME", "张明",
				"BSIGNTIME", "2026-12-10 09:00:00", "LSIGNTIME", "2026-12-10 09:00:00",
				"BSIGNOUTTIME", remote ? "2026-12-10 09:40:00" : null, "LSIGNOUTTIME", "2026-12-10 09:40:00",
				"TOTALTIME", "2400", "REMOTESIGNSTATE", remote ? "4" : null);
	}

	protected int count(String sql, String... args) {
		// A query with no row makes value return null, and parseInt then throws
		// NumberFormatException.
		return Integer.parseInt(value(sql, args));
	}

	protected String value(String sql, String... args) {
		SQLiteDatabase db = DBHelper.getDBHelper(app).getReadableDatabase();
		android.database.Cursor c = db.rawQuery(sql, args);
		// Only the first column of the first row is read, and any further rows are ignored.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** Clicks the view showing this text in the latest dialog. */
	protected void click(String text) {
		tap(dialog(), text);
		waitFor(() -> true);
	}

	/** 报告录入 tile -> the task in the list -> its task detail. */
	protected TaskDetailActivity detail(Activity console, String seisn) {
		return launch(tapTask(launch(tile(console, "报告录入")), seisn));
	}

	/** Task detail's 录入 (or 模板刷新): waits for a template download's 完成 and confirms it; opens the editor. */
	protected YSJLEditActivity enter(TaskDetailActivity detail, int button) {
		detail.findViewById(button).performClick();
		return editorAfterDownload();
	}

	protected YSJLEditActivity editorAfterDownload() {
		// The editor is started either at once or only after a template download. peek leaves the
		// started intent queued, so nextStarted can still take it below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
				|| dialog().isShowing() && findText(dialog().getWindow().getDecorView(), "完成") != null);
		// Only the download path shows the 完成 dialog, and its 确定 must be tapped before the editor
		// is started.
		if (shadowOf(app).peekNextStartedActivity() == null) click("确定");
		return launch(nextStarted());
	}

	protected YSJLEditActivity openReport(Activity console, String seisn) {
		return enter(detail(console, seisn), R.id.lr);
	}

	/** The page side of the editor's template, loaded. */
	protected TemplatePage page(YSJLEditActivity edit, String code) throws Exception {
		TemplatePage page = new TemplatePage(edit.findViewById(R.id.mWebView), template(code));
		page.loaded();
		return page;
	}

	protected File template(String code) {
		return new File(AbFileUtil.getTemplateDownloadDir(app), code + ".html");
	}

	/** Signs in the signature screen a screen started and hands the result back to it. */
	protected void sign(Activity caller, Intent toSign) {
		SignatureActivity sign = launch(toSign);
		stroke(sign.findViewById(R.id.handwritingview), 20, 40, 200, 120);
		sign.findViewById(R.id.save).performClick();
		// receiveResult matches the result to the request by its intent, so toSign must be the
		// very intent the caller started.
		shadowOf(caller).receiveResult(toSign, Activity.RESULT_OK, shadowOf(sign).getResultIntent());
	}

	/** A finger stroke on the view. */
	protected static void stroke(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// One DOWN, then five MOVEs ten milliseconds apart at i/5 of the way, then an UP sixty
		// milliseconds after the start. From (20, 40) to (200, 120), the first MOVE lands at (56,
		// 56) and the fifth on the end point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Taps a list field and picks its item i. */
	protected static void pick(TemplatePage page, String id, int i) {
		page.tap(id);
		ListView items = dialog().findViewById(R.id.mListView);
		tapRow(items, i);
		page.run();
	}

	/** A report entered, signed and committed for a signed-out task (报告录入 -> 签名 -> 下一步). */
	protected void report(Activity console, String seisn) throws Exception {
		YSJLEditActivity edit = openReport(console, seisn);
		TemplatePage page = page(edit, "DTWB01");
		// Item 0 of each list field is taken, and the upload test later expects RC01 to read 合格 on
		// the server.
		for (String id : new String[] { "RC01", "RC02", "RC03" }) pick(page, id, 0);
		page.tap("WBQM");
		// Tapping WBQM starts the signature screen, and nextStarted takes its intent.
		sign(edit, nextStarted());
		page.run();
		edit.findViewById(R.id.next).performClick();
		page.run();
		click("确定");
		// Confirming the commit dialog finishes the editor, so an editor still open means the
		// report was not committed.
		assertTrue(edit.isFinishing());
	}

	/** Picks the recipient with this name in the 选择提交人 dialog and confirms. */
	protected void recipient(String name) {
		ListView people = dialog().findViewById(R.id.mListView);
		// Every row whose NAME matches is tapped. With no match nothing is tapped, and 确定 is still
		// clicked.
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			// Adapter items are cast to NBRY, so a list holding anything else throws
			// ClassCastException.
			if (name.equals(((NBRY) people.getAdapter().getItem(i)).getNAME())) {
				tapRow(people, i);
			}
		}
		click("确定");
	}
}
