/*
 * Downloads and installs update APKs through xUtils as a lazily created singleton. updateVersion
 * is the visible path: it shows a progress notification and installs when done. downLoadBackground
 * is the silent, Wi-Fi-only path that only leaves the file on disk. Both first call
 * isExitInstallPackage, which skips the download when a saved APK is already new enough. Every
 * download is renamed to the shared upgrade file name in dirPath, so a silent download is later
 * found and installed by updateVersion. The downloading, isBackground and post fields are shared
 * between the entry points and the xUtils callbacks.
 */
package com.midetix.gmp.service;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.ab.util.AbWifiUtil;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.util.AppUtil;
import com.midetix.gmp.util.NotifyManager;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MyDownloadService {
	private static String dirPath;//下载文件夹路径
	/**
	 * volatile lets the double-checked locking below publish a fully built instance.
	 */
	private static volatile MyDownloadService INSTANCE;
	private Callback.Cancelable post;
	boolean downloading = false;
	boolean isBackground = false;
	private String currentDownloadUrl = "";

	public static MyDownloadService getInstance() {
		if(INSTANCE == null) {
			synchronized (MyDownloadService.class) {
				if (INSTANCE == null) {
					INSTANCE = new MyDownloadService();
					// dirPath is filled in only here, at the same time as the first instance is
					// created.
					dirPath = AbFileUtil.getClientDirPath(MyApp.getContext())+File.separator+"files"+File.separator;
				}
			}
		}
		return INSTANCE;
	}

	private MyDownloadService() {}

	private void download(String downloadUrl) {
		// A request made while a download is running is rejected with a toast, not queued.
		if (downloading) {
			showToast("正在更新..");
			return;
		}

		currentDownloadUrl = downloadUrl;
		// Any earlier request that is still live is cancelled before a new one replaces it.
		if(post != null && !post.isCancelled()){
			post.cancel();
			post = null;
		}
		RequestParams params = new RequestParams(downloadUrl);
		params.setSaveFilePath(dirPath);
		params.setAutoResume(true);
		params.setAutoRename(false);
		params.setExecutor(new PriorityExecutor(2, true));
		params.setCancelFast(true);
		Log.e("EE","开始下载版本");
		downloading = true;
		post = x.http().post(params, new Callback.ProgressCallback<File>() {
			@Override
			public void onSuccess(File result) {
				Log.e("EE","下载成功"+result.getAbsolutePath());
				downloading = false;
				// The file at the upgrade name is deleted first so the rename can take that name,
				// which is the path isExitInstallPackage checks.
				File newFile = new File(result.getParent(),getUpgradeFileName());
				Log.e("EE","是否有安装包："+newFile.getAbsolutePath());
				if (newFile.exists()){
					newFile.delete();
				}
				result.renameTo(newFile);
				// Silent downloads stop after the rename. The next updateVersion call finds the
				// file and installs it without downloading again.
				if (isBackground){
					return;
				}

				installApk(newFile);
			}
			
			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				downloading = isDownloading;
				if (TextUtils.isEmpty(dirPath)){
					return;
				}
				if (isBackground){
					return;
				}
				// Progress is shown in whole KiB. For example, 5,242,880 bytes gives 5120, and the
				// toast fires once current reaches that same KiB count.
				int nowProgress = (int)(current/1024);
				int totalProgress = (int)(total/1024);
				NotifyManager.getInstance().updateVersionNotify(nowProgress, totalProgress);
				if(nowProgress == totalProgress){
					showToast("下载成功");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e("EE","MyDownloadService onError.." + isOnCallback + " -- " + ex.getMessage());
				downloading = false;
				if (isBackground){
					return;
				}
				showToast("onError:"+ex.getMessage());
				// Passing 0,0 resets the progress notification after a failure.
				NotifyManager.getInstance().updateVersionNotify(0,0);
			}

			@Override
			public void onCancelled(CancelledException cex) {
				Log.e("EE","MyDownloadService onCancelled.." + cex.getMessage());
				downloading = false;
				if (isBackground){
					return;
				}
				showToast("onCancelled:"+cex.getMessage());
				NotifyManager.getInstance().updateVersionNotify(0,0);
			}

			@Override
			public void onFinished() {
				Log.e("EE","MyDownloadService onFinished..");
				// The flag is cleared here as well, so a new download can start.
				downloading = false;
			}

			@Override
			public void onWaiting() {
				Log.e("EE","MyDownloadService onWaiting..");
			}

			@Override
			public void onStarted() {
				Log.e("EE","MyDownloadService onStarted..");
			}
		});
	}

	public void updateVersion(String downloadUrl, int serverVersionCode){
		// An APK on disk with a versionCode at least the server's is installed right away.
		if (isExitInstallPackage(serverVersionCode)){
			String name = AbFileUtil.getClientDirPath(MyApp.getContext())+File.separator+"files"+File.separator+getUpgradeFileName();
			installApk(new File(name));
			return;
		}
		// Cleared before downloading so the callbacks update the notification and install the
		// file.
		isBackground = false;
		NotifyManager.getInstance().createVersionNotify();
		download(downloadUrl);
	}

	public void installApk(File file){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri apkUri = AppUtil.getUri(file,intent);
		Log.i("TAG", "下载完成，传递文件位置Url  " + apkUri);

		intent.setAction(Intent.ACTION_VIEW);
		// The context here is the application, not an Activity, so starting an activity needs
		// NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

		MyApp.getContext().startActivity(intent);
	}

	public void onDestroy(){
		NotifyManager.getInstance().cancel();
		Log.e("EE","MyDownloadService#onDestroy");
		if (post != null) {
			post.cancel();
		}
	}

	public void downLoadBackground(String downloadUrl, int serverVersionCode){
		if (isExitInstallPackage(serverVersionCode)){
			return;
		}
		// Without Wi-Fi nothing is downloaded, and the next call tries again.
		if (AbWifiUtil.isWifiConnectivity(MyApp.getContext())){
			isBackground = true;
			download(downloadUrl);
			Log.e("EE","wifi conn..");
		}else {
			Log.e("EE","no wifi conn..");
		}
	}

	/**
	 * Returns true only when the saved file parses as a package with this app's name and its
	 * versionCode is at least serverVersionCode. For example, saved 12 against server 12 gives
	 * true; saved 11 against 12 gives false, so a download follows.
	 */
	private boolean isExitInstallPackage(int serverVersionCode){
		String name = AbFileUtil.getClientDirPath(MyApp.getContext())+File.separator+"files"+File.separator+getUpgradeFileName();
		Log.e("EE",name);
		PackageInfo packageInfo = AppUtil.getInstallApkInfo(MyApp.getContext(),name);
		if (packageInfo != null){
			String installPackage = MyApp.getContext().getPackageName();
			if (TextUtils.equals(installPackage,packageInfo.packageName)){
				//安装包版本不低于服务器版本
				if(packageInfo.versionCode >= serverVersionCode){
					Log.e("EE",  "安装包code:"+packageInfo.versionCode+" servcode: "+serverVersionCode);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Changing this after a download means the saved file is no longer found by
	 * isExitInstallPackage.
	 */
	public static String mUpdateFilename = "gmp.apk";
	public static String getUpgradeFileName() {
		return mUpdateFilename;
	}

	public static void setUpgradeFileName(String upgradeFileName) {
		mUpdateFilename = upgradeFileName;
	}

	private void showToast(String message) {
		AbToastUtil.showToast(MyApp.getContext(), message);
	}
}
