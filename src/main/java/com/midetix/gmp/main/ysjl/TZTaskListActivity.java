/*
 * Shows a paged list of group tasks fetched from the server's GMPTaskAction endpoint, filtered by
 * the search fields. A header refresh clears the list and asks for page 1, and a footer load asks
 * for the next page. Each successful reply is appended, through MyTask, to the shared tasks array,
 * which the adapter and the detail dialog both read by position. The title bar button switches
 * between the search panel and the list, and every request hides the panel again.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbWifiUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.global.listener.DateListener;

public class TZTaskListActivity extends AbActivity implements AbPullToRefreshView.OnHeaderRefreshListener,AbPullToRefreshView.OnFooterLoadListener{
    private static final String TAG = "TZTaskListActivity";
    private Context mContext;
    @AbIocView(id = R.id.searchContent)
    private LinearLayout searchContent;
    @AbIocView(id = R.id.mainContent)
    private LinearLayout mainContent;
    @AbIocView(id = R.id.allCount)
    private TextView allCount;
    @AbIocView(id = R.id.loadCount)
    private TextView loadCount;
    @AbIocView(id = R.id.expandtab_view)
    private ExpandTabView expandTabView;
    @AbIocView(id = R.id.wbksrq)
    private EditText wbksrq;
    @AbIocView(id = R.id.wbjsrq)
    private EditText wbjsrq;
    @AbIocView(id = R.id.sbdq)
    private EditText sbdq;
    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;
    @AbIocView(id = R.id.sbzcdm)
    private EditText sbzcdm;
    @AbIocView(id = R.id.yjjydm)
    private EditText yjjydm;
    @AbIocView(id = R.id.search)
    private Button search;
    @AbIocView(id = R.id.mPullView)
    private AbPullToRefreshView mPullView;
    @AbIocView(id = R.id.mListView)
    private ListView mListView;
    private AbHttpUtil mHttpUtil;
    /**
     * All loaded rows across pages, in order. A list position equals the array index, which
     * getView and the item click both rely on.
     */
    private JSONArray tasks;

    private String mTitle = "";
    private TaskAdapter mTaskAdapter;
    /**
     * Rows per request; with a server count of 25, three pages load and loadCount shows 10, 20,
     * then 25.
     */
    private final int pageSize = 10;
    /**
     * 1-based number of the last requested page. It is raised before a footer request and lowered
     * again if that request fails, so the next footer load asks for the same page.
     */
    private int m_curPage;
    /**
     * Caches a row's TextViews on the recycled view so getView does not look them up again.
     */
    private class ViewHolder {
        TextView xh;
        TextView sbzcdm;
        TextView oidno;
        TextView jsry;
        TextView jssj;
        TextView sydw_mc;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.ysjl_tztask_search);
        mContext = this;
        // Connectivity is checked only here, so the subtitle does not follow later network
        // changes.
        boolean isConnected = AbWifiUtil.isConnectivity(this);
        if(!isConnected) {
            mTitle = "无网络连接";
        }

        //获取Title Bar对象
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText("同组任务查询");
        mAbTitleBar.setTitleSmallText(mTitle);
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button imageTextBtn = (Button)mAbTitleBar.findViewById(R.id.image_text_Btn);
        imageTextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mAbTitleBar.addRightView(R.layout.search_btn);
        Button rightBtn = (Button)mAbTitleBar.findViewById(R.id.searchBtn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchContent.getVisibility() == View.VISIBLE) {
                    searchContent.setVisibility(View.GONE);
                    mainContent.setVisibility(View.VISIBLE);
                }else {
                    searchContent.setVisibility(View.VISIBLE);
                    mainContent.setVisibility(View.GONE);
                }
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        // Starts empty so the adapter can report a count before the first reply.
        tasks = new JSONArray();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        // Only the id (the area code) is used; the text passed with it is ignored.
        expandTabView.setOnTabClickListener(new ExpandTabView.OnTabClickListener() {
            @Override
            public void onClick(String id, String text) {
                sbdq.setText(id);
            }
        });

        wbksrq.setOnFocusChangeListener(new DateListener(this));
        wbjsrq.setOnFocusChangeListener(new DateListener(this));
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searching goes through the header refresh, so the current filters start again at
                // page 1 with a cleared list.
                mPullView.headerRefreshing();
            }
        });
        mPullView.setOnHeaderRefreshListener(this);
        mPullView.setOnFooterLoadListener(this);

        mTaskAdapter = new TaskAdapter();
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                SweetAlertDialog sd = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                sd.setCustomImage(getResources().getDrawable(R.drawable.icon_tag));
                sd.setTitleText("任务详情");
                View dialogView = LayoutInflater.from(mContext).inflate(R.layout.tz_detail, null);
                TextView rwapy = (TextView) dialogView.findViewById(R.id.rwapy);
                TextView rwapsj = (TextView) dialogView.findViewById(R.id.rwapsj);
                TextView wbry = (TextView) dialogView.findViewById(R.id.wbry);
                TextView sjdw = (TextView) dialogView.findViewById(R.id.sjdw);
                TextView sbzcdm = (TextView) dialogView.findViewById(R.id.sbzcdm);
                TextView oidno = (TextView) dialogView.findViewById(R.id.oidno);
                TextView rwjsr = (TextView) dialogView.findViewById(R.id.rwjsr);
                TextView rwjssj = (TextView) dialogView.findViewById(R.id.rwjssj);

                // Details come from the already loaded row at the clicked position; no extra
                // request is made.
                JSONObject jsonObject = tasks.getJSONObject(position);
                rwapy.setText(jsonObject.getString("APPUSERNAME"));
                rwapsj.setText(jsonObject.getString("APPDATE"));
                wbry.setText(jsonObject.getString("MAINUSERNAME"));
                sjdw.setText(jsonObject.getString("USEORGNAME"));
                sbzcdm.setText(jsonObject.getString("EQULOGCODE"));
                oidno.setText(jsonObject.getString("OIDNO"));
                rwjsr.setText(jsonObject.getString("NAME"));
                rwjssj.setText(jsonObject.getString("CONTIME"));

                sd.setAlertContentView(dialogView);
                sd.show();
            }
        });
        // Loads page 1 as soon as the screen opens, with empty filters.
        mPullView.headerRefreshing();
    }

    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        // The page goes up before the request; loadData lowers it again on failure.
        m_curPage++;
        loadData();
    }

    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
        // Counters and list are reset before the reply arrives, so a failed refresh leaves an
        // empty list.
        tasks.clear();
        mTaskAdapter.notifyDataSetChanged();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        m_curPage = 1;
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from another activity reloads from page 1, whatever the request or result
        // code.
        mPullView.headerRefreshing();
    }

    private class TaskAdapter extends BaseAdapter {

        @Override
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
            ViewHolder holder;
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered; otherwise the holder
                // stored in the view's tag is reused.
                convertView = mInflater.inflate(R.layout.tz_task_list_item, null);
                holder = new ViewHolder();
                holder.xh = (TextView) convertView.findViewById(R.id.mXH);
                holder.sbzcdm = (TextView) convertView.findViewById(R.id.sbzcdm);
                holder.oidno = (TextView) convertView.findViewById(R.id.oidno);
                holder.jsry = (TextView) convertView.findViewById(R.id.jsry);
                holder.jssj = (TextView) convertView.findViewById(R.id.jssj);
                holder.sydw_mc = (TextView) convertView.findViewById(R.id.sydw_mc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject jsonObject = tasks.getJSONObject(position);
            // The row number is 1-based across all pages; for example, the first row of page 2
            // shows 11.
            holder.xh.setText(String.valueOf(position + 1));
            holder.sbzcdm.setText(jsonObject.getString("EQULOGCODE"));
            holder.oidno.setText(jsonObject.getString("OIDNO"));
            holder.jsry.setText(jsonObject.getString("NAME"));
            holder.jssj.setText(jsonObject.getString("CONTIME"));
            holder.sydw_mc.setText(jsonObject.getString("USEORGNAME"));
            return convertView;
        }
    }

    private void loadData() {
        // Every request, footer loads included, hides the search panel and shows the list.
        searchContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        mHttpUtil = AbHttpUtil.getInstance(mContext);
        String url = "/GMPTaskAction.do?";
        String serverUrl = AbSharedUtil.getString(mContext, "serverMis")+url;
        AbRequestParams params = new AbRequestParams();
        params.put("method", "selectTZTask");
        params.put("pageIndex",String.valueOf(m_curPage));
        params.put("pageSize",String.valueOf(pageSize));
        params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
        // Filters are read from the fields on every request, so text edited after a search also
        // applies to the pages loaded later.
        params.put("sydw_mc",sydw_mc.getEditableText().toString());
        params.put("wbksrq",wbksrq.getEditableText().toString());
        params.put("wbjsrq",wbjsrq.getEditableText().toString());
        params.put("sbdq",sbdq.getEditableText().toString());
        params.put("sbzcdm",sbzcdm.getEditableText().toString());
        params.put("yjjydm",yjjydm.getEditableText().toString());
        mHttpUtil.get(serverUrl, params,new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode,String content) {
                JSONObject object = null;
                // A body that is no JSON leaves no object, which is handled like isSuccess false.
                try {
                    object=JSON.parseObject(content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(object != null && object.getBooleanValue("isSuccess")) {
                    JSONArray jsonArray = object.getJSONArray("result");
                    // allCount shows the server's total, while loadCount shows how many rows are
                    // held locally.
                    allCount.setText(object.getString("count"));
                    new MyTask().execute(jsonArray);
                } else {
                    mPullView.onHeaderRefreshFinish();
                    mPullView.onFooterLoadFinish();
                    // Undoes the page increment. After a failed header refresh this leaves
                    // m_curPage at 0, so the next footer load asks for page 1 again.
                    m_curPage--;
                    Log.e(TAG,String.valueOf(object == null ? content : object.getString("error")));
                }
            }
            @Override
            public void onFailure(int statusCode,String content, Throwable error) {
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
                m_curPage--;
                // A network failure shows the error message in a dialog, while a server refusal
                // above is only logged.
                new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(error.getMessage())
                        .show();
            }
        });
    }
    private class MyTask extends AsyncTask<JSONArray, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(JSONArray... jsonArrays) {
            // No work is done off the main thread; the array is just handed to onPostExecute.
            return jsonArrays[0];
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            // The page is appended here, on the main thread, before the list is told.
            tasks.addAll(result);
            loadCount.setText(String.valueOf(tasks.size()));
            mTaskAdapter.notifyDataSetChanged();
            // Both pull indicators are finished, whichever kind of load started the request.
            mPullView.onHeaderRefreshFinish();
            mPullView.onFooterLoadFinish();
        }
    }
}
