/*
 * Shows a paged list of confirmation tasks fetched from a server, filtered by the fields of a
 * search panel, and opens a detail screen for a tapped row. A header refresh clears the shared
 * tasks array, sets the page to 1 and calls loadData, while a footer load moves to the next page
 * and calls loadData. loadData sends a GET with the filters and page number; on success the
 * returned rows go through MyTask, whose onPostExecute appends them on the main thread and ends
 * both pull indicators. Each failure path steps the page counter back, so the next footer load
 * asks for the same page again. Tapping a row posts a detail request, starts the detail activity
 * for a result on success, and any return from it starts a new header refresh.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.util.AbWifiUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.pullview.AbPullToRefreshView.OnFooterLoadListener;
import com.ab.view.pullview.AbPullToRefreshView.OnHeaderRefreshListener;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.global.listener.DateListener;
import com.midetix.gmp.main.ysjl.ExpandTabView.OnTabClickListener;

/**
 * 确认任务单
 * 
 */
public class QRTaskListActivity extends AbActivity implements OnHeaderRefreshListener,OnFooterLoadListener{
	
	/**
	 * Used only by the Log.e call in loadData's failure branch.
	 */
	private static final String TAG = "TaskListActivity";
	
	/** 界面布局 **/
	@AbIocView(id = R.id.mPullView)
	private AbPullToRefreshView mPullView;
	@AbIocView(id = R.id.mListView)
	private ListView mListView;
	
	/**
	 * The text of each filter field is sent by loadData as a query parameter with the same name.
	 */
	@AbIocView(id = R.id.sydw_mc)
	private EditText sydw_mc;
	@AbIocView(id = R.id.wbksrq)
	private EditText wbksrq;
	@AbIocView(id = R.id.wbjsrq)
	private EditText wbjsrq;
	/**
	 * Filled from the expand tab selection with the chosen id, not the shown text.
	 */
	@AbIocView(id = R.id.sbdq)
	private EditText sbdq;
	
	@AbIocView(id = R.id.sbzcdm)
	private EditText sbzcdm;
	@AbIocView(id = R.id.yjjydm)
	private EditText yjjydm;
	@AbIocView(id = R.id.search)
	private Button search;
	/**
	 * searchContent and mainContent are switched as a pair, so only one of them is visible at a
	 * time.
	 */
	@AbIocView(id = R.id.searchContent)
	private LinearLayout searchContent;
	@AbIocView(id = R.id.mainContent)
	private LinearLayout mainContent;
	@AbIocView(id = R.id.expandtab_view)
	private ExpandTabView expandTabView;
	@AbIocView(id = R.id.allCount)
	private TextView allCount;
	@AbIocView(id = R.id.loadCount)
	private TextView loadCount;
	
	/**数据**/
	private AbHttpUtil mHttpUtil;
	/**
	 * Rows gathered across all loaded pages; the adapter reads this array directly, so it is
	 * changed only on the main thread and followed by notifyDataSetChanged.
	 */
	private JSONArray tasks;
	private Context mContext;
	/**
	 * 1-based page sent as pageIndex; it stays 0 until the first header refresh sets it to 1.
	 */
	private int m_curPage ;
	final private int pageSize = 10;
	/**
	 * Shown as the small title text; it is empty when a connection exists and is checked only
	 * once, in onCreate.
	 */
	private String mTitle = "";
	private TaskAdapter mTaskAdapter;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		/**  初始化全局变量  **/
		setAbContentView(R.layout.qr_task_search);
		mContext = this;
		/**判断网络连接*/
        if (!AbWifiUtil.isConnectivity(this)) {
        	mTitle = "无网络连接";
        }
		/**  标题栏  */
		AbTitleBar titleBar = this.getTitleBar();
		titleBar.setTitleText("确认任务单查询");
		titleBar.setTitleSmallText(mTitle);
		titleBar.setTitleBarBackground(R.drawable.ic_title_bg);
		titleBar.setLogo(R.layout.image_text_btn);
		
