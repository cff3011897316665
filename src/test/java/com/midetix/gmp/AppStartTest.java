/*
 * Runs the first launch end to end. The launcher's permission request is granted, and
 * LoginActivity must be the next screen started. Logging in with an account from the test server's
 * data must then open ConsoleActivity, which is launched to check that it starts.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.login.LauncherActivity;
import com.midetix.gmp.main.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: the launcher asks for its permissions, then opens login; a login opens the console. */
public class AppStartTest extends AppTestBase {

	@Test
	public void freshInstallAsksPermissionsThenLogsInToConsole() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		assertNotNull("launcher asks for its permissions", request);

		// The permissions are first granted in the shadow application so later checks pass. The
		// callback then receives a zero-filled array, and zero equals PERMISSION_GRANTED.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		assertEquals(PackageManager.PERMISSION_GRANTED, granted[0]);

		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		Intent console = login("wb001", "123456");
		assertEquals(ConsoleActivity.class.getName(), console.getComponent().getClassName());
		launch(console);
	}
}
