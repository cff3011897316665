/*
 * Builds a console screen with two switchable lists of menu rows, where each row opens an activity
 * and shows a count badge. The counts come from SQLite queries on a worker thread and from one
 * server request, and are passed to the UI thread as mHandler messages that rebuild the count
 * lists and refresh the adapters. On each resume the fragment also sends the states of the local
 * tasks to the server, then deletes and updates local rows and files as the reply says. At
 * creation it compares the server date with the device date; only when they match does it run an
 * update check that can download an APK, verify it and open the installer. initMenu must run
 * before the adapters are attached, because the adapters read the menu lists.
 */
package com.midetix.gmp.main.console;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbAppUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.SceneSign;
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.web.WebViewActivity;
import com.midetix.gmp.main.yjgl.JydqyjActivity;
import com.midetix.gmp.main.ysjl.BakListActivity;
import com.midetix.gmp.main.ysjl.QRTaskListActivity;
import com.midetix.gmp.main.ysjl.SignListActivity;
import com.midetix.gmp.main.ysjl.TZTaskListActivity;
import com.midetix.gmp.main.ysjl.TaskListActivity;
import com.midetix.gmp.main.ysjl.taizhou.WBHTListActivity;
import com.midetix.gmp.main.ysjl.taizhou.ZGDListActivity;
import com.midetix.gmp.main.ysjl.taizhou.ZJJLListActivity;
import com.midetix.gmp.util.AppUtil;
import com.midetix.gmp.util.CommUtil;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ContentFragment extends Fragment {

	private Context mContext;

	/**
	 * HTTP请求类
	 */
	private AbHttpUtil mHttpUtil;
	/** 加载对话框 */
	private LoadingDialog mDialog;
	/** 下载进度条 */
	private ProgressDialog progressDialog;

	/**
	 * Written by refresh_local_task's worker thread, except djs_count, which the server count
	 * callback sets. They are read only when REFRESH_ZX_TASK is handled, and stay 0 until the
	 * first count finishes.
	 */
	private int djs_count = 0;
	private int dqd_count = 0;
	private int dqt_count = 0;
	private int dlr_count = 0;
	private int dsb_count = 0;

	/**
	 * All three DAOs are built on the same DBHelper in onCreateView. Each use opens a database
	 * before the call and closes it afterwards.
	 */
	private CommonDao<SceneSign> sdao;
	private CommonDao<YSJL> ysjlDao;
	private CommonDao<YSJLTask> taskDao;

	/**
	 * Handle
	 */
	private Handler mHandler;
	/**
	 * 刷新项目列表1
	 */
	private final int REFRESH_ZX_TASK = 1;
	/**
	 * 刷新项目列表2
	 */
	private final int REFRESH_QT_TASK = 2;

	private ListView mListView;
	/**
	 * 滚动布局
	 */
	private AbPullToRefreshView mPullView;
	/**
	 * 项目Adapter
	 */
	private TaskItemAdapter1 mTaskItemAdapter1;

	private ListView mListView2;
	/**
	 * 滚动布局
	 */
	private AbPullToRefreshView mPullView2;
	/**
	 * 项目Adapter
	 */
	private TaskItemAdapter2 mTaskItemAdapter2;

	private TextView name;
	private ImageView sex;
	private TextView dwmc;
	private RadioGroup rg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mHttpUtil = AbHttpUtil.getInstance(mContext = getActivity());

		// The Handler is created in onCreateView without an explicit Looper, so it uses the main
		// thread's looper. That lets the counting thread and the HTTP callbacks post results that
		// change views and adapters on the UI thread.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// Rebuilds countList1 in the same order initMenu filled menuList1. For WuXi the
				// menu has four rows, so the two sign counts are summed into one entry: with
				// dqd_count 3 and dqt_count 2 the list is [djs, 5, dlr, dsb]. Otherwise it has
				// five entries. The sizes must match, because TaskItemAdapter1.getView indexes
				// countList1 without a bounds check.
				case REFRESH_ZX_TASK:
					mPullView.onHeaderRefreshFinish();
					countList1 = new ArrayList<Integer>();
					countList1.add(djs_count);
					if (MyApp.getClient().equals("WuXi")) {
						countList1.add(dqd_count + dqt_count);
					} else {
						countList1.add(dqd_count);
						countList1.add(dqt_count);
					}
					countList1.add(dlr_count);
					countList1.add(dsb_count);
					mTaskItemAdapter1.notifyDataSetChanged();
					break;
				// Replaces countList2 with an empty list. TaskItemAdapter2 falls back to 0 for
				// positions beyond the list, so every row in the second list hides its badge.
				case REFRESH_QT_TASK:
					mPullView2.onHeaderRefreshFinish();
					countList2 = new ArrayList<Integer>();
					mTaskItemAdapter2.notifyDataSetChanged();
					break;
				}
				return false;
			}
		});
		// Runs before the adapters are created and before any handler message, since getCount and
		// the REFRESH_ZX_TASK branch depend on the lists it fills.
		initMenu();

		final View view = inflater.inflate(R.layout.console_main, null);
		name = (TextView) view.findViewById(R.id.name);
		sex = (ImageView) view.findViewById(R.id.sex);
		dwmc = (TextView) view.findViewById(R.id.dwmc);
		name.setText(AbSharedUtil.getString(mContext, "userName"));
		dwmc.setText(AbSharedUtil.getString(mContext, "userDepartName"));
		// Only the stored value "2" changes the icon; any other value keeps the layout's default
		// drawable.
		if (CommUtil.clearNull(AbSharedUtil.getString(mContext, "userSex"))
				.equals("2")) {
			sex.setBackgroundResource(R.drawable.ic_sex_woman);
		}

		taskDao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext),
				YSJLTask.class);
		ysjlDao = new CommonDao<YSJL>(DBHelper.getDBHelper(mContext),
				YSJL.class);
		sdao = new CommonDao<SceneSign>(DBHelper.getDBHelper(mContext),
				SceneSign.class);

		mTaskItemAdapter1 = new TaskItemAdapter1();
		mListView = (ListView) view.findViewById(R.id.mListView);
		mListView.setAdapter(mTaskItemAdapter1);
		mPullView = (AbPullToRefreshView) view.findViewById(R.id.mPullView);
		mPullView.setLoadMoreEnable(false);

		// The spinner at the top of the list is stopped in the REFRESH_ZX_TASK branch of the
		// handler. Both the local recount and the server reply post that message, so the spinner
		// ends even if the request fails.
		mPullView.setOnHeaderRefreshListener(new AbPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(AbPullToRefreshView view) {
				// 更新本地任务全部统计
				refresh_local_task();
				// 获取最新中心任务
				refresh_zx_task();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is the menuList1 index. The row's Bundle, for example type
				// "dqd", is copied into the Intent so one activity class can serve several rows.
				Menu info = menuList1.get(position);

				Intent intent = new Intent(mContext, info.getCls());
				if (info.getBundle() != null) {
					intent.putExtras(info.getBundle());
				}
				mContext.startActivity(intent);
			}
		});

		mTaskItemAdapter2 = new TaskItemAdapter2();
		mListView2 = (ListView) view.findViewById(R.id.mListView2);
		mListView2.setAdapter(mTaskItemAdapter2);
		mPullView2 = (AbPullToRefreshView) view.findViewById(R.id.mPullView2);
		mPullView2.setLoadMoreEnable(false);

		// The local recount also posts REFRESH_QT_TASK, which ends this list's pull spinner even
		// when there is no network and refresh_qt_task sends nothing.
		mPullView2.setOnHeaderRefreshListener(new AbPullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(AbPullToRefreshView view) {
				// 更新本地任务全部统计
				refresh_local_task();
				// 获取最新其他任务
				refresh_qt_task();
			}
		});

		mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Menu info = menuList2.get(position);

				Intent intent = new Intent(mContext, info.getCls());
				if (info.getBundle() != null) {
					intent.putExtras(info.getBundle());
				}
				mContext.startActivity(intent);
			}
		});

		// Exactly one of the two pull views is visible at a time; the other is set to GONE.
		rg = (RadioGroup) view.findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb0) {
					mPullView.setVisibility(View.VISIBLE);
					mPullView2.setVisibility(View.GONE);
				} else if (checkedId == R.id.rb1) {
					mPullView2.setVisibility(View.VISIBLE);
					mPullView.setVisibility(View.GONE);
				}
			}
		});

		// The server date comes from the launching Intent's extras. It is saved as LAST_DATE
		// whether or not it matches the device date.
		Bundle bundle = ((Activity) mContext).getIntent().getExtras();
		String remoteDate = bundle.getString("REMOTEDATE");
		String localDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(new Date());
		AbSharedUtil.putString(mContext, "LAST_DATE", remoteDate);

		// Both dates are compared as "yyyy-MM-dd" strings. The update check starts only when they
		// are equal, so a device with a wrong date sees the warning and never the update prompt.
		if (!localDate.equals(remoteDate)) {
			SweetAlertDialog dialog = new SweetAlertDialog(mContext,
					SweetAlertDialog.WARNING_TYPE);
			dialog.setTitleText("日期不一致");
			dialog.setContentText("您本机日期有误，请立即调整！然后重新登录app\r\n\r\n服务端日期："
					+ remoteDate + "\r\n手机端日期：" + localDate);
			dialog.show();
		} else {
			new checkUpdateTask().execute();
		}

		// This dialog is dismissed by refresh_zx_task: on its response or failure, or at once without network.
		mDialog = new LoadingDialog(mContext);
		mDialog.show();

		return view;
	}

	/**
	 * All refreshes run again each time the fragment becomes visible, so the badges reflect work
	 * done in the activities the rows opened.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 更新本地任务全部统计
		refresh_local_task();
		// 获取最新中心任务
		refresh_zx_task();
		// 获取最新其他任务
		refresh_qt_task();

		// dqd_count is read right after refresh_local_task started its thread, so it holds
		// whatever the last finished count left. In debug builds compare is skipped whenever that
		// value is non-zero.
		if (MyApp.isDebug()) {
			if (dqd_count == 0) {
				compare();
			}
		} else {
			compare();
		}
	}

	/***
	 * 获取最新中心任务
	 */
	private void refresh_zx_task() {
		// Posts method getZXTaskCount with the account as ryid. Only a reply whose isSuccess is
		// true updates djs_count and the first list. On failure it falls back to a local recount,
		// which posts both refresh messages anyway.
		if (AbAppUtil.isNetworkAvailable(mContext)) {
			String url = AbSharedUtil.getString(mContext, "serverMis")
					+ "/GMPTaskAction.do?";
			AbRequestParams params = new AbRequestParams();
			params.put("method", "getZXTaskCount");
			params.put("ryid", AbSharedUtil.getString(mContext, "userAccount"));
			mHttpUtil.post(url, params, new AbStringHttpResponseListener() {
				@Override
				public void onSuccess(int statusCode, String responseString) {
					JSONObject json = JSON.parseObject(responseString);
					if (json.getBooleanValue("isSuccess")) {
						djs_count = json.getIntValue("djs_count");
						mHandler.sendEmptyMessage(REFRESH_ZX_TASK);
					}
					mDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, String content,
						Throwable error) {
					mDialog.dismiss();
					refresh_local_task();
				}
			});
		} else {
			mDialog.dismiss();
		}
	}

	/***
	 * 获取最新其他任务
	 */
	private void refresh_qt_task() {
		// Apart from isSuccess the reply body is not read; a successful reply only triggers
		// REFRESH_QT_TASK. Without network nothing is sent and no message is posted.
		if (AbAppUtil.isNetworkAvailable(mContext)) {
			String url = AbSharedUtil.getString(mContext, "serverMis")
					+ "/GMPTaskAction.do?";
			AbRequestParams params = new AbRequestParams();
			params.put("method", "getQTTaskCount");
			params.put("ryid", AbSharedUtil.getString(mContext, "userAccount"));
			mHttpUtil.post(url, params, new AbStringHttpResponseListener() {
				@Override
				public void onSuccess(int statusCode, String responseString) {
					JSONObject json = JSON.parseObject(responseString);
					if (json.getBooleanValue("isSuccess")) {

						mHandler.sendEmptyMessage(REFRESH_QT_TASK);
					}
				}

				@Override
				public void onFailure(int statusCode, String content,
						Throwable error) {
					refresh_local_task();
				}
			});
		}
	}

	/**
	 * 对比新老任务
	 */
	private void compare() {
		// Sends every local task row of the current account as {seisn, signstate} in the data
		// parameter. The server replies with a delete array of ids to remove locally and a result
		// array of tasks to write. Debug builds blank signstate before sending.
		if (AbAppUtil.isNetworkAvailable(mContext)) {
			String url = AbSharedUtil.getString(mContext, "serverMis")
					+ "/GMPTaskAction.do?";
			AbRequestParams params = new AbRequestParams();
			params.put("method", "compare");
			params.put("ryid", AbSharedUtil.getString(mContext, "userAccount"));

			JSONArray jsonArray = new JSONArray();
			// This query runs on the calling thread and closes both cursor and database before the
			// request is posted.
			SQLiteDatabase db = DBHelper.getDBHelper(mContext).getWritableDatabase();
			Cursor cursor = db.rawQuery("select SEISN,SIGNSTATE from gmp_YSJLTask"
					+ " where PERSONUNICODE=?", new String[] { AbSharedUtil
					.getString(mContext, "userAccount") });
			if (cursor.moveToFirst()) {
				do {
					JSONObject json = new JSONObject();
					json.put("seisn", CommUtil.clearNull(cursor.getString(0)));
					json.put("signstate", CommUtil.clearNull(cursor.getString(1)));
					if (MyApp.isDebug()) {
						json.put("signstate", "");
					}
					jsonArray.add(json);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			params.put("data", jsonArray.toJSONString());
			mHttpUtil.post(url, params, new AbStringHttpResponseListener() {
				@Override
				public void onSuccess(int statusCode, String responseString) {
					JSONObject json = JSON.parseObject(responseString);
					if (json.getBooleanValue("isSuccess")) {
						JSONArray deleteArray = json.getJSONArray("delete");
						JSONArray resultArray = json.getJSONArray("result");

						if (MyApp.isDebug()) {
							AbToastUtil.showToast(mContext, "更新缓存任务"
									+ resultArray.size() + "条\r\n被删除任务"
									+ deleteArray.size() + "条");
						}

						// For each returned id the code removes the task, its YSJL record and the
						// SceneSign rows whose COLUMN is "WBQM", plus the files those rows' PATH
						// values point to. The SceneSign rows are queried before the delete so
						// their paths are still known.
						if (deleteArray.size() > 0) {
							for (int j = 0; j < deleteArray.size(); j++) {
								// 删除本地任务
								taskDao.startWritableDatabase(false);
								taskDao.delete((String) deleteArray.get(j));
								taskDao.closeDatabase();
								// 删除本地已采录备案
								ysjlDao.startWritableDatabase(false);
								ysjlDao.delete((String) deleteArray.get(j));
								ysjlDao.closeDatabase();
								// 删除本地文本签名
								sdao.startReadableDatabase();
								List<SceneSign> list = sdao.queryList(
										"YWLSH=? and COLUMN=?", new String[] {
												(String) deleteArray.get(j),
												"WBQM" });
								sdao.delete("YWLSH=? and COLUMN=?",
										new String[] {
												(String) deleteArray.get(j),
												"WBQM" });
								sdao.closeDatabase();
								// 删除本地手写签名及图片
								if (list != null && list.size() > 0) {
									for (int k = 0; k < list.size(); k++) {
										File signFile = new File(list.get(k)
												.getPATH());
										if (signFile.exists()) {
											signFile.delete();
										}
									}
								}
								// 无锡客户：删除本地关联图片
								if (MyApp.getClient().equals("WuXi")) {
									String dir = AbFileUtil
											.getImageDownloadDir(mContext);
									File files[] = new File(dir).listFiles();
									for (File file : files) {
										if (file.getName().startsWith(
												(String) deleteArray.get(j))) {
											file.delete();
										}
									}
								}
							}
						}

						// Each result object is parsed into a YSJLTask, stamped with today's date
						// as UPDATETIME and written through taskDao.update, one database open and
						// close per task.
						for (int i = 0; i < resultArray.size(); i++) {
							JSONObject obj = resultArray.getJSONObject(i);
							YSJLTask task = JSONObject.parseObject(obj.toString(), YSJLTask.class);
							task.setUPDATETIME(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
							taskDao.startWritableDatabase(true);
							taskDao.update(task);
							taskDao.closeDatabase();
						}
					}
					// Recounts after every reply, including when isSuccess is false, so the badges
					// show the deletions and updates.
					refresh_local_task();
				}

				@Override
				public void onFailure(int statusCode, String content,
						Throwable error) {
					refresh_local_task();
				}
			});
		}
	}

	/***
	 * 获取本地任务最全数据
	 */
	private void refresh_local_task() {
		// The four counts run on a new thread to keep database work off the UI thread, then both
		// refresh messages are posted. Each query filters on PERSONUNICODE equal to the stored
		// userAccount. dqd_count counts SIGNSTATE null, empty or '2'. dqt_count counts '1' with
		// RECORDSTATE null. dsb_count counts '4' with UPLOADLSTATE '1', and dlr_count counts '4'
		// with UPLOADLSTATE null or empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				taskDao.startWritableDatabase(false);
				dqd_count = taskDao.queryCount(
						"(SIGNSTATE is null or SIGNSTATE='' "
								+ " or SIGNSTATE='2') " + " and PERSONUNICODE =?",
								new String[] { AbSharedUtil.getString(mContext,
										"userAccount") });
				dqt_count = taskDao
						.queryCount("SIGNSTATE='1' and RECORDSTATE is null and PERSONUNICODE =?",
								new String[] { AbSharedUtil.getString(mContext,
										"userAccount") });
				dsb_count = taskDao
						.queryCount("SIGNSTATE='4' and UPLOADLSTATE ='1' and PERSONUNICODE =?",
								new String[] { AbSharedUtil.getString(mContext,
										"userAccount") });
				dlr_count = taskDao
						.queryCount("SIGNSTATE='4' and (UPLOADLSTATE is null or UPLOADLSTATE='') and PERSONUNICODE =?",
								new String[] { AbSharedUtil.getString(mContext,
										"userAccount") });
				taskDao.closeDatabase();
				mHandler.sendEmptyMessage(REFRESH_ZX_TASK);
				mHandler.sendEmptyMessage(REFRESH_QT_TASK);
			}
		}).start();
	}

	/**
	 * 菜单
	 */
	private List<Menu> menuList1;
	/**
	 * Each count list runs parallel to its menu list by index. The handler replaces the lists as a
	 * whole rather than changing them in place.
	 */
	private List<Integer> countList1;
	private List<Menu> menuList2;
	private List<Integer> countList2;

	/**
	 * 自定义适配器
	 */
	private class TaskItemAdapter1 extends BaseAdapter {

		@Override
		public int getCount() {
			return menuList1.size();
		}

		@Override
		public Object getItem(int position) {
			return menuList1.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The badge shows "99" for any count above 99, so 150 displays as "99". A count of 0 hides
		 * the badge, and a count like 7 shows "7".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows reuse convertView and find their child views once, keeping them in a ViewHolder
			// stored as the view's tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.console_task_item, null);
				holder = new ViewHolder();
				holder.itemsIcon = (ImageView) convertView
						.findViewById(R.id.itemsIcon);
				holder.itemsCount = (TextView) convertView
						.findViewById(R.id.itemsCount);
				holder.itemsTitle = (TextView) convertView
						.findViewById(R.id.itemsTitle);
				holder.itemsText = (TextView) convertView
						.findViewById(R.id.itemsText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Menu info = menuList1.get(position);
			// Needs countList1 to be at least as long as menuList1; initMenu and the
			// REFRESH_ZX_TASK branch both add one entry per row.
			Integer count = countList1.get(position);

			holder.itemsIcon.setImageResource(info.getIcon());
			if (count > 99) {
				holder.itemsCount.setText("99");
				holder.itemsCount.setVisibility(View.VISIBLE);
			} else if (count == 0) {
				holder.itemsCount.setVisibility(View.GONE);
			} else {
				holder.itemsCount.setText(String.valueOf(count));
				holder.itemsCount.setVisibility(View.VISIBLE);
			}
			holder.itemsTitle.setText(info.getName());
			holder.itemsText.setText(info.getDetail());
			return convertView;
		}

		private class ViewHolder {
			ImageView itemsIcon;
			TextView itemsCount;
			TextView itemsTitle;
			TextView itemsText;
		}
	}

	/**
	 * 自定义适配器
	 */
	private class TaskItemAdapter2 extends BaseAdapter {

		@Override
		public int getCount() {
			return menuList2.size();
		}

		@Override
		public Object getItem(int position) {
			return menuList2.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.console_task_item, null);
				holder = new ViewHolder();
				holder.itemsIcon = (ImageView) convertView
						.findViewById(R.id.itemsIcon);
				holder.itemsCount = (TextView) convertView
						.findViewById(R.id.itemsCount);
				holder.itemsTitle = (TextView) convertView
						.findViewById(R.id.itemsTitle);
				holder.itemsText = (TextView) convertView
						.findViewById(R.id.itemsText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Menu info = menuList2.get(position);
			// Defaults to 0 when countList2 is shorter than the position. initMenu adds no counts
			// to countList2 and the handler resets it to empty, so this default is what every row
			// uses.
			Integer count = 0;
			if (countList2.size() > position) {
				count = countList2.get(position);
			}

			holder.itemsIcon.setImageResource(info.getIcon());
			if (count > 99) {
				holder.itemsCount.setText("99");
				holder.itemsCount.setVisibility(View.VISIBLE);
			} else if (count == 0) {
				holder.itemsCount.setVisibility(View.GONE);
			} else {
				holder.itemsCount.setText(String.valueOf(count));
				holder.itemsCount.setVisibility(View.VISIBLE);
			}
			holder.itemsTitle.setText(info.getName());
			holder.itemsText.setText(info.getDetail());
			return convertView;
		}

		private class ViewHolder {
			ImageView itemsIcon;
			TextView itemsCount;
			TextView itemsTitle;
			TextView itemsText;
		}
	}

	/**
	 * 初始化Menu
	 */
	private void initMenu() {
		// Each menuList1 row is added with a starting count of 0 so the first getView has a value
		// for every position before any refresh arrives.
		countList1 = new ArrayList<Integer>();
		menuList1 = new ArrayList<Menu>();
		Bundle bundle = new Bundle();
		Menu info = new Menu("rwjs", "任务接受", "接受任务单",
				R.drawable.icon_rwjs, bundle, QRTaskListActivity.class);
		menuList1.add(info);
		countList1.add(0);
		// For WuXi one row replaces the separate sign-in and sign-out rows; the REFRESH_ZX_TASK
		// branch has to follow the same split.
		if (MyApp.getClient().equals("WuXi")) {
			bundle = new Bundle();
			bundle.putString("type", "dqd");
			info = new Menu("rwqd", "现场维保", "现场维保拍照取证",
					R.drawable.icon_rwqd2, bundle, TaskListActivity.class);
			menuList1.add(info);
			countList1.add(0);
		} else {
			bundle = new Bundle();
			bundle.putString("type", "dqd");
			info = new Menu("rwqd", "任务签到", "扫描NFC签到",
					R.drawable.icon_rwqd2, bundle, TaskListActivity.class);
			menuList1.add(info);
			countList1.add(0);
			bundle = new Bundle();
			bundle.putString("type", "dqt");
			info = new Menu("rwqt", "任务签退", "扫描NFC签退",
					R.drawable.icon_rwqt2, bundle, TaskListActivity.class);
			menuList1.add(info);
			countList1.add(0);
		}
		bundle = new Bundle();
		bundle.putString("type", "dlr");
		info = new Menu("bglr", "报告录入", "维保记录填写&用户签名",
				R.drawable.icon_bglr, bundle, TaskListActivity.class);
		menuList1.add(info);
		countList1.add(0);
		bundle = new Bundle();
		bundle.putString("type", "dsb");
		info = new Menu("rwsb", "任务上报", "上传维保记录",
				R.drawable.icon_rwsb, bundle, SignListActivity.class);
		menuList1.add(info);
		countList1.add(0);

		countList2 = new ArrayList<Integer>();
		menuList2 = new ArrayList<Menu>();
		bundle = new Bundle();
		bundle.putString("type", "tzrw");
		info = new Menu("tzrw", "同组任务", "同组维保人员任务",
				R.drawable.icon_tzrw2, bundle, TZTaskListActivity.class);
		menuList2.add(info);

		if (MyApp.getClient().equals("GuiZhou")) {
			bundle = new Bundle();
			bundle.putString("type", "skbf");
			info = new Menu("skbf", "已刷卡未备份", "刷卡记录未同步到服务端",
					R.drawable.icon_skbf, bundle, BakListActivity.class);
			menuList2.add(info);
		}

		// No new Bundle is created before these four rows, so they share the Bundle holding type
		// "tzrw" from the first entry of this list.
		if (MyApp.getClient().equals("TaiZhou")) {
			info = new Menu("zjjl", "自检记录填写", "自检记录填写",
					R.drawable.icon_tzrw2, bundle, ZJJLListActivity.class);
			menuList2.add(info);
			info = new Menu("wbht", "维保合同上传", "维保合同上传",
					R.drawable.icon_tzrw2, bundle, WBHTListActivity.class);
			menuList2.add(info);
			info = new Menu("zgd", "整改单管理", "整改单管理",
					R.drawable.icon_tzrw2, bundle, ZGDListActivity.class);
			menuList2.add(info);
			info = new Menu("jydqyj", "检验到期预警", "检验到期预警",
					R.drawable.icon_tzrw2, bundle, JydqyjActivity.class);
			menuList2.add(info);
			bundle = new Bundle();
			// The page address is built from ServerConfig.getScdeap with the stored department
			// name appended as the last query value.
			bundle.putString(
					"url",
					com.midetix.gmp.util.ServerConfig.getScdeap(mContext) + "/scdeap/jwtWbglAction.do?method=toPage&forward=wbtjList&S_MAIORGNAME_SE="
							+ AbSharedUtil.getString(mContext, "userDepartName"));
			info = new Menu("tbyj", "脱保预警", "脱保预警", R.drawable.icon_tzrw2,
					bundle, WebViewActivity.class);
			menuList2.add(info);
		}
	}

	/**
	 * 任务类
	 */
	private class Menu {
		private String code;
		private String name;
		private String detail;
		private int icon;
		private Bundle bundle;
		private Class<?> cls;

		public Menu(String code, String name, String detail, int icon,
				Bundle bundle, Class<?> cls) {
			this.code = code;
			this.name = name;
			this.detail = detail;
			this.icon = icon;
			this.bundle = bundle;
			this.cls = cls;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public String getDetail() {
			return detail;
		}

		public int getIcon() {
			return icon;
		}

		public Bundle getBundle() {
			return bundle;
		}

		public Class<?> getCls() {
			return cls;
		}

	}

	/**
	 * 下载文件显示
	 */
	public void showDownloadDialog(final String url) {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle("正在下载...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		download(url);
	}

	/**
	 * 下载文件
	 */
	private void download(String url) {
		// The APK is always saved as files/gmp.apk under the client directory. Auto-resume is on
		// and auto-rename is off, so the file keeps that name and an unfinished file at the same
		// path can be continued.
		String target = AbFileUtil.getClientDirPath(mContext)
				+ File.separator + "files" + File.separator + "gmp.apk";
		RequestParams params = new RequestParams(url);
		params.setSaveFilePath(target);
		params.setAutoResume(true);
		params.setAutoRename(false);
		params.setExecutor(new PriorityExecutor(2, true));
		params.setCancelFast(true);
		x.http().post(params, new Callback.ProgressCallback<File>() {
			@Override
			public void onWaiting() {
			}

			@Override
			public void onStarted() {
				progressDialog.show();
			}

			// Progress is computed in whole KiB and skipped until at least 1 KiB of each is known.
			// At 512 KiB of 2048 KiB the bar is set to 100.0*512/2048 = 25. The dialog closes when
			// the two sizes are equal, and onFinished closes it as well.
			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				if (current <= 0 || total <= 0) {
					return;
				}
				int c = (int) (current / 1024);
				int t = (int) (total / 1024);
				if (c <= 0 || t <= 0) {
					return;
				}
				progressDialog.setProgress((int) (100.0 * c / t));
				if (c == t) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(File result) {
				// The installer opens only if the file exists and passes the package and signature
				// check. Otherwise the file is deleted and a failure toast is shown.
				if (result.exists() && isSamePackageAndSigner(result)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = AppUtil.getUri(result, intent);
					Log.i("TAG", "下载完成，传递文件位置Url  " + uri);
					intent.setAction(Intent.ACTION_VIEW);
					// The Intent carries the APK MIME type with ACTION_VIEW so the system
					// installer handles it; NEW_TASK is added to the launch flags.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					startActivity(intent);
				} else {
					if (result.exists()) {
						result.delete();
					}
					AbToastUtil.showToast(mContext, "下载失败...");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				AbToastUtil.showToast(mContext, "onError:" + ex.getMessage());
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				AbToastUtil.showToast(mContext,
						"onCancelled:" + cex.getMessage());
			}

			@Override
			public void onFinished() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * 校验安装包与当前应用的包名及签名一致
	 */
	private boolean isSamePackageAndSigner(File apk) {
		// getPackageArchiveInfo with GET_SIGNATURES reads the downloaded file's package name and
		// signatures; an archive with none is rejected. Arrays.equals requires the installed and
		// archived signatures to match in count and order. If the installed package can't be
		// found, the check returns false.
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 异步获取更新信息
	 */
	private class checkUpdateTask extends AsyncTask<Void, Integer, String> {
		/**
		 * The background step only waits one second and returns null; all the work happens in
		 * onPostExecute on the UI thread.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			Bundle bundle = ((Activity) mContext).getIntent().getExtras();
			if (bundle == null)
				return;
			// Bundle.getInt returns 0 when the key is missing, so without update extras the
			// comparison with a positive build code is false and no prompt appears.
			int updateMessgeBuildcode = bundle.getInt("updateMessgeBuildcode");
			final String updateMessgeUpdateaddr = bundle
					.getString("updateMessgeUpdateaddr");
			String updateMessgeNote = bundle.getString("updateMessgeNote");
			int buildCode = Integer.parseInt(AbAppUtil.getClientVersion(
					mContext, 1));

			// 如果有更新
			if (AbAppUtil.isNetworkAvailable(mContext)
					&& updateMessgeBuildcode > buildCode) {
				final MaterialDialog dialog = new MaterialDialog(
						getActivity());
				dialog.title("版本有更新")
						.content(updateMessgeNote)
						.btnText("以后再说", "立即更新")
						.showAnim(new BounceTopEnter())
						.dismissAnim(new SlideBottomExit())
						.show();
				dialog.setOnBtnClickL(new OnBtnClickL() {

					@Override
					public void onBtnClick() {
						dialog.cancel();
					}
				}, new OnBtnClickL() {

					@Override
					public void onBtnClick() {
						showDownloadDialog(updateMessgeUpdateaddr);
						dialog.cancel();
					}
				});
			}
		}
	}
}
