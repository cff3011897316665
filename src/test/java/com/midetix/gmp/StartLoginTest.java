/*
 * Covers the path from start to console. The launcher routes by remembered settings in
 * AbSharedUtil, asks for storage permission and resets the server address on a new version. The
 * login screen checks its input and the network, stores the account and starts the people and
 * template sync. Most tests first call login to leave a remembered account behind, then start the
 * app or a fresh login screen and read the next started intent. The server setting dialog, the
 * client switch and both exit buttons are covered too, with a SecurityManager that turns
 * System.exit into an exception.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.gesture.GestureVerifyActivity;
import com.midetix.gmp.main.login.LauncherActivity;
import com.midetix.gmp.main.login.LoginActivity;
import com.midetix.gmp.service.LogService;
import com.midetix.gmp.service.TimingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Start (LauncherActivity), log in (LoginActivity, LoginManager), server setting, client switch. */
public class StartLoginTest extends AppSteps {

	@Test
	public void rememberedAutoLoginStartsServicesAndOpensConsole() {
		// The first login leaves the account remembered with auto-login on, which is what startApp
		// then finds.
		login("wb001", "123456");
		startApp();
		Intent console = nextStarted();
		assertEquals(ConsoleActivity.class.getName(), console.getComponent().getClassName());
		// Services are read off the queue in start order, so TimingService must come before
		// LogService.
		assertEquals(TimingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(LogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Remembered without auto-login opens login; with the gesture lock on it asks for the pattern. */
	@Test
	public void launcherRoutesByRememberedSettings() {
		login("wb001", "123456");
		// With auto-login off, the remembered account only leads to the login screen.
		AbSharedUtil.putBoolean(app, "isAutoLogin", false);
		startApp();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		AbSharedUtil.putBoolean(app, "isAutoLogin", true);
		AbSharedUtil.putBoolean(app, "isGesturePasswordOnSwitch", true);
		startApp();
		Intent verify = nextStarted();
		assertEquals(GestureVerifyActivity.class.getName(), verify.getComponent().getClassName());
		// The default of 0 makes the check fail when the extra is absent.
		assertEquals(1, verify.getIntExtra("PARAM_RET_PASSWORD", 0));
	}

	/** Storage denied: the launcher says so and closes instead of spinning. */
	@Test
	public void deniedStoragePermissionClosesLauncher() {
		// setup runs the launcher from create through resume, which makes it request its
		// permissions.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		// Every requested permission is answered as denied, one result per permission.
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		assertTrue(launcher.isFinishing());
		assertEquals("未授予存储权限,无法启动", ShadowToast.getTextOfLatestToast());
	}

	/** A new version of the GuiZhou client resets the server address; other clients keep theirs. */
	@Test
	public void newVersionResetsGuiZhouServerAddress() {
		// A stored version of 61 is below the app's 62, so the launcher treats this start as a new
		// version.
		AbSharedUtil.putInt(app, "LAST_VERSION", 61);
		startApp();
		// The launcher's next screen is taken off the queue, so later checks start from an empty
		// one.
		nextStarted();
		assertEquals(app.getString(R.string.serverMis_GuiZhou), AbSharedUtil.getString(app, "serverMis"));

		// The test's own address under another client shows whether the launcher resets it.
		AbSharedUtil.putString(app, "serverMis", base());
		AbSharedUtil.putString(app, "clientName", "WuXi");
		startApp();
		nextStarted();
		assertEquals(base(), AbSharedUtil.getString(app, "serverMis"));
	}

	@Test
	public void loginStoresAccountAndSyncsPeopleAndTemplates() {
		AbSharedUtil.putInt(app, "LAST_VERSION", 61);
		Intent console = login("wb001", "123456");
		// The console gets build 62 from the server, and the login date as the first ten
		// characters of the time the server recorded.
		assertEquals(62, console.getIntExtra("updateMessgeBuildcode", 0));
		assertEquals(server.data().getJSONArray("logins").getJSONObject(0).getString("TIME").substring(0, 10),
				console.getStringExtra("REMOTEDATE"));
		// A login through the helper keeps the password and turns auto-login on.
		// loginWithoutRememberKeepsNoPassword covers the unchecked case.
		assertEquals("123456", AbSharedUtil.getString(app, "userPassword"));
		assertTrue(AbSharedUtil.getBoolean(app, "isAutoLogin", false));
		assertEquals("张明|D001|520102", AbSharedUtil.getString(app, "userName") + "|"
				+ AbSharedUtil.getString(app, "userDepartId") + "|" + AbSharedUtil.getString(app, "areacode"));
		assertEquals("张明", db("select NAME from gmp_Account where ACCUSERNO=?", "wb001"));

		// The people and template syncs are awaited: two people and fourteen template items.
		waitFor(() -> db("select ACCUSERNO from gmp_NBRY order by ACCUSERNO").equals("wb001,wb002")
				&& db("select count(*) from gmp_TemplateItem").equals("14"));
		assertEquals("DTWB01,DTWB02", db("select TEMPLATECODE from gmp_Template order by TEMPLATECODE"));
		// The template sync also writes the shared script into the template folder.
		assertTrue(new File(AbFileUtil.getTemplateDownloadDir(app), "script/ysjl.js").isFile());
		// LAST_VERSION is raised from 61 to the current 62 by the login.
		assertEquals(62, AbSharedUtil.getInt(app, "LAST_VERSION"));
	}

	/** A login with 记住密码 unchecked keeps no password, and drops one stored before. */
	@Test
	public void loginWithoutRememberKeepsNoPassword() {
		login("wb001", "123456");
		// A password is already stored at this point, so the unchecked box must drop it.
		LoginActivity login = loginScreen("wb001", "123456");
		((CheckBox) login.findViewById(R.id.isremember)).setChecked(false);
		login.findViewById(R.id.login).performClick();
		nextStarted();
		assertNull(AbSharedUtil.getString(app, "userPassword"));
	}

	/** With the phone permission denied at start, a GuiZhou login still opens the console. */
	@Test
	public void loginWithoutPhonePermission() {
		// The shadow TelephonyManager refuses phone-state reads, as it would with the permission
		// denied.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertEquals(ConsoleActivity.class.getName(), login("wb001", "123456").getComponent().getClassName());
	}

	/** Templates of an older batch (another RANDOM) are dropped with their page. */
	@Test
	public void templateSyncDropsOldBatch() throws Exception {
		login("wb001", "123456");
		// The first login's sync stores both templates, and DTWB02.html is then created as a page.
		waitFor(() -> db("select count(*) from gmp_Template").equals("2"));
		File page = new File(AbFileUtil.getTemplateDownloadDir(app), "DTWB02.html");
		page.createNewFile();
		server.data().getJSONArray("templates").remove(1);
		// The server keeps only DTWB01 and gives it another RANDOM, so the stored templates now
		// belong to an older batch.
		server.data().getJSONArray("templates").getJSONObject(0).put("RANDOM", "R20270101");

		login("wb001", "123456");
		// Only DTWB01 remains, and the dropped template's page file is deleted.
		waitFor(() -> db("select TEMPLATECODE from gmp_Template").equals("DTWB01"));
		assertFalse(page.exists());
	}

	@Test
	public void badLoginsShowTheirErrorAndOpenNoConsole() {
		LoginActivity login = loginScreen("wb001", "999999");
		login.findViewById(R.id.login).performClick();
		// A wrong password shows an error-type dialog.
		assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) dialog("密码错误")).getAlerType());

		// An empty account or password is refused with a toast.
		loginScreen("", "123456").findViewById(R.id.login).performClick();
		assertEquals("用户名不能为空!", ShadowToast.getTextOfLatestToast());
		loginScreen("wb001", "").findViewById(R.id.login).performClick();
		assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());

