/*
 * Lists the records returned by a paged GET query in a pull-to-refresh list, with a search panel
 * whose two fields filter the query. A header refresh clears the list and loads page 1; it is
 * started on create, by the search button, and on return from the add screen. A footer pull loads
 * the next page and appends it. m_curPage and tasks are shared between the refresh callbacks,
 * loadData and the adapter, and a failed load steps the page number back so the next pull asks for
 * the same page again. Two counters show the server's total and the number of rows loaded.
 */
package com.midetix.gmp.main.ysjl.taizhou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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
import com.ab.view.ioc.AbIocView;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;

public class WBHTListActivity extends AbActivity implements AbPullToRefreshView.OnHeaderRefreshListener, AbPullToRefreshView.OnFooterLoadListener {

    private Context mContext;
    private TaskAdapter mTaskAdapter;
    private AbHttpUtil  mHttpUtil;
    /**
     * Rows requested per page, sent as pageSize.
     */
    private final int pageSize=10;
    /**
     * The 1-based page last requested; a header refresh sets it to 1 and each footer load raises
     * it.
     */
    private int m_curPage;
    /**
     * Rows accumulated from all loaded pages, backing the adapter; only a header refresh clears
     * them.
     */
    private JSONArray tasks;

    @AbIocView(id = R.id.mPullView)
    private AbPullToRefreshView mPullView;
    @AbIocView(id = R.id.allCount)
    private TextView allCount;
    @AbIocView(id = R.id.loadCount)
    private TextView loadCount;
    @AbIocView(id = R.id.mListView)
    private ListView   mListView;

    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;
    @AbIocView(id = R.id.wbhtbh)
    private EditText wbhtbh;

    @AbIocView(id = R.id.search)
    private Button search;
    @AbIocView(id = R.id.searchContent)
    private LinearLayout searchContent;
    @AbIocView(id = R.id.mainContent)
    private LinearLayout mainContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.wbht_search);
        mContext = this;

        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("维保合同");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button mTopButton = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mAbTitleBar.addRightView(R.layout.add_btn);
        mTopButton = (Button) mAbTitleBar.findViewById(R.id.addBtn);
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The add button opens the detail form with no extras, so it starts blank; its
                // return triggers a reload in onActivityResult.
                Intent intent = new Intent(mContext, WBHTDetailActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        mAbTitleBar.addRightView(R.layout.search_btn);
        mTopButton = (Button) mAbTitleBar.findViewById(R.id.searchBtn);
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles between the search panel and the list, so only one of the two is visible
                // at a time.
                if(searchContent.getVisibility()==View.VISIBLE){
                    searchContent.setVisibility(View.GONE);
                    mainContent.setVisibility(View.VISIBLE);
                }else{
                    searchContent.setVisibility(View.VISIBLE);
                    mainContent.setVisibility(View.GONE);
                }
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        tasks=new JSONArray();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search runs a fresh header refresh, so results restart at page 1 with the
                // current filter text.
                mPullView.headerRefreshing();
            }
        });

        mPullView.setOnHeaderRefreshListener(this);
        mPullView.setOnFooterLoadListener(this);

        mTaskAdapter = new TaskAdapter();
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        mPullView.headerRefreshing();
    }

    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        // The page number is raised before the request, and loadData's failure paths lower it
        // again so the failed page is retried. For example, after page 2 loads, a pull asks for
        // page 3; if that fails, m_curPage returns to 2.
        m_curPage++;
        loadData();
    }
    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
        // The list and counters are cleared before the request, so a failed refresh leaves an
        // empty list rather than the old rows.
        tasks.clear();
        mTaskAdapter.notifyDataSetChanged();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        m_curPage=1;
        loadData();
    }
    @Override
    protected void onActivityResult(int requestCode , int resultCode, Intent data) {
        // Any return from a started activity reloads from page 1, whatever the result code, so a
        // newly added record appears.
        mPullView.headerRefreshing();
    }

    private void loadData(){
        // Every load hides the search panel and shows the list again.
        searchContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        mHttpUtil = AbHttpUtil.getInstance(mContext);
        String   serverUrl = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
        AbRequestParams params    = new AbRequestParams();
        params.put("method", "selectWBHT");
        params.put("pageIndex", String.valueOf(m_curPage));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
        // Both filter fields are sent as typed, so unused filters go out as empty strings.
        params.put("sydw_mc", sydw_mc.getEditableText().toString());
        params.put("wbhtbh", wbhtbh.getEditableText().toString());
        params.put("wbdw_id", AbSharedUtil.getString(mContext, "userDepartId"));

        mHttpUtil.get(serverUrl, params, new AbStringHttpResponseListener() {

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                // Both finish calls are made because loadData serves header and footer pulls alike
                // and does not track which one started it.
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
                // After a failed first page m_curPage becomes 0, and the next footer pull raises
                // it back to 1.
                m_curPage--;
                SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText(error.getMessage());
                pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject json = null;
                try {
                    json = JSON.parseObject(content);
                } catch (Exception ex) {//解析失败时去掉首尾空白再试
                    ex.printStackTrace();
                    // A second failure leaves no json, which is handled like isSuccess false.
                    try {
                        json = JSON.parseObject(content.trim());
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                // Rows are appended rather than replaced, so footer pages accumulate; "count" is
                // the server's total, while loadCount is the number held locally.
                if (json != null && json.getBooleanValue("isSuccess")) {
                    JSONArray result = json.getJSONArray("result");
                    allCount.setText(json.getString("count"));// 显示所有记录条数
                    tasks.addAll(result);
                    loadCount.setText(String.valueOf(tasks.size()));
                    mTaskAdapter.notifyDataSetChanged();
                } else {
                    // A reply that fails to parse or reports isSuccess false steps the page back
                    // just like a transport failure.
                    m_curPage--;
                }
                // The spinners are stopped on every outcome, after the data step.
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
            }
        });
    }

    // 适配器
    private class TaskAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView xh;
            TextView sydw_mc;
            TextView htbh;
            TextView yxrq;
        }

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
                convertView = mInflater.inflate(R.layout.wbht_list_item, null);
                holder = new ViewHolder();
                holder.xh = (TextView) convertView.findViewById(R.id.mXH);
                holder.sydw_mc = (TextView) convertView.findViewById(R.id.sydw_mc);
                holder.htbh = (TextView) convertView.findViewById(R.id.htbh);
                holder.yxrq = (TextView) convertView.findViewById(R.id.yxrq);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject task = tasks.getJSONObject(position);
            // The row number is the 1-based position in the accumulated list, so numbering
            // continues across pages.
            holder.xh.setText(String.valueOf(position+1));
            holder.sydw_mc.setText(task.getString("USEORGNAME"));
            holder.htbh.setText(task.getString("REPAIRAGREXTNO"));
            holder.yxrq.setText(task.getString("REPAIRAGREXTDATE"));
            return convertView;
        }
    }
}
