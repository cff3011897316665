/*
 * Shows one maintenance task read from the local database by the serial number in the intent extra
 * "ywlsh", and moves it through sign-in, sign-out, record entry and fault reporting. onCreate
 * fills the fixed fields once. onResume reads the task again each time the screen comes back and
 * rebuilds the bottom bar from SIGNSTATE and UPLOADLSTATE, so changes made by the tag-reading
 * screen show on return. Sign-in and sign-out run gate checks and then hand off to ReadTag. Record
 * entry checks the local template and opens YSJLEditActivity, while refresh and fault reports call
 * the server and finish this screen with a result. Every handler shares the task field and the two
 * DAOs, and each DAO use sits between an open call and a close call.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbAppUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbBottomBar;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.Template;
import com.midetix.gmp.entity.TemplateItem;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.global.view.PullScrollView;
import com.midetix.gmp.main.map.LocationActivity;
import com.midetix.gmp.main.nfc.ReadTag;
import com.midetix.gmp.service.MyDownloadService;
import com.midetix.gmp.util.CommUtil;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 任务详情（签到、签退、记录录入）
 */

public class TaskDetailActivity extends AbActivity {

    /**
     * A pull on this view starts the same server refresh as the refresh button, through the
     * listener set in initContent.
     */
    @AbIocView(id = R.id.mPullScrollView)
    private PullScrollView mPullScrollView;
    @AbIocView(id = R.id.ywlsh)
    private TextView ywlsh;
    @AbIocView(id = R.id.wbrq)
    private TextView wbrq;
    @AbIocView(id = R.id.wbry)
    private TextView wbry;
    @AbIocView(id = R.id.rwlx)
    private TextView rwlx;
    @AbIocView(id = R.id.rwsx)
    private LinearLayout rwsx;
    /**
     * 此组件用于动态设置页面底部(页面底部能添加和移除视图的组件)
     */
    private AbBottomBar bottomBar;

    @AbIocView(id = R.id.sydw_mc)
    private TextView sydw_mc;
    @AbIocView(id = R.id.sbmc)
    private TextView sbmc;
    @AbIocView(id = R.id.sbxh)
    private TextView sbxh;
    @AbIocView(id = R.id.sbzcdm)
    private TextView sbzcdm;
    @AbIocView(id = R.id.oidno)
    private TextView oidno;
    @AbIocView(id = R.id.ccbh)
    private TextView ccbh;
    @AbIocView(id = R.id.sbnbbh)
    private TextView sbnbbh;
    @AbIocView(id = R.id.szdd)
    private TextView szdd;

    /**
     * onResume rewrites this status text together with the step image for each sign state.
     */
    @AbIocView(id = R.id.qdzt)
    private TextView qdzt;

    @AbIocView(id = R.id.step)
    private ImageView step;

    /**
     * Location entry. It is hidden for the GuiZhou client; otherwise a click opens
     * LocationActivity for this task.
     */
    @AbIocView(id = R.id.dlwz)
    private LinearLayout dlwz;

    @AbIocView(id = R.id.apry)
    private TextView apry;

    private Context mContext;

    /**
     * The current task row. onResume replaces it with a fresh read, so the click listeners see the
     * latest SIGNSTATE, LSIGNTIME, RECORDSTATE and UPLOADLSTATE.
     */
    private YSJLTask task;
    /**
     * Task table access. Each use opens the database, runs one query or write and closes it again,
     * including the writes from the background thread in MyTask.
     */
    private CommonDao<YSJLTask> dao;
    /**
     * Template table access, keyed by the task's BGDM code and opened and closed around each
     * single query.
     */
    private CommonDao<Template> tdao;
    /**
     * Loading dialog shared by refresh, pull refresh and fault upload. Each of them creates a new
     * instance before its request, and the response callbacks dismiss whichever instance the field
     * holds at that moment.
     */
    private LoadingDialog refreshDialog;

    /**
     * Request code used when opening YSJLEditActivity for record entry.
     */
    private static final int BACK_RESULT = 1;
    /**
     * SIGNIN and SIGNOUT go to ReadTag as the TYPE extra, so one tag-reading screen serves both
     * directions.
     */
    private static final String SIGNIN = "QD";
    private static final String SIGNOUT = "QT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.ysjl_task_detail);
        mContext = this;
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("任务详情");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        // 设置Logo图标
        mAbTitleBar.setLogo(R.layout.image_text_btn);