		// With no active network, the login stops at a dialog, starts no screen and leaves the
		// server with no login. A null logins list counts as none.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		loginScreen("wb001", "123456").findViewById(R.id.login).performClick();
		dialog("网络未连接");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, server.data().getJSONArray("logins") == null ? 0 : server.data().getJSONArray("logins").size());
	}

	@Test
	public void serverSettingAndClientSwitch() {
		LoginActivity login = loginScreen("", "");
		login.findViewById(R.id.sz).performClick();
		EditText service = dialog().findViewById(R.id.service);
		// The dialog opens with the stored server address.
		assertEquals(base(), service.getText().toString());
		service.setText(base() + "/gmp");
		tap(dialog(), "确定");
		assertEquals(base() + "/gmp", AbSharedUtil.getString(app, "serverMis"));

		// the client switch with no address set: the new client's screen takes its default address
		AbSharedUtil.putString(app, "serverMis", "");
		// Options menu item 1 switches the client to WuXi, finishes this login screen and starts a
		// new one.
		shadowOf(login).clickMenuItem(1);
		assertEquals("WuXi", AbSharedUtil.getString(app, "clientName"));
		assertTrue(login.isFinishing());
		LoginActivity wuxi = launch(nextStarted());
		// The empty address was replaced by the WuXi default, and the new screen shows the WuXi
		// logo.
		assertEquals("http://127.0.0.1:8086", AbSharedUtil.getString(app, "serverMis"));
		assertEquals(R.drawable.login_logo2, shadowOf(wuxi.findViewById(R.id.login_logo).getBackground()).getCreatedFromResId());
	}

	/** 退出 on the login screen and in the console's menu end the process (System.exit, caught here). */
	@Test
	public void exitButtonsEndTheProcess() {
		LoginActivity login = loginScreen("", "");
		// The login screen is built before the console, so its exit button can still be tapped
		// afterwards.
		ConsoleActivity console = launch(login("wb001", "123456"));
		// Both buttons call System.exit with status 0. A result of -1 would mean no exit was
		// attempted.
		assertEquals(0, exitStatus(() -> login.findViewById(R.id.tc).performClick()));
		assertEquals(0, exitStatus(() -> menu(console, 6)));
	}

	/**
	 * As a SecurityException, it passes out of System.exit's check to the caller of exitStatus,
	 * carrying the status.
	 */
	private static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	@SuppressWarnings("removal")
	private static int exitStatus(Runnable tap) {
		// The previous manager is kept and restored in finally, so the JVM leaves this call with
		// its old setting.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission lets every other check pass, including setting the old
			// manager back.
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				// checkExit runs before the JVM stops, so throwing here prevents the exit and
				// reports its status.
				throw new Exit(status);
			}
		});
		try {
			tap.run();
			// This line is reached only when the tap did not call System.exit.
			return -1;
		} catch (Exit e) {
			return e.status;
		} finally {
			System.setSecurityManager(old);
		}
	}

	private LoginActivity loginScreen(String account, String password) {
		// setup takes the activity through create, start and resume, so its views exist before the
		// fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		return login;
	}
}
