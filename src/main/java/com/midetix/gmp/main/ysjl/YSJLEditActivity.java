/*
 * Edits one maintenance record. The record is shown as a downloaded HTML template in a WebView,
 * and its data is stored in local database tables. initWebView loads the task by the "ywlsh"
 * extra. It then either builds a new YSJL record or loads the stored one, finds the template, and
 * opens it, downloading it first if needed. Script in the page calls back into the public methods
 * through the object registered as "ysjlEditObject": to list pages, fetch prefill data, save,
 * commit, or open pickers. The Java side answers by loading "javascript:" URLs, and most of them
 * are posted through mHandler. mPages and mHandler are created only in openTemplate, so the page
 * callbacks depend on it having run.
 */
package com.midetix.gmp.main.ysjl;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.SceneSign;
import com.midetix.gmp.entity.Template;
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.signature.SignatureActivity;
import com.midetix.gmp.util.CommUtil;
import com.midetix.gmp.util.YSJLUtil;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 维保记录
 */
public class YSJLEditActivity extends AbActivity {
    @AbIocView(id = R.id.mSmallText)
    private TextView mSmallText;
    @AbIocView(id = R.id.mText)
    private TextView mText;
    @AbIocView(id = R.id.mProgress)
    private ProgressWheel mProgress;
    /**
     * Loading overlay. It is hidden when load progress reaches 100, and tipToSave uses its
     * visibility to tell whether the template finished loading.
     */
    @AbIocView(id = R.id.mLazy)
    private LinearLayout mLazy;
    @AbIocView(id = R.id.mWebView)
    private WebView mWebView;
    @AbIocView(id = R.id.spinnerPages)
    private Spinner mSpinner;
    @AbIocView(id = R.id.save)
    private LinearLayout save;
    @AbIocView(id = R.id.next)
    private LinearLayout next;
    @AbIocView(id = R.id.mainContent)
	private RelativeLayout mainContent;

    /** 模板 */
    private Template template;
    /**
     * Looks up the template row by templateCode in initWebView. The resulting template supplies
     * the record's code, name and version.
     */
    private CommonDao<Template> tdao;
    /** 场景ID */
    private String ywlsh;
    /** 巡查签名 */
    private CommonDao<SceneSign> sdao;
    /**
     * Spinner entries are the page names, in the same order as mPages, so a spinner position
     * indexes mPages directly.
     */
    private ArrayAdapter<String> mPageAdapter;
    private ArrayList<YSJLPage> mPages;

