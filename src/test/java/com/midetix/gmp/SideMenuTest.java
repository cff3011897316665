/*
 * Drives the console's side menu by item index and checks what each item starts: 0 the gesture
 * lock, 1 the update check, 2 the FAQ page, 3 contact, 4 logout, 5 clear cache. The update tests
 * set the server's build code and follow the download through notification 125 to an ACTION_VIEW
 * installer intent. The avatar tests go from my info's photo popup, through a gallery or camera
 * result, to the clipper and the upload. Before each test, cached statics are reset by reflection,
 * and a content provider under MediaStore's authority answers the media calls the camera path
 * makes.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ab.util.AbFileUtil;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.gesture.GestureCodeMainActivity;
import com.midetix.gmp.main.login.LoginActivity;
import com.midetix.gmp.main.person.ClippicActivity;
import com.midetix.gmp.main.person.MyInfoActivity;
import com.midetix.gmp.main.web.WebViewActivity;
import com.midetix.gmp.service.MyDownloadService;
import com.midetix.gmp.util.NotifyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** Side menu (MenuFragment), check update (MyDownloadService), my info and avatar (MyInfo, TakePhoto, Clippic). */
public class SideMenuTest extends AppSteps {

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		Intent login = login("wb001", "123456");
		// The console is launched only once both synced people are stored, so the later
		// clear-cache check starts from those two accounts.
		waitFor(() -> db("select count(*) from gmp_NBRY").equals("2"));
		ConsoleActivity console = launch(login);

