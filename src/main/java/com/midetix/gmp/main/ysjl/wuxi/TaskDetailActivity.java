/*
 * Shows one locally stored inspection task and offers actions on it that depend on its sign and
 * upload state. onCreate builds the title bar and calls initContent, which reads the task by the
 * "ywlsh" extra and fills the views; onResume reads the task again and rebuilds the bottom bar
 * with the matching listeners. Refreshing fetches the task from the server, writes it to the
 * database on a background thread, then finishes with result code 2. Record entry checks the
 * template version, downloads through TemplateManager when needed, and openYSJL opens the editor
 * only after the downloaded HTML looks complete.
 */
package com.midetix.gmp.main.ysjl.wuxi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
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
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.view.PullScrollView;
import com.midetix.gmp.main.map.LocationActivity;
import com.midetix.gmp.main.ysjl.TemplateManager;
import com.midetix.gmp.main.ysjl.YSJLEditActivity;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskDetailActivity extends AbActivity {
    private static final String SIGNIN = "QD";
    private static final String SIGNOUT = "QT";
    /**
     * Request code passed to startActivityForResult when openYSJL launches the record editor.
     */
    private static final int BACK_RESULT = 1;
    private Context mContext;
    private AbBottomBar bottomBar; // 底部条栏视图
    /**
     * Task DAO, created in initContent; used by the photo check, by onResume and by MyTask on a
     * background thread.
     */
    private CommonDao<YSJLTask> dao;
    /**
     * Template DAO; templates are looked up by the task's BGDM code.
     */
    private CommonDao<Template> tdao;
    /**
     * Current task, replaced by a fresh query on every onResume so the listeners act on the latest
     * stored state.
     */
    private YSJLTask task;
    /**
     * Created anew before each loadData call and dismissed either on a server error or in
     * MyTask.onPostExecute.
     */
    private LoadingDialog refreshDialog; // 刷新动画
    @AbIocView(id = R.id.ywlsh)
    private TextView ywlsh;
    @AbIocView(id = R.id.apry)
    private TextView apry;
    @AbIocView(id = R.id.wbry)
    private TextView wbry;
    @AbIocView(id = R.id.step)
    private ImageView step;
    @AbIocView(id = R.id.qdzt)
    private TextView qdzt;
    @AbIocView(id = R.id.wbrq)
    private TextView wbrq;
    @AbIocView(id = R.id.sydw_mc)
    private TextView sydw_mc; // 单位名称
    @AbIocView(id = R.id.sbmc)
    private TextView sbmc; // 设备名称
    @AbIocView(id = R.id.sbxh)
    private TextView sbxh; // 设备型号
    @AbIocView(id = R.id.sbzcdm)
    private TextView sbzcdm; // 设备登记号
    @AbIocView(id = R.id.oidno)
    private TextView oidno; // 电梯编号
    @AbIocView(id = R.id.ccbh)
    private TextView ccbh; // 出厂编号
    @AbIocView(id = R.id.sbnbbh)
    private TextView sbnbbh;
    @AbIocView(id = R.id.szdd)
    private TextView szdd; // 所在地点
    @AbIocView(id = R.id.rwlx)
    private TextView rwlx;
    @AbIocView(id = R.id.mPullScrollView)
    private PullScrollView mPullScrollView;
    @AbIocView(id = R.id.dlwz)
    private LinearLayout dlwz; // 请点击上传电梯位置信息
    @AbIocView(id = R.id.rwsx)
    private LinearLayout rwsx;
    /**
     * Refresh button, bound only while the sign state is not "4"; it behaves the same as
     * pull-to-refresh.
     */
    View.OnClickListener rwsxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshDialog = new LoadingDialog(mContext);
            refreshDialog.show();
            loadData();
        }
    };
    View.OnClickListener qdListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // 查询是否有电梯未完成现场拍照
            dao.startReadableDatabase();

            // Finds this user's tasks stored with SIGNSTATE '1'; only the first row is compared.
            // For example, if OIDNO A is in that state and this task is B, a blocking dialog is
            // shown; if this task is A, or no row is found, the photo screen opens.
            List<YSJLTask> tasks = dao.queryList("PERSONUNICODE=? and " + "SIGNSTATE='1'", new String[]{AbSharedUtil.getString(mContext, "userAccount")});
            dao.closeDatabase();
            if (tasks.size() > 0 && !task.getOIDNO().equals(tasks.get(0).getOIDNO())) {
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.content("电梯编号【" + tasks.get(0).getOIDNO() + "】未完成现场拍照，无法再执行其它任务").btnNum(1).btnText("我知道了").showAnim(new BounceTopEnter()).dismissAnim(new SlideBottomExit()).show();
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.cancel();
                    }
                });
            } else {
                // The photo screen receives only the task's SEISN and loads the rest itself.
                Intent it = new Intent(mContext, XCWBActivity.class);
                it.putExtra("SEISN", task.getSEISN()); // 传递电梯流水号
                startActivity(it);
            }
        }
    };
    /**
     * Skip-entry action: stores a record with empty report content and marks the task uploaded, so
     * the next onResume hides the bottom bar.
     */
    View.OnClickListener tglrListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            YSJL ysjl = new YSJL();
            ysjl.setYWLSH(task.getSEISN());
            ysjl.setSYDW_MC(task.getSYDW_MC());
            ysjl.setSBID(task.getEQUDATASYSID());
            ysjl.setJLRYNAME(AbSharedUtil.getString(mContext, "userName"));
            ysjl.setJLRY(AbSharedUtil.getString(mContext, "userAccount"));
            ysjl.setBGNR(""); // 跳过录入：空的报告内容（上传时不能为null）

            CommonDao<YSJL> templatedao = new CommonDao(DBHelper.getDBHelper(mContext), YSJL.class);
            templatedao.startReadableDatabase();
            templatedao.update(ysjl);
            templatedao.closeDatabase();

            CommonDao<YSJLTask> taskdao = new CommonDao(DBHelper.getDBHelper(mContext), YSJLTask.class);
            taskdao.startReadableDatabase();
            // Set before the update so the stored row carries the flag; onBackPressed also checks
            // this value on the in-memory task.
            task.setUPLOADLSTATE("1"); //标记为已上传
            taskdao.update(task);
            taskdao.closeDatabase();

            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("完成").btnNum(1).btnText("确定").showAnim(new BounceTopEnter()).dismissAnim(new SlideBottomExit()).show();
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.cancel();
                    // RESULT_OK is set only after the user confirms, so the caller is told to
                    // refresh and this screen closes.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    };
    View.OnClickListener lrListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RECORDSTATE "1" opens the existing record with haveRecord true, so no template
            // fields are passed to the editor.
            if (CommUtil.clearNull(task.getRECORDSTATE()).equals("1")) {
                // 已有记录，直接打开
                openYSJL(task, true);
            } else {
                // 检测模板版本
                tdao.startReadableDatabase();
                final Template template = tdao.queryOne(task.getBGDM());
                tdao.closeDatabase();

                if (template == null) {
                    AbToastUtil.showToast(mContext, "没有找到模板!");
                } else if (template.getLOCALVERSION() == null) {
                    // 下载模板
                    AbToastUtil.showToast(mContext, "开始下载模板");
                    TemplateManager templateManager = new TemplateManager(mContext);
                    templateManager.setOnResultListener(new TemplateManager.OnResultListener() {
                        @Override
                        public void onResult() {
                            openYSJL(task, false);
                        }
                    });
                    templateManager.downloadTemplate(template);
                } else if (template.getLOCALVERSION().equals(template.getTEMPLATEVERSION())) {
                    // 直接打开
                    openYSJL(task, false);
                } else {
                    final MaterialDialog dialog = new MaterialDialog(mContext);
                    dialog.content("模板需要更新").btnText("以后再说", "立即更新").showAnim(new BounceTopEnter()).dismissAnim(new SlideBottomExit()).show();
                    // The first listener matches the first button text, which opens with the old
                    // template; the second downloads the new one and opens after it arrives.
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                                              @Override
                                              public void onBtnClick() {
                                                  dialog.cancel();
                                                  openYSJL(task, false);
                                              }
                                          },
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.cancel();
                                    TemplateManager templateManager = new TemplateManager(mContext);
                                    templateManager.setOnResultListener(new TemplateManager.OnResultListener() {
                                        @Override
                                        public void onResult() {
                                            openYSJL(task, false);
                                        }
                                    });
                                    templateManager.downloadTemplate(template);
                                }
                            }
                    );

                }
            }
        }
    };
    /**
     * Template refresh action: downloads the template whatever its version, then opens the record
     * for entry.
     */
    View.OnClickListener mbsxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tdao.startReadableDatabase();
            final Template template = tdao.queryOne(task.getBGDM());
            tdao.closeDatabase();
            if (template == null) {
                AbToastUtil.showToast(mContext, "没有找到模板!");
                return;
            }
            TemplateManager templateManager = new TemplateManager(mContext);
            templateManager.setOnResultListener(new TemplateManager.OnResultListener() {
                @Override
                public void onResult() {
                    openYSJL(task, false);
                }
            });
            templateManager.downloadTemplate(template);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局内容
        setAbContentView(R.layout.ysjl_task_detail);

        // mContext must be set before initContent, which uses it to get the database helper.
        mContext = this;

        AbTitleBar titleBar = this.getTitleBar(); // 标题部分
        titleBar.setTitleText("任务详情");
        titleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        titleBar.setLogo(R.layout.image_text_btn);
        Button imageBtn = (Button) titleBar.findViewById(R.id.image_text_Btn);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        // The step image and sign-state label are hidden on this screen.
        step.setVisibility(View.GONE);
        qdzt.setVisibility(View.GONE);

        bottomBar = getBottomBar();


        initContent();
    }

    private void initContent() {
        Intent intent = getIntent();
        // The same "ywlsh" extra is read again in onResume to reload the task.
        String id = intent.getStringExtra("ywlsh");
        dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);
        tdao = new CommonDao<>(DBHelper.getDBHelper(mContext), Template.class);
        dao.startReadableDatabase();
        task = dao.queryOne(id);
        dao.closeDatabase();
        // Only the first occurrence of "00000" is removed for display, e.g. "A00000123" shows as
        // "A123"; the full id stays in use for queries.
        ywlsh.setText(id.replaceFirst("00000", ""));
        apry.setText(task.getAPPUSERNAME());
        wbrq.setText(task.getMAINDATE());
        wbry.setText(task.getMAINNAME());
        // apptype_value and apptype_key are parallel arrays: the index where APPTYPE matches a
        // value picks the label at the same index. If nothing matches, rwlx keeps its layout text.
        String[] values = getResources().getStringArray(R.array.apptype_value);
        String[] keys = getResources().getStringArray(R.array.apptype_key);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(task.getAPPTYPE())) {
                rwlx.setText(keys[i]);
                break;
            }
        }
        sydw_mc.setText(task.getSYDW_MC());
        sbmc.setText(task.getSBMC());
        sbxh.setText(task.getSBXH());
        sbzcdm.setText(task.getSBZCDM());
        oidno.setText(task.getOIDNO());
        ccbh.setText(task.getCCBH());
        sbnbbh.setText(task.getSBNBBH());
        szdd.setText(task.getSBSZDD());
        //设置下拉刷新
        mPullScrollView.setResultListener(new PullScrollView.ResultListener() {
            @Override
            public void onResult() {
                refreshDialog = new LoadingDialog(mContext);
                refreshDialog.show();
                loadData();
            }
        });
        dlwz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location screen receives the task's SEISN and equipment id.
                Intent it = new Intent(mContext, LocationActivity.class);
                it.putExtra("ywlsh", task.getSEISN());
                it.putExtra("SBID", task.getEQUDATASYSID());
                startActivity(it);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = getIntent().getExtras();
        // The caller is told to refresh when the stored sign state differs from the "signstate"
        // extra it passed in (null is normalized by clearNull), or when the task was marked
        // uploaded. The launching intent must carry "signstate".
        if (!bundle.getString("signstate").equals(CommUtil.clearNull(task.getSIGNSTATE()))
                || (task.getUPLOADLSTATE() != null && task.getUPLOADLSTATE().equals("1"))) {
            // 签到状态有变化或者 uploadlstate=1时才在刷新
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here picks up changes made by the photo, location or editor screens before the
        // bar is rebuilt.
        dao.startReadableDatabase();
        task = dao.queryOne(this.getIntent().getStringExtra("ywlsh"));
        dao.closeDatabase();

        // 显示底部条栏
        if (CommUtil.clearNull(task.getSIGNSTATE()).equals("4")) {
            // State "4" and already uploaded leaves nothing to do, so the bar is emptied and
            // hidden; state "4" and not uploaded shows entry, template refresh and skip buttons.
            if (CommUtil.clearNull(task.getUPLOADLSTATE()).equals("1")) {
                bottomBar.removeAllViews();
                bottomBar.setVisibility(View.GONE);
            } else {
                bottomBar.setBottomView(R.layout.wuxi_lr_task_detail_bottom);
                LinearLayout lr = (LinearLayout) bottomBar.findViewById(R.id.lr);
                lr.setOnClickListener(lrListener);
                LinearLayout mbsx = (LinearLayout) bottomBar.findViewById(R.id.mbsx);
                mbsx.setOnClickListener(mbsxListener);
                LinearLayout tglr = (LinearLayout) bottomBar.findViewById(R.id.tglr);
                tglr.setOnClickListener(tglrListener);
            }
        } else {
            // Any other sign state shows the refresh and photo buttons; this rwsx is a local view
            // looked up in the bottom bar, separate from the injected field.
            bottomBar.setBottomView(R.layout.wuxi_task_detail_bottom);
            LinearLayout rwsx = (LinearLayout) bottomBar.findViewById(R.id.rwsx);
            rwsx.setOnClickListener(rwsxListener);
            LinearLayout xczp = (LinearLayout) bottomBar.findViewById(R.id.xczp);
            xczp.setOnClickListener(qdListener);
        }
    }

    private void loadData() {
        AbHttpUtil abHttpUtil = AbHttpUtil.getInstance(mContext);
        // Builds a GET to the stored server base plus GMPTaskAction.do, asking selectTask for page
        // 1 of size 1, filtered by the user account and this task's SEISN.
        String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
        AbRequestParams params = new AbRequestParams();
        params.put("method", "selectTask");
        params.put("pageIndex", String.valueOf(1));
        params.put("pageSize", String.valueOf(1));
        params.put("SLR", AbSharedUtil.getString(mContext, "userAccount"));
        params.put("SEISN", task.getSEISN());
        abHttpUtil.get(url, params, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject obj = JSON.parseObject(content);
                // On success the result array goes to MyTask, which dismisses the dialog itself;
                // on an error flag or network failure the dialog is dismissed here and the message
                // shown.
                if (obj.getBoolean("isSuccess")) {
                    JSONArray array = obj.getJSONArray("result");
                    new MyTask().execute(array);
                } else {
                    refreshDialog.dismiss();
                    SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                    dialog.setTitleText(obj.getString("error"));
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                refreshDialog.dismiss();
                SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText(error.getMessage());
                dialog.show();
            }
        });
    }

    /**
     * Writes each fetched task into the local database off the UI thread, then closes this screen
     * so the task list reloads.
     */
    private class MyTask extends AsyncTask<JSONArray, Integer, String> {
        @Override
        protected String doInBackground(JSONArray... nParams) {
            JSONArray array = nParams[0];

            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // This local task shadows the field; the shown task is not changed, since the
                // activity finishes afterwards.
                YSJLTask task = JSONObject.parseObject(obj.toString(), YSJLTask.class);
                // Each stored row is stamped with today's date in yyyy-MM-dd form.
                String updatetime = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
                task.setUPDATETIME(updatetime);
                // 写进数据库
                dao.startWritableDatabase(true);
                dao.update(task);
                dao.closeDatabase();
            }
            try {
                // Delays onPostExecute by about a second, so the loading dialog stays up at least
                // that long.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String nResult) {
            super.onPostExecute(nResult);
            refreshDialog.dismiss();
            // Result code 2 with the original intent signals the task list to reload.
            setResult(2, getIntent()); //任务列表页面强制刷新
            finish();
        }
    }

    private void openYSJL(YSJLTask task, boolean haveRecord) {
        // 先检测本地模板是下载成功
        File file = new File(AbFileUtil.getTemplateDownloadDir(mContext) + File.separator + task.getBGDM() + ".html");
        boolean isDownloadSucess = false;
        // The file counts as fully downloaded only if it exists, is non-empty, and its text ends
        // with "</html>". Lines are joined without breaks, so a file ending in "</html>" plus a
        // newline still passes.
        if (file.exists() && file.length() > 0) {
            // Try-with-resources closes the file stream; an IOException leaves the flag false,
            // which leads to a new download.
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                InputStreamReader inputStream = new InputStreamReader(fileInputStream);
                BufferedReader bufReader = new BufferedReader(inputStream);
                String line = "";
                StringBuffer result = new StringBuffer();
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
                isDownloadSucess = result.toString().endsWith("</html>");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isDownloadSucess) {
            // 打开记录
            Intent it = new Intent(mContext, YSJLEditActivity.class);
            it.putExtra("ywlsh", task.getSEISN());
            // For a task without a record, the editor also gets the template code and the
            // mandatory fields.
            if (!haveRecord) {
                it.putExtra("bgdm", task.getBGDM());
                // 此任务未列入过，取模板必填项
                CommonDao<TemplateItem> itemdao = new CommonDao<>(DBHelper.getDBHelper(mContext), TemplateItem.class);
                itemdao.startReadableDatabase();
                // Collects the template items marked MUST "1" for this template code.
                List<TemplateItem> items = itemdao.queryList("TEMPLATECODE=? AND MUST=?", new String[]{task.getBGDM(), "1"});
                itemdao.closeDatabase();
                String fields = "";
                // Joins item SYSIDs with commas, e.g. 11 and 12 give "11,12," before clearEnd is
                // applied.
                for (int i = 0; i < items.size(); i++) {
                    fields += (items.get(i).getSYSID() + ",");
                }
                fields = CommUtil.clearEnd(fields);
                it.putExtra("mbx", fields);
            }
            startActivityForResult(it, BACK_RESULT);
        } else {
            // When the file is missing or incomplete, the template is downloaded and the listener
            // calls openYSJL again with the same arguments, so the file check runs after every
            // download.
            TemplateManager templateManager = new TemplateManager(mContext);
            templateManager.setOnResultListener(new TemplateManager.OnResultListener() {
                @Override
                public void onResult() {
                    openYSJL(task, haveRecord);
                }
            });
            tdao.startReadableDatabase();
            Template template = tdao.queryOne(task.getBGDM());
            tdao.closeDatabase();
            templateManager.downloadTemplate(template);
        }
    }
}
