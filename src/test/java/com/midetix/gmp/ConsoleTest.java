/*
 * Logs in against the stub server and checks what ConsoleActivity shows and does for each client.
 * Each test first changes server data, shared preferences or the network, then launches the
 * console from the login intent. It then waits for the background sync or update check to show up
 * in the tiles, the local database, dialogs or toasts. badge reads a tile's count the way the
 * adapter renders it.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.ysjl.TaskListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import cn.pedant.SweetAlert.LoadingDialog;

/** Console (ConsoleActivity, ContentFragment): title, tiles and badges, task sync, date check, update. */
public class ConsoleTest extends AppSteps {

	@Test
	public void consoleSyncsTasksAndShowsCountsOnTiles() {
		ConsoleActivity console = launch(login("wb001", "123456"));
		assertNotNull(findText(console.getTitleBar(), "贵州电梯维保APP"));
		ListView tiles = console.findViewById(R.id.mListView);
		// Sync runs after launch, so the badges are polled until tile 1 shows 5 and tile 0 shows
		// 2.
		waitFor(() -> badge(tiles, 1).equals("5") && badge(tiles, 0).equals("2"));
		// All five tasks of the account are stored locally, listed in SEISN order.
		assertEquals("0000010000001,0000010000002,0000010000003,0000010000004,0000010000005",
				db("select SEISN from gmp_YSJLTask where PERSONUNICODE='wb001' order by SEISN"));
		assertEquals(5, tiles.getAdapter().getCount());
		assertEquals(2, ((ListView) console.findViewById(R.id.mListView2)).getAdapter().getCount());

		// Tapping tile 1 opens the task list with type "dqd".
		tiles.performItemClick(null, 1, 1);
		Intent list = nextStarted();
		assertEquals(TaskListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("dqd", list.getStringExtra("type"));
	}

	/** WuXi: one 现场维保 tile counting tasks to sign in and to sign out; TaiZhou: its own second list. */
	@Test
	public void titleAndTilesByClient() {
		// Marks the second served task as signed in, so WuXi's single tile counts tasks in both
		// states among its five.
		server.data().getJSONArray("tasks").getJSONObject(1).put("SIGNSTATE", "1");
		// The client comes from the clientName preference, set before login so the console opened
		// next follows it.
		AbSharedUtil.putString(app, "clientName", "WuXi");
		ConsoleActivity wuxi = launch(login("wb001", "123456"));
		assertNotNull(findText(wuxi.getTitleBar(), "电梯维保"));
		ListView tiles = wuxi.findViewById(R.id.mListView);
		waitFor(() -> badge(tiles, 1).equals("5"));
		assertEquals(4, tiles.getAdapter().getCount());
		assertNotNull(findText(tiles.getAdapter().getView(1, null, tiles), "现场维保"));
		assertEquals(1, ((ListView) wuxi.findViewById(R.id.mListView2)).getAdapter().getCount());

		AbSharedUtil.putString(app, "clientName", "TaiZhou");
		// A second login as TaiZhou builds its own second list of six entries.
		ListView other = launch(login("wb001", "123456")).findViewById(R.id.mListView2);
		assertEquals(6, other.getAdapter().getCount());
		other.performItemClick(null, 5, 5);
		// The last entry opens a screen whose url ends with the organization-name query parameter.
		assertTrue(nextStarted().getStringExtra("url").endsWith("&S_MAIORGNAME_SE=贵阳安达电梯维保有限公司"));
	}

	/** A task the server cancelled goes from the phone with its report, signature row and file. */
	@Test
	public void syncDeletesCancelledTaskWithReportAndSignature() throws Exception {
		// The signature file sits under the template directory's image folder, named by column and
		// SEISN, as the app names its signatures.
		File sign = new File(AbFileUtil.getTemplateDownloadDir(app), "image/WBQM_0000010000009.jpg");
		sign.getParentFile().mkdirs();
		sign.createNewFile();
		SQLiteDatabase d = DBHelper.getDBHelper(app).getWritableDatabase();
		// Task 0000010000009 exists only on the phone; sync counts it as cancelled because the
		// server no longer lists it.
		d.execSQL("insert into gmp_YSJLTask(SEISN,PERSONUNICODE,SIGNSTATE) values(?,?,?)", new Object[] { "0000010000009", "wb001", "4" });
		d.execSQL("insert into gmp_YSJL(YWLSH,BGNR) values(?,?)", new Object[] { "0000010000009", "йRC01=正常" });
		d.execSQL("insert into gmp_SceneSign(SYSID,YWLSH,COLUMN,PATH) values(?,?,?,?)",
				new Object[] { "S1", "0000010000009", "WBQM", sign.getPath() });
		// Closes this handle before the app opens its own.
		d.close();

		launch(login("wb001", "123456"));
		waitFor(() -> db("select count(*) from gmp_YSJLTask").equals("5"));
		// db gives an empty string when no row matches, so the concatenation is empty only if both
		// the report and the signature row are gone.
		assertEquals("", db("select YWLSH from gmp_YSJL") + db("select YWLSH from gmp_SceneSign"));
		assertFalse(sign.exists());
	}

	/** The server's date differs from the phone's: warned, LAST_DATE kept from the server, no update prompt. */
	@Test
	public void dateMismatchWarnsAndSkipsUpdatePrompt() {
		// A raised BUILDCODE would normally bring the update prompt, so its absence below shows
		// the date check suppressed it.
		server.data().getJSONObject("update").put("BUILDCODE", 63);
		// REMOTEDATE is the server's date passed on by login; a value far from the phone's clock
		// forces the mismatch.
		Intent console = login("wb001", "123456").putExtra("REMOTEDATE", "2000-01-01");
		launch(console);
		assertNotNull(showing("日期不一致"));
		assertEquals("2000-01-01", AbSharedUtil.getString(app, "LAST_DATE"));
		// Gives delayed work three seconds of looper time and a further pass before checking that
		// the prompt never came.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> true);
		assertNull(showing("版本有更新"));
	}

	/** A newer server build is offered; the downloaded package fails the package/signature check: not installed. */
	@Test
	public void newerBuildIsOfferedAndUncheckedPackageNotInstalled() {
		server.data().getJSONObject("update").put("BUILDCODE", 63);
		server.data().getJSONObject("update").put("NOTE", "修复签到问题");
		ConsoleActivity console = launch(login("wb001", "123456"));
		// The update dialog is found by the NOTE text the server sent.
		tap(dialog("修复签到问题"), "立即更新");
		waitFor(() -> "下载失败...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(AbFileUtil.getClientDirPath(app), "files/gmp.apk").exists());
		// Empties the started-activity queue; no entry may be an ACTION_VIEW, so no install screen
		// was opened.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
		}
		assertFalse(console.isFinishing());
	}

	/** Opened without network (as after an offline login): the loading dialog does not stay over the console. */
	@Test
	public void consoleWithoutNetworkClosesLoading() {
		Intent console = login("wb001", "123456");
		// The network goes away after the login intent was built but before launch, as after an
		// offline login.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(console);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A LoadingDialog may have been shown, but none may still be showing.
			assertFalse(d instanceof LoadingDialog && d.isShowing());
		}
	}

	/** The update download fails: its progress dialog closes. */
	@Test
	public void failedUpdateDownloadClosesProgress() {
		server.data().getJSONObject("update").put("BUILDCODE", 63);
		// Points the download at a file the stub server does not have.
		server.data().getJSONObject("update").put("UPDATEADDR", "/ydpt/apk/none.apk");
		launch(login("wb001", "123456"));
		tap(dialog("版本有更新"), "立即更新");
		// The failure reaches the user as a toast starting with "onError:".
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("onError:"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private static String badge(ListView tiles, int position) {
		// Builds a fresh row for the position, so the badge reflects the adapter's current data; a
		// hidden count reads as "".
		TextView count = tiles.getAdapter().getView(position, null, tiles).findViewById(R.id.itemsCount);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}
}