    /**
     * Created in openTemplate with the Looper of the thread running it. Posting through it makes
     * the queued WebView.loadUrl calls run on that thread rather than on the caller's.
     */
    private Handler mHandler;
    private static final int END_ADD_PAGE = 1;// 结束添加页面
    private static final int SET_VALUE = 4;// 向页面设置值
    private Context mContext;// 可在内部类中使用
    private LoadingDialog mProgressDialog;
    /**
     * Request code for SignatureActivity. It is used for the title-bar button, for the commit
     * prompts and for showXCQM, so onActivityResult handles every signature result in one branch.
     */
    private static final int FUNCTION_XCQM = 8;// 巡查签名
    /**
     * Set only by tipToSave's confirm button. It tells save() to finish the activity once the save
     * completes.
     */
    private boolean exit = false;
    /**
     * Built once by getEditObject, so the same instance is registered with the WebView.
     */
    private YSJLJavascriptInterface mObject;
    private String templateCode;
    /** 任务 */
    private CommonDao<YSJLTask> taskdao;
    /**
     * In-memory task for ywlsh. QMSTATE changes here are written to the database only when
     * commit's confirm button calls taskdao.update(task).
     */
    private YSJLTask task;
    // 模板记录 Entity
    private YSJL ysjl;
    // 模版记录 Dao
    private CommonDao<YSJL> ysjldao;
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.ysjl_edit_main);
        mContext = this;
        AbTitleBar titleBar = this.getTitleBar();
        titleBar.setTitleText("录入维保报告");
        titleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        titleBar.setLogo(R.layout.image_text_btn);
        Button backButton = (Button) titleBar.findViewById(R.id.image_text_Btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the same save prompt as the hardware back key instead of closing
                // directly.
                tipToSave();
            }
        });

        titleBar.addRightView(R.layout.text_btn);
        Button signture = (Button) titleBar.findViewById(R.id.textBtn);
        signture.setText("签名");
        signture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SignatureActivity.class);
                // The "WBQM" column is the signature that commit later checks before it allows
                // submission.
                intent.putExtra("ywlsh", ywlsh);
                intent.putExtra("column", "WBQM");
                startActivityForResult(intent, FUNCTION_XCQM);
            }
        });
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        initWebView();
    }

    @Override
    public void onBackPressed() {
        tipToSave();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled signature leaves both the page and the task's QMSTATE unchanged.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
        case FUNCTION_XCQM: {
            String column = data.getStringExtra("column");
            String value = data.getStringExtra("value");

            // Both values are escaped by jsString, because they are placed inside single-quoted JS
            // literals in the URL.
            String PROBACK = "javascript:setImage('" + jsString(column) + "','" + jsString(value) + "');";
            mWebView.loadUrl(PROBACK);

            // An empty returned value clears QMSTATE, so commit then refuses to submit until a
            // signature is made again.
            if (!value.equals("")) {
                task.setQMSTATE("1");
            } else {
                task.setQMSTATE("");
            }
            
            break;
        }
        
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // ywlsh keys the task, the YSJL record and the signature rows, and it is passed on to
        // SignatureActivity.
        ywlsh = getIntent().getStringExtra("ywlsh");
        // 1、查询巡查签名
        sdao = new CommonDao<SceneSign>(DBHelper.getDBHelper(mContext),
                SceneSign.class);
        taskdao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext),
                YSJLTask.class);

        this.taskdao.startReadableDatabase();
        // 查询任务
        task = this.taskdao.queryOne(ywlsh);
        this.taskdao.closeDatabase();

        ysjldao = new CommonDao<YSJL>(DBHelper.getDBHelper(mContext),
                YSJL.class);
        
        // 2、根据实际情况,已经在数据库中有了表单记录,那么就没有必要捕获Intent过来的数据
        if (this.getIntent().getStringExtra("bgdm") != null) {// 新增
            this.templateCode = this.getIntent().getStringExtra("bgdm");

            this.ysjl = new YSJL();// 模板记录 Entity
            this.ysjl.setYWLSH(ywlsh);
            this.ysjl.setSYDW_MC(this.task.getSYDW_MC());
            this.ysjl.setSBID(this.task.getEQUDATASYSID());
            this.ysjl.setJLRYNAME(AbSharedUtil.getString(mContext, "userName"));
            this.ysjl.setJLRY(AbSharedUtil.getString(mContext, "userAccount"));
            // MBXS comes from the "mbx" extra. getLocalData later passes it to YSJL.resetPage to
            // choose which pages to show.
            this.ysjl.setMBXS(this.getIntent().getStringExtra("mbx"));
        } else {// 修改
            ysjldao.startReadableDatabase();

            this.ysjl = ysjldao.queryOne(ywlsh);

            ysjldao.closeDatabase();

            // A missing stored record is treated as not recorded. The dialog resets RECORDSTATE to
            // "" and finishes, and the return skips template loading entirely.
            if (this.ysjl == null) {
                SweetAlertDialog sad = new SweetAlertDialog(this.mContext,
                        SweetAlertDialog.ERROR_TYPE);
                sad.setContentText("记录内容丢失,请重新录入");
                sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sad) {
                        sad.dismiss();

                        // 那么就把VIETASK的RECORSTATE改成没录入记录
                        taskdao.startReadableDatabase();
                        task.setRECORDSTATE("");
                        taskdao.update(task);
                        taskdao.closeDatabase();

                        finish();
                    }

                });
                sad.show();
                return;
            }

            this.templateCode = this.ysjl.getTEMPLATECODE();
        }

        // 3、查询风格模板
        tdao = new CommonDao<Template>(DBHelper.getDBHelper(mContext),
                Template.class);
        tdao.startReadableDatabase();
        template = tdao.queryOne(templateCode);
        tdao.closeDatabase();

        // Copying the code and name from the template row keeps the record consistent with the
        // template actually opened.
        this.ysjl.setTEMPLATECODE(template.getTEMPLATECODE());
        this.ysjl.setTEMPLATENAME(template.getTEMPLATENAME());

        // 4、初始化WebView
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAllowContentAccess(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setAppCacheEnabled(false);
        mWebSettings.setBlockNetworkImage(false);
        // Network loads are blocked, so the template and its resources must come from local files,
        // which openTemplate prepares.
        mWebSettings.setBlockNetworkLoads(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        YSJLWebChromeClient webChromeClient = new YSJLWebChromeClient(this);
        mWebView.setWebChromeClient(webChromeClient);
        // Script in the page reaches the public methods below through this name.
        mWebView.addJavascriptInterface(this.getEditObject(), "ysjlEditObject");

        // 打开模板
        File downloadTemplate = new File(AbFileUtil.getTemplateDownloadDir(mContext)
                + File.separator + templateCode + ".html");
        // 如果有成功下载
        if (downloadTemplate.exists() && downloadTemplate.length() != 0)
            this.openTemplate(downloadTemplate);
        else
            this.downTemplate();
    }

    // 下载模板
    private void downTemplate() {
        mSmallText.setText("正在下载模板…");

        TemplateManager templateManager = new TemplateManager(mContext);
        templateManager.setOnResultListener(new TemplateManager.OnResultListener() {
            @Override
            public void onResult() {
                // 模板下载完成
                // 再次打开模板
                File downloadTemplate = new File(AbFileUtil.getTemplateDownloadDir(mContext)
                        + File.separator + template.getTEMPLATECODE() + ".html");
                // The file is rebuilt from template.getTEMPLATECODE(), which is the same code
                // initWebView used for the local path.
                openTemplate(downloadTemplate);
            }
        });

        templateManager.downloadTemplate(template);
    }

    // 打开模板
    private void openTemplate(File downloadTemplate) {
        // Copies the template's supporting resources from the app assets into local storage before
        // the page loads, since network loads are blocked.
        YSJLUtil.copyTemplateRes(getResources().getAssets(), mContext, false);

        String file = null;
        try {
            file = "file://" + downloadTemplate.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mWebView.loadUrl(file);

        // A fresh page list and adapter per load. addPage appends to mPages, and END_ADD_PAGE
        // copies it into the adapter.
        mPages = new ArrayList<YSJLPage>();

        mPageAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
        mPageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mPageAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Styles the selected view, then asks the page to show the page at that position.
                TextView tv = (TextView) view;
                tv.setTextSize(14);
                tv.setTextColor(getResources().getColor(R.color.dark_blue));
                selectPage(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until save() dismisses it, or until showError does
                // if the script fails.
                showProgressDialog();
                // The page collects the form and is expected to call back into save(bgnr, isshow)
                // with the serialized content.
                mWebView.loadUrl("javascript:YSJL.save();");
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                // The page is expected to call back into commit, which saves first and then checks
                // the signature.
                mWebView.loadUrl("javascript:YSJL.commit();");
            }
        });

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case END_ADD_PAGE:
                    // Rebuilds the spinner from scratch, so pages repeated across calls appear
                    // once; addPage already skips duplicate IDs.
                    mPageAdapter.clear();
                    for (YSJLPage page : mPages) {
                        mPageAdapter.add(page.mPageName);
                    }
                    mPageAdapter.notifyDataSetChanged();
                    mSpinner.setSelection(0);
                    break;

                case SET_VALUE: {
                    // msg.obj is a ready-built "javascript:" URL, escaped where it was built.
                    mWebView.loadUrl((String) msg.obj);
                    break;
                }

                default:
                    break;
                }
                // Returning false lets the Handler's own handleMessage also run; it does nothing
                // here.
                return false;
            }
        });
    }

    public YSJLJavascriptInterface getEditObject() {
        // Lazily creates the interface object, so initWebView registers the same instance that
        // later calls reuse.
        if (mObject == null) {
            mObject = new YSJLJavascriptInterface(this);
        }
        return mObject;
    }

    // ---------如下部分给js调用---------

    public void addPage(String pageId, String pageName) {
        // Linear scan on pageId. For example, addPage("p1","A") followed by addPage("p1","B")
        // keeps one entry named "A".
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).mPageId.equals(pageId))// 如果页面已添加
                return;
        }

        mPages.add(new YSJLPage(pageId, pageName));// 新增页面
    }

    public void endAddPage() {// 结束添加页面
        // Only queues the spinner rebuild, so the adapter is changed on the handler's thread and
        // not on the caller's.
        mHandler.sendEmptyMessage(END_ADD_PAGE);
    }

    public void selectPage(int position) {
        // Position indexes mPages, which matches the adapter order filled by END_ADD_PAGE.
        String PROBACK = "javascript:selectPage('" + jsString(mPages.get(position).mPageId) + "')";
        mWebView.loadUrl(PROBACK);
    }

    private static String jsString(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private class YSJLPage {
        public String mPageId;// 页面ID
        public String mPageName;// 页面名称

        public YSJLPage(String pageId, String pageName) {
            mPageId = pageId;
            mPageName = pageName;
        }
    }

    public void setFieldDatePicker(final String id, String value, final String type,
            String formate) {
        String DATE_FORMATE;

        // The page may pass "undefined" when it has no format, and that is treated the same as "".
        if (formate.equals("") || formate.equals("undefined"))
            DATE_FORMATE = "yyyy年MM月dd日";
        else
            DATE_FORMATE = formate;

        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMATE, Locale.CHINA);

        // "" and "/" both mean no date, and "/" is what the clear button writes. The picker then
        // opens on the current date, as it also does when parsing fails.
        if (!value.equals("") && !value.equals("/")) {
            try {
                calendar.setTime(df.parse(value));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // 每次显示日期由上次设置的日期决定：calendar.get()
        // 新建DatePickerDialog实例，并把它显示出来
        DatePickerDialogSon datePickerDialog = new DatePickerDialogSon(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months are 0-based like Calendar.MONTH, so they are stored
                        // without adjustment. The result is formatted back with the same pattern
                        // used to parse it.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);

                        // The type is upper-cased before it is sent back to setFieldValue,
                        // whatever case the page used.
                        String PROBACK = "javascript:setFieldValue('" + jsString(id) + "','"
                                + jsString(df.format(calendar.getTime())) + "','" + jsString(type.toUpperCase()) + "')";

                        Message msg = new Message();
                        msg.what = SET_VALUE;
                        msg.obj = PROBACK;
                        mHandler.sendMessage(msg);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH), DATE_FORMATE);
        
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "清空",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing writes the "/" marker, which the parse check above treats as
                        // empty the next time the picker opens.
                        String PROBACK = "javascript:setFieldValue('" + jsString(id) + "','/','"
                                + jsString(type.toUpperCase()) + "')";

                        Message msg = new Message();
                        msg.what = SET_VALUE;
                        msg.obj = PROBACK;
                        mHandler.sendMessage(msg);
                    }

                });
        
        DatePickerManager datePickerManager = new DatePickerManager(datePickerDialog);
        datePickerManager.show();
        
    }

    /**
     * Holds the last combobox result until the page reads it with getComboBox.
     */
    private String combobox_str;

    public String getLocalData() {
        String localdata = "";
        if (this.task != null) {
            JSONObject jsondom = JSON.parseObject(JSON.toJSONString(this.task));
            for (String key : jsondom.keySet()) {
                // 这里还会存在时间的问题,那么各采各的，在保存页面那儿再来统一
                localdata += key.toUpperCase() + "=" + jsondom.getString(key) + "\u0439";
            }
            if (!MyApp.getClient().equals("ChiFeng")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                localdata += "\u0439WBRY=" + this.task.getMAINNAME() + "\u0439WBRQ=" + format.format(new Date());
            }
        }
        
        // RECORDSTATE is non-null and not "0" once save() has run, so previously entered content
        // exists.
        if (this.task.getRECORDSTATE() != null && !this.task.getRECORDSTATE().equals("0")) {
            // 原来创建的一定要覆盖添加,不然会出现重名key == ""
            Map<String, String> localMap = YSJLUtil.bgnrToMap(localdata, true);
            Map<String, String> bgnrMap = YSJLUtil.bgnrToMap(CommUtil.clearNull(this.ysjl.getBGNR()), true); 
            // putAll after the task map means saved form values win over task values for the same
            // key.
            localMap.putAll(bgnrMap);
            
            localdata = YSJLUtil.mapToBgnr(localMap);
        }
        
        // 选择控制页面
        String PROBACK = "javascript:YSJL.resetPage('" + jsString(ysjl.getMBXS()) + "');";
        Message msg = new Message();
        msg.what = SET_VALUE;
        msg.obj = PROBACK;
        mHandler.sendMessage(msg);
        
        return localdata;
    }

    /** 只做本地保存 */
    public void save(String bgnr, boolean isshow) {
        // 将VietTask的RECORDSTATE修改成本地已录入
        this.taskdao.startReadableDatabase();
        // Updates a freshly queried copy of the task. The task field gets the same RECORDSTATE,
        // so a later taskdao.update(this.task) on commit keeps it.
        YSJLTask task = this.taskdao.queryOne(ywlsh);
        if (task != null) {
            task.setRECORDSTATE("1");
            this.task.setRECORDSTATE("1");
            this.taskdao.update(task);
        }
        this.taskdao.closeDatabase();
        
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        // JLRQ records the local save time to the minute.
        ysjl.setJLRQ(format.format(new Date()));
        // isshow is stored as ISCANUPLOAD. commit always passes false here, whatever value it
        // receives.
        ysjl.setISCANUPLOAD(isshow);
        ysjl.setBGNR(bgnr);
        ysjl.setTEMPLATEVERSION(this.template.getTEMPLATEVERSION());
        
        // 修改
        this.ysjldao.startWritableDatabase(false);
        // The record is written with update for both new and reopened records.
        this.ysjldao.update(ysjl);
        this.ysjldao.closeDatabase();
        
        AbToastUtil.showToast(mContext, "保存成功");
        // Closes the dialog opened by the save, commit or exit buttons before the page called
        // back.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // Only the exit path from tipToSave finishes here. A plain save keeps the editor open.
        if (exit) {
            setResult(RESULT_OK);
            finish();
        }
    }
    
    /** 提交到下一步 */
    public void commit(String bgnr, boolean isshow) {
        // 做本地保存
        this.save(bgnr, false);
        
        // 上报前判断有无签名
        this.sdao.startReadableDatabase();
        // Signature rows are looked up by the task's SEISN and the "WBQM" column.
        List<SceneSign> list = this.sdao.queryList(
                "YWLSH=? and COLUMN=?", new String[]{ 
                        this.task.getSEISN(), 
                        "WBQM"
                });
        this.sdao.closeDatabase();
        try {
            // If no row matches, get(0) throws and the catch lets the QMSTATE check decide. A
            // missing image file on an existing row stops here and offers signing.
            File file = new File(list.get(0).getPATH());
            if (!file.exists()) {
                SweetAlertDialog sad = new SweetAlertDialog(mContext,
                        SweetAlertDialog.ERROR_TYPE);
                sad.setContentText("请先签名后再提交");
                sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sad) {
                        sad.dismiss();

                        Intent intent = new Intent(mContext, SignatureActivity.class);
                        intent.putExtra("ywlsh", ywlsh);
                        intent.putExtra("column", "WBQM");
                        startActivityForResult(intent, FUNCTION_XCQM);
                    }

                });

                sad.show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // QMSTATE "1" is set only by onActivityResult when a non-empty signature value came back.
        if (task.getQMSTATE() != null && task.getQMSTATE().equals("1")) {// 可以提交
            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("是否提交到下一步 <任务上报>")
                    .btnText("取消", "确定")
                    .showAnim(new BounceTopEnter())
                    .dismissAnim(new SlideBottomExit())
                    .show();

            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.cancel();
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.cancel();

                    // 将VietTask的UPLOADLSTATE修改成待上报
                    taskdao.startReadableDatabase();
                    // UPLOADLSTATE "1" marks the task as waiting for upload, and it is persisted
                    // together with the in-memory QMSTATE and RECORDSTATE.
                    task.setUPLOADLSTATE("1");
                    taskdao.update(task);
                    taskdao.closeDatabase();
                    setResult(RESULT_OK);
                    finish();
                }
            });
            
        } else {
            SweetAlertDialog sad = new SweetAlertDialog(mContext,
                    SweetAlertDialog.ERROR_TYPE);
            sad.setContentText("尚未签名,无法提交到下一步");
            sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sad) {
                    sad.dismiss();

                    Intent intent = new Intent(mContext, SignatureActivity.class);
                    intent.putExtra("ywlsh", ywlsh);
                    intent.putExtra("column", "WBQM");
                    startActivityForResult(intent, FUNCTION_XCQM);
                }

            });

            sad.show();
        }
    }

    /** 组合框 */
    public void showComboBox(final String id, final String[] arr, final String value, String extra) {
        final SweetAlertDialog mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        mDialog.setCustomImage(getResources().getDrawable(R.drawable.icon_tag));
        mDialog.setTitleText("复选框");
        
        View view = mInflater.inflate(R.layout.ysjl_combobox, null);
        final ListView mListView = (ListView) view.findViewById(R.id.mListView);// 适用
        final EditText text = (EditText) view.findViewById(R.id.text);// 批注信息
        text.setVisibility(View.GONE);
        
        // The text is preloaded with the field's current value, so append mode starts from the
        // existing content.
        text.setText(value);
        
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() { return arr.length; }
            @Override
            public Object getItem(int position) { return arr[position]; }
            @Override
            public long getItemId(int position) { return position; }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Reuses the recycled row and its ViewHolder. A new row is inflated only when none
                // is offered.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ysjl_select_list_item, null);
                    holder = new ViewHolder();
                    holder.content = (TextView) convertView.findViewById(R.id.content);
                    convertView.setTag(holder);
                } else {
                    holder =  (ViewHolder) convertView.getTag();
                }
                holder.content.setText(arr[position]);
                return convertView;
            }
            class ViewHolder {
                TextView content;
            }
        };
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                String value = arr[position];
                text.setText(value);
                mDialog.dismiss();
                // The text is read back from the EditText, which here just holds the tapped
                // option.
                YSJLEditActivity.this.combobox_str = text.getText().toString();
                
                // 根据ID向JS发送命令
                String PROBACK = "javascript:YSJL.setComboBox('" + jsString(id) + "')";

                Message msg = new Message();
                msg.what = SET_VALUE;
                msg.obj = PROBACK;
                mHandler.sendMessage(msg);
            }
        });

        mDialog.setAlertContentView(view);
        
        mDialog.setConfirmText("追加");
        mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // 文本框显示,且可以修改
                mDialog.setConfirmText("确定");
                mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        mDialog.dismiss();
                        YSJLEditActivity.this.combobox_str = text.getText().toString();
                        
                        // 根据ID向JS发送命令
                        String PROBACK = "javascript:YSJL.setComboBox('" + jsString(id) + "')";

                        Message msg = new Message();
                        msg.what = SET_VALUE;
                        msg.obj = PROBACK;
                        mHandler.sendMessage(msg);
                    }
                });
                mDialog.showConfirmButton(true);
                mDialog.setCancelText("取消");
                mDialog.showCancelButton(true);
                
                //将列表填充用户的文字之后，用户的文字将会作为选择的填充 
                text.setVisibility(View.VISIBLE);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                            int position, long rowId) {
                        String value = arr[position];
                        
                        String text_value = text.getText().toString();
                        // Starts a new line only when the text is non-empty and does not already
                        // end in one. For example, "A" plus "B" gives "A\nB", while "" plus "B"
                        // gives "B".
                        if (text_value != null && !text_value.equals("") && !text_value.endsWith("\n")) {
                            text.setText(text.getText().toString() + "\n" + value);
                        } else {
                            text.setText(text.getText().toString() + value);
                        }
                    }
                });

            }
        });
        
        mDialog.showCancelButton(false);
        mDialog.showConfirmButton(true);
        mDialog.show();

        // Each row is measured with an unspecified size to total the list's natural height.
        int totalHeight = 0;
        for(int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        
        // Lists taller than 565 pixels are capped at that height, so the list scrolls inside the
        // dialog.
        if (totalHeight > 565) {
            ViewGroup.LayoutParams params = mListView.getLayoutParams();  
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = 565;  
            mListView.setLayoutParams(params);
        }
    }
    
    public String getComboBox() {
        return this.combobox_str;
    }

    /**
     * Updates the percentage and the wheel. At 100 it hides the overlay and calls onLoadComplete
     * in the page, which starts the page's own data setup.
     */
    public void onLoadUrlProgressChanged(int newProgress) {
        mText.setText(String.valueOf(newProgress) + "%");
        mText.invalidate();
        mProgress.setProgress(newProgress);
        // 显示模板文件加载完成
        if (newProgress == 100) {
            mSmallText.setText("正在准备数据…");
            mLazy.setVisibility(View.GONE);// 模板加载完毕后隐藏提示
            mWebView.loadUrl("javascript:onLoadComplete();");
        } else {
            mSmallText.setText("正在加载模板…");
        }
    }

    // 提示保存
    private void tipToSave() {
        // 模板尚未加载完成直接取消当前请求并返回
        if (mLazy.getVisibility() == View.VISIBLE) {
            // Nothing can have been edited before the template loaded, so the activity closes
            // without asking.
            finish();
            return;
        }

        if (!this.isFinishing()) {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("是否保存?")
                    .btnText("取消", "确定")
                    .showAnim(new BounceTopEnter())
                    .dismissAnim(new SlideBottomExit())
                    .show();

            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    // The first button closes without saving, but still returns RESULT_OK.
                    dialog.cancel();
                    setResult(RESULT_OK);
                    finish();
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.cancel();

                    // exit must be set before the script call, because save() checks it once the
                    // page calls back.
                    exit = true;// 保存后退出
                    showProgressDialog();
                    mWebView.loadUrl("javascript:YSJL.save();");
                }
            });
        }
    }

    private void showProgressDialog() {
        // A single dialog is reused, and it cannot be dismissed by the user; save() or showError
        // closes it.
        if (mProgressDialog == null)
            mProgressDialog = new LoadingDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
    
    /** 现场签名 */
    public void showXCQM(String column) {
        Intent intent = new Intent(mContext, SignatureActivity.class);
        intent.putExtra("ywlsh", ywlsh);
        intent.putExtra("column", column);
        startActivityForResult(intent, FUNCTION_XCQM);
    }

    /**
     * Reports a script error from the page and closes any pending progress dialog first.
     */
    public void showError(String errorMsg) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        final SweetAlertDialog sad = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
        sad.setTitleText("脚本出现异常");
        sad.setContentText(errorMsg);
        sad.setConfirmText("修复");
        sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // "修复" copies the "script" assets into the template directory's "script" folder,
                // then closes, so the template can load them the next time the editor opens.
                String rootPath = AbFileUtil.getTemplateDownloadDir(mContext);
                File scriptDir = new File(rootPath + "/script");
                YSJLUtil.CopyAssetFiles(mContext.getResources().getAssets(), "script", scriptDir);

                finish();
            }
        });
        sad.show();
    }

}
