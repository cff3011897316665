// Stand-in for the Luban image compressor: launch() reports onStart, then on a worker thread decodes the
// image (sampled down so its longer side is at most 1280 px) and writes it as JPEG under a new name in the
// target folder (default: the app's cache folder); an image of at most ignoreBy KB is copied there unchanged.
// onSuccess(new file) or onError(cause) follows; all callbacks run on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Luban {
	private static final int MAX_SIDE = 1280;
	private static final int QUALITY = 60;

	public static Builder with(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context mContext;
		private String mPath;
		private int mIgnoreKb = 100;
		private String mTargetDir;
		private OnCompressListener mListener;

		Builder(Context context) {
			mContext = context;
		}

		public Builder load(String path) {
			mPath = path;
			return this;
		}

		public Builder ignoreBy(int kb) {
			mIgnoreKb = kb;
			return this;
		}

		public Builder setTargetDir(String dir) {
			mTargetDir = dir;
			return this;
		}

		public Builder setCompressListener(OnCompressListener listener) {
			mListener = listener;
			return this;
		}

		public void launch() {
			final Handler main = new Handler(Looper.getMainLooper());
			main.post(new Runnable() {
				@Override
				public void run() {
					mListener.onStart();
				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final File out = compress();
						main.post(new Runnable() {
							@Override
							public void run() {
								mListener.onSuccess(out);
							}
						});
					} catch (final Exception e) {
						main.post(new Runnable() {
							@Override
							public void run() {
								mListener.onError(e);
							}
						});
					}
				}
			}).start();
		}

		private File compress() throws IOException {
			File src = new File(mPath);
			if (!src.isFile()) {
				throw new IOException("no such image: " + mPath);
			}
			File dir = mTargetDir != null ? new File(mTargetDir) : mContext.getCacheDir();
			dir.mkdirs();
			File out = File.createTempFile("luban_", ".jpg", dir);
			if (src.length() <= mIgnoreKb * 1024L) {
				copy(src, out);
				return out;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPath, options);
			int sample = 1;
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
			if (bitmap == null) {
				out.delete();
				throw new IOException("cannot decode image: " + mPath);
			}
			try (OutputStream os = new FileOutputStream(out)) {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) {
					throw new IOException("cannot write " + out);
				}
			} catch (IOException e) {
				out.delete();
				throw e;
			} finally {
				bitmap.recycle();
			}
			return out;
		}

		private static void copy(File from, File to) throws IOException {
			try (InputStream in = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			}
		}
	}
}
