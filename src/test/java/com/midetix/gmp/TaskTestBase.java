/*
 * Shared helpers for the task tests, built on AppTestBase. They edit the fake server's rows
 * through server.data(), wait for the console's sync to copy them into the phone's database, read
 * lists and dialogs, and set up the phone's NFC, GPS and network. Server rows must be changed
 * before console() is called: it waits until the phone holds exactly the account's open rows, so
 * later changes are not synced by it.
 */
package com.midetix.gmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.nfc.ReadTag;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers for the task jobs: server rows, the phone's rows, console tiles, lists, dialogs, NFC tags, position. */
public abstract class TaskTestBase extends AppTestBase {
	/**
	 * SEISNs of the five base tasks. shown() reports them by their last two digits, 01 to 05.
	 */
	protected static final String T1 = "0000010000001", T2 = "0000010000002", T3 = "0000010000003", T4 = "0000010000004",
			T5 = "0000010000005";

	/** Adds a copy of a server task under another SEISN, with the given changes. */
	protected JSONObject addServerTask(String from, String seisn, Object... kv) {
		// The clone receives the changes, so the source row stays as it was.
		JSONObject t = (JSONObject) serverTask(from).clone();
		t.put("SEISN", seisn);
		// kv alternates key and value; for example, ("MAINDATE", "2027-02-20") sets one field. An
		// odd-length kv runs past the end of the array.
		for (int i = 0; i < kv.length; i += 2) t.put((String) kv[i], kv[i + 1]);
		server.data().getJSONArray("tasks").add(t);
		return t;
	}

	protected static String time(long msAgo) {
		// Wall-clock time msAgo milliseconds ago, formatted as yyyy-MM-dd HH:mm:ss.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis() - msAgo));
	}

	/** Logs in, opens the console and waits until its sync has brought the account's open tasks. */
	protected ConsoleActivity console(String account, String password) {
		ConsoleActivity c = launch(login(account, password));
		// Counts the account's server rows that are not flagged _CANCELLED. The sync is done when
		// the phone holds that many rows.
		int open = 0;
		for (Object o : server.data().getJSONArray("tasks")) {
			JSONObject t = (JSONObject) o;
			if (account.equals(t.getString("PERSONUNICODE")) && !t.getBooleanValue("_CANCELLED")) open++;
		}
		final int n = open;
		waitFor(() -> {
			// A new DAO is opened for each poll and closed after the count, so no database stays
			// open between polls.
			CommonDao<YSJLTask> dao = new CommonDao<>(DBHelper.getDBHelper(app), YSJLTask.class);
			dao.startReadableDatabase();
			int have = dao.queryCount(null, null);
			dao.closeDatabase();
			return have == n;
		});
		return c;
	}

	/** The SEISNs a task list shows (last two digits), in order. */
	protected String shown(Activity list) {
		ListView lv = list.findViewById(R.id.mListView);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// substring(11) drops the first eleven characters, leaving the last two digits of a
			// 13-character SEISN.
			sb.append(sb.length() > 0 ? "," : "").append(((YSJLTask) lv.getAdapter().getItem(i)).getSEISN().substring(11));
		}
		return sb.toString();
	}

	/** Taps a button of the task detail's bottom bar. */
	protected void tapBar(Activity detail, int id) {
		((com.ab.activity.AbActivity) detail).getBottomBar().findViewById(id).performClick();
		// Runs the work the tap queued before the caller checks the result.
		waitFor(() -> true);
	}

	/** Opens the tag reader the detail started, on a phone whose NFC is on. */
	protected ActivityController<ReadTag> reader() {
		ShadowChoreographer.setPaused(true); // its waves animate for ever: frames only as time passes
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		// NFC must be set up before this line, because the reader is created here from the intent
		// the detail's tap queued.
		return start(nextStarted());
	}

	/** The tag payload of a lift with this registration code. */
	protected static String payload(String resid, String sbzcdm) {
		// For example, payload(UID1, CODE1) gives
		// RESID:04A1B2C3D4E5F1,EQULOGCODE:31105201022018000001,TAG:1.
		return "RESID:" + resid + ",EQULOGCODE:" + sbzcdm + ",TAG:1";
	}

	/** Puts the phone at a position (as its GPS reports it). */
	protected void phoneAt(double lat, double lng) {
		// The location permissions are granted before the fix is simulated.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current time.
		l.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
	}

	protected void network(boolean on) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Turning the network off remembers the active network so that turning it on restores it.
		// network(true) without an earlier off leaves no network, since saved is still null.
		if (!on) saved = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? saved : null);
	}

	private android.net.NetworkInfo saved;

	/** The dialog in front: the last shown that still shows. */
	protected static Dialog front() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks back from the newest shown dialog, skipping dialogs that were dismissed.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** The text of the dialog in front ("" if none is showing). */
	protected String dialogText() {
		Dialog d = front();
		return d == null ? "" : text(d);
	}

	/** Taps the button with this text in the dialog in front. */
	protected void press(String text) {
		press(front(), text);
	}
}
