package com.midetix.gmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.ab.util.AbSharedUtil;
import com.midetix.gmp.main.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.GmpServer;

/** Starts the server stand-in on 127.0.0.1 and points the app at it; helpers to drive the app as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected GmpServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = GmpServer.start("127.0.0.1", 0, "stubs/server/data.json");
		app = RuntimeEnvironment.getApplication();
		AbSharedUtil.putString(app, "serverMis", base());
		AbSharedUtil.putString(app, "serverScdeap", base());
		AbSharedUtil.putInt(app, "LAST_VERSION", BuildConfig.VERSION_CODE);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	protected String base() {
		return "http://127.0.0.1:" + server.port();
	}

	/** Runs the main looper (and its delayed posts) until cond holds, while background threads work. */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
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
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in on the login screen and returns the intent of the console it opens. */
	protected Intent login(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return nextStarted();
	}
}
