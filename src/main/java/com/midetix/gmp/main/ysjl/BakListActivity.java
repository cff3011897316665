/*
 * Shows, page by page, the local tasks that are signed out locally (SIGNSTATE '4') but not yet
 * marked '4' remotely, limited to the logged-in account, and lets the user push one task's state
 * to the server. onCreate wires the views and the DAO, then calls headerRefreshing, which empties
 * the shared tasks list and resets the page to 1 before loadData reads one page from the database.
 * Each footer pull advances the page and appends the next page to the same list. Tapping a row
 * asks for confirmation and posts that task. A success response marks the task '4' locally and
 * reloads from page 1, so the row drops out of the query.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.util.CommUtil;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class BakListActivity extends AbActivity implements AbPullToRefreshView.OnFooterLoadListener
{
	@AbIocView(id = R.id.mainContent)
	private LinearLayout mainContent;
	@AbIocView(id = R.id.mPullView)
	private AbPullToRefreshView mPullView;
	@AbIocView(id = R.id.mListView)
	private ListView mListView;
	@AbIocView(id = R.id.allCount)
	private TextView allCount;
	@AbIocView(id = R.id.loadCount)
	private TextView loadCount;
	private CommonDao<YSJLTask> dao;
	private AbHttpUtil mHttpUtil;
	private TaskAdapter mTaskAdapter;
	private Context mContext;
	/**
	 * Rows gathered across all loaded pages; the adapter draws from it and uploadState indexes it
	 * by the tapped row position.
	 */
	private List<YSJLTask> tasks;

	private final int pageSize = 10;
	/**
	 * One-based page number: headerRefreshing sets it to 1 and onFooterLoad increments it before
	 * each further load.
	 */
	private int m_curPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setAbContentView(R.layout.bak_list_main);
		mContext = this;
		//获取Title Bar 接口
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("已刷卡未备份");
		mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
		mAbTitleBar.setLogo(R.layout.image_text_btn);
		Button button = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BakListActivity.this.finish();
			}
		});
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		tasks = new ArrayList<YSJLTask>();

		allCount.setText(String.valueOf(0));
		loadCount.setText(String.valueOf(0));
		// Only footer loading is used; a full reload goes through headerRefreshing rather than
		// pull-down.
		mPullView.setPullRefreshEnable(false);
		mPullView.setOnFooterLoadListener(this);

		mTaskAdapter = new TaskAdapter();
		mListView.setAdapter(mTaskAdapter);

		//点击条目同步状态到服务端
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				uploadState(position);
			}
		});
		//实例化数据工具
		dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);
		// Must come after the DAO is created, because loadData opens the database through it.
		headerRefreshing();
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view)
	{
		// Incrementing before loading means the first footer pull after a reset asks for page 2,
		// which is offset 10.
		m_curPage++;
		loadData();
	}

	public void headerRefreshing()
	{
		// Clearing first keeps a reload from appending page 1 on top of rows that are already
		// loaded.
		tasks.clear();
		allCount.setText(String.valueOf(0));
		loadCount.setText(String.valueOf(0));
		m_curPage = 1;
		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any returning activity triggers a full reload from page 1, whatever the request or
		// result code.
		headerRefreshing();
	}

	private void loadData()
	{
		dao.startReadableDatabase();
		String userAccount = AbSharedUtil.getString(mContext, "userAccount");
		String[] selectionArgs = new String[] { userAccount };
		// The explicit null test is needed because in SQL a NULL REMOTESIGNSTATE compared with !=
		// '4' is not true, so rows never synced would otherwise be skipped.
		String selection = "SIGNSTATE='4' and (REMOTESIGNSTATE is null or REMOTESIGNSTATE!='4') and PERSONUNICODE =?";
		// SQLite "offset,count" limit; for example page 3 gives (3-1)*10 = "20,10", which is rows
		// 21 to 30.
		String limit = (m_curPage - 1) * pageSize + "," + pageSize;
		List<YSJLTask> taskList = dao.queryList(null, selection, selectionArgs, null, null, null, limit);
		// 查询总记录数
		int totalCount = dao.queryCount(selection, selectionArgs);
		dao.closeDatabase();
		tasks.addAll(taskList); // 增加列表数据
		allCount.setText(String.valueOf(totalCount));
		loadCount.setText(String.valueOf(tasks.size()));
		mTaskAdapter.notifyDataSetChanged();

		// Ends the footer's loading state even when the page came back empty.
		mPullView.onFooterLoadFinish();
	}

	private void uploadState(final int position)
	{
		final MaterialDialog dialog = new MaterialDialog(mContext);
		dialog.content("开始同步数据到服务端?")//
				.btnText("取消", "确定")//
				.showAnim(new BounceTopEnter())//
				.dismissAnim(new SlideBottomExit())//
				.show();
		dialog.setOnBtnClickL(new OnBtnClickL()
		{
			@Override
			public void onBtnClick()
			{
				dialog.cancel();
			}
		}, new OnBtnClickL()
		{
			@Override
			public void onBtnClick()
			{
				dialog.cancel();
				// The row is resolved only after confirmation and captured so the success callback
				// updates this same task object.
				final YSJLTask task = tasks.get(position);
				// A one-element JSON array of the task's fields; the text fields go through
				// clearNull, while the ids are sent as they are.
				JSONArray jsonArray = new JSONArray();
				JSONObject result = new JSONObject();
				result.put("BSIGNTIME", CommUtil.clearNull(task.getBSIGNTIME()));
				result.put("BSIGNOUTTIME", CommUtil.clearNull(task.getBSIGNOUTTIME()));
				result.put("LSIGNTIME", CommUtil.clearNull(task.getLSIGNTIME()));
				result.put("LSIGNOUTTIME", CommUtil.clearNull(task.getLSIGNOUTTIME()));
				result.put("TOTALTIME", CommUtil.clearNull(task.getTOTALTIME()));
				result.put("LONGITUDE", CommUtil.clearNull(task.getLONGITUDE()));
				result.put("LATITUDE", CommUtil.clearNull(task.getLATITUDE()));
				result.put("ADDRESS", CommUtil.clearNull(task.getADDRESS()));
				result.put("RESID", task.getRESID());
				result.put("YWLSH", task.getSEISN());
				result.put("SBID", task.getEQUDATASYSID());
				jsonArray.add(result);
				mHttpUtil = AbHttpUtil.getInstance(mContext);
				String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
				AbRequestParams params = new AbRequestParams();
				params.put("method", "uploadState");
				// "4" is the same code this list filters on for a local sign-out.
				params.put("STATE", "4");
				params.put("data", jsonArray.toJSONString());
				mHttpUtil.post(url, params, new AbStringHttpResponseListener()
				{
					@Override
					public void onSuccess(int statusCode, String content)
					{
						JSONObject obj = JSON.parseObject(content);
						// The response body is expected to be JSON with a boolean isSuccess flag.
						boolean isSuccess = obj.getBoolean("isSuccess");// 是否成功
						if (isSuccess)
						{
							dao.startReadableDatabase();
							// With REMOTESIGNSTATE set to '4', the row no longer matches
							// loadData's filter, so the reload that follows removes it from the
							// list.
							task.setREMOTESIGNSTATE("4");
							dao.update(task);
							dao.closeDatabase();
							headerRefreshing();
							AbToastUtil.showToast(mContext, "同步成功");
						}
						else
						{
							AbToastUtil.showToast(mContext, "同步失败");
						}
					}

					@Override
					public void onFailure(int statusCode, String content, Throwable error)
					{
						// Network or HTTP failures show the same message as a false isSuccess, and
						// local state is left unchanged.
						AbToastUtil.showToast(mContext, "同步失败");
					}
				});
			}
		});

	}

	//自定义ListView的BaseAdapter
	private class TaskAdapter extends BaseAdapter
	{
		//自需要初始化一次，提高效率
		private class ViewHolder
		{
			TextView xh;// 序号
			TextView wbry;// 外部人员
			TextView sydw_mc;// 使用单位
			TextView oidno;// 特种设备编号
			TextView bdzt;// 本地状态
			TextView yczt;// 远程状态
		}

		@Override
		public int getCount()
		{
			return tasks.size();
		}

		@Override
		public Object getItem(int position)
		{
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in the tag, so the view lookups run
			// only when a row is first inflated.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.bak_task_list_item, null);
				holder = new ViewHolder();
				//初始化列表项控件
				holder.xh = (TextView) convertView.findViewById(R.id.mXH);
				holder.wbry = (TextView) convertView.findViewById(R.id.wbry);
				holder.sydw_mc = (TextView) convertView.findViewById(R.id.sydw_mc);
				holder.oidno = (TextView) convertView.findViewById(R.id.oidno);
				holder.bdzt = (TextView) convertView.findViewById(R.id.bdzt);
				holder.yczt = (TextView) convertView.findViewById(R.id.yczt);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			YSJLTask task = tasks.get(position);
			// The sequence number is the position plus one, so the first row shows 1.
			holder.xh.setText(String.valueOf(position + 1));
			holder.wbry.setText(task.getMAINNAME());
			holder.sydw_mc.setText(task.getUNITNAME());
			holder.oidno.setText(task.getOIDNO());
			// Local state code "1" shows as signed in and "4" as signed out; any other value,
			// including a cleared null, shows as not signed in.
			String bdzt = CommUtil.clearNull(task.getSIGNSTATE());
			if (bdzt.equals("1"))
				holder.bdzt.setText("已签到");
			else if (bdzt.equals("4"))
				holder.bdzt.setText("已签退");
			else
				holder.bdzt.setText("未签到");
			// Same mapping for the remote state; because of the query filter, rows shown here
			// never have remote state "4".
			String yczt = CommUtil.clearNull(task.getREMOTESIGNSTATE());
			if (yczt.equals("1"))
				holder.yczt.setText("已签到");
			else if (yczt.equals("4"))
				holder.yczt.setText("已签退");
			else
				holder.yczt.setText("未签到");

			return convertView;
		}
	}
}
