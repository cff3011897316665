/*
 * Runs login and the data sync that follows it against the base URL stored as "serverMis", using
 * AbHttpUtil callbacks. loginOnline posts the credentials. On success it stores the Account in the
 * database and its profile fields in preferences, records the server time, notifies the caller's
 * listener, then opens ConsoleActivity with update details and finishes the calling activity.
 * loginOffLine opens the same screen in offline mode. init copies bundled templates when the app
 * version changes, then downloads the staff list and the templates, replacing the local tables on
 * worker threads. The DAO and list fields are set by those download methods and used from their
 * callbacks.
 */
package com.midetix.gmp.main.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.Account;
import com.midetix.gmp.entity.NBRY;
import com.midetix.gmp.entity.Template;
import com.midetix.gmp.entity.TemplateItem;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.util.AppUtil;
import com.midetix.gmp.util.YSJLUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LoginManager {

	private AbHttpUtil mHttpUtil;

	/**
	 * Replaced on each loginOnline call, so the HTTP callbacks always report to the listener from
	 * the most recent call.
	 */
	private OnResultListener mOnResultListener;

	private Activity mActivty;

	/**
	 * onStart fires when the request begins, then onSuccess or onFailure reports the outcome.
	 */
	public interface OnResultListener {

		public void onSuccess();

		public void onFailure(String error);

		public void onStart();
	}



	public LoginManager(Activity activity) {
		this.mActivty = activity;
		this.mHttpUtil = AbHttpUtil.getInstance(mActivty);
	}

	/**
	 * 在线登录
	 */
	public void loginOnline(String account, String password,
			final OnResultListener resultListener) {

		this.mOnResultListener = resultListener;

		// Every endpoint is the stored server address plus an action path and query string.
		String url = AbSharedUtil.getString(mActivty, "serverMis") + "/GMPLoginAction.do?";

		AbRequestParams params = new AbRequestParams();
		params.put("method", "login");
		params.put("account", account);
		params.put("password", password);

		// Non-GuiZhou clients send ignore=true and an empty imei; GuiZhou sends no ignore
		// parameter and uses the Android ID as imei.
		if (!MyApp.getClient().equals("GuiZhou")) {
			params.put("ignore", true);
		}
		// 贵州客户端以设备ID作为imei参数
		if (!MyApp.getClient().equals("GuiZhou")) {
			params.put("imei", "");
		} else {
			params.put("imei", AppUtil.getAndroidID(mActivty));
		}

		mHttpUtil.post(url, params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				super.onStart();

				mOnResultListener.onStart();
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				mOnResultListener.onFailure(error.getMessage());
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// The server answers with JSON whose isSuccess flag decides the branch; on
				// success, "result" maps onto Account.
				JSONObject json = JSON.parseObject(content);
				if (json.getBooleanValue("isSuccess")) {
					Account user = JSON.parseObject(json.getJSONObject("result")
							.toString(), Account.class);

					// 保存人员信息
					CommonDao<Account> dao = new CommonDao<Account>(
							DBHelper.getDBHelper(mActivty),
							Account.class);
					
					// The returned account row is written to the local database before its fields
					// are copied to preferences.
					dao.startWritableDatabase(false);
					dao.update(user);
					dao.closeDatabase();

					// 用户信息保存
					AbSharedUtil.putString(mActivty, "areacode",
							user.getAREACODE());
					AbSharedUtil.putString(mActivty, "userUnitType",
							user.getUNITTYPE());
					AbSharedUtil.putString(mActivty, "userAccount",
							user.getACCUSERNO());
					AbSharedUtil.putString(mActivty, "userName",
							user.getNAME());
					AbSharedUtil.putString(mActivty, "userDepartId",
							user.getUSEDEPTSYSID());
					AbSharedUtil.putString(mActivty, "userDepartName",
							user.getUSEDEPTNAME());
					AbSharedUtil.putString(mActivty, "userSex",
							user.getSEX());
					
					// 服务器时间同步
					String nowDate = json.getString("NOWDATE");
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						Date now_time = dateFormat.parse(nowDate);
						AbSharedUtil.putString(mActivty,
								"NOW_TIME", now_time.getTime() + "");
						if(MyApp.getClient().equals("GuiZhou")){
							// 当手机时间与服务器时间相差大于5分钟时提示用户校准时间
							Date date = new Date();
							// 300000 ms is five minutes. Example: server 10:00:00 and phone
							// 10:06:00 differ by 360000 ms, so the toast is shown.
							if (Math.abs(now_time.getTime() - date.getTime()) > 300000) {
								AbToastUtil.showToast(mActivty, "您的手机时间存在偏差,请校准");
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Called before ConsoleActivity starts, so the caller's success handler runs
					// while the login activity is still alive.
					mOnResultListener.onSuccess();

					AbSharedUtil.putBoolean(mActivty, "isOffLine", false);

					Intent intent = new Intent(mActivty, ConsoleActivity.class);
					Bundle mbundle = new Bundle();
					// BUILDCODE, UPDATEADDR and UPDATEFILE go both into the extras and into
					// preferences; NOTE and REMOTEDATE are passed only as extras.
					mbundle.putInt("updateMessgeBuildcode",
							json.getIntValue("BUILDCODE"));
					AbSharedUtil.putInt(mActivty, "updateMessgeBuildcode",
							json.getIntValue("BUILDCODE"));
					mbundle.putString("updateMessgeUpdateaddr",
							json.getString("UPDATEADDR"));
					AbSharedUtil
							.putString(mActivty, "updateMessgeUpdateaddr",
									json.getString("UPDATEADDR"));
					mbundle.putString("updateMessgeUpdatefile",
							json.getString("UPDATEFILE"));
					AbSharedUtil.putString(mActivty, "updateMessgeUpdatefile",
							json.getString("UPDATEFILE"));
					mbundle.putString("updateMessgeNote",
							json.getString("NOTE"));
					mbundle.putString("REMOTEDATE",
							json.getString("REMOTEDATE"));
					intent.putExtras(mbundle);
					
					mActivty.startActivity(intent);
					mActivty.finish();
					
				} else {
					// A rejected login reports the server's "error" text through the listener.
					mOnResultListener.onFailure(json.getString("error"));
				}
			}

		});
	}

	/**
	 * 离线登录
	 */
	public void loginOffLine() {
		// Offline mode sends no request: it sets the flag and passes the "LAST_DATE" value from
		// preferences as REMOTEDATE.
		AbSharedUtil.putBoolean(mActivty, "isOffLine", true);

		Intent intent = new Intent(mActivty, ConsoleActivity.class);
		intent.putExtra("REMOTEDATE", AbSharedUtil.getString(mActivty, "LAST_DATE"));

		mActivty.startActivity(intent);
		mActivty.finish();
	}

	private CommonDao<NBRY> nbdao;
	private List<NBRY> ryxxList;
	
	private CommonDao<Template> mbdao;
	private CommonDao<TemplateItem> templateItemDao;
	
	/**
	 * isFirstRun runs synchronously first, so the assets are copied before either download starts.
	 * The two downloads then run concurrently.
	 */
	public void init(){
		// 若是APK的第一次安装更新，覆盖原有的模板文件
		isFirstRun();
		downLoadNBRY();
		downLoadTemplate();
	}
	
	// 下载人员信息数据
	private void downLoadNBRY() {

		nbdao = new CommonDao<NBRY>(
				DBHelper.getDBHelper(mActivty), NBRY.class);

		ryxxList = new ArrayList<NBRY>();

		nbdao.startWritableDatabase(false);
			nbdao.queryCount(null, null);
		nbdao.closeDatabase();

		// 获取同步人员信息日期
		String lastUpdateTime = AbSharedUtil
				.getString(mActivty, "_nbry_last_updat");

		// With no recorded sync, lastTime is now, giving 0 days. Otherwise the integer division
		// truncates, so 1.5 days of milliseconds becomes 1.
		long lastTime = 0L;
		if (lastUpdateTime == null) {
			lastTime = Calendar.getInstance().getTimeInMillis();
		} else {
			lastTime = Long.parseLong(lastUpdateTime);
		}

		Calendar calendar = Calendar.getInstance();
		long days = (calendar.getTimeInMillis() - lastTime) / 86400000;

			String url = AbSharedUtil.getString(mActivty, "serverMis") + "/GMPRyglAction.do?";
			AbRequestParams params = new AbRequestParams();
			params.put("method", "nbrySelect");
			// The staff list is filtered by the department id saved at login.
			params.put("USERDEPARTID",
					AbSharedUtil.getString(mActivty, "userDepartId"));

			mHttpUtil.post(url, params, new AbStringHttpResponseListener() {

				@Override
				public void onFailure(int statusCode, String content,
						Throwable error) {
					AbToastUtil.showToast(mActivty, error.getMessage());
				}

				@Override
				public void onSuccess(int statusCode, String content) {

					JSONObject json = JSON.parseObject(content);
					if (json.getBoolean("isSuccess")) {
						ryxxList = JSON.parseArray(
								json.getJSONArray("rys").toString(), NBRY.class);

						// The table is cleared and refilled off the UI thread. The sync time is
						// recorded only after the insert finishes.
						new Thread(new Runnable() {

							@Override
							public void run() {
								nbdao.startWritableDatabase(true);
								nbdao.deleteAll();
								nbdao.insertList(ryxxList, false);
								nbdao.closeDatabase();

								// 记录同步人员信息日期
								AbSharedUtil.putString(mActivty,
										"_nbry_last_updat",
										String.valueOf(System.currentTimeMillis()));
							}
						}).start();

					} else {
						Log.e("AA", json.getString("error"));
					}

				}

			});

	}
	
	// 下载模板
	private void downLoadTemplate() {
		mbdao = new CommonDao<Template>(
				DBHelper.getDBHelper(mActivty), Template.class);
		templateItemDao = new CommonDao<TemplateItem>(
				DBHelper.getDBHelper(mActivty), TemplateItem.class);
		String url = AbSharedUtil.getString(mActivty, "serverMis") + "/GMPTaskAction.do?";

		AbRequestParams params = new AbRequestParams();
		params.put("method", "selectTemplate");

		mHttpUtil.post(url, params, new AbStringHttpResponseListener() {

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				AbToastUtil.showToast(mActivty, error.getMessage());

			}

			@Override
			public void onSuccess(int statusCode, final String content) {
				// 更新模板和模板明细，删除已过期模板的文件
				new Thread(new Runnable() {

					@Override
					public void run() {

						JSONObject json = JSON.parseObject(content);
						if (json.getBoolean("isSuccess")) {
							List<Template> list = JSON.parseArray(
									json.getJSONArray("main").toString(),
									Template.class);
							List<TemplateItem> items = JSON.parseArray(json
									.getJSONArray("detail").toString(),
									TemplateItem.class);
							// An empty or missing main list leaves both the templates and the
							// template items untouched.
							if (list != null && list.size() > 0) {
								// 更新模板
								mbdao.startWritableDatabase(true);

								mbdao.updateList(list);

								// Templates whose RANDOM differs from the first downloaded
								// template's are treated as stale. Their HTML files are deleted
								// before their rows, because this query needs the rows to find the
								// files.
								List<Template> templates = mbdao
										.queryList("RANDOM !=?",
												new String[] { list.get(0)
														.getRANDOM() }); // 每次取模板列表第一个模板的RANDOM

								String templateDir = AbFileUtil
										.getTemplateDownloadDir(mActivty);
								for (int i = 0; i < templates.size(); i++) {
									Template ts = templates.get(i);
									File mFile = new File(
											templateDir
													+ File.separator
													+ ts.getTEMPLATECODE()
													+ ".html");
									// Skips any file whose canonical path falls outside the
									// template directory, for example a TEMPLATECODE containing
									// "..".
									if (!isInsideDir(new File(templateDir), mFile)) {
										continue;
									}
									if (mFile.exists()) {
										mFile.delete();
									}
								}

								mbdao.delete(
										"RANDOM !=?",
										new String[] { list.get(0).getRANDOM() });
								mbdao.closeDatabase();

								// Template items are replaced as a whole set, not merged.
								templateItemDao.startWritableDatabase(true);
								templateItemDao.deleteAll();
								templateItemDao.updateList(items);
								templateItemDao.closeDatabase();
								
							}
						} else {
							Log.e("LauncherActivity",
									json.getString("error"));
						}
					}
				}).start();

			}

		});
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator stops "/x/tpl" from
	 * matching "/x/tpl2/a". An IOException returns false, so the file is skipped.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 判断程序是否是首次运行
	 */
	private void isFirstRun() {
		try {
			PackageInfo info = mActivty.getPackageManager().getPackageInfo(
					mActivty.getPackageName(), 0);
			int currentVersion = info.versionCode;
			int lastVersion = AbSharedUtil.getInt(mActivty, "LAST_VERSION");
			// True on a fresh install or upgrade, and always in debug builds. The new version is
			// stored before the copy, so if the copy throws it is not retried until the version
			// changes again.
			if (currentVersion != lastVersion || MyApp.isDebug()) {
				// 若是版本变化后首次运行或者是调试模式下，拷贝HTML文件或者更新数据库
				AbSharedUtil.putInt(mActivty, "LAST_VERSION",
						currentVersion);
				YSJLUtil.copyTemplateRes(
						mActivty.getResources().getAssets(), mActivty, true);
			}
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
