/*
 * Sets up each Robolectric test with a fresh GmpServer on the loopback address and points both of
 * the app's server preferences at it. After the test it drains background work and stops the
 * server. The other members are helpers for the scenario tests: waiting on the main looper while
 * background threads run, catching the next started activity, and starting activities from
 * intents. Others read rows from the server's data and the phone's database, tap list rows,
 * console tiles, dialog texts and buttons, hold an NFC tag to the phone, and log in. startServer
 * sets server and app, which stay valid for the whole test.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.util.AbSharedUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.main.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GmpServer;

/** Starts the server stand-in on 127.0.0.1 and points the app at it; helpers to drive the app as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected GmpServer server;
	protected Application app;
	/**
	 * Created only when a test calls portal(), and stopped after the test if it was set.
	 */
	private HttpServer portal;

	@Before
	public void startServer() throws Exception {
		// Reports external storage as mounted, for app code that checks this before using storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base() reads back the real port.
		server = GmpServer.start("127.0.0.1", 0, "stubs/server/data.json");
		app = RuntimeEnvironment.getApplication();
		AbSharedUtil.putString(app, "serverMis", base());
		AbSharedUtil.putString(app, "serverScdeap", base());
		// Stores this build's version code as LAST_VERSION before any activity starts.
		AbSharedUtil.putInt(app, "LAST_VERSION", BuildConfig.VERSION_CODE);
	}

	/** AsyncTasks still at work (the console's one-second update check) deliver in their own test, not the next. */
	@After
	public void stopServer() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so when this task counts down, every AsyncTask
		// queued before it has finished its background work; the wait is capped at 5 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		// Idling afterwards delivers those tasks' results posted to the main looper within this
		// test.
		shadowOf(Looper.getMainLooper()).idle();
		if (server != null) server.stop();
		if (portal != null) portal.stop(0);
	}

	/** A network's login page (as on a hotel's Wi-Fi): its address answers every request with a web page. */
	protected String portal() throws IOException {
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so any request the app sends gets this page.
		portal.createContext("/", ex -> {
			byte[] page = "<html><body>请先登录</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
			// The length is the UTF-8 byte count, not the character count, because each Chinese
			// character takes three bytes.
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		return "http://127.0.0.1:" + portal.getAddress().getPort();
	}

	/**
	 * Refreshes the list by its 查询 button: the view is told at once that its rows are gone, and once the pull-to-refresh
	 * view is at rest again (its header reads 下拉刷新) the list shows no rows.
	 */
	protected void refreshedToNoRows(Activity list) {
		ListView rows = list.findViewById(R.id.mListView);
		list.findViewById(R.id.search).performClick();
		// Right after the click, the ListView's count must already equal its adapter's, which
		// shows the adapter has announced its change.
		assertEquals(rows.getAdapter().getCount(), rows.getCount());
		// The first child of the pull view is its header, whose text is read here.
		waitFor(() -> "下拉刷新".contentEquals(((TextView) ((ViewGroup) list.findViewById(R.id.mPullView)).getChildAt(0)).getText()));
		assertEquals(0, rows.getCount());
	}

	protected String base() {
		return "http://127.0.0.1:" + server.port();
	}

	/** Runs the main looper (and its delayed posts) until cond holds, while background threads work. */
	protected void waitFor(BooleanSupplier cond) {
		// The timeout is 15 s of real time; each round advances the looper by 100 ms of virtual
		// time and then sleeps 20 ms so background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// A last idle runs whatever became due when the condition turned true; if the condition
		// was already true, this idle is all that happens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity started from the application, waiting for it. */
	protected Intent nextStarted() {
		final Intent[] got = new Intent[1];
		waitFor(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null
				&& !"android.content.pm.action.REQUEST_PERMISSIONS".equals(got[0].getAction()));
		return got[0];
	}

	/** Starts the activity an intent names, as the phone would. */
	protected <T extends Activity> T launch(Intent intent) {
		return this.<T>start(intent).get();
	}

	/** Starts the activity an intent names and keeps its controller (for new intents, pause/resume). */
	protected <T extends Activity> ActivityController<T> start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() creates, starts and resumes the activity and makes it visible.
			return Robolectric.buildActivity(c, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's row of a task (live data of the stand-in). */
	protected JSONObject serverTask(String seisn) {
		// Scans the server data's tasks array for a matching SEISN; if none matches, the test
		// fails.
		for (Object o : server.data().getJSONArray("tasks")) {
			if (seisn.equals(((JSONObject) o).getString("SEISN"))) return (JSONObject) o;
		}
		throw new AssertionError("no task " + seisn);
	}

	protected JSONArray serverList(String name) {
		JSONArray a = server.data().getJSONArray(name);
		// A missing list comes back as a new empty array, so callers can loop or count without a
		// null check.
		return a == null ? new JSONArray() : a;
	}

	/** The task row as stored on the phone. */
	protected YSJLTask task(String seisn) {
		return row(YSJLTask.class, seisn);
	}

	/** A row of the phone's database, by id. */
	protected <T> T row(Class<T> type, String id) {
		CommonDao<T> dao = new CommonDao<>(DBHelper.getDBHelper(app), type);
		// The DAO must open a database before querying; the database is closed in finally even
		// when queryOne throws.
		dao.startReadableDatabase();
		try {
			return dao.queryOne(id);
		} finally {
			dao.closeDatabase();
		}
	}

	/** Writes a row to the phone's database, as the app's DAO does. */
	@SuppressWarnings("unchecked")
	protected <T> void save(T row) {
		CommonDao<T> dao = new CommonDao<>(DBHelper.getDBHelper(app), (Class<T>) row.getClass());
		dao.startWritableDatabase(false);
		dao.update(row);
		dao.closeDatabase();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the console tile with this title (first or second list). */
	protected Intent tile(Activity console, String title) {
		// The first list is searched first, and rb1 is pressed before the second list is searched.
		for (int id : new int[] { R.id.mListView, R.id.mListView2 }) {
			AdapterView<?> list = console.findViewById(id);
			if (id == R.id.mListView2) console.findViewById(R.id.rb1).performClick();
			ListAdapter a = (ListAdapter) list.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				// Each row is built fresh from the adapter to read its itemsTitle text, and that
				// same view is passed to the click.
				View row = a.getView(i, null, (ViewGroup) list);
				if (title.equals(((TextView) row.findViewById(R.id.itemsTitle)).getText().toString())) {
					list.performItemClick(row, i, i);
					return nextStarted();
				}
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** Taps row i of a list view (as the user, with the row the adapter shows). */
	protected static void tapRow(AdapterView<?> list, int i) {
		// The position also serves as the row id.
		list.performItemClick(((ListAdapter) list.getAdapter()).getView(i, null, (ViewGroup) list), i, i);
	}

	/** Taps the row of this task in a task list; returns the intent it starts. */
	protected Intent tapTask(Activity list, String seisn) {
		AdapterView<?> lv = list.findViewById(R.id.mListView);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Every adapter item is cast to YSJLTask, so the list must hold only tasks.
			if (seisn.equals(((YSJLTask) lv.getAdapter().getItem(i)).getSEISN())) {
				tapRow(lv, i);
				return nextStarted();
			}
		}
		throw new AssertionError("task not listed " + seisn);
	}

	/** Holds a tag (UID, and an NDEF text record as payload) to the phone while the reader is in front. */
	protected void scan(ActivityController<?> reader, String uid, String payload) {
		byte[] id = new byte[uid.length() / 2];
		// Two hex digits make one byte: "04A1" gives 0x04 and 0xA1, and an odd last digit is
		// dropped.
		for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
		NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("en", payload));
		Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0 });
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, msg);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 2);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, 2);
		// Technologies and their extras bundles are paired by position: NFC_A with nfcA, and NDEF
		// with ndef.
		Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.NFC_A, TagTechnology.NDEF }, new Bundle[] { nfcA, ndef }, 1);
		// foreground dispatch: the phone fills the reader's pending intent with the tag
		Intent sent = new Intent(shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent()).getSavedIntent())
				.setAction(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { msg });
		// The intent reaches onNewIntent through the controller; the reader must have enabled
		// foreground dispatch, or the adapter holds no pending intent to copy.
		reader.newIntent(sent);
		// Idles the looper so the reader's reaction to the tag has run.
		waitFor(() -> true);
	}

	/** The dialog shown last. */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails the test with this message when no dialog has been shown.
		assertNotNull("a dialog is shown", d);
		return d;
	}

	/** All texts the dialog shows, one a line. */
	protected static String text(Dialog d) {
		StringBuilder sb = new StringBuilder();
		texts(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden view hides its whole subtree, so none of its texts are listed.
		if (v.getVisibility() != View.VISIBLE) return;
		// Buttons are TextViews, so their labels are listed too.
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Taps the visible view showing this text. */
	protected void tap(Dialog dialog, String text) {
		View v = findText(dialog.getWindow().getDecorView(), text);
		// The failure message includes all visible dialog text to show what was there instead.
		if (v == null) throw new AssertionError("no " + text + " in " + text(dialog));
		v.performClick();
	}

	/** The visible text view showing this text, or null. */
	protected static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		// The whole text must match exactly; buttons can match too, since they are TextViews.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = findText(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** Presses the dialog's visible button with this text. */
	protected void press(Dialog d, String label) {
		Button b = button(d.getWindow().getDecorView(), label);
		if (b == null) throw new AssertionError("no button " + label + " in " + text(d));
		b.performClick();
		// Idles the main looper so work the click posted, such as dismissing the dialog, has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button button(View v, String label) {
		if (v.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares the label with the button's CharSequence, which may be styled
		// text rather than a String.
		if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), label);
			if (b != null) return b;
		}
		return null;
	}

	/** Logs in on the login screen and returns the intent of the console it opens. */
	protected Intent login(String account, String password) {
		// Builds a fresh LoginActivity, separate from any login screen a launcher opened.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		// Returns once the login has started its next activity, which happens only after the
		// server's answer has been handled.
		return nextStarted();
	}
}