		Button image_text_Btn = (Button)titleBar.findViewById(R.id.image_text_Btn);
		image_text_Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/**  搜索按钮  */
		titleBar.addRightView(R.layout.search_btn);
		Button searchButton = (Button)titleBar.findViewById(R.id.searchBtn);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(searchContent.getVisibility()==View.VISIBLE){
					searchContent.setVisibility(View.GONE);
					mainContent.setVisibility(View.VISIBLE);
				}else{
					searchContent.setVisibility(View.VISIBLE);
					mainContent.setVisibility(View.GONE);
				}
			}
		});
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		// Created before the adapter is attached and before the first refresh, so getCount never
		// reads a null array.
		tasks = new JSONArray();
		allCount.setText(String.valueOf(0));
		loadCount.setText(String.valueOf(0));
		/***  状态栏 选择框事件 **/  
		expandTabView.setOnTabClickListener(new OnTabClickListener() {
			@Override
			public void onClick(String id,String text) {
				// The selected id is only stored here; it is sent with the next search.
				sbdq.setText(id);
			}
		});
		wbksrq.setOnFocusChangeListener(new DateListener(this));
		wbjsrq.setOnFocusChangeListener(new DateListener(this));
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the header refresh instead of calling loadData lets onHeaderRefresh
				// clear the list and reset the page before the new query.
				mPullView.headerRefreshing();
			}
		});
		/** 刷新  */
		mPullView.setOnHeaderRefreshListener(this);
		mPullView.setOnFooterLoadListener(this);
		
		mTaskAdapter = new TaskAdapter();
		mListView.setAdapter(mTaskAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes tasks in the same order the adapter shows it.
				search(position);
			}
			
		});
		
		// Starts the first load of page 1 with the filters empty.
		mPullView.headerRefreshing();
	}
	
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		// The page moves forward before the request is sent; if it fails, loadData's callbacks
		// step it back, so a failed page 2 returns the counter to 1 and the next footer load asks
		// for 2 again.
		m_curPage += 1;
		loadData();
	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// The list is emptied at once, so rows from an earlier query never mix with the new page
		// 1.
		tasks.clear();
		mTaskAdapter.notifyDataSetChanged();
		allCount.setText(String.valueOf(0));
		loadCount.setText(String.valueOf(0));
		m_curPage = 1;
		loadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes whatever requestCode or resultCode comes back, so returning from the detail
		// screen (request 1) reloads from page 1 with the current filters.
		mPullView.headerRefreshing();
	}

	private class TaskAdapter extends BaseAdapter {
		public int getCount() {
			return tasks.size();
		}
		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;  
			
            if (convertView == null) {  
            	// A new row view is inflated only when none can be reused; its holder caches the
            	// child lookups in the view's tag.
            	convertView = mInflater.inflate(R.layout.qr_task_list_item, null);  
				vHolder = new ViewHolder();  
				vHolder.xh = (TextView) convertView.findViewById(R.id.mXH);
				vHolder.wbry = (TextView) convertView.findViewById(R.id.wbry);
				vHolder.wbsj = (TextView) convertView.findViewById(R.id.wbsj);
				vHolder.sydw_mc = (TextView) convertView.findViewById(R.id.sydw_mc);
				vHolder.oidno = (TextView) convertView.findViewById(R.id.oidno);
				convertView.setTag(vHolder);  
            } else {  
                vHolder = (ViewHolder) convertView.getTag();  
            }  
            JSONObject item = tasks.getJSONObject(position);
            // The number shown comes from the list position, not the data: position 0 shows "1".
            vHolder.xh.setText(String.valueOf(position+1));
            vHolder.wbry.setText(item.getString("MAINUSERNAME"));
			vHolder.wbsj.setText(item.getString("MAINSTADATE"));
			vHolder.sydw_mc.setText(item.getString("USEORGNAME"));
			vHolder.oidno.setText(item.getString("OIDNO"));
			return convertView;
		}
		
		private class ViewHolder{
			TextView xh;
			TextView wbry;
			TextView wbsj;
			TextView sydw_mc;
			TextView oidno;
		}
		
	}
	
	private void loadData() {
		// Every load switches to the list view, so running a search also hides the search panel.
		searchContent.setVisibility(View.GONE);
		mainContent.setVisibility(View.VISIBLE);
        //创建httpClient对象
        mHttpUtil = AbHttpUtil.getInstance(mContext);
       
        // The base address is read from shared preferences on every call; the library appends the
        // parameters after the trailing "?".
        String serverUrl = AbSharedUtil.getString(mContext, "serverMis");
		String url = serverUrl+"/GMPTaskAction.do?";
		
		AbRequestParams params = new AbRequestParams();
        params.put("method", "selectQRTask");
        params.put("pageIndex", String.valueOf(m_curPage));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("account",AbSharedUtil.getString(mContext, "userAccount"));

        // An empty field is sent as an empty string, not left out.
        params.put("sydw_mc", sydw_mc.getEditableText().toString());
        params.put("wbksrq", wbksrq.getEditableText().toString());
        params.put("wbjsrq", wbjsrq.getEditableText().toString());
        params.put("sbdq", sbdq.getEditableText().toString());
        params.put("sbzcdm", sbzcdm.getEditableText().toString());
        params.put("yjjydm", yjjydm.getEditableText().toString());
        
        mHttpUtil.get(url,params,new AbStringHttpResponseListener() {
            @Override
            public void onFailure(int statusCode, String content,Throwable error) {
            	// Both indicators are ended because loadData serves header refreshes and footer
            	// loads alike.
            	mPullView.onHeaderRefreshFinish();
            	mPullView.onFooterLoadFinish();
            	// After a failed header refresh the page drops from 1 to 0, so the next footer
            	// load asks for page 1.
            	m_curPage--;
            	// No dialog is shown while the activity is closing.
            	if(!isFinishing()){
            		SweetAlertDialog alert = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
            		alert.setTitleText(error.getMessage());
            		alert.show();
            	}
            }

            @Override
            public void onSuccess(int statusCode, String content) {
        		JSONObject result = null;
        		try {
        			result = JSON.parseObject(content);
        		} catch (Exception e) {
        			e.printStackTrace();
        			// If the first parse throws, it is retried once on the trimmed body. A second
        			// failure leaves no result, which is handled like isSuccess false.
        			try {
        				result = JSON.parseObject(content.trim());
        			} catch (Exception e2) {
        				e2.printStackTrace();
        			}
        		}
        		// getBooleanValue yields false when the flag is missing, so a missing flag is
        		// handled like a failed reply.
        		if (result != null && result.getBooleanValue("isSuccess")) {
	        		 JSONArray array = result.getJSONArray("result");
	        		 // allCount shows the server's total, while loadCount shows only the rows
	        		 // loaded so far; the two match only once every page has arrived.
	        		 allCount.setText(result.getString("count"));
    				 // The pull indicators stay active until MyTask ends them after appending the
    				 // rows.
    				 new MyTask().execute(array);
	        	} else {
	        		mPullView.onHeaderRefreshFinish();
	            	mPullView.onFooterLoadFinish();
	            	m_curPage--;
	        		// Logs the raw body when it could not be parsed, otherwise the server's error
	        		// field.
	        		Log.e(TAG, String.valueOf(result == null ? content : result.getString("error")));
	        	}
            }
        });
	}
	
	
	private void search(final int position) {
		// The loading dialog stays up until the reply; each callback path dismisses it.
		final LoadingDialog alert = new LoadingDialog(mContext);
		alert.show();
		// This local instance hides the field of the same name, which stays unchanged here.
		AbHttpUtil mHttpUtil = AbHttpUtil.getInstance(mContext);
		String serverUrl = AbSharedUtil.getString(mContext, "serverMis");
		String url = serverUrl + "/GMPTaskAction.do?";
		AbRequestParams params = new AbRequestParams();
		params.put("method", "getQRTaskDetail");
		// The row's three key fields identify the task on the server and are also passed to the
		// detail screen.
		params.put("APPNO", tasks.getJSONObject(position).getString("APPNO"));
		params.put("OAFLOWSN", tasks.getJSONObject(position).getString("OAFLOWSN"));
		params.put("APPMAINSYSID", tasks.getJSONObject(position).getString("APPMAINSYSID"));
		params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
		mHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json = null;
				try {
					json = JSON.parseObject(content);
					
				} catch (Exception e) {
					// A body that cannot be parsed is reported as a network problem and opens no
					// screen.
					alert.dismiss();
					AbToastUtil.showToast(mContext, "网络环境异常,请重试");
					return;
				}
				if (json.getBoolean("isSuccess")) {
					alert.dismiss();
					Intent intent = new Intent(mContext, QRTaskDetailActivity.class);
					// The whole detail reply is passed unparsed as CONTENT, together with the
					// row's three keys.
					intent.putExtra("CONTENT", content);
					intent.putExtra("APPNO", tasks.getJSONObject(position).getString("APPNO"));
					intent.putExtra("OAFLOWSN", tasks.getJSONObject(position).getString("OAFLOWSN"));
					intent.putExtra("APPMAINSYSID", tasks.getJSONObject(position).getString("APPMAINSYSID"));
					// Request code 1; onActivityResult reloads the list when this screen returns.
					startActivityForResult(intent, 1);
					return;
				}
				alert.dismiss();
				AbToastUtil.showToast(mContext, json.getString("error"));
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				alert.dismiss();
				// The toast shows the message of the error the library passed in.
				AbToastUtil.showToast(mContext, error.getMessage());
			}

		});
	}
	
	
	  /**
     * 异步追加任务数据并刷新列表
     */
    private class MyTask extends AsyncTask<JSONArray,Integer,JSONArray> {
		@Override
		protected JSONArray doInBackground(JSONArray... params) {
			// The array is returned unchanged; the real work runs in onPostExecute on the main
			// thread.
			return params[0];
		}
		@Override
		protected void onPostExecute(JSONArray array) {
			super.onPostExecute(array);
			// Each page's rows are appended to the shared tasks array that the adapter reads, here
			// on the main thread, and the UI is updated.
			tasks.addAll(array);
			// Counts every row loaded so far, across all pages, not just this page.
			loadCount.setText(String.valueOf(tasks.size()));
			mTaskAdapter.notifyDataSetChanged();
    		 // 下拉刷新完成
    		 mPullView.onHeaderRefreshFinish();
    		 //加载完成
    		 mPullView.onFooterLoadFinish();
		}
    }
	
}
