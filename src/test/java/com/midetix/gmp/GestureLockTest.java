/*
 * Drives the gesture lock through its screens with patterns passed to draw as strings. The outcome
 * is read from shared preferences (STORAGE holds the pattern, isGesturePasswordOnSwitch the
 * switch), from the started-activity queue and from the stub server's login list. A test either
 * sets the lock through the editor or writes those preferences directly with lockWith. It then
 * unlocks through startApp or through verifier, whose mode becomes the PARAM_RET_PASSWORD extra.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ab.util.AbSharedUtil;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.gesture.GestureCodeMainActivity;
import com.midetix.gmp.main.gesture.GestureEditActivity;
import com.midetix.gmp.main.gesture.GestureVerifyActivity;
import com.midetix.gmp.main.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Gesture lock: set (GestureCodeMainActivity, GestureEditActivity), verify, change, turn off. */
public class GestureLockTest extends AppSteps {

	@Test
	public void setPatternThenUnlockAtStartLogsIn() {
		login("wb001", "123456");
		GestureCodeMainActivity settings = Robolectric.buildActivity(GestureCodeMainActivity.class).setup().get();
		// Turning the switch on starts the editor instead of switching on at once.
		settings.mTogBtn.performClick();
		Intent edit = nextStarted();
		assertEquals(GestureEditActivity.class.getName(), edit.getComponent().getClassName());
		Activity editor = launch(edit);
		draw(editor, "03678");
		// The editor needs the same pattern twice; after the second drawing it stores the pattern,
		// returns RESULT_OK and finishes.
		draw(editor, "03678");
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(AbSharedUtil.getBoolean(app, "isGesturePasswordOnSwitch", false));

		// With the lock on, starting the app opens the verify screen first.
		startApp();
		Activity verify = launch(nextStarted());
		draw(verify, "03678");
		Intent console = nextStarted();
		assertEquals(ConsoleActivity.class.getName(), console.getComponent().getClassName());
		// Two logins reach the server: the explicit one and the one the unlock makes.
		assertEquals(2, server.data().getJSONArray("logins").size());
	}

	@Test
	public void unlockWithoutNetworkReachesConsoleOffline() {
		launch(login("wb001", "123456"));
		String lastDate = AbSharedUtil.getString(app, "LAST_DATE");
		lockWith("0125");
		// The network is removed only after the online login, so a LAST_DATE exists to be kept.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		draw(verifier(1), "0125");
		ConsoleActivity console = launch(nextStarted());
		// An offline unlock sets isOffLine and leaves LAST_DATE as the online login stored it.
		assertTrue(AbSharedUtil.getBoolean(app, "isOffLine", false));
		assertEquals(lastDate, AbSharedUtil.getString(app, "LAST_DATE"));
		assertFalse(console.isFinishing());
	}

	@Test
	public void fiveWrongPatternsTurnLockOffAndReturnToLogin() {
		login("wb001", "123456");
		lockWith("0125");
		GestureVerifyActivity verify = verifier(1);
		// Four wrong patterns leave one try and start nothing; the fifth ends the lock.
		for (int i = 0; i < 4; i++) {
			draw(verify, "2468");
		}
		assertEquals("密码错误(还有 1 次)", text(verify, R.id.text_tip));
		assertNull(shadowOf(app).getNextStartedActivity());
		draw(verify, "2468");
		assertLockOffAtLogin();
	}

	@Test
	public void forgottenPatternAtStartTurnsLockOffAndReturnsToLogin() {
		login("wb001", "123456");
		lockWith("0125");
		startApp();
		Activity verify = launch(nextStarted());
		verify.findViewById(R.id.text_forget_gesture).performClick();
		assertTrue(verify.isFinishing());
		assertLockOffAtLogin();
	}

	/** The login screen opened with the gesture lock off and the saved password cleared. */
	private void assertLockOffAtLogin() {
		// Reads the queue first, so callers must not start anything else before this check.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(AbSharedUtil.getBoolean(app, "isGesturePasswordOnSwitch", true));
		assertNull(AbSharedUtil.getString(app, "userPassword"));
	}

	@Test
	public void changePatternAfterOldOneThenTurnOff() {
		login("wb001", "123456");
		lockWith("0125");
		GestureCodeMainActivity settings = Robolectric.buildActivity(GestureCodeMainActivity.class).setup().get();
		View change = settings.findViewById(R.id.mUpdateGestureLayout);
		assertTrue(settings.mTogBtn.isChecked());
		change.performClick();
		Intent verify = nextStarted();
		// Changing the pattern first verifies the old one, with mode 2.
		assertEquals(2, verify.getIntExtra("PARAM_RET_PASSWORD", 0));
		draw(launch(verify), "0125");
		assertEquals("密码正确", ShadowToast.getTextOfLatestToast());

		Activity editor = launch(nextStarted());
		TextView tip = editor.findViewById(R.id.text_tip);
		draw(editor, "012");
		// Three points are too few; the tip asks again and nothing is kept.
		assertEquals("最少连接4个点, 请重新绘制", tip.getText().toString());
		draw(editor, "3456");
		draw(editor, "3457");
		// A second drawing that differs is refused, and the stored pattern is still the old one.
		assertEquals("与上一次绘制不一致，请重新绘制", tip.getText().toString());
		assertEquals("0125", AbSharedUtil.getString(app, "STORAGE"));
		// The first drawing is kept across the mismatch, so drawing it again confirms and stores
		// it.
		draw(editor, "3456");
		assertEquals("3456", AbSharedUtil.getString(app, "STORAGE"));

		settings.mTogBtn.performClick();
		// Turning the switch off also hides the change row.
		assertFalse(AbSharedUtil.getBoolean(app, "isGesturePasswordOnSwitch", true));
		assertEquals(View.GONE, change.getVisibility());
	}

	/** Sets the pattern as GestureEditActivity does. */
	private void lockWith(String code) {
		// Writes the same two preferences the editor writes, so tests can skip the editor.
		AbSharedUtil.putString(app, "STORAGE", code);
		AbSharedUtil.putBoolean(app, "isGesturePasswordOnSwitch", true);
	}

	private GestureVerifyActivity verifier(int mode) {
		// mode becomes PARAM_RET_PASSWORD; unlocking tests here pass 1.
		return launch(new Intent(app, GestureVerifyActivity.class).putExtra("PARAM_RET_PASSWORD", mode));
	}
}
