/*
 * Gives client-specific tests the steps a user of one client takes: choosing the client and
 * logging in, opening a task, tapping the sign buttons, and answering camera and gallery intents.
 * The fake media store Gallery and the per-test phone setup work together. setUpPhone clears
 * Gallery's path list and registers it under the media authority. After that, takePhoto and
 * pickPhoto hand out content Uris whose last segment is an index into that list. Helpers such as
 * launch, login, start and nextStarted are inherited.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;

import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.login.LoginActivity;
import com.midetix.gmp.main.nfc.ReadTag;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/** Drives the app as the user of one client would: the client chosen on the login screen, tags, camera and gallery. */
public abstract class ClientTestBase extends AppTestBase {

	/** Chooses the client in the login screen's options menu, logs in as wb001 and opens the console once its tasks came. */
	protected ConsoleActivity startAs(String client) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		// Client names and menu labels are parallel arrays: the client's index in app_client_value
		// picks its label from app_client_key; a client missing from the values gives index -1 and
		// this line throws.
		String label = app.getResources().getStringArray(R.array.app_client_key)[Arrays.asList(app.getResources().getStringArray(R.array.app_client_value)).indexOf(client)];
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// Titles are CharSequences, so they are compared by content; if no title matches, item
			// stays null.
			if (label.contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
		}
		login.onOptionsItemSelected(item);
		// Choosing a client restarts the login screen, so the next started activity must be
		// LoginActivity.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		ConsoleActivity console = launch(login("wb001", "123456"));
		// The console is returned only after sync has stored task 0000010000001, which every
		// client test relies on.
		waitFor(() -> task("0000010000001") != null);
		return console;
	}

	/** Hands the finished child's result to the screen that started it, as the phone does. */
	protected void result(Activity parent, Intent request, Activity child) {
		// The child must have called finish, otherwise its result is not final.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Idling the main looper delivers onActivityResult before the caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the task from the console tile's list (row with this SEISN) and returns its detail screen. */
	protected <T extends Activity> ActivityController<T> openTask(Activity console, String tileTitle, String seisn) {
		// Three steps: launch the tile's list screen, tap the row with this SEISN, and build the
		// intent that tap starts into the returned detail controller.
		return start(tapTask(launch(tile(console, tileTitle)), seisn));
	}

	/** Taps the detail screen's 签到/签退 button and returns the tag reader it opens. */
	protected ActivityController<ReadTag> reader(Activity detail, int button) {
		detail.findViewById(button).performClick();
		// The button starts the reader; its intent is taken from the started-activity queue and
		// built.
		return start(nextStarted());
	}

	/** Writes a noisy JPEG of w x h pixels (as a camera would). */
	protected static File jpeg(File f, int w, int h) {
		try {
			f.getParentFile().mkdirs();
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// Seeds from the size so the same dimensions always give the same pixels, e.g. 1600 x
			// 1200 seeds 1600*31+1200 = 50800.
			Random r = new Random(w * 31 + h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) img.setRGB(x, y, r.nextInt(0xffffff));
			}
			ImageIO.write(img, "jpg", f);
			return f;
		} catch (Exception e) {
			// Checked I/O errors become unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Answers the camera the activity started: writes the photo to the file EXTRA_OUTPUT stands for, returns RESULT_OK. */
	protected File takePhoto(Activity a) {
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output Uri is resolved back to a file path through Gallery.query, which takes the
		// index from the Uri's last segment.
		Cursor c = app.getContentResolver().query(out, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File f = jpeg(new File(c.getString(0)), 1600, 1200);
		c.close();
		// The camera answers with no data intent, so the app has to find the photo in the file it
		// named.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		return f;
	}

	/** Answers the gallery the activity opened with a picked image, as a content Uri the media store resolves (null: to no file path). */
	protected void pickPhoto(Activity a, File image) {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The last segment is the list size before the add on the next line, so it indexes that
		// new path: the first pick gives .../media/0 and paths[0].
		Uri uri = Uri.parse("content://media/external/images/media/" + Gallery.paths.size());
		// A null image stores a null path, so looking up the picked image's DATA column gives
		// null.
		Gallery.paths.add(image == null ? null : image.getAbsolutePath());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The media store's images: DATA column of content://media/external/images/media/<n>. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the registered provider instance and the test helpers share it; it outlives a
		 * single test, which is why setUpPhone clears it.
		 */
		static final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// A Uri whose last segment is not a stored index throws NumberFormatException or
			// IndexOutOfBoundsException here.
			c.addRow(new Object[] { paths.get(Integer.parseInt(uri.getLastPathSegment())) });
			return c;
		}

		/** The media scan the platform asks for when a file Uri goes to the camera: the file's content Uri. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Same numbering as pickPhoto: the returned Uri names the index that arg gets on the
			// next line.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + paths.size()));
			paths.add(arg);
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The phone: screen frames as time passes (ReadTag's endless waves), a media store (gallery, camera files), NFC on. */
	@Before
	public void setUpPhone() {
		// With frames paused, frames only come as the looper's clock moves, so ReadTag's endless
		// animation cannot keep the main looper busy for ever.
		ShadowChoreographer.setPaused(true);
		// Clears paths left over from an earlier test, so the indexes handed out start from 0.
		Gallery.paths.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Both the feature flag and the adapter's enabled state are set, so NFC reads as present
		// and on.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}
}
