// Stand-in for the AndBase framework's AbFileUtil (with the app maker's additions): the app's folders on external
// storage, <external>/gmp (client folder: database, files/), <client>/download/image (downloaded images) and
// <client>/template (downloaded templates); clearing the download folder; reading a bitmap from a file.
package com.ab.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class AbFileUtil {

	private static final String CLIENT_DIR = "gmp";
	private static final String DOWNLOAD_DIR = "download";
	private static final String IMAGE_DIR = "image";
	private static final String TEMPLATE_DIR = "template";

	public static boolean isCanUseSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String dir(File folder) {
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	private static File clientDir() {
		return new File(Environment.getExternalStorageDirectory(), CLIENT_DIR);
	}

	public static String getClientDirPath(Context context) {
		return dir(clientDir());
	}

	public static String getImageDownloadDir(Context context) {
		return dir(new File(new File(clientDir(), DOWNLOAD_DIR), IMAGE_DIR));
	}

	public static String getTemplateDownloadDir(Context context) {
		return dir(new File(clientDir(), TEMPLATE_DIR));
	}

	public static void clearDownloadFile() {
		File[] files = new File(clientDir(), DOWNLOAD_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteContents(file);
			}
		}
	}

	private static void deleteContents(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteContents(child);
				child.delete();
			}
		} else {
			file.delete();
		}
	}

	/** type 1 = scaled to fit width x height; any other type = the original size. */
	public static Bitmap getBitmapFromSD(File file, int type, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		String path = file.getAbsolutePath();
		if (type != 1) {
			return BitmapFactory.decodeFile(path);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap == null ? null : AbImageUtil.getScaleBitmap(bitmap, width, height);
	}
}