        // This button comes from the layout given to setLogo. Its click goes through
        // onBackPressed, so leaving by the title bar applies the same result rules as the system
        // back key.
        Button imgBtn = (Button)mAbTitleBar.findViewById(R.id.image_text_Btn);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        // Kept in a field because onResume swaps the bottom layout each time the screen resumes.
        bottomBar = this.getBottomBar();

        // initContent creates dao and tdao. onResume runs after onCreate and relies on dao already
        // existing.
        initContent();
    }

    /**
     * 初始化数据
     */
    private void initContent() {
        // 任务流水号
        String ywlsh = this.getIntent().getStringExtra("ywlsh");
        // Both DAOs share the same database helper and are created once per screen.
        dao = new CommonDao<>(DBHelper.getDBHelper(mContext), YSJLTask.class);
        tdao = new CommonDao<>(DBHelper.getDBHelper(mContext), Template.class);
        dao.startReadableDatabase();
        // Looks up the task by its serial number. Every field read in the rest of initContent
        // comes from this row.
        task = dao.queryOne(ywlsh);
        dao.closeDatabase();
        // Only the first run of five zeros is removed for display: "AB000001" becomes "AB1", and a
        // number without such a run is shown unchanged.
        this.ywlsh.setText(ywlsh.replaceFirst("00000", ""));

        this.apry.setText(this.task.getAPPUSERNAME());
        this.wbrq.setText(this.task.getMAINDATE());
        this.wbry.setText(this.task.getMAINNAME());

        // 任务类型
        String[] apptypeValues = this.getResources().getStringArray(R.array.apptype_value);
        // apptype_value and apptype_key are parallel arrays. The index of the stored APPTYPE in
        // the value array picks the label at the same index. When nothing matches, the type text
        // keeps its layout default.
        String[] apptypeKeys = this.getResources().getStringArray(R.array.apptype_key);
        for (int i = 0; i < apptypeValues.length; i++) {
            if (apptypeValues[i].equals(this.task.getAPPTYPE())) {
                this.rwlx.setText(apptypeKeys[i]);
                break;
            }
        }
        this.sydw_mc.setText(this.task.getSYDW_MC());
        this.sbmc.setText(this.task.getSBMC());
        this.sbxh.setText(this.task.getSBXH());
        this.sbzcdm.setText(this.task.getSBZCDM());
        this.oidno.setText(this.task.getOIDNO());
        this.ccbh.setText(this.task.getCCBH());
        this.sbnbbh.setText(this.task.getSBNBBH());
        this.szdd.setText(this.task.getSBSZDD());

        // Pull refresh shows the loading dialog and fetches this task from the server. On success
        // MyTask finishes the screen.
        mPullScrollView.setResultListener(new PullScrollView.ResultListener() {
            @Override
            public void onResult() {
                refreshDialog = new LoadingDialog(mContext);
                refreshDialog.show();
                loadData();
            }
        });

        // The location entry stays available unless the configured client is GuiZhou.
        if (MyApp.getClient().equals("GuiZhou")) {
            dlwz.setVisibility(View.GONE);
        }

        dlwz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LocationActivity.class);
                // Passes the task serial number and the equipment id so the location screen can
                // work on this elevator.
                intent.putExtra("ywlsh", task.getSEISN());
                intent.putExtra("SBID", task.getEQUDATASYSID());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        //接受上一页面传递过来的任务签到状态
        String lsignState = getIntent().getExtras().getString("signstate");
        String newSignState = CommUtil.clearNull(task.getSIGNSTATE());
        // The caller is told to refresh when the sign state changed while this screen was open
        // (for example "" on entry and "1" now), or when the task is waiting for upload.
        if (!lsignState.equals(newSignState) || (task.getUPLOADLSTATE() != null && task.getUPLOADLSTATE().equals("1"))) {
            setResult(RESULT_OK);
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新获得最新签到状态
        dao.startReadableDatabase();
        // Re-reads the task because ReadTag or YSJLEditActivity may have changed its state while
        // this screen was paused.
        task = dao.queryOne(getIntent().getStringExtra("ywlsh"));
        dao.closeDatabase();

        // State "1" means signed in. The bottom bar switches to the sign-out layout.
        if (CommUtil.clearNull(task.getSIGNSTATE()).equals("1")) {
            step.setImageResource(R.drawable.nfc_step_2);
            qdzt.setText("已签到");
            bottomBar.setBottomView(R.layout.qt_task_detail_bottom);
            LinearLayout llZd = (LinearLayout)bottomBar.findViewById(R.id.zd);
            llZd.setOnClickListener(zdListener);
            // The interrupt entry gets its listener but is made invisible, so only the sign-out
            // button shows.
            llZd.setVisibility(View.INVISIBLE);
            ((LinearLayout)bottomBar.findViewById(R.id.qt)).setOnClickListener(qtListener);
        } else if (CommUtil.clearNull(task.getSIGNSTATE()).equals("4")) {
            // State "4" means signed out. UPLOADLSTATE "1" marks it as waiting for submission, and
            // then the bottom bar is emptied and hidden so no more actions are offered.
            if (CommUtil.clearNull(task.getUPLOADLSTATE()).equals("1")) {
                step.setImageResource(R.drawable.nfc_step_4);
                qdzt.setText("待提交");
                bottomBar.removeAllViews();
                bottomBar.setVisibility(View.GONE);
            } else {
                // Signed out but not yet waiting for submission: record entry and template update
                // are offered.
                step.setImageResource(R.drawable.nfc_step_3);
                qdzt.setText("已签退");
                bottomBar.setBottomView(R.layout.lr_task_detail_bottom);
                ((LinearLayout)bottomBar.findViewById(R.id.lr)).setOnClickListener(lrListener);
                ((LinearLayout)bottomBar.findViewById(R.id.mbsx)).setOnClickListener(mbsxListener);
            }
        } else if (CommUtil.clearNull(task.getSIGNSTATE()).equals("2")) {
            // State "2" means interrupted. It shows the same refresh and sign-in buttons as a task
            // that was never signed in, so the task can be signed in again.
            step.setImageResource(R.drawable.nfc_step_1);
            qdzt.setText("已中断");
            bottomBar.setBottomView(R.layout.qd_task_detail_bottom);
            ((LinearLayout)bottomBar.findViewById(R.id.rwsx)).setOnClickListener(rwsxListener);
            ((LinearLayout)bottomBar.findViewById(R.id.qd)).setOnClickListener(qdListener);
        } else {
            // Every other value, including an empty or missing state, is treated as not signed in.
            step.setImageResource(R.drawable.nfc_step_1);
            qdzt.setText("未签到");
            bottomBar.setBottomView(R.layout.qd_task_detail_bottom);
            ((LinearLayout) bottomBar.findViewById(R.id.rwsx)).setOnClickListener(rwsxListener);
            ((LinearLayout) bottomBar.findViewById(R.id.qd)).setOnClickListener(qdListener);

            // Only the ChiFeng client shows the fault application button, and only in the
            // not-signed-in state.
            if (MyApp.getClient().equals("ChiFeng")) {
                LinearLayout llGzsq = (LinearLayout) bottomBar.findViewById(R.id.gzsq);
                llGzsq.setVisibility(View.VISIBLE);
                llGzsq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SweetAlertDialog mDialog = new SweetAlertDialog(mContext);
                        mDialog.setTitleText("故障申请");
                        View mView = mInflater.inflate(R.layout.ysjl_gz_reason, null);
                        ((TextView)mView.findViewById(R.id.sqr)).setText(AbSharedUtil.getString(mContext, "userName"));
                        ((TextView)mView.findViewById(R.id.sqsj)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
                        final Spinner gzlx = (Spinner) mView.findViewById(R.id.gzlx);
                        final EditText reason = (EditText) mView.findViewById(R.id.reason);
                        mDialog.setAlertContentView(mView);
                        mDialog.setConfirmText("提交");
                        mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                mDialog.dismiss();
                                String[] valueGzlx = getResources().getStringArray(R.array.gz_value);
                                // The spinner position indexes the gz_value array; position 1, for
                                // example, sends gz_value[1] as the fault type code that
                                // errorUpload later compares with "01" and "02".
                                String sqlx = valueGzlx[gzlx.getSelectedItemPosition()];
                                errorUpload(sqlx, reason.getText().toString());
                            }
                        });
                        mDialog.show();
                    }
                });
            }
        }
    }

    /**
     * 中断意见
     */
    private void interrupt() {
        // Builds the interrupt dialog with a required free-text reason. Confirming hands the
        // sign-out to SignManager with that reason.
        final SweetAlertDialog mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        mDialog.setTitleText("中断");
        mDialog.setCustomImage(getResources().getDrawable(R.drawable.icon_rwzd));
        View mView = mInflater.inflate(R.layout.ysjl_interrupt_reason, null);
        final EditText reason = (EditText) mView.findViewById(R.id.reason);
        mDialog.setAlertContentView(mView);
        mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // An empty reason only shows a toast. Because dismiss is skipped, the dialog stays
                // open for another try.
                if (reason.getText().toString().equals("")) {
                    AbToastUtil.showToast(mContext, "请填写详细中断原因");
                } else {
                    mDialog.dismiss();
                    // The listener must be set before beforeSignOut is called, so the start and
                    // result callbacks reach this screen.
                    SignManager manager = new SignManager(mContext);
                    manager.setmOnSignOutResultListener(new SignManager.OnSignOutResultListener() {
                        @Override
                        public void onStart() {
                            AbToastUtil.showToast(mContext, "正在中断中...");
                        }

                        @Override
                        public void onResult() {
                            // When the interrupt finishes, the caller gets RESULT_OK and this
                            // screen closes.
                            AbToastUtil.showToast(mContext, "中断完成");
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    // The reason is read from the field again here, after the dialog has been
                    // dismissed.
                    manager.beforeSignOut(task.getSEISN(), reason.getText().toString());
                }
            }
        });
        mDialog.show();
    }

    /**
     * 签到事件
     */
    View.OnClickListener qdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sign-in runs four checks in order: network, app version, clock drift for GuiZhou,
            // and no other signed-in task. Each failing check shows a dialog and returns, so
            // ReadTag opens only when all of them pass.
            if (!AbAppUtil.isNetworkAvailable(mContext)) {
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.content("请先开启网络")
                        .btnNum(1)
                        .btnText("我知道了")
                        .showAnim(new BounceTopEnter())
                        .dismissAnim(new SlideBottomExit())
                        .show();
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.cancel();
                    }
                });
                return;
            }

            //检测APP版本是否需要更新
            int clientVer = Integer.parseInt(AbAppUtil.getClientVersion(mContext, 1));
            final int serverVer = AbSharedUtil.getInt(mContext, "updateMessgeBuildcode");
            if (serverVer > clientVer) {
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.content("请先升级到最新版再进行签到")
                        .btnText("稍候再说", "立即更新").showAnim(new BounceTopEnter())
                        .dismissAnim(new SlideBottomExit()).show();
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {//左边
                            @Override
                            public void onBtnClick() {
                                dialog.cancel();
                            }
                        }, new OnBtnClickL() {//右边
                            @Override
                            public void onBtnClick() {
                                dialog.cancel();
                                // The network is checked again because the dialog may have been
                                // open for some time before the update button was pressed.
                                if (AbAppUtil.isNetworkAvailable(mContext)) {
                                    String url = AbSharedUtil.getString(mContext, "updateMessgeUpdateaddr");
                                    MyDownloadService.getInstance().updateVersion(url, serverVer);
                                } else {
                                    final MaterialDialog dialog = new MaterialDialog(mContext);
                                    dialog.btnNum(1).content("当前无法访问到网络,请稍候再试").btnText("确定")
                                            .showAnim(new BounceTopEnter())
                                            .dismissAnim(new SlideBottomExit()).show();

                                }
                            }
                        });
                return;
            }

            // 贵州特殊，用户手机时间与服务器时间有误差，不允许进行操作
            String synTime = AbSharedUtil.getString(getApplicationContext(), "NOW_TIME");
            // The drift check runs only when a server time was saved under "NOW_TIME" and the
            // client is GuiZhou.
            if (synTime != null && MyApp.getClient().equals("GuiZhou")) {
                // NOW_TIME is a millisecond timestamp. If it is 1,000,000 and the phone reads
                // 1,400,000, the gap is 400,000 ms, which is above the limit, and sign-in is
                // refused.
                long timeGap = Math.abs(Long.parseLong(synTime) - new Date().getTime());
                if (timeGap > 300000) {         //超出5分钟
                    final MaterialDialog dialog = new MaterialDialog(mContext);
                    dialog.content("检测到时间存在偏差，请调整时间并重新登录")
                            .btnNum(1)
                            .btnText("我知道了")
                            .showAnim(new BounceTopEnter())
                            .dismissAnim(new SlideBottomExit()).show();
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    });
                    return;
                }
            }

            //检测当前是否有任务处于签到状态
            dao.startReadableDatabase();
            // String.valueOf turns a missing account into the text "null", so the query still runs
            // and simply finds no rows.
            String account = AbSharedUtil.getString(mContext, "userAccount");
            // Finds every task of this user that is in state "1". One user may have only one
            // signed-in task at a time.
            List<YSJLTask> signinList = dao.queryList("PERSONUNICODE=? and SIGNSTATE='1'",
                    new String[]{String.valueOf(account)});
            dao.closeDatabase();
            // Only the first signed-in task is named in the message, even if the query found
            // several.
            if (signinList.size() > 0) {
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.content("电梯编号【" + signinList.get(0).getOIDNO() + "】已经签到，无法再签到其它任务")
                        .btnNum(1)
                        .btnText("我知道了")
                        .showAnim(new BounceTopEnter())
                        .dismissAnim(new SlideBottomExit())
                        .show();

                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.cancel();
                    }
                });
                return;
            }

            // ReadTag does the actual sign-in after reading the tag. On return, onResume picks up
            // the new state from the database.
            Intent intent = new Intent(mContext, ReadTag.class);
            intent.putExtra("SBZCDM", task.getSBZCDM());
            intent.putExtra("SEISN", task.getSEISN());
            intent.putExtra("TYPE", SIGNIN);
            intent.putExtra("OIDNO", task.getOIDNO()); // XinJiang/TaiZhou: the tag must be this elevator's

            startActivity(intent);
        }
    };

    /**
     * 签退按钮事件
     */
    View.OnClickListener qtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sign-out repeats the network and GuiZhou clock checks from sign-in, but not the
            // version check or the single-task check.
            if (!AbAppUtil.isNetworkAvailable(mContext)) {
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.content("请先开启网络")
                        .btnNum(1)
                        .btnText("我知道了")
                        .showAnim(new BounceTopEnter())
                        .dismissAnim(new SlideBottomExit())
                        .show();
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.cancel();
                    }
                });
                return;
            }

            // 贵州特殊，用户手机时间与服务器时间有误差，不允许进行操作
            String synTime = AbSharedUtil.getString(getApplicationContext(), "NOW_TIME");
            if (synTime != null && MyApp.getClient().equals("GuiZhou")) {
                long timeGap = Math.abs(Long.parseLong(synTime) - new Date().getTime());
                if (timeGap > 300000) {         //超出5分钟
                    final MaterialDialog dialog = new MaterialDialog(mContext);
                    dialog.content("检测到时间存在偏差，请调整时间并重新登录")
                            .btnNum(1)
                            .btnText("我知道了")
                            .showAnim(new BounceTopEnter())
                            .dismissAnim(new SlideBottomExit()).show();
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    });
                    return;
                }
            }

            dao.startReadableDatabase();
            //最新的签到时间
            YSJLTask ysjlTask = dao.queryOne(task.getSEISN());
            dao.closeDatabase();
            try {
                int signinTime = 0;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                try {
                    // Elapsed seconds since sign-in. A time that cannot be parsed leaves the value
                    // at 0, and any other failure jumps to the outer catch.
                    signinTime = (int) ((System.currentTimeMillis() - sdf.parse(ysjlTask.getLSIGNTIME()).getTime()) / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // 1200 seconds is 20 minutes. Under GuiZhou, signing out 15 minutes after sign-in
                // gives 900 and shows the warning; a parse failure gives 0 and also warns. Other
                // clients skip straight to ReadTag.
                if (signinTime < 1200 && MyApp.getClient().equals("GuiZhou")) {
                    final MaterialDialog dialog = new MaterialDialog(mContext);
                    dialog.content("维保时间少于20分钟,该行为将被记录,是否继续?")
                            .btnText("稍候再说", "继续签退").showAnim(new BounceTopEnter())
                            .dismissAnim(new SlideBottomExit())
                            .contentTextColor(getResources().getColor(R.color.red_btn_bg_pressed_color)).show();
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {//左边
                                @Override
                                public void onBtnClick() {
                                    dialog.cancel();
                                }
                            }, new OnBtnClickL() {//右边
                                @Override
                                public void onBtnClick() {
                                    dialog.cancel();
                                    Intent intent = new Intent(mContext, ReadTag.class);
                                    intent.putExtra("SBZCDM", task.getSBZCDM());
                                    intent.putExtra("SEISN", task.getSEISN());
                                    intent.putExtra("TYPE", SIGNOUT);
                                    intent.putExtra("OIDNO", task.getOIDNO());

                                    startActivity(intent);
                                }
                            });
                } else {
                    Intent intent = new Intent(mContext, ReadTag.class);
                    intent.putExtra("SBZCDM", task.getSBZCDM());
                    intent.putExtra("SEISN", task.getSEISN());
                    intent.putExtra("TYPE", SIGNOUT);
                    intent.putExtra("OIDNO", task.getOIDNO());

                    startActivity(intent);
                }
            } catch (Exception e) {
                Intent intent = new Intent(mContext, ReadTag.class);
                intent.putExtra("SBZCDM", task.getSBZCDM());
                intent.putExtra("SEISN", task.getSEISN());
                intent.putExtra("TYPE", SIGNOUT);
                intent.putExtra("OIDNO", task.getOIDNO());

                startActivity(intent);
            }
        }
    };

    /**
     * 中断事件
     */
    View.OnClickListener zdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interrupt();
        }
    };

    /**
     * 信息录入按钮事件
     */
    View.OnClickListener lrListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RECORDSTATE "1" means a record already exists. It opens the editor for the record
            // only, with no template code or required-item list.
            if (CommUtil.clearNull(task.getRECORDSTATE()).equals("1")) {
                openYSJL(task, true);
            } else {
                tdao.startReadableDatabase();
                final Template template = tdao.queryOne(task.getBGDM());
                tdao.closeDatabase();

                // Without a template row for BGDM no editor is opened at all.
                if (template == null) {
                    AbToastUtil.showToast(mContext, "没有找到模板!");
                    return;
                }

                // A missing local version means the template was never downloaded. The editor
                // opens from the download callback.
                if (template.getLOCALVERSION() == null) {
                    AbToastUtil.showToast(mContext, "开始下载模板");
                    TemplateManager manager = new TemplateManager(mContext);
                    manager.setOnResultListener(new TemplateManager.OnResultListener() {
                        @Override
                        public void onResult() {
                            openYSJL(task, false);
                        }
                    });
                    manager.downloadTemplate(template);
                } else if (!template.getLOCALVERSION().equals(template.getTEMPLATEVERSION())) {
                    final MaterialDialog dialog = new MaterialDialog(mContext);
                    dialog.content("模板需要更新")
                            .btnText("以后再说", "立即更新")
                            .showAnim(new BounceTopEnter())
                            .dismissAnim(new SlideBottomExit())
                            .show();
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                            openYSJL(task, false);
                        }
                    }, new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                            TemplateManager manager = new TemplateManager(mContext);
                            manager.setOnResultListener(new TemplateManager.OnResultListener() {
                                @Override
                                public void onResult() {
                                    openYSJL(task, false);
                                }
                            });
                            manager.downloadTemplate(template);
                        }
                    });
                } else {
                    // The versions match, so the editor opens straight away. openYSJL still checks
                    // that the file is complete.
                    openYSJL(task, false);
                }
            }
        }
    };

    /**
     * 模板更新事件
     */
    View.OnClickListener mbsxListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The template update button always downloads again, whatever the stored versions say,
            // and then opens the editor.
            tdao.startReadableDatabase();
            final Template template = tdao.queryOne(task.getBGDM());
            tdao.closeDatabase();

            if (template == null) {
                AbToastUtil.showToast(mContext, "没有找到模板!");
                return;
            }

            TemplateManager manager = new TemplateManager(mContext);
            manager.setOnResultListener(new TemplateManager.OnResultListener() {
                @Override
                public void onResult() {
                    openYSJL(task, false);
                }
            });
            manager.downloadTemplate(template);
        }
    };

    /**
     * 刷新任务
     */
    View.OnClickListener rwsxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the loading dialog before the request. Success and failure both dismiss it.
            refreshDialog = new LoadingDialog(mContext);
            refreshDialog.show();

            loadData();
        }
    };

    //根据流水号从服务器拉取对应的任务信息
    private void loadData() {
        AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(mContext);
        // The server base address comes from preferences saved under "serverMis".
        String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";

        AbRequestParams params = new AbRequestParams();
        params.put("method", "selectTask");
        // Page index 1 and page size 1 together with SEISN ask the server for just this one task
        // of the logged-in user.
        params.put("pageIndex", String.valueOf(1));
        params.put("pageSize", String.valueOf(1));
        params.put("SLR", AbSharedUtil.getString(mContext, "userAccount"));
        params.put("SEISN", task.getSEISN());
        mAbHttpUtil.get(url, params, new AbStringHttpResponseListener() {
            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                refreshDialog.dismiss();
                SweetAlertDialog sDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText(error.getMessage());
                sDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // A reply with isSuccess true passes its result array to MyTask for the database
                // writes. Otherwise the server's error text is shown and the screen stays open.
                JSONObject obj = JSON.parseObject(content);
                if (obj.getBoolean("isSuccess")) {
                    JSONArray arr = obj.getJSONArray("result");
                    MyTask task = new MyTask();
                    task.execute(arr);

                } else {
                    refreshDialog.dismiss();
                    SweetAlertDialog sDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                    sDialog.setTitleText(obj.getString("error"));
                    sDialog.show();
                }
            }
        });
    }

    /**
     * 处理任务数据的异步类
     */
    private class MyTask extends AsyncTask<JSONArray, Integer, String> {

        @Override
        protected String doInBackground(JSONArray... params) {
            // Only the first argument of execute is used. Each element is turned into a YSJLTask
            // and written as an update, stamped with today's date.
            JSONArray arr = params[0];
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                YSJLTask t = JSONObject.parseObject(obj.toString(), YSJLTask.class);
                t.setUPDATETIME(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));

                // The database is opened and closed for each row rather than once for the whole
                // array.
                dao.startWritableDatabase(true);
                dao.update(t);
                dao.closeDatabase();
            }
            try {        //此延时为最短刷新时间
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            refreshDialog.dismiss();
            // Result code 2 with the original intent tells the caller that the task was refreshed
            // from the server. This screen then closes, so the refreshed data is not shown here.
            setResult(2, getIntent());
            finish();
        }
    }

    /**
     * 打开检修记录
     *
     * @param task       相应的检修任务
     * @param recordOnly 仅仅进入检修编辑页面
     */
    private void openYSJL(final YSJLTask task, final boolean recordOnly) {
        //获取模板规范化编码相对应的本地模板文件
        File localFile = new File(AbFileUtil.getTemplateDownloadDir(mContext) +
                File.separator + task.getBGDM() + ".html");

        // The template is usable only when the file exists, is not empty and its text ends with
        // "</html>".
        boolean flag = false;
        //1.判断模板文件是否存在
        if (localFile.exists() && localFile.length() > 0) {
            //2.检验模板是否完整
            try (FileInputStream is = new FileInputStream(localFile)) {
                // 读取模板文件内容
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuffer sb = new StringBuffer();
                String line;
                // readLine drops line breaks, so a file ending in "</html>" plus a newline still
                // passes. A trailing space after the tag fails the check.
                while ((line = br.readLine()) != null) {
                    // 拼接每行模板代码
                    sb.append(line);
                }
                if (sb.toString().endsWith("</html>")) {// 模板整体
                    flag = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (flag) //如果模板文件完整可用
        {
            // The editor always gets the task serial number; it comes back to onActivityResult
            // with BACK_RESULT as the request code.
            Intent intent = new Intent(mContext, YSJLEditActivity.class);
            intent.putExtra("ywlsh", task.getSEISN());

            // For a new record the editor also gets the template code and the ids of the required
            // items, so it can check that the data is complete.
            if (!recordOnly) {
                //传递模板规范化编码用于页面初始化
                intent.putExtra("bgdm", task.getBGDM());

                CommonDao<TemplateItem> ddao = new CommonDao<>(DBHelper
                        .getDBHelper(mContext), TemplateItem.class);
                ddao.startReadableDatabase();
                //获取模板中必填项(用于检测数据完整性)
                List<TemplateItem> list = ddao.queryList("TEMPLATECODE=? AND MUST=?",
                        new String[]{task.getBGDM(), "1"});
                ddao.closeDatabase();
                String mbx = "";
                // Joins the SYSID of each required item with a trailing comma: ids 7 and 9 give
                // "7,9," before CommUtil.clearEnd is applied. No required items gives an empty
                // string.
                for (int i = 0; i < list.size(); i++) {
                    mbx += (list.get(i)).getSYSID() + ",";
                }

                intent.putExtra("mbx", CommUtil.clearEnd(mbx));
            }

            startActivityForResult(intent, BACK_RESULT);
        } else { //如果不可用
            //1.重新下载
            TemplateManager manager = new TemplateManager(mContext);
            manager.setOnResultListener(new TemplateManager.OnResultListener() {
                @Override
                public void onResult() { //2.下载成功后打开编辑页面
                    openYSJL(task, recordOnly);
                }
            });
            tdao.startReadableDatabase();
            // The template row is read here, at the moment of download, rather than taken from the
            // caller.
            final Template template = tdao.queryOne(task.getBGDM());
            tdao.closeDatabase();
            manager.downloadTemplate(template);
        }
    }

    /**
     * 故障信息上传服务器
     */
    private void errorUpload(final String sqlx, final String reason) {
        // Sends a fault application for this task with the user and department from preferences,
        // the type code and the reason. The reply decides what happens locally.
        refreshDialog = new LoadingDialog(mContext);
        refreshDialog.show();

        AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(mContext);
        String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";

        AbRequestParams params = new AbRequestParams();
        params.put("method", "errorUpload");
        params.put("RYZH", AbSharedUtil.getString(mContext, "userAccount"));
        params.put("RYMC", AbSharedUtil.getString(mContext, "userName"));
        params.put("DWID", AbSharedUtil.getString(mContext, "userDepartId"));
        params.put("DWMC", AbSharedUtil.getString(mContext, "userDepartName"));
        params.put("SEISN", task.getSEISN());
        params.put("SQLX", sqlx);
        params.put("SQYY", reason);
        params.put("APPMAINSYSID", task.getAPPMAINSYSID());
        params.put("SBID", task.getEQUDATASYSID());
        mAbHttpUtil.get(url, params, new AbStringHttpResponseListener() {
            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                refreshDialog.dismiss();
                SweetAlertDialog sDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText(error.getMessage());
                sDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject obj = JSON.parseObject(content);
                // Any successful reply dismisses the loading dialog. Only the type codes "01" and
                // "02" trigger further local work, and other codes leave the screen open.
                if (obj.getBoolean("isSuccess")) {
                    JSONArray arr = obj.getJSONArray("result");
                    refreshDialog.dismiss();

                    // Type "01" deletes the task from the local table. After the user confirms,
                    // the caller gets RESULT_OK and this screen closes.
                    if (sqlx.equals("01")) {        //根据故障类型进行相关的操作
                        //故障类型为01的任务进行相应的本地删除操作
                        dao.startWritableDatabase(false);
                        dao.delete(task.getSEISN());
                        dao.closeDatabase();
                        final SweetAlertDialog sDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                        sDialog.setTitleText("提交成功");
                        // The success dialogs cannot be cancelled, so the screen can only be left
                        // through the confirm button, which sets the result and finishes.
                        sDialog.setCancelable(false);
                        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                sDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        sDialog.show();
                    } else if (sqlx.equals("02")) {
                        //故障类型为02的任务仅进行提交待处理的任务的操作(待处理的主要给予该任务正常签到和签退的记录)
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        String signTime = sdf.format(new Date());
                        SignManager manager = new SignManager(mContext);
                        manager.setYwlsh(task.getSEISN());
                        // Already signed in: only a sign-out is made, with the seconds since
                        // LSIGNTIME as the duration. Signed in ten minutes earlier gives "600". A
                        // time that cannot be parsed gives "0".
                        if (CommUtil.clearNull(task.getSIGNSTATE()).equals("1")) {
                            int signinTime = 0;
                            try {
                                signinTime = (int) ((System.currentTimeMillis() - sdf.parse(CommUtil.clearNull(task.getLSIGNTIME())).getTime()) / 1000);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            manager.beginSignOut("", signTime, String.valueOf(signinTime));
                        } else {
                            // Not signed in: a sign-in and a sign-out are made with the same
                            // timestamp and a duration of "0".
                            manager.beginSignIn("", signTime);

                            manager.beginSignOut("", signTime, "0");
                        }
                        final SweetAlertDialog sDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                        sDialog.setTitleText("任务已提交至报告录入");
                        sDialog.setCancelable(false);
                        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                sDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        sDialog.show();
                    }

                } else {
                    // An unsuccessful reply shows the server's error text and keeps the task and
                    // this screen unchanged.
                    refreshDialog.dismiss();
                    SweetAlertDialog sDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                    sDialog.setTitleText(obj.getString("error"));
                    sDialog.show();
                }
            }
        });
    }
}
