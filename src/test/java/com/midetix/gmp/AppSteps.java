/*
 * Adds multi-step user actions to AppTestBase: launching with all permissions granted, drawing an
 * unlock pattern, tapping the side menu, waiting for a dialog by its text, and reading the app's
 * SQLite database. draw and dialog run the main looper before returning, so the app's reactions
 * have already happened.
 */
package com.midetix.gmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.main.gesture.GestureDrawline;
import com.midetix.gmp.main.login.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** What a user does on the phone, shared by the start/console/menu tests. */
public abstract class AppSteps extends AppTestBase {

	/** Opens the app from its icon and grants what it asks for. */
	protected LauncherActivity startApp() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		shadowOf(app).grantPermissions(request.requestedPermissions);
		launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		return launcher;
	}

	/** Draws a pattern (cell numbers 0-8, row by row) on the gesture grid of the screen. */
	protected void draw(Activity screen, String code) {
		// Advances the main looper by 1.5 s so delayed posts queued earlier have run; the cell
		// size below depends on the grid's measured width and height.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		GestureDrawline grid = find(screen.getWindow().getDecorView(), GestureDrawline.class);
		float w = grid.getWidth() / 3f, h = grid.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < code.length(); i++) {
			int c = code.charAt(i) - '0';
			// Each digit maps to the centre of its cell, at column c % 3 and row c / 3: on a 300
			// by 300 grid, 5 lands at (250, 150). The first point is a DOWN and the rest are
			// MOVEs, all with one timestamp.
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					w * (c % 3) + w / 2, h * (c / 3) + h / 2, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		// With a condition that is already true, waitFor only idles the main looper once, running
		// what the UP event posted.
		waitFor(() -> true);
	}

	/** Taps a child item of the console's side menu. */
	protected void menu(Activity console, int child) {
		ExpandableListView list = console.findViewById(R.id.menu_list);
		// Only group 0 is used; the packed child position is converted to the flat row index that
		// the click needs.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
		list.performItemClick(list.getAdapter().getView(flat, null, list), flat, child);
	}

	/** The showing dialog with this text, once it shows. */
	protected Dialog dialog(String text) {
		Dialog[] found = new Dialog[1];
		// The one-element array carries the found dialog out of the lambda.
		waitFor(() -> (found[0] = showing(text)) != null);
		return found[0];
	}

	protected static Dialog showing(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, and the text must be on a visible view.
			if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) return d;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View v, Class<T> type) {
		// Searches depth-first, parent before children, and returns the first match, which may be
		// v itself.
		if (type.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), type);
			if (f != null) return f;
		}
		return null;
	}

	/** The first column of a query on the app's database, joined with ",". */
	protected String db(String sql, String... args) {
		SQLiteDatabase d = DBHelper.getDBHelper(app).getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		try (Cursor c = d.rawQuery(sql, args)) {
			while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		} finally {
			d.close();
		}
		return sb.toString();
	}
}
