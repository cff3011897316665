// Stand-in for the AndBase framework's AbFileDownloader: downloads a DownFile's url to its path, split into byte
// ranges over threadNum AbDownloadThreads; download() blocks until done, reporting progress to the listener and
// setting the DownFile's lengths and state (2 while loading, 1 when complete). setFlag(false) cancels.
package com.ab.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class AbFileDownloader {

	private final DownFile mDownFile;
	private final AbDownloadThread[] mThreads;
	private volatile boolean mFlag = true;

	public AbFileDownloader(Context context, DownFile downFile, int threadNum) {
		mDownFile = downFile;
		mThreads = new AbDownloadThread[Math.max(1, threadNum)];
	}

	public void download(AbDownloadProgressListener listener) throws Exception {
		long total = mDownFile.getTotalLength();
		if (total <= 0) {
			HttpURLConnection conn = (HttpURLConnection) new URL(mDownFile.getDownUrl()).openConnection();
			conn.setRequestMethod("HEAD");
			total = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLengthLong() : -1;
			conn.disconnect();
			mDownFile.setTotalLength(total);
		}
		if (total <= 0) {
			throw new IOException("无法获取文件大小：" + mDownFile.getDownUrl());
		}
		File file = new File(mDownFile.getDownPath());
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(total);
		}
		mDownFile.setDownLength(0);
		mDownFile.setState(2);
		long block = (total + mThreads.length - 1) / mThreads.length;
		for (int i = 0; i < mThreads.length && mFlag; i++) {
			long start = i * block;
			if (start < total) {
				mThreads[i] = new AbDownloadThread(mDownFile.getDownUrl(), file, start, Math.min(total, start + block) - 1);
				mThreads[i].start();
			}
		}
		while (mFlag) {
			boolean alive = false;
			long done = 0;
			for (AbDownloadThread t : mThreads) {
				if (t != null) {
					alive |= t.isAlive();
					done += t.getDownLength();
				}
			}
			mDownFile.setDownLength(done);
			if (!alive) {
				break;
			}
			if (listener != null) {
				listener.onDownloadSize(done);
			}
			Thread.sleep(200);
		}
		if (!mFlag) {
			return;
		}
		for (AbDownloadThread t : mThreads) {
			if (t != null && t.getError() != null) {
				throw t.getError();
			}
		}
		if (mDownFile.getDownLength() != total) {
			throw new IOException("文件下载不完整：" + mDownFile.getDownUrl());
		}
		mDownFile.setState(1);
		if (listener != null) {
			listener.onDownloadSize(total);
		}
	}

	public void setFlag(boolean flag) {
		mFlag = flag;
		for (AbDownloadThread t : mThreads) {
			if (t != null) {
				t.setFlag(flag);
			}
		}
	}

	public AbDownloadThread getThreads() {
		return mThreads[0];
	}
}
