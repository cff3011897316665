/*
 * Shows a paged, searchable list of self-inspection records for the logged-in account and
 * department. A header pull, the search button, opening the screen and returning from the detail
 * screen all reset to page 1. A footer pull appends the next page. Loaded rows build up in the
 * shared tasks array that TaskAdapter draws, while m_curPage tracks the last page requested and is
 * rolled back when a load fails. The title bar toggles between the search form and the list and
 * opens the detail screen for a new record.
 */
package com.midetix.gmp.main.ysjl.taizhou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

/**
 * Registers itself as both pull listeners on mPullView, so header and footer gestures arrive in
 * onHeaderRefresh and onFooterLoad.
 */
public class ZJJLListActivity extends AbActivity implements AbPullToRefreshView.OnHeaderRefreshListener, AbPullToRefreshView.OnFooterLoadListener {

    private TaskAdapter mTaskAdapter;
    private Context mContext;
    @AbIocView(id = R.id.mPullView)
    private AbPullToRefreshView mPullView;
    //当前页码
    private int m_curPage;
    /**
     * 每页加载的条数
     */
    private final int pageSize = 10;
    @AbIocView(id = R.id.mainContent)
    private LinearLayout mainContent;
    @AbIocView(id = R.id.allCount)
    private TextView allCount;
    @AbIocView(id = R.id.loadCount)
    private TextView loadCount;
    @AbIocView(id = R.id.search)
    private Button search;
    private AbHttpUtil mHttpUtil;
    @AbIocView(id = R.id.searchContent)
    private LinearLayout searchContent;
    /**
     * Rows from every page loaded since the last header refresh, in server order; TaskAdapter
     * reads it directly.
     */
    private JSONArray tasks;
    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;
    @AbIocView(id = R.id.sbdm)
    private EditText sbdm;
    @AbIocView(id = R.id.ccbh)
    private EditText ccbh;
    @AbIocView(id = R.id.mListView)
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.zjjl_search);
        mContext = this;
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("自检记录");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button backBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAbTitleBar.addRightView(R.layout.add_btn);
        Button addBtn = (Button) mAbTitleBar.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, ZJJLDetailActivity.class);
                // The request code and result are ignored on return, so coming back from the
                // detail screen always reloads the list.
                startActivityForResult(it, 0);
            }
        });

        mAbTitleBar.addRightView(R.layout.search_btn);
        Button searchBtn = (Button) mAbTitleBar.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps exactly one of the search form and the list visible.
                if (searchContent.getVisibility() == View.VISIBLE) {
                    searchContent.setVisibility(View.GONE);
                    mainContent.setVisibility(View.VISIBLE);
                } else {
                    searchContent.setVisibility(View.VISIBLE);
                    mainContent.setVisibility(View.GONE);
                }
            }
        });

        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        tasks = new JSONArray();

        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));

        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching reuses the header refresh, so it restarts at page 1 with the filters
                // currently typed in.
                mPullView.headerRefreshing();
            }
        });

        mPullView.setOnHeaderRefreshListener(this);
        mPullView.setOnFooterLoadListener(this);
        mTaskAdapter = new TaskAdapter();
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // First load when the screen opens.
        mPullView.headerRefreshing();
    }

    @Override
    public void onFooterLoad(AbPullToRefreshView abPullToRefreshView) {
        // The page number is raised before the request, and a failed load lowers it again. For
        // example, after page 2 a footer pull asks for 3; if that fails the counter returns to 2,
        // so the next pull retries page 3.
        m_curPage++;
        loadData();
    }

    @Override
    public void onHeaderRefresh(AbPullToRefreshView abPullToRefreshView) {
        // Clears old rows and counters before asking for page 1, so results from an earlier filter
        // are not mixed with the new ones.
        tasks.clear();
        mTaskAdapter.notifyDataSetChanged();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        m_curPage = 1;
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return to this screen triggers a full refresh.
        mPullView.headerRefreshing();
    }


    private void loadData() {
        // Every load hides the search form so the results become visible.
        searchContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        mHttpUtil = AbHttpUtil.getInstance(mContext);
        String serverUrl = AbSharedUtil.getString(mContext, "serverMis");
        String url = serverUrl + "/GMPTaskAction.do?";
        AbRequestParams params = new AbRequestParams();
        params.put("method", "selectZJJL");
        // Pages start at 1 and hold pageSize rows each; the three filter fields are sent as typed,
        // including when they are empty.
        params.put("pageIndex", String.valueOf(m_curPage));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("JXDLZH", AbSharedUtil.getString(mContext, "userAccount"));
        params.put("sydw_mc", sydw_mc.getEditableText().toString());
        params.put("sbdm", sbdm.getEditableText().toString());
        params.put("ccbh", ccbh.getEditableText().toString());

        params.put("wbdw_id", AbSharedUtil.getString(mContext, "userDepartId"));
        mHttpUtil.get(url, params, new AbStringHttpResponseListener() {
            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                // Either pull indicator may be active, so both are stopped on every outcome.
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
                m_curPage--;
                SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(error.getMessage());
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject json = null;
                // If the first parse throws, it is tried once more on the trimmed text. A second
                // failure leaves no object, which counts as no success.
                try {
                    json = JSON.parseObject(content);
                } catch (Exception e) {
                    e.printStackTrace();
                    content = content.trim();
                    try {
                        json = JSON.parseObject(content);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                boolean isSuccess = json != null && json.getBooleanValue("isSuccess");
                if (isSuccess) {
                    JSONArray data = json.getJSONArray("result");
                    // allCount shows the server's total and loadCount shows the rows held so far.
                    // For example, with a count of 23, loadCount reads 10, then 20, then 23 after
                    // three pages.
                    allCount.setText(json.getString("count"));
                    // New rows are appended, so footer loads extend the list rather than replace
                    // it.
                    tasks.addAll(data);
                    loadCount.setText(String.valueOf(tasks.size()));
                    mTaskAdapter.notifyDataSetChanged();
                } else {
                    // A reply that could not be parsed or that reports failure rolls back the page
                    // counter, the same as a transport failure.
                    m_curPage--;
                }
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
            }
        });

    }

    /**
     * Draws one row per entry in tasks, reading each entry's unit name, equipment code, number and
     * creation date.
     */
    private class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int i) {
            return tasks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder mHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.zjjl_list_item, null);
                mHolder = new ViewHolder();
                mHolder.xh = (TextView) view.findViewById(R.id.mXH);
                mHolder.sydw_mc = (TextView) view.findViewById(R.id.sydw_mc);
                mHolder.sbdm = (TextView) view.findViewById(R.id.sbdm);
                mHolder.ccbh = (TextView) view.findViewById(R.id.ccbh);
                mHolder.scrq = (TextView) view.findViewById(R.id.scrq);
                view.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) view.getTag();
            }
            JSONObject part = tasks.getJSONObject(i);
            // The serial number is the 1-based position within the loaded rows, not a value sent
            // by the server.
            mHolder.xh.setText(String.valueOf(i + 1));
            mHolder.sydw_mc.setText(part.getString("USEORGNAME"));
            mHolder.sbdm.setText(part.getString("EQUCODE"));
            mHolder.ccbh.setText(part.getString("PRONO"));
            mHolder.scrq.setText(part.getString("CREATEDATE"));
            return view;
        }

        private class ViewHolder {
            TextView sydw_mc, sbdm, ccbh, scrq, xh;
        }
    }

}
