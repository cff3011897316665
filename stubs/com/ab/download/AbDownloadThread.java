// Stand-in for the AndBase framework's AbDownloadThread: downloads one byte range (HTTP Range request) of a file into
// its place in the local file; setFlag(false) stops it.
package com.ab.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class AbDownloadThread extends Thread {

	private final String mUrl;
	private final File mFile;
	private final long mStart, mEnd;
	private volatile long mDownLength;
	private volatile boolean mFlag = true;
	private volatile Exception mError;

	AbDownloadThread(String url, File file, long start, long end) {
		mUrl = url;
		mFile = file;
		mStart = start;
		mEnd = end;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Range", "bytes=" + mStart + "-" + mEnd);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_PARTIAL && (code != HttpURLConnection.HTTP_OK || mStart > 0)) {
				throw new IOException("下载失败，状态码：" + code);
			}
			try (InputStream in = conn.getInputStream(); RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
				raf.seek(mStart);
				byte[] buf = new byte[8192];
				long remaining = mEnd - mStart + 1;
				for (int n; mFlag && remaining > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1; ) {
					raf.write(buf, 0, n);
					remaining -= n;
					mDownLength += n;
				}
			}
		} catch (Exception e) {
			mError = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	long getDownLength() {
		return mDownLength;
	}

	Exception getError() {
		return mError;
	}

	public void setFlag(boolean flag) {
		mFlag = flag;
	}
}
