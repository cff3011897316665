/*
 * Shows a paged list of the YSJLTask rows stored on the device for the logged-in account, filtered
 * by the Intent "type" extra and by a search panel. onCreate sets up the title bar and fills the
 * unit spinner from distinct UNITNAME values in gmp_YSJLTask. It also fills the warning-state
 * spinner from yjztArr and yjztColor, then calls headerRefreshing. headerRefreshing clears tasks,
 * resets the page and calls loadDisnet, which builds a parameterized WHERE clause, reads one page
 * through CommonDao and appends it to tasks. onFooterLoad moves to the next page the same way, and
 * tapping a row opens a detail screen, chosen by MyApp.getClient(), for a result.
 */
package com.midetix.gmp.main.ysjl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.util.AbSharedUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.global.listener.DateListener;
import com.midetix.gmp.util.CommUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends AbActivity implements AbPullToRefreshView.OnFooterLoadListener {

    private static final String TAG = "TaskListActivity";
    private Context mContext;
    private AbHttpUtil mHttpUtil;
    @AbIocView(id = R.id.mPullView)
    private AbPullToRefreshView mPullView;
    @AbIocView(id = R.id.mListView)
    private ListView mListView;
    /**
     * Shared by loadDisnet and MyTask; each use opens the database first and closes it afterwards.
     */
    private CommonDao<YSJLTask> dao;
    @AbIocView(id = R.id.allCount)
    private TextView allCount;
    @AbIocView(id = R.id.loadCount)
    private TextView loadCount;
    private TaskAdapter mTaskAdapter;

    /**
     * Backing list for TaskAdapter and for row clicks; pages are appended to it, and only
     * headerRefreshing clears it.
     */
    private List<YSJLTask> tasks;
    /**
     * The first entry is always "", so the spinner's first choice adds no unit filter in
     * loadDisnet.
     */
    private List<String> sydws = new ArrayList<String>();

    @AbIocView(id = R.id.mainContent)
    private LinearLayout mainContent;
    @AbIocView(id = R.id.searchContent)
    private LinearLayout searchContent;

    @AbIocView(id = R.id.ywlsh)
    private EditText ywlsh;

    @AbIocView(id = R.id.sydw_mc)
    private Spinner sydw_mc;

    @AbIocView(id = R.id.sbzcdm)
    private EditText sbzcdm;

    @AbIocView(id = R.id.wbksrq)
    private EditText wbksrq;

    @AbIocView(id = R.id.wbjsrq)
    private EditText wbjsrq;

    @AbIocView(id = R.id.sbdq)
    private EditText sbdq;

    @AbIocView(id = R.id.yjzt)
    private Spinner yjzt;

    /**
     * Parallel to yjztColor by index; loadDisnet matches the selected entry's text, and index 0
     * ("") adds no date condition.
     */
    private String[] yjztArr = new String[]{"", "7天", "3天", "超期"};
    /**
     * Colors for Color.parseColor in #AARRGGBB form; the first is fully transparent, so the empty
     * entry shows no marker.
     */
    private String[] yjztColor = new String[]{"#00000000", "#FFCC00", "#FF6633", "#FF0000"};

    @AbIocView(id = R.id.yjjydm)
    private EditText yjjydm;

    @AbIocView(id = R.id.search)
    private Button search;

    @AbIocView(id = R.id.expandtab_view)
    private ExpandTabView expandTabView;

    private final int pageSize = 10;//默认每页几条
    /**
     * Page number counted from 1; loadDisnet turns it into a LIMIT offset, e.g. page 3 gives
     * "20,10".
     */
    private int m_curPage;


    /**
     * Request code for detail screens; onActivityResult checks it before closing this screen.
     */
    private static final int BACK_RESULT = 1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setAbContentView(R.layout.ysjl_task_search);
        mContext = this;

        AbTitleBar mAbTitleBar = this.getTitleBar();
        // A "type" extra is required: without it getStringExtra gives null and the equals calls
        // here throw.
        String type = getIntent().getStringExtra("type");
        if (type.equals("dqd")) {
            mAbTitleBar.setTitleText("待签到任务");
            // For the WuXi client the "dqd" title set just above is replaced.
            if (MyApp.getClient().equals("WuXi"))
                mAbTitleBar.setTitleText("维保任务");
        } else if (type.equals("dqt")) {
            mAbTitleBar.setTitleText("待签退任务");
        } else if (type.equals("dlr")) {
            mAbTitleBar.setTitleText("报告录入");
        } else {
            mAbTitleBar.setTitleText("任务管理");
        }

        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button btn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        btn.setOnClickListener(new View.OnClickListener() {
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
                // Exactly one of the search panel and the result list is visible at a time; this
                // swaps them.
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

        // Created before the adapter is set, because TaskAdapter reads this list directly.
        tasks = new ArrayList<YSJLTask>();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        // Pull-down refresh is off; reloading from page 1 happens through the search button, and
        // only the footer pages.
        mPullView.setPullRefreshEnable(false);
        mPullView.setOnFooterLoadListener(this);

        mTaskAdapter = new TaskAdapter();
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(mContext, TaskDetailActivity.class);
                if (MyApp.getClient().equals("WuXi"))
                    intent = new Intent(mContext, com.midetix.gmp.main.ysjl.wuxi.TaskDetailActivity.class);
                // Position i indexes tasks directly, because the adapter shows the same list in
                // the same order.
                intent.putExtra("ywlsh", tasks.get(i).getSEISN());
                intent.putExtra("signstate", CommUtil.clearNull(tasks.get(i).getSIGNSTATE()));
                // What the detail screen returns is handled in onActivityResult.
                startActivityForResult(intent, BACK_RESULT);
            }
        });
        dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);

        // Each fragment starts with " and" because it is appended after "where 1=1"; for other
        // types where stays empty and whereArgs null, so the spinner then lists units from all
        // rows whatever PERSONUNICODE holds.
        String where = "";
        String[] whereArgs = null;
        if (type.equals("dqd")) {
            if (MyApp.getClient().equals("WuXi"))
                where += " and (SIGNSTATE is null or SIGNSTATE='' or SIGNSTATE='2' or SIGNSTATE='1') and PERSONUNICODE = ?";
            else
                where += " and (SIGNSTATE is null or SIGNSTATE='' or SIGNSTATE='2') and PERSONUNICODE = ?";
            whereArgs = new String[]{AbSharedUtil.getString(mContext, "userAccount")};
        } else if (type.equals("dqt")) {
            where += " and SIGNSTATE='1' and PERSONUNICODE = ?";
            whereArgs = new String[]{AbSharedUtil.getString(mContext, "userAccount")};
        } else if (type.equals("dlr")) {
            where += " and SIGNSTATE='4' and (UPLOADLSTATE is null or UPLOADLSTATE='') and PERSONUNICODE = ?";
            whereArgs = new String[]{AbSharedUtil.getString(mContext, "userAccount")};
        }

        dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);
        SQLiteDatabase db = DBHelper.getDBHelper(mContext).getReadableDatabase();


        //单位名称
        Cursor cursor = db.rawQuery("select distinct UNITNAME from gmp_YSJLTask where 1=1 " + where, whereArgs);
        // Added before the query, so it always sits at index 0 ahead of the distinct names.
        sydws.add("");
        if (cursor.moveToFirst()) {
            do {
                sydws.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (sydws.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, sydws);
            sydw_mc.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        // Warning-state spinner adapter; it inflates a new row on each call and colors the tip
        // view from yjztColor at the same index.
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return yjztArr.length;
            }

            @Override
            public Object getItem(int position) {
                return yjztArr[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = mInflater.inflate(R.layout.task_yjzt_item, null);
                TextView tip = (TextView) view.findViewById(R.id.tip);
                TextView text = (TextView) view.findViewById(R.id.text);
                tip.setBackgroundColor(Color.parseColor(yjztColor[position]));
                text.setText(yjztArr[position]);
                return view;
            }
        };
        yjzt.setAdapter(baseAdapter);

        // The tab view hands over a region id, which loadDisnet later passes through
        // CommUtil.setDQDM for the AREACODE prefix match.
        expandTabView.setOnTabClickListener(new ExpandTabView.OnTabClickListener() {
            @Override
            public void onClick(String id, String text) {
                sbdq.setText(id);
            }
        });

        // Each date field gets its own DateListener, attached through focus changes.
        wbksrq.setOnFocusChangeListener(new DateListener(this));
        wbjsrq.setOnFocusChangeListener(new DateListener(this));

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerRefreshing();
            }
        });
        // Loads page 1 as soon as the screen is built, before any search input.
        headerRefreshing();
    }

    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        // Advances the page before loading; loadDisnet appends, so earlier pages stay in the list.
        m_curPage++;
        loadDisnet();
    }

    public void headerRefreshing() {
        // Clearing here must come with resetting m_curPage to 1, or page 1 would be appended after
        // rows already shown.
        tasks.clear();
        allCount.setText(String.valueOf(0));
        loadCount.setText(String.valueOf(0));
        m_curPage = 1;
        loadDisnet();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from a detail screen also closes this list.
        if (resultCode == Activity.RESULT_OK && requestCode == BACK_RESULT) {
            this.finish();
        } else if (resultCode == 2) {
            Intent intent = new Intent(mContext, TaskDetailActivity.class);
            if (MyApp.getClient().equals("WuXi"))
                intent = new Intent(mContext, com.midetix.gmp.main.ysjl.wuxi.TaskDetailActivity.class);
            intent.putExtra("ywlsh", data.getExtras().getString("ywlsh"));
            intent.putExtra("signstate", data.getExtras().getString("signstate"));
            startActivityForResult(intent, BACK_RESULT);
        }
    }

    /**
     * Renders tasks; getItemId is just the position, and each row is reached through
     * tasks.get(position).
     */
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder vh;
            final YSJLTask task;
            // Recycled rows reuse the cached TextViews; every badge below has its visibility set
            // in both branches, so a reused row never keeps another task's badge.
            if (view == null) {
                view = mInflater.inflate(R.layout.ysjl_task_list_item, null);
                vh = new ViewHolder();
                vh.xh = (TextView) view.findViewById(R.id.mXH);
                vh.sydw_mc = (TextView) view.findViewById(R.id.sydw_mc);
                vh.ywlsh = (TextView) view.findViewById(R.id.ywlsh);
                vh.wbry = (TextView) view.findViewById(R.id.wbry);
                vh.wbrq = (TextView) view.findViewById(R.id.wbrq);
                vh.oidno = (TextView) view.findViewById(R.id.oidno);
                vh.yqd = (TextView) view.findViewById(R.id.yqd);
                vh.yqt = (TextView) view.findViewById(R.id.yqt);
                vh.yzd = (TextView) view.findViewById(R.id.yzd);
                vh.ylr = (TextView) view.findViewById(R.id.ylr);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            task = tasks.get(i);
            // Row numbers start at 1 and follow the list order, not any stored field.
            vh.xh.setText(String.valueOf(i + 1));
            // Only the first "00000" anywhere in SEISN is removed, e.g. "2019000001234" becomes
            // "20191234"; SEISN must be non-null.
            vh.ywlsh.setText(task.getSEISN().replaceFirst("00000", ""));
            vh.sydw_mc.setText(task.getSYDW_MC());
            vh.wbry.setText(CommUtil.clearNull(task.getMAINNAME()));
            vh.wbrq.setText(CommUtil.clearNull(task.getMAINDATE()));
            vh.oidno.setText(CommUtil.clearNull(task.getOIDNO()));

            // SIGNSTATE "1" shows yqd, "4" shows yqt and "2" shows yzd, so at most one of the
            // three is visible; RECORDSTATE drives ylr on its own.
            if (CommUtil.clearNull(task.getSIGNSTATE()).equals("1")) {
                // Only the WuXi client changes this badge's text; other clients keep the text from
                // the layout.
                if (MyApp.getClient().equals("WuXi"))
                    vh.yqd.setText("拍照中");
                vh.yqd.setVisibility(View.VISIBLE);
            } else {
                vh.yqd.setVisibility(View.GONE);
            }

            if (CommUtil.clearNull(task.getSIGNSTATE()).equals("4")) {
                if (MyApp.getClient().equals("WuXi"))
                    vh.yqt.setText("拍照完成");
                vh.yqt.setVisibility(View.VISIBLE);
            } else {
                vh.yqt.setVisibility(View.GONE);
            }

            if (CommUtil.clearNull(task.getSIGNSTATE()).equals("2")) {
                vh.yzd.setVisibility(View.VISIBLE);
            } else {
                vh.yzd.setVisibility(View.GONE);
            }

            if (CommUtil.clearNull(task.getRECORDSTATE()).equals("1")) {
                vh.ylr.setVisibility(View.VISIBLE);
            } else {
                vh.ylr.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            TextView xh;
            TextView ywlsh;
            TextView sydw_mc;
            TextView wbry;
            TextView wbrq;
            TextView oidno;
            TextView yqd;
            TextView yqt;
            TextView ylr;
            TextView yzd;
        }
    }


    private void loadDisnet() {
        // Each load closes the search panel so the results are shown.
        searchContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);

        String sydw_mc = (String) this.sydw_mc.getSelectedItem();
        String sbzcdm = this.sbzcdm.getEditableText().toString();
        String wbksrq = this.wbksrq.getEditableText().toString();
        String wbjsrq = this.wbjsrq.getEditableText().toString();
        String sbdq = this.sbdq.getEditableText().toString();
        String yjjydm = this.yjjydm.getEditableText().toString();
        String type = getIntent().getStringExtra("type");
        int yjztIndex = yjzt.getSelectedItemPosition();

        List<String> whereArgs = new ArrayList<String>();
        // The account condition always comes first, so placeholders and whereArgs stay in the same
        // order as clauses are appended.
        String where = "PERSONUNICODE = ?";
        whereArgs.add(AbSharedUtil.getString(mContext, "userAccount"));
        // Substring match: input "abc" becomes the argument "%abc%".
        if (!sydw_mc.equals("") && sydw_mc != null) {
            where += " and SYDW_MC like ?";
            whereArgs.add("%" + sydw_mc + "%");
        }
        if (!sbzcdm.equals("") && sbzcdm != null) {
            where += " and SBZCDM like ?";
            whereArgs.add("%" + sbzcdm + "%");
        }
        // Both sides become YYYYMMDD strings, so time of day is ignored; input SQLite cannot parse
        // as a date gives NULL and matches no rows.
        if (!wbksrq.equals("") && wbksrq != null) {
            where += " and strftime('%Y%m%d',datetime(MAINDATE)) >= strftime('%Y%m%d',datetime(?))";
            whereArgs.add(wbksrq);
        }

        if (!wbjsrq.equals("") && wbjsrq != null) {
            where += " and strftime('%Y%m%d',datetime(MAINDATE)) <= strftime('%Y%m%d',datetime(?))";
            whereArgs.add(wbjsrq);
        }
        // Prefix match on the area code that CommUtil.setDQDM derives from the chosen region id.
        if (!sbdq.equals("") && sbdq != null) {
            where += " and AREACODE like ?";
            whereArgs.add(CommUtil.setDQDM(sbdq) + "%");
        }
        // Prefix match only: input "12" becomes "12%".
        if (!yjjydm.equals("") && yjjydm != null) {
            where += " and OIDNO like ?";
            whereArgs.add(yjjydm + "%");
        }

        // "3天" keeps rows whose MAINDATE is from today to three days ahead: with today as day D,
        // D+3 passes (D <= D) and D+4 fails; "7天" works the same over seven days, and "超期" keeps
        // dates before today.
        if (yjztArr[yjztIndex].equals("3天")) {
            where += " and strftime('%Y%m%d',datetime(MAINDATE,'-3 day')) <= strftime('%Y%m%d',datetime('now'))";
            where += " and strftime('%Y%m%d',datetime(MAINDATE)) >= strftime('%Y%m%d',datetime('now'))";
        } else if (yjztArr[yjztIndex].equals("7天")) {
            where += " and strftime('%Y%m%d',datetime(MAINDATE,'-7 day')) <= strftime('%Y%m%d',datetime('now'))";
            where += " and strftime('%Y%m%d',datetime(MAINDATE)) >= strftime('%Y%m%d',datetime('now'))";
        } else if (yjztArr[yjztIndex].equals("超期")) {
            where += " and strftime('%Y%m%d',datetime(MAINDATE)) < strftime('%Y%m%d',datetime('now'))";
        }


        // Adds the state condition for the screen type; "dqt" here also needs RECORDSTATE to be
        // null, which the onCreate spinner query does not check.
        if (!type.equals("") && type != null) {
            if (type.equals("dqd")) {
                if (MyApp.getClient().equals("WuXi")) {
                    where += " and (SIGNSTATE is null or SIGNSTATE='' or SIGNSTATE='2' or SIGNSTATE='1') ";
                } else {
                    where += " and (SIGNSTATE is null or SIGNSTATE='' or SIGNSTATE='2') ";
                }
            } else if (type.equals("dqt")) {
                where += " and SIGNSTATE='1' and RECORDSTATE is null ";
            } else if (type.equals("dlr")) {
                where += " and SIGNSTATE='4' and (UPLOADLSTATE is null or UPLOADLSTATE='') ";
            }
        }
        // Open, page query, count and close happen together, so the database is not left open
        // between loads.
        dao.startReadableDatabase();
        String[] args = whereArgs.toArray(new String[whereArgs.size()]);
        // Sorted by UNITSYSID, then MAINDATE ascending; the last argument is the LIMIT in
        // "offset,count" form.
        List<YSJLTask> tList = dao.queryList(null, where, args, null, null, "UNITSYSID,MAINDATE asc", (m_curPage - 1) * pageSize + "," + pageSize);
        // Uses the same clause and arguments without the limit, so allCount is the total match
        // while loadCount is how many are loaded so far.
        int count = dao.queryCount(where, args);
        dao.closeDatabase();
        tasks.addAll(tList);
        allCount.setText(String.valueOf(count));
        loadCount.setText(String.valueOf(tasks.size()));
        mTaskAdapter.notifyDataSetChanged();
        // Both finish calls are made, so whichever indicator is showing stops.
        mPullView.onHeaderRefreshFinish();
        mPullView.onFooterLoadFinish();
    }

    /**
     * Takes a JSON array of tasks on a background thread: each element is parsed into YSJLTask,
     * written through dao.update, read back by SEISN and appended to tasks.
     */
    private class MyTask extends AsyncTask<JSONArray, Integer, String> {
        @Override
        protected String doInBackground(JSONArray... params) {
            JSONArray jarr = params[0];
            YSJLTask task;
            String msg = null;
            for (int i = 0; i < jarr.size(); i++) {
                task = JSONObject.parseObject(jarr.getJSONObject(i).toString(), YSJLTask.class);
                // The database is opened and closed once for each element, around its update and
                // read-back.
                dao.startWritableDatabase(true);
                dao.update(task);
                tasks.add(dao.queryOne(task.getSEISN()));
                dao.closeDatabase();
            }
            // msg is never assigned, so onPostExecute always receives null.
            return msg;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after the loop, so the count and list refresh once for the
            // whole array.
            loadCount.setText(String.valueOf(tasks.size()));
            mTaskAdapter.notifyDataSetChanged();
            mPullView.onHeaderRefreshFinish();
            mPullView.onFooterLoadFinish();
        }
    }
}
