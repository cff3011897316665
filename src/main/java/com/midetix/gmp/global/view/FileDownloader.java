/*
 * Runs a DownloadThread and blocks the caller, polling the shared DownFile every 200 ms. It
 * reports the down length to the listener, returns once the file is complete, and throws when the
 * download fails.
 */
package com.midetix.gmp.global.view;

import com.ab.download.AbDownloadProgressListener;
import com.ab.download.DownFile;

public class FileDownloader {
	// 下载相关参数
	private DownloadThread threads ;
	private DownFile mDownFile = null ;
	/**
	 * Volatile because setFlag is meant to be called from another thread to stop the polling loop.
	 */
	private volatile boolean flag = true ;

	/**
	 * 下载的入口方法*/
	public void download(AbDownloadProgressListener mAbDownloadProgressListener,DownFile mDownFile) throws Exception {
		this.mDownFile = mDownFile ;
		flag = true ;
		try {
			threads = new DownloadThread();
			/**
			 * 真正下载的地方
			 * */
			threads.Download(mDownFile);
			// Blocks the calling thread, waking every 200 ms, until a completion check breaks out,
			// a failed download throws, or setFlag(false) is called.
			while (flag) {
				Thread.sleep(200);
				//mAbDownloadProgressListener回调更新下载进度
				if (mAbDownloadProgressListener != null) {
					mAbDownloadProgressListener.onDownloadSize(mDownFile.getDownLength());
				}
				// 循环判断是否下载完毕
				if (mDownFile.getDownLength() == mDownFile.getTotalLength()
						&& mDownFile.getDownLength() != 0) {
					flag = false ;
					break;
				}
				if(mDownFile.getState() == 1){

					flag = false ;
					break ;
				}
				if(mDownFile.getState() == -1){
					throw new Exception("下载失败：" + mDownFile.getDownUrl());
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	public DownloadThread getThreads() {
		return threads;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