		console.findViewById(R.id.mInfo).performClick();
		assertEquals(MyInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu(console, 0);
		assertEquals(GestureCodeMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu(console, 2);
		WebViewActivity faq = launch(nextStarted());
		// Item 2 opens the in-app web screen on the server's FAQ page, while item 3 only passes
		// its page as the url extra.
		assertEquals(base() + "/ydpt/faq.jsp", shadowOf((WebView) faq.findViewById(R.id.mWebView)).getLastLoadedUrl());
		menu(console, 3);
		assertEquals(base() + "/contact_us.jsp", nextStarted().getStringExtra("url"));

		File cached = new File(AbFileUtil.getImageDownloadDir(app), "a.jpg");
		// A file in the image download folder and an extra gmp_NBRY row show what clearing the
		// cache removes.
		cached.createNewFile();
		SQLiteDatabase d = DBHelper.getDBHelper(app).getWritableDatabase();
		d.execSQL("insert into gmp_NBRY(ACCUSERNO,NAME,USEDEPTSYSID) values(?,?,?)", new Object[] { "wb101", "王强", "D002" });
		d.close();
		menu(console, 5);
		waitFor(() -> "缓存已清空完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
		// Afterwards only the two accounts from the login sync remain, and the inserted row is
		// gone.
		assertEquals("wb001,wb002", db("select ACCUSERNO from gmp_NBRY order by ACCUSERNO"));

		menu(console, 4);
		// Logout asks first. Confirming opens the login screen and finishes the console.
		tap(dialog("确定要注销该用户吗?"), "确定");
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(console.isFinishing());
	}

	/** 检查更新: a newer server build is downloaded with a progress notification and handed to the installer. */
	@Test
	public void checkUpdateDownloadsAndHandsToInstaller() throws Exception {
		ConsoleActivity console = launch(login("wb001", "123456"));
		menu(console, 1);
		// With the server's build unchanged, the check reports the current version and offers no
		// download.
		tap(dialog("当前已经是最新版"), "确定");

		// 63 is above 62, the build the server offers at login in StartLoginTest, so the next
		// check offers an update.
		server.data().getJSONObject("update").put("BUILDCODE", 63);
		menu(console, 1);
		tap(dialog("版本有更新"), "立即更新");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 125 shows the download's progress, and its title is read from the
		// notification extras.
		assertEquals("【贵州电梯维保APP】版本更新", shadowOf(nm).getNotification(125).extras.getString("android.title"));
		Intent install = installer();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package is handed over as a content URI from the app's FileProvider, with the APK
		// MIME type. It sits at files/gmp.apk in the client folder.
		assertEquals("com.midetix.gmp.fileprovider", install.getData().getAuthority());
		assertTrue(new File(AbFileUtil.getClientDirPath(app), "files/gmp.apk").isFile());
	}

	/**
	 * A package of the server's build already downloaded is installed at once, without a new download.
	 * gmp63.apk: a minimal package made with aapt (package com.midetix.gmp, versionCode 63, no code, unsigned).
	 */
	@Test
	public void downloadedPackageOfServerBuildInstallsWithoutDownload() throws Exception {
		File apk = new File(AbFileUtil.getClientDirPath(app), "files/gmp.apk");
		// The parent folder is created first, since Files.copy does not create missing folders.
		apk.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/gmp63.apk")) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The server's build and the local package are both 63 here.
		server.data().getJSONObject("update").put("BUILDCODE", 63);
		ConsoleActivity console = launch(login("wb001", "123456"));
		menu(console, 1);
		tap(dialog("版本有更新"), "立即更新");
		assertNotNull(installer());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification 125 means no download was started.
		assertNull(shadowOf(nm).getNotification(125));
		// The file keeps the length of the copied resource, so no download overwrote it.
		assertEquals(541, apk.length());
	}

	/** My info from the menu header: a gallery photo is clipped, uploaded, and the menu then shows it. */
	@Test
	public void avatarFromGalleryIsClippedUploadedAndShownInMenu() throws Exception {
		Intent login = login("wb001", "123456");
		// The login intent is kept so the console can be opened a second time after the upload.
		ConsoleActivity console = launch(login);
		console.findViewById(R.id.mInfo).performClick();
		MyInfoActivity info = launch(nextStarted());
		assertEquals("张明 wb001 男 贵阳安达电梯维保有限公司",
				text(info, R.id.mNAME) + " " + text(info, R.id.mDLZH) + " " + text(info, R.id.mSEX) + " " + text(info, R.id.mBMMC));

		info.findViewById(R.id.mTXRL).performClick();
		tapPopup("从相册选择");
		// The pick is started for a result, and the app's started-activity queue holds the same
		// intent.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(pick, shadowOf(app).getNextStartedActivity());
		File photo = photo("pick.jpg");
		// The gallery's answer is a file URI pointing at the JPEG that photo wrote.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The clipper opens on the picked photo, and its text button then clips the photo and
		// uploads it as the account's avatar.
		ClippicActivity clip = launch(nextStarted());
		((Button) clip.findViewById(R.id.textBtn)).performClick();
		dialog("上传成功");
		// The server keeps the upload under photo_wb001 with one file of that name.
		assertEquals("photo_wb001.jpg",
				server.data().getJSONObject("avatars").getJSONObject("photo_wb001").getJSONArray("FILES").getString(0));

		// A console opened after the upload shows the avatar in its header image view.
		ConsoleActivity again = launch(login);
		assertNotNull(((ImageView) again.findViewById(R.id.mTX)).getDrawable());
		// a gallery photo the media store keeps no file for (one in the cloud): the clipper opens empty
		launch(new Intent(app, ClippicActivity.class).setData(Uri.parse("content://media/external/images/media/1")));
	}

	/** The camera's photo (saved at the avatar path) goes to the clipper. */
	@Test
	public void cameraPhotoGoesToClipper() throws Exception {
		login("wb001", "123456");
		// My info is started directly here, and the earlier login only stores the account.
		MyInfoActivity info = launch(new Intent(app, MyInfoActivity.class));
		info.findViewById(R.id.mTXRL).performClick();
		tapPopup("拍照");
		Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(capture, shadowOf(app).getNextStartedActivity());
		// The camera returns no data, so the photo is expected at the path the capture intent
		// named.
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
		Intent clip = nextStarted();
		assertEquals(ClippicActivity.class.getName(), clip.getComponent().getClassName());
		// That path is photo_ plus the account plus .jpg in the image download folder.
		assertEquals(new File(AbFileUtil.getImageDownloadDir(app), "photo_wb001.jpg").getPath(), clip.getData().getPath());
	}

	/**
	 * Each test is a new app process with its own storage, but the JVM keeps statics that hold paths from their
	 * first use: the download service's folder, the notifier's NotificationManager and FileProvider's roots.
	 */
	@Before
	public void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { MyDownloadService.class, NotifyManager.class }) {
			// getDeclaredField throws NoSuchFieldException if a class has no INSTANCE field, which
			// fails every test here before it runs.
			Field f = c.getDeclaredField("INSTANCE");
			f.setAccessible(true);
			// With the static set to null, the instance is built again on next use with the
			// current test's paths.
			f.set(null, null);
		}
		// Clearing sCache makes FileProvider read its roots again for this test's storage.
		Field f = FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
		// Registering the provider for MediaStore's authority sends content resolver calls there
		// to MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The phone's media scanner, as far as a camera intent with a file output needs it (MediaStore.scanFile); it keeps no file path for its images. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method, the answer points at media item 1 under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Every query gets one row whose DATA is null, so no image has a known file path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { null });
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Intent installer() {
		Intent[] got = new Intent[1];
		// getNextStartedActivity takes each intent off the queue, so started activities that are
		// not ACTION_VIEW are dropped while waiting. The array lets the lambda keep the match.
		waitFor(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(got[0].getAction()));
		return got[0];
	}

	private void tapPopup(String text) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// The popup must be showing before one of its items is tapped.
		assertTrue(popup.isShowing());
		findText(popup.getContentView(), text).performClick();
	}

	private File photo(String name) throws Exception {
		File f = new File(app.getExternalFilesDir(null), name);
		// A 300 by 200 bitmap of one colour is written as a JPEG at quality 90 into the app's
		// external files folder.
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

}
