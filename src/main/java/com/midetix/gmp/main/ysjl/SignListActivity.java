/*
 * Lists the current account's stored inspection records that are waiting to be sent, and uploads
 * them to the server from the list. A tap uploads one record, and a long press enters a batch mode
 * where several records are checked and sent in turn. Both paths first open a dialog to pick one
 * submitter from the NBRY table. That person's ACCUSERNO is kept in ryzh and sent as
 * RECPERSONUNICODE. A single upload posts through HttpUtil.XPost, while a batch walks uploadList
 * by CURRENT_INDEX, posting each record with xUtils and messaging mHandler with TO_NEXT to move
 * on. After each success the record's task row, content row, signature rows and image files are
 * removed locally and the list is reloaded. If a required signature image is missing, the upload
 * stops and the user is offered SignatureActivity, whose result comes back through
 * onActivityResult.
 */
package com.midetix.gmp.main.ysjl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.util.AbAppUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.util.AbViewHolder;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbBottomBar;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.NBRY;
import com.midetix.gmp.entity.SceneSign;
import com.midetix.gmp.entity.SignRecord;
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.signature.SignatureActivity;
import com.midetix.gmp.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class SignListActivity extends AbActivity {

    /**
     * The activity itself, used as the context for dialogs, DAOs, shared preferences and inflating
     * layouts.
     */
    private Context mContext;
    private YSJLAdapter mYSJLAdapter;
    private ImageListAdapter mImageListAdapter;
    /**
     * Rows shown by YSJLAdapter, which reads this field on every call, so assigning a new list and
     * then calling notifyDataSetChanged is enough to refresh the view. Positions in the list, in
     * arr and in the tap handlers all refer to this list.
     */
    private List<YSJLTask> jlList;




    @AbIocView(id = R.id.mListView)
    private ListView mListView;
    @AbIocView(id = R.id.allCount)
    private TextView allCount;
    /**
     * Signature rows keyed by YWLSH and COLUMN; each holds the path of an image file that is
     * attached to the upload.
     */
    private CommonDao<SceneSign> sdao;
    private CommonDao<NBRY> nbryDao;
    /**
     * Submitter choices, read once in onCreate and shown by ImageListAdapter.
     */
    private List<NBRY> rys;
    /**
     * One flag per entry in rys, sized once in onCreate, so rys must keep that size. The select
     * dialogs' tap handlers keep at most one flag set.
     */
    private boolean[] checkArr;
    /**
     * DAO for the task rows listed here; each use opens and closes its database around the call.
     */
    private CommonDao<YSJLTask> dao;
    private AbTitleBar titleBar;

    /**
     * Batch selection flags, one per jlList entry at the moment of the long press. The array is
     * null outside batch mode, and getView reads it only while multi is true.
     */
    private boolean[] arr;

    /**
     * True while batch mode is on. It makes getView show checkboxes and makes Back leave batch
     * mode instead of closing the activity.
     */
    private boolean multi = false;

    /**
     * Rebuilt from arr each time the batch commit button is pressed, keeping list order;
     * CURRENT_INDEX indexes into it.
     */
    private List<YSJLTask> uploadList; // 选中要上传的列表


    /**
     * Created in onCreate, so its messages are handled on the main thread.
     */
    private Handler mHandler;

    /**
     * uploadDialog is shared by the single and batch paths and is switched to success or error in
     * place. selectDialog holds whichever submitter dialog is open.
     */
    private SweetAlertDialog uploadDialog, selectDialog;


    /**
     * Record content rows, looked up and deleted by the task's SEISN.
     */
    private CommonDao<YSJL> ysjlDao;

    /**
     * Request code whose OK result reloads jlList.
     */
    private static final int DATA_RESULT_REFRESH = 1;

    /**
     * Message sent to mHandler after each successful batch upload.
     */
    private static final int TO_NEXT = 2;
    /**
     * Request code for SignatureActivity; its result updates QMSTATE on the re-signed task.
     */
    private static final int FUNCTION_XCQM = 3;

    /**
     * Batch position and size. With COUNT 3, records 0, 1 and 2 are sent in order, and after
     * record 2 succeeds the TO_NEXT handler sees 3 == 2 + 1 and ends the batch.
     */
    private int CURRENT_INDEX, COUNT;


    private int NUM = 0;
    /**
     * ACCUSERNO of the submitter picked in the latest select dialog. It stays empty until a
     * submitter is confirmed, and every upload of a batch reuses it.
     */
    private String ryzh = "";

    /**
     * Shown only in batch mode, where it carries the commit button.
     */
    private AbBottomBar bottomBar;

    /**
     * SignRecord rows for a task are sent as a JSON array in the RECORDS field.
     */
    private CommonDao<SignRecord> srdao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.ysjl_list_main);
        mContext = this;
        /* 初始化网络请求 */
        AbHttpUtil.getInstance(this);

        titleBar = getTitleBar();
        titleBar.setTitleText("记录管理");
        titleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        //设置标题栏自定义按钮
        titleBar.setLogo(R.layout.image_text_btn);
        // The custom logo button closes the activity.
        Button imageTextBtn = (Button) titleBar.findViewById(R.id.image_text_Btn);

        imageTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignListActivity.this.finish();
            }
        });

        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        bottomBar = getBottomBar();

        // Every DAO here is built on the same DBHelper, and each access below opens the database
        // and closes it again.
        sdao = new CommonDao<>(DBHelper.getDBHelper(mContext), SceneSign.class);
        srdao = new CommonDao<>(DBHelper.getDBHelper(mContext), SignRecord.class);
        nbryDao = new CommonDao<>(DBHelper.getDBHelper(mContext), NBRY.class);

        // rys is loaded only here, so checkArr, sized just below, matches it for the activity's
        // whole life.
        nbryDao.startReadableDatabase();
        rys = nbryDao.queryList();
        nbryDao.closeDatabase();
        mImageListAdapter = new ImageListAdapter();

        checkArr = new boolean[rys.size()];

        uploadList = new ArrayList<>();
        ysjlDao = new CommonDao<>(DBHelper.getDBHelper(mContext), YSJL.class);
        dao = new CommonDao<>(DBHelper.getDBHelper(mContext), YSJLTask.class);
        dao.startReadableDatabase();
        // Rows for the logged-in account with SIGNSTATE '4' and UPLOADLSTATE '1'. The same query
        // is run again after uploads so the list and count stay consistent.
        jlList = dao.queryList("SIGNSTATE='4' and UPLOADLSTATE ='1' and PERSONUNICODE =?", new String[]{AbSharedUtil.getString(mContext, "userAccount")});
        dao.closeDatabase();

        allCount.setText(String.valueOf(jlList.size()));

        mYSJLAdapter = new YSJLAdapter();


        mListView.setAdapter(mYSJLAdapter);

        // Normal-mode listeners. Batch mode replaces them, and outOfMulti puts these two back.
        mListView.setOnItemClickListener(clickListener);
        mListView.setOnItemLongClickListener(longListener);

        // Runs each next batch step from the message queue rather than directly inside the
        // previous request's callback.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TO_NEXT:
                        NUM = 0;
                        // The record just finished was the last of the batch. The handler leaves
                        // batch mode, shows success, reloads the list and the count, and lets the
                        // user dismiss the dialog.
                        if (COUNT == CURRENT_INDEX + 1) {
                            outOfMulti();
                            uploadDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            uploadDialog.setTitleText("本次上传已结束");
                            dao.startReadableDatabase();
                            jlList = dao.queryList("SIGNSTATE='4' and UPLOADLSTATE ='1' and PERSONUNICODE =?", new String[]{AbSharedUtil.getString(mContext, "userAccount")});
                            dao.closeDatabase();
                            allCount.setText(String.valueOf(jlList.size()));
                            mYSJLAdapter.notifyDataSetChanged();
                            uploadDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    uploadDialog.dismiss();
                                }
                            });
                        } else {
                            // Otherwise it advances and uploads the next record with the same
                            // dialog and the same submitter.
                            CURRENT_INDEX++;
                            uploadYSJL(CURRENT_INDEX);
                        }
                        break;
                }
            }
        };
    }

    /**
     * A tap asks for confirmation, then opens the submitter dialog, and only after a submitter is
     * picked uploads the tapped row.
     */
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
            final SweetAlertDialog d = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            d.setContentText("确认上传?");
            d.setCancelText("取消");
            d.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    d.dismiss();
                    selectDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                    selectDialog.setCustomImage(getResources().getDrawable(R.drawable.icon_ry));
                    selectDialog.setTitleText("选择提交人");

                    View layout = LayoutInflater.from(mContext).inflate(R.layout.person_nbry_select, null);
                    ListView listView = (ListView) layout.findViewById(R.id.mListView);

                    // The adapter and checkArr are shared with the batch dialog, so the last
                    // choice is cleared before showing the list again.
                    for (int i = 0; i < checkArr.length; i++) {
                        checkArr[i] = false;
                    }
                    listView.setAdapter(mImageListAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                            // Single choice: every flag is cleared and only the tapped one is set.
                            // Tapping index 2 after index 0 leaves only index 2 checked.
                            for (int i = 0; i < checkArr.length; i++) {
                                checkArr[i] = false;
                            }
                            checkArr[index] = true;
                            mImageListAdapter.notifyDataSetChanged();
                        }
                    });
                    mImageListAdapter.notifyDataSetChanged();


                    selectDialog.setAlertContentView(layout);
                    selectDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            NUM = 0;
                            boolean ok = false;
                            // ryzh takes the ACCUSERNO of the set flag, and ok records that one
                            // was found. If nothing is checked, including when rys is empty, a
                            // toast asks for a submitter and the dialog stays open.
                            for (int i = 0; i < checkArr.length; i++) {
                                if (checkArr[i]) {
                                    ryzh = rys.get(i).getACCUSERNO();
                                    ok = true;
                                }
                            }

                            if (ok) {
                                selectDialog.dismiss();
                                // This click already runs on the main thread, so runOnUiThread
                                // starts the upload at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // position was captured at the tap, so it must still index
                                        // the same row of jlList when the dialog is confirmed.
                                        uploadSingleYSJL(jlList.get(position));
                                    }
                                });
                            } else {
                                AbToastUtil.showToast(mContext, "请选择提交人员");
                            }
                        }
                    });
                    selectDialog.show();
                }
            });
            d.show();
        }
    };

    /**
     * A long press enters batch mode with the pressed row already selected. It adds a select-all
     * button and a commit bar, and swaps the row listeners.
     */
    private AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
            multi = true;

            // The array is sized to jlList as it is now, so each index matches a list position.
            arr = new boolean[jlList.size()];

            for (int n = 0; n < arr.length; n++) {
                arr[n] = false;
            }
            arr[i] = true;


            titleBar.setTitleText("已选中1条");

            // The button's label doubles as its state: "全选" means a press will select all, and any
            // other label means a press clears all.
            titleBar.addRightView(R.layout.text_btn);
            final Button textBtn = (Button) titleBar.findViewById(R.id.textBtn);
            textBtn.setText("全选");
            textBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, with 4 rows a press on "全选" checks all four, sets the title to
                    // "已选中4条" and relabels the button "全不选".
                    if (textBtn.getText().equals("全选")) {
                        for (int n = 0; n < arr.length; n++) {
                            arr[n] = true;
                        }
                        titleBar.setTitleText("已选中" + arr.length + "条");
                        textBtn.setText("全不选");
                    } else {
                        for (int n = 0; n < arr.length; n++) {
                            arr[n] = false;
                        }
                        titleBar.setTitleText("批量管理");
                        textBtn.setText("全选");
                    }
                    titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
                    mYSJLAdapter.notifyDataSetChanged();
                }
            });
            titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

            bottomBar.setVisibility(View.VISIBLE);
            // The commit button lives in this bottom layout and is looked up right after it is
            // set.
            bottomBar.setBottomView(R.layout.ysjl_list_batch_bottombar);

            final LinearLayout commit = (LinearLayout) bottomBar.findViewById(R.id.commit);
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commit.setClickable(false);

                    // The upload list is rebuilt from arr on every press, so unchecked rows from
                    // an earlier attempt are dropped.
                    uploadList.clear();

                    for (int n = 0; n < jlList.size(); n++) {
                        if (arr[n]) {
                            uploadList.add(jlList.get(n));
                        }
                    }

                    // With nothing checked only a toast is shown and no dialog opens.
                    if (uploadList.size() == 0) {
                        AbToastUtil.showToast(mContext, "未选择上传记录");
                    } else {
                        // A fresh progress dialog is made for this batch; uploadYSJL shows it when
                        // the first record starts.
                        uploadDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                        // The batch counters are set before the submitter is picked, so confirming
                        // always starts from record 0.
                        COUNT = uploadList.size();
                        CURRENT_INDEX = 0;
                        selectDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                        selectDialog.setCustomImage(getResources().getDrawable(R.drawable.icon_ry));
                        selectDialog.setTitleText("选择提交人");

                        View layout = LayoutInflater.from(mContext).inflate(R.layout.person_nbry_select, null);
                        ListView listView = (ListView) layout.findViewById(R.id.mListView);

                        for (int i = 0; i < checkArr.length; i++) {
                            checkArr[i] = false;
                        }
                        listView.setAdapter(mImageListAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                                for (int i = 0; i < checkArr.length; i++) {
                                    checkArr[i] = false;
                                }
                                checkArr[index] = true;
                                mImageListAdapter.notifyDataSetChanged();
                            }
                        });
                        mImageListAdapter.notifyDataSetChanged();


                        selectDialog.setAlertContentView(layout);
                        selectDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                boolean ok = false;
                                // Same rule as the single path: the set flag supplies ryzh, and
                                // with none a toast asks for a submitter.
                                for (int i = 0; i < checkArr.length; i++) {
                                    if (checkArr[i]) {
                                        ryzh = rys.get(i).getACCUSERNO();
                                        ok = true;
                                    }
                                }

                                if (ok) {
                                    selectDialog.dismiss();
                                    // Starts the chain; each success sends TO_NEXT, which uploads
                                    // the following index.
                                    uploadYSJL(CURRENT_INDEX);
                                } else {
                                    AbToastUtil.showToast(mContext, "请选择提交人员");
                                }
                            }
                        });
                        selectDialog.show();
                    }
                    commit.setClickable(true);
                }
            });
            // In batch mode a long press does nothing, and a tap toggles that row's checkbox
            // instead of uploading.
            mListView.setOnItemLongClickListener(null);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    arr[index] = !arr[index];
                    boolean allSelected = true;
                    int count = 0;
                    // allSelected stays true only while every entry seen so far is selected, so after the
                    // loop it tells whether all are selected. With arr {true, false, true}, count
                    // is 2 and allSelected is false, so the title shows 已选中2条 and the button offers 全选.
                    for (int n = 0; n < arr.length; n++) {
                        if (allSelected && arr[n]) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }
                        if (arr[n]) {
                            count++;
                        }
                    }
                    // With no rows checked the title falls back to "批量管理" instead of showing a
                    // count of zero.
                    if (count == 0) {
                        titleBar.setTitleText("批量管理");
                    } else {
                        titleBar.setTitleText("已选中" + count + "条");
                    }
                    if (allSelected) {
                        textBtn.setText("全不选");
                    } else {
                        textBtn.setText("全选");
                    }

                    mYSJLAdapter.notifyDataSetChanged();
                }
            });

            // Redraws the rows so their checkboxes appear, with the pressed row checked.
            mYSJLAdapter.notifyDataSetChanged();
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that came back OK are handled; a cancelled return changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DATA_RESULT_REFRESH:
                    dao.startReadableDatabase();
                    // Reloads with a filter on RPTEDITUNICODE and SIGNSTATE '4' only, not the
                    // filter used elsewhere here, and leaves allCount as it was.
                    jlList = dao.queryList("RPTEDITUNICODE=? and SIGNSTATE='4'", new String[]{AbSharedUtil.getString(mContext, "userAccount")});
                    dao.closeDatabase();
                    mYSJLAdapter.notifyDataSetChanged();
                    break;
                case FUNCTION_XCQM:
                    // Returned by SignatureActivity. value holds the new signature result and
                    // ywlsh names the task that was re-signed.
                    String value = data.getStringExtra("value");
                    String ywlsh = data.getStringExtra("ywlsh");

                    dao.startReadableDatabase();
                    YSJLTask task = dao.queryOne(ywlsh);
                    // A non-empty value marks the task's QMSTATE "1", and an empty one clears it.
                    // No upload is started here; the row stays in the list and can be tapped
                    // again.
                    if (!value.equals("")) {
                        task.setQMSTATE("1");
                    } else {
                        task.setQMSTATE("");
                    }
                    dao.update(task);
                    dao.closeDatabase();
                    break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // In batch mode the first Back leaves batch mode, and a second Back closes the activity.
        if (multi) {
            outOfMulti();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves batch mode. This runs on Back and also when a batch finishes.
     */
    private void outOfMulti() {
        // multi is cleared before arr is nulled, so getView stops reading arr before it goes away.
        multi = false;
        titleBar.setTitleText("记录管理");
        titleBar.clearRightView();
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        bottomBar.setVisibility(View.GONE);
        arr = null;
        // Restores the tap-to-upload and long-press-for-batch listeners that batch mode replaced.
        mListView.setOnItemClickListener(clickListener);
        mListView.setOnItemLongClickListener(longListener);
        mYSJLAdapter.notifyDataSetChanged();
    }


    //上传单条记录
    private void uploadSingleYSJL(final YSJLTask task) {
        // Uploads one task with its content, signature images and sign records through HttpUtil,
        // showing progress and the result in uploadDialog.
        uploadDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        uploadDialog.setTitleText("正在上传...");
        uploadDialog.show();

        ysjlDao.startReadableDatabase();
        // The record content is looked up by the task's SEISN. Without it nothing is sent and an
        // error is shown instead.
        final YSJL ysjl = ysjlDao.queryOne(task.getSEISN());
        if (ysjl == null) {
            ysjlDao.closeDatabase();
            uploadDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
            uploadDialog.setTitleText("错误");
            uploadDialog.setContentText("该条记录内容不存在,请重新录入。");
            uploadDialog.setConfirmText("确认");
            // Confirming resets the task to SIGNSTATE "4" with RECORDSTATE and UPLOADLSTATE
            // cleared, so it no longer matches the list filter, and then closes the activity.
            uploadDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dao.startReadableDatabase();
                    task.setSIGNSTATE("4");
                    task.setRECORDSTATE("");
                    task.setUPLOADLSTATE("");
                    dao.update(task);
                    dao.closeDatabase();

                    SignListActivity.this.finish();
                }
            });
            uploadDialog.setCancelText("取消");
            uploadDialog.setCancelClickListener(null);
        } else {

            ysjlDao.closeDatabase();

            // The server base address comes from the "serverMis" shared preference.
            String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";

            // Form fields of the upload. Both YWLSH and OALSH carry the task's SEISN, and the
            // signed-in user is taken from the "userAccount" and "userName" preferences.
            Map<String, Object> map = new HashMap<>();
            map.put("method", "YSJLupload2");
            map.put("YWLSH", task.getSEISN());
            map.put("SBID", task.getEQUDATASYSID());
            map.put("BGDM", task.getBGDM());
            map.put("BGMC", task.getBGMC());
            map.put("SYZBH", task.getSYZBH());
            map.put("SBZCDM", task.getSBZCDM());
            map.put("SYDW_MC", task.getSYDW_MC());
            map.put("MBXS", ysjl.getMBXS());
            // The content text is normalised by replaceLine before sending.
            map.put("BGNR", replaceLine(ysjl.getBGNR()));
            map.put("ISENCODE", "true");
            map.put("JLRYDM", AbSharedUtil.getString(mContext, "userAccount"));
            map.put("JLRY", AbSharedUtil.getString(mContext, "userName"));
            map.put("RESID", task.getRESID());
            map.put("BSIGNTIME", task.getBSIGNTIME());
            map.put("BSIGNOUTTIME", task.getBSIGNOUTTIME());
            map.put("LSIGNTIME", task.getLSIGNTIME());
            map.put("LSIGNOUTTIME", task.getLSIGNOUTTIME());
            map.put("TOTALTIME", task.getTOTALTIME());
            map.put("RECPERSONUNICODE", ryzh);
            map.put("OALSH", task.getSEISN());
            map.put("APPMAINSYSID", task.getAPPMAINSYSID());
            map.put("LONGITUDE", task.getLONGITUDE());
            map.put("LATITUDE", task.getLATITUDE());
            map.put("ADDRESS", task.getADDRESS());
            // This path sends a fixed VERSION string, while uploadYSJL sends the installed app's
            // version.
            map.put("VERSION", "62");


            List<File> files = new ArrayList<>();
            sdao.startReadableDatabase();
            // Signature rows for this task in the WBQM column; their paths are the images to send.
            List<SceneSign> signs = sdao.queryList("YWLSH=? and COLUMN=?", new String[]{task.getSEISN(), "WBQM"});
            sdao.closeDatabase();

            if (signs != null && signs.size() > 0) {
                for (int i = 0; i < signs.size(); i++) {
                    File file = new File(signs.get(i).getPATH());
                    // A missing or zero-length image stops the upload before anything is sent.
                    // Files already collected are dropped, and a dialog offers to re-sign through
                    // SignatureActivity.
                    if (file.exists() && file.length() != 0) {
                        files.add(file);
                    } else {
                        uploadDialog.dismiss();
                        final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                        dialog.setContentText("未找到对应签名图片文件,可能被意外删除,请重新签名");
                        dialog.setConfirmText("签名");
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dialog.dismiss();
                                Intent it = new Intent(mContext, SignatureActivity.class);
                                it.putExtra("ywlsh", task.getSEISN());
                                it.putExtra("column", "WBQM");
                                startActivityForResult(it, FUNCTION_XCQM);
                            }
                        });
                        dialog.show();
                        return;
                    }
                }

            } else {
                // With no WBQM rows, clients other than "WuXi" get the same re-sign prompt. For
                // "WuXi" the upload goes ahead with whichever of four optional pictures exist.
                if (!MyApp.getClient().equals("WuXi")) {
                    uploadDialog.dismiss();
                    final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                    dialog.setContentText("未找到对应签名图片文件,可能被意外删除,请重新签名");
                    dialog.setConfirmText("签名");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            dialog.dismiss();
                            Intent it = new Intent(mContext, SignatureActivity.class);
                            it.putExtra("ywlsh", task.getSEISN());
                            it.putExtra("column", "WBQM");
                            startActivityForResult(it, FUNCTION_XCQM);
                        }
                    });
                    dialog.show();
                    return;
                } else {
                    String dir = AbFileUtil.getImageDownloadDir(mContext);
                    // Pictures are named from the SEISN, so for SEISN "A1" the names are
                    // A1_pic1.jpg through A1_pic4.jpg in the image download directory.
                    String path1 = dir + File.separator + task.getSEISN() + "_pic1.jpg";
                    File file1 = new File(path1);
                    if (file1.exists()) {
                        files.add(file1);
                    }
                    String path2 = dir + File.separator + task.getSEISN() + "_pic2.jpg";
                    File file2 = new File(path2);
                    if (file2.exists()) {
                        files.add(file2);
                    }

                    String path3 = dir + File.separator + task.getSEISN() + "_pic3.jpg";
                    File file3 = new File(path3);
                    if (file3.exists()) {
                        files.add(file3);
                    }
                    String path4 = dir + File.separator + task.getSEISN() + "_pic4.jpg";
                    File file4 = new File(path4);
                    if (file4.exists()) {
                        files.add(file4);
                    }
                }
            }

            srdao.startReadableDatabase();
            // Sign records for the task go as a JSON array in RECORDS, and the field is left out
            // when there are none.
            List<SignRecord> records = srdao.queryList("SEISN=?", new String[]{task.getSEISN()});
            if (records.size() > 0) {
                map.put("RECORDS", JSONArray.toJSON(records).toString());
            }
            srdao.closeDatabase();

            // Posts the fields and files. A result is only acted on if it parses as JSON with an
            // isSuccess flag.
            HttpUtil.getInstance(mContext).XPost(url, map, files, new HttpUtil.OnHttpListener() {
                @Override
                public void onSuccess(String result) {
                    JSONObject jo = JSON.parseObject(result);
                    if (jo.getBooleanValue("isSuccess")) {

                        // Local cleanup runs only after the server confirms: the task row, then
                        // its content row, then its signature rows and their image files.
                        dao.startWritableDatabase(false);
                        dao.delete(task.getSEISN());
                        dao.closeDatabase();

                        ysjlDao.startWritableDatabase(false);
                        ysjlDao.delete(task.getSEISN());
                        ysjlDao.closeDatabase();

                        sdao.startReadableDatabase();
                        // The signature rows are read again before being deleted so their file
                        // paths are still known for removing the images.
                        List<SceneSign> signs = sdao.queryList("YWLSH=? and COLUMN=?", new String[]{task.getSEISN(), "WBQM"});
                        sdao.delete("YWLSH=? and COLUMN=?", new String[]{task.getSEISN(), "WBQM"});
                        sdao.closeDatabase();
                        if (signs != null && signs.size() > 0) {
                            for (int m = 0; m < signs.size(); m++) {
                                File file = new File(signs.get(m).getPATH());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }

                        // For "WuXi", any file in the download directory whose name begins with
                        // the SEISN is deleted.
                        if (MyApp.getClient().equals("WuXi")) {
                            File dir = new File(AbFileUtil.getImageDownloadDir(mContext));
                            for (File file : dir.listFiles()) {
                                if (file.getName().startsWith(task.getSEISN())) {
                                    file.delete();
                                }
                            }
                        }

                        uploadDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        uploadDialog.setTitleText("上传成功");

                        dao.startReadableDatabase();
                        // The list is reloaded after a success so the sent record disappears and
                        // the count matches. It uses the same filter as the list at start.
                        jlList = dao.queryList("SIGNSTATE='4' and UPLOADLSTATE ='1' and PERSONUNICODE =?", new String[]{AbSharedUtil.getString(mContext, "userAccount")});
                        dao.closeDatabase();

                        allCount.setText(String.valueOf(jlList.size()));
                        mYSJLAdapter.notifyDataSetChanged();

                    } else {
                        // When the server refuses the upload, its error text is shown and all
                        // local data stays, so the record can be sent again.
                        uploadDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        uploadDialog.setTitleText("错误");
                        uploadDialog.setContentText(jo.getString("error"));
                    }
                }

                @Override
                public void onFailure(String msg) {

                    uploadDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    // A failure message of exactly "timeout" gets a retry hint; any other message
                    // is shown as the description.
                    if (msg.equals("timeout")) {
                        uploadDialog.setTitleText("错误");
                        uploadDialog.setContentText("请求超时,请重试");
                    } else {
                        uploadDialog.setTitleText("错误");
                        uploadDialog.setContentText("描述:" + msg);
                    }
                }

                @Override
                public void onFinish() {

                }
            });


        }
    }

    //上传
    private void uploadYSJL(int index) {
        // Shows the dialog again if nothing is showing it, unless the activity is finishing.
        if (!uploadDialog.isShowing() && !isFinishing()) {
            uploadDialog.show();
        }
        // The title counts from 1, so index 0 reads "正在上传第1条".
        uploadDialog.setTitleText("正在上传第" + String.valueOf(index + 1) + "条");

        // index must be below COUNT; the handler only calls this with CURRENT_INDEX after checking
        // against COUNT.
        final YSJLTask task = uploadList.get(index);

        ysjlDao.startReadableDatabase();
        final YSJL ysjl = ysjlDao.queryOne(task.getSEISN());
        // Missing content stops the batch here: no TO_NEXT is sent, so later records stay unsent.
        if (ysjl == null) {
            ysjlDao.closeDatabase();
            uploadDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
            uploadDialog.setTitleText("错误");
            uploadDialog.setContentText("该条记录内容不存在,请重新录入。");
            uploadDialog.setConfirmText("确认");
            uploadDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dao.startReadableDatabase();
                    task.setSIGNSTATE("4");
                    task.setRECORDSTATE("");
                    task.setUPLOADLSTATE("");
                    dao.update(task);
                    dao.closeDatabase();

                    SignListActivity.this.finish();
                }
            });
            uploadDialog.setCancelText("取消");
            uploadDialog.setCancelClickListener(null);
        } else {

            ysjlDao.closeDatabase();

            String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";

            // Multipart xUtils request carrying the same fields as the single upload.
            RequestParams params = new RequestParams(url);
            params.setMultipart(true);
            params.addBodyParameter("method", "YSJLupload2");
            params.addBodyParameter("YWLSH", task.getSEISN());
            params.addBodyParameter("SBID", task.getEQUDATASYSID());
            params.addBodyParameter("BGDM", task.getBGDM());
            params.addBodyParameter("BGMC", task.getBGMC());
            params.addBodyParameter("SYZBH", task.getSYZBH());
            params.addBodyParameter("SBZCDM", task.getSBZCDM());
            params.addBodyParameter("SYDW_MC", task.getSYDW_MC());
            params.addBodyParameter("MBXS", ysjl.getMBXS());
            // The content text is added with an explicit UTF-8 charset.
            params.addBodyParameter("BGNR", replaceLine(ysjl.getBGNR()), "UTF-8");
            params.addBodyParameter("ISENCODE", "true");
            params.addBodyParameter("JLRYDM", AbSharedUtil.getString(mContext, "userAccount"));
            params.addBodyParameter("JLRY", AbSharedUtil.getString(mContext, "userName"));
            params.addBodyParameter("RESID", task.getRESID());
            params.addBodyParameter("BSIGNTIME", task.getBSIGNTIME());
            params.addBodyParameter("BSIGNOUTTIME", task.getBSIGNOUTTIME());
            params.addBodyParameter("LSIGNTIME", task.getLSIGNTIME());
            params.addBodyParameter("LSIGNOUTTIME", task.getLSIGNOUTTIME());
            params.addBodyParameter("TOTALTIME", task.getTOTALTIME());
            params.addBodyParameter("RECPERSONUNICODE", ryzh);
            params.addBodyParameter("OALSH", task.getSEISN());
            params.addBodyParameter("APPMAINSYSID", task.getAPPMAINSYSID());
            params.addBodyParameter("LONGITUDE", task.getLONGITUDE());
            params.addBodyParameter("LATITUDE", task.getLATITUDE());
            params.addBodyParameter("ADDRESS", task.getADDRESS());
            params.addBodyParameter("VERSION", AbAppUtil.getClientVersion(mContext, 1));


            sdao.startReadableDatabase();
            List<SceneSign> signs = sdao.queryList("YWLSH=? and COLUMN=?", new String[]{task.getSEISN(), "WBQM"});
            sdao.closeDatabase();

            if (signs != null && signs.size() > 0) {
                // count goes up only when a file is attached, so the part names stay contiguous.
                // If the first file is attached and the second is missing, the batch stops there
                // instead.
                int count = 0;
                for (int i = 0; i < signs.size(); i++) {
                    File file = new File(signs.get(i).getPATH());
                    if (file.exists() && file.length() != 0) {
                        params.addBodyParameter("file[" + count + "]", file, "multipart/form-data");
                        count++;
                    } else {
                        // Dismissing the dialog and returning here ends the batch at this record;
                        // nothing is posted for it and no TO_NEXT is sent.
                        uploadDialog.dismiss();
                        final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                        dialog.setContentText("未找到对应签名图片文件,可能被意外删除,请重新签名");
                        dialog.setConfirmText("签名");
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dialog.dismiss();
                                Intent it = new Intent(mContext, SignatureActivity.class);
                                it.putExtra("ywlsh", task.getSEISN());
                                it.putExtra("column", "WBQM");
                                startActivityForResult(it, FUNCTION_XCQM);
                            }
                        });
                        dialog.show();
                        return;
                    }
                }

            } else {
                if (!MyApp.getClient().equals("WuXi")) {
                    uploadDialog.dismiss();
                    final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                    dialog.setContentText("未找到对应签名图片文件,可能被意外删除,请重新签名");
                    dialog.setConfirmText("签名");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            dialog.dismiss();
                            Intent it = new Intent(mContext, SignatureActivity.class);
                            it.putExtra("ywlsh", task.getSEISN());
                            it.putExtra("column", "WBQM");
                            startActivityForResult(it, FUNCTION_XCQM);
                        }
                    });
                    dialog.show();
                    return;
                } else {
                    // Part names again follow only the pictures that exist. With pic1 missing but
                    // pic2 and pic4 present, they go as file[0] and file[1].
                    int count = 0;
                    String dir = AbFileUtil.getImageDownloadDir(mContext);
                    String path1 = dir + File.separator + task.getSEISN() + "_pic1.jpg";
                    File file1 = new File(path1);
                    if (file1.exists()) {
                        params.addBodyParameter("file[" + count + "]", file1, "multipart/form-data");
                        count++;
                    }
                    String path2 = dir + File.separator + task.getSEISN() + "_pic2.jpg";
                    File file2 = new File(path2);
                    if (file2.exists()) {
                        params.addBodyParameter("file[" + count + "]", file2, "multipart/form-data");
                        count++;
                    }

                    String path3 = dir + File.separator + task.getSEISN() + "_pic3.jpg";
                    File file3 = new File(path3);
                    if (file3.exists()) {
                        params.addBodyParameter("file[" + count + "]", file3, "multipart/form-data");
                        count++;
                    }
                    String path4 = dir + File.separator + task.getSEISN() + "_pic4.jpg";
                    File file4 = new File(path4);
                    if (file4.exists()) {
                        params.addBodyParameter("file[" + count + "]", file4, "multipart/form-data");
                    }
                }
            }

            srdao.startReadableDatabase();
            List<SignRecord> records = srdao.queryList("SEISN=?", new String[]{task.getSEISN()});
            if (records.size() > 0) {
                params.addBodyParameter("RECORDS", JSONArray.toJSON(records).toString());
            }
            srdao.closeDatabase();

            // Each record's result decides whether the batch goes on.
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    JSONObject jo = JSON.parseObject(result);
                    if (jo.getBooleanValue("isSuccess")) {

                        dao.startWritableDatabase(false);
                        dao.delete(task.getSEISN());
                        dao.closeDatabase();

                        ysjlDao.startWritableDatabase(false);
                        ysjlDao.delete(task.getSEISN());
                        ysjlDao.closeDatabase();


                        sdao.startReadableDatabase();
                        List<SceneSign> signs = sdao.queryList("YWLSH=? and COLUMN=?", new String[]{task.getSEISN(), "WBQM"});
                        sdao.delete("YWLSH=? and COLUMN=?", new String[]{task.getSEISN(), "WBQM"});
                        sdao.closeDatabase();
                        if (signs != null && signs.size() > 0) {
                            for (int m = 0; m < signs.size(); m++) {
                                File file = new File(signs.get(m).getPATH());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }

                        if (MyApp.getClient().equals("WuXi")) {
                            File dir = new File(AbFileUtil.getImageDownloadDir(mContext));
                            for (File file : dir.listFiles()) {
                                if (file.getName().startsWith(task.getSEISN())) {
                                    file.delete();
                                }
                            }
                        }

                        // Only a confirmed success moves the batch forward. The handler then
                        // uploads the next record or, after the last one, closes the batch.
                        mHandler.sendEmptyMessage(TO_NEXT);


                    } else {
                        // A refused record stops the chain with the error shown; batch mode stays
                        // on and later records are not sent.
                        uploadDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        uploadDialog.setTitleText("错误");
                        uploadDialog.setContentText(jo.getString("error"));
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    uploadDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    // Same timeout check as the single path, applied to the exception message.
                    if (ex.getMessage().equals("timeout")) {
                        uploadDialog.setTitleText("错误");
                        uploadDialog.setContentText("请求超时,请重试");
                    } else {
                        uploadDialog.setTitleText("错误");
                        uploadDialog.setContentText("描述:" + ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });


        }
    }

    /**
     * First folds "\r\n" to "\n" so existing pairs are not doubled, then turns every "\n" into
     * "\r\n". "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc". After that each "и" becomes
     * "\r\n" and each "•" becomes "·".
     */
    private String replaceLine(String str) {
        return str.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n").replaceAll("и", "\r\n").replaceAll("•", "·");
    }


    /**
     * Rows of jlList, read through the field on every call, so a reassigned list shows after
     * notifyDataSetChanged.
     */
    private class YSJLAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jlList.size();
        }

        @Override
        public Object getItem(int position) {
            return jlList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Looked-up views are kept in a ViewHolder in the row's tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ysjl_list_item, null);
                holder = new ViewHolder();
                holder.mCheckbox = (CheckBox) convertView.findViewById(R.id.mCheckbox);
                holder.xh = (TextView) convertView.findViewById(R.id.mXH);
                holder.sydw_mc = (TextView) convertView.findViewById(R.id.sydw_mc);
                holder.ywlsh = (TextView) convertView.findViewById(R.id.ywlsh);
                holder.bgmc = (TextView) convertView.findViewById(R.id.bgmc);
                holder.jlrq = (TextView) convertView.findViewById(R.id.jlrq);
                holder.oidno = (TextView) convertView.findViewById(R.id.oidno);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final YSJLTask task = jlList.get(position);

            // In batch mode the row shows its checkbox with its arr flag in place of its serial
            // number; in normal mode it is the other way round.
            if (multi) {
                holder.mCheckbox.setVisibility(View.VISIBLE);
                holder.mCheckbox.setChecked(arr[position]);
                holder.xh.setVisibility(View.GONE);
            } else {
                holder.mCheckbox.setVisibility(View.GONE);
                holder.xh.setVisibility(View.VISIBLE);
            }

            // The serial number counts from 1.
            holder.xh.setText(String.valueOf(position + 1));
            // Only the first "00000" in the SEISN is removed, so "AB00000123" shows as "AB123".
            holder.ywlsh.setText(task.getSEISN().replaceFirst("00000", ""));
            holder.sydw_mc.setText(task.getSYDW_MC());
            holder.bgmc.setText(task.getBGMC());
            holder.jlrq.setText(task.getLSIGNTIME());
            holder.oidno.setText(task.getOIDNO());

            return convertView;
        }

        private class ViewHolder {
            CheckBox mCheckbox;
            TextView xh, ywlsh, oidno, bgmc, jlrq, sydw_mc;
        }

    }


    /**
     * Rows of rys for the submitter dialogs. The checkbox is always visible and mirrors checkArr,
     * which the dialogs' tap handlers update before calling notifyDataSetChanged.
     */
    private class ImageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rys.size();
        }

        @Override
        public Object getItem(int position) {
            return rys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.person_nbry_list_item, null);
            }
            TextView itemsTitle = AbViewHolder.get(convertView, R.id.itemsTitle);
            TextView itemsText = AbViewHolder.get(convertView, R.id.itemsText);
            CheckBox checkBox = AbViewHolder.get(convertView, R.id.mCheckBox);
            checkBox.setVisibility(View.VISIBLE);

            NBRY nbry = rys.get(position);
            itemsTitle.setText(nbry.getNAME());
            itemsText.setText(nbry.getUSEDEPTNAME());
            // The checkbox only displays checkArr; a row tap, not the checkbox, changes the
            // choice.
            checkBox.setChecked(checkArr[position]);

            return convertView;
        }

    }

}
