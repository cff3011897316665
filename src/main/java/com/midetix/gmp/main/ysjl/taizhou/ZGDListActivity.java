/*
 * Lists records page by page from the server, filtered by the text in sydw_mc, and opens
 * ZGDDetailActivity for a tapped row. Every load goes through loadData. A pull-down or the search
 * button clears tasks and sets m_curPage to 1, while a pull-up raises m_curPage. Each response
 * appends its result array to tasks, which TaskAdapter draws. Returning from the detail screen for
 * any reason starts a fresh pull-down load, so uploads made there show up in the list.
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

public class ZGDListActivity extends AbActivity implements AbPullToRefreshView.OnHeaderRefreshListener, AbPullToRefreshView.OnFooterLoadListener {

    private Context mContext;
    private TaskAdapter mTaskAdapter;
    private AbHttpUtil mHttpUtil;

    /**
     * Rows loaded so far across pages. It grows by appending and is emptied only by
     * onHeaderRefresh.
     */
    private JSONArray tasks;
    @AbIocView(id = R.id.mPullView)
    private AbPullToRefreshView mPullView;          //刷新容器

    @AbIocView(id = R.id.mListView)
    private ListView mListView;         //列表

    @AbIocView(id = R.id.searchContent)
    private LinearLayout searchContent;

    @AbIocView(id = R.id.mainContent)
    private LinearLayout mainContent;

    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;

    @AbIocView(id = R.id.search)
    private Button search;

    @AbIocView(id = R.id.allCount)
    private TextView allCount;

    @AbIocView(id = R.id.loadCount)
    private TextView loadCount;


    /**
     * The 1-based page requested next. onFooterLoad raises it before loading, and a failed load
     * lowers it again.
     */
    private int m_curPage;
    private final int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置布局内容
        setAbContentView(R.layout.zgd_search);
        mContext = this;


        //获取Title对象
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("整改单管理");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button backBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAbTitleBar.addRightView(R.layout.search_btn);
        Button searchBtn = (Button) mAbTitleBar.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar button swaps the search panel and the list, showing one and hiding
                // the other on each tap.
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

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search starts a header refresh, so it resets paging and reloads with the current
                // filter text.
                mPullView.headerRefreshing();
            }
        });

        //设置监听器
        mPullView.setOnHeaderRefreshListener(this);
        mPullView.setOnFooterLoadListener(this);

        mTaskAdapter = new TaskAdapter();
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                Intent intent = new Intent(mContext, ZGDDetailActivity.class);
                // The row's SCCMAINSYSID is the key ZGDDetailActivity uses for both its load and
                // its upload. Request code 10001 is not checked on return.
                intent.putExtra("SCCMAINSYSID",tasks.getJSONObject(position).getString("SCCMAINSYSID"));
                startActivityForResult(intent, 10001);
            }
        });

        // The first page loads as soon as the screen opens.
        mPullView.headerRefreshing();
    }

    /**
     * 下拉刷新 获取新数据
     */
    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
        // The list and both counters are cleared before the request, so old rows never mix with
        // the new first page.
        tasks.clear();
        mTaskAdapter.notifyDataSetChanged();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        m_curPage = 1;
        loadData();
    }

    /**
     * 滑动底部 获取新数据
     */
    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        // Example: after page 1 is loaded, a pull-up asks for page 2. If that fails, the counter
        // drops back to 1 and the next pull-up asks for page 2 again.
        m_curPage++;
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code, result code and data are ignored. Any return, even by the back button,
        // reloads from page 1.
        mPullView.headerRefreshing();
    }

    private void loadData() {
        // Each load closes the search panel so the results are shown.
        searchContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        mHttpUtil = AbHttpUtil.getInstance(mContext);

        String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
        AbRequestParams params = new AbRequestParams();
        params.put("method", "selectZGD");
        // pageIndex and pageSize select the page. sydw_mc carries the filter text, and wbdw_id
        // carries the stored department id.
        params.put("pageIndex", String.valueOf(m_curPage));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
        params.put("sydw_mc", sydw_mc.getEditableText().toString());
        params.put("wbdw_id", AbSharedUtil.getString(mContext, "userDepartId"));
        mHttpUtil.get(url, params, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject data = null;
                try {
                    data = JSON.parseObject(content);

                } catch (Exception e) {
                    e.printStackTrace();
                    // If the first parse throws, it is retried on the trimmed text. A second
                    // failure leaves data null, which is handled like isSuccess false.
                    try {
                        data = JSON.parseObject(content.trim());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (data != null && data.getBooleanValue("isSuccess")) {
                    JSONArray result = data.getJSONArray("result");

                    // allCount shows the server's total, while loadCount shows how many rows are
                    // held locally. For example, a count of 23 after two pages of 10 shows 23 and
                    // 20.
                    allCount.setText(data.getString("count"));
                    tasks.addAll(result);
                    loadCount.setText(String.valueOf(tasks.size()));
                    mTaskAdapter.notifyDataSetChanged();

                } else {
                    // A response with isSuccess false (or none) gives back the page increment, the
                    // same as a network failure.
                    m_curPage--;
                }
                // Both finish calls are made whichever gesture started the load, so no refresh
                // indicator is left running.
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                mPullView.onHeaderRefreshFinish();
                mPullView.onFooterLoadFinish();
                m_curPage--;
                // A transport failure also shows an error alert with the exception message as its
                // title.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                sweetAlertDialog.setTitleText(error.getMessage());
                sweetAlertDialog.show();
            }
        });
    }


    /**
     * Adapter over tasks: list position i maps directly to tasks index i.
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
        public View getView(int i, View converView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Row views are reused, and the holder keeps the seven text views found on the first
            // inflate.
            if (converView == null) {
                converView = mInflater.inflate(R.layout.zgd_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.xh = (TextView) converView.findViewById(R.id.mXH);
                viewHolder.sydw_mc = (TextView) converView.findViewById(R.id.sydw_mc);
                viewHolder.zgdh = (TextView) converView.findViewById(R.id.zgdh);
                viewHolder.sbsl = (TextView) converView.findViewById(R.id.sbsl);
                viewHolder.jyry = (TextView) converView.findViewById(R.id.jyry);
                viewHolder.jzrq = (TextView) converView.findViewById(R.id.jzrq);
                viewHolder.hzqk = (TextView) converView.findViewById(R.id.hzqk);

                converView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) converView.getTag();
            }

            JSONObject task = tasks.getJSONObject(i);

            // The sequence number is the position plus one, counted across all loaded pages.
            viewHolder.xh.setText(String.valueOf(i + 1));
            viewHolder.sydw_mc.setText(task.getString("UNITNAME"));
            viewHolder.zgdh.setText(task.getString("LIAISONNO"));
            viewHolder.sbsl.setText(task.getString("EQUCOUNT"));
            viewHolder.jyry.setText(task.getString("INSPARTICIPANTNAME"));
            viewHolder.jzrq.setText(task.getString("REFTDOCTERM"));
            viewHolder.hzqk.setText(task.getString("ATTRFLAG"));

            return converView;
        }

        private class ViewHolder {
            TextView xh;
            TextView sydw_mc;
            TextView zgdh;
            TextView sbsl;
            TextView jyry;
            TextView jzrq;
            TextView hzqk;
        }
    }


}
