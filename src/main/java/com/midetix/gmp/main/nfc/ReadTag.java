/*
 * Runs the screen that waits for an NFC tag while showing a pulsing wave animation, reads the
 * tag's NDEF payload and uses it to sign a maintenance task in or out. Tags come in through
 * foreground dispatch: onResume turns it on and handles the launching intent once, onNewIntent
 * handles later taps and records the tag id as hex, and onPause turns dispatch off. Every payload
 * goes to dealResult, which checks the network and the device clock, then parses comma-separated
 * key:value fields. It matches them and the tag id against the task named by the launching intent,
 * hands that task to SignManager, and updates the local database row in the listener callbacks.
 * Behaviour branches on MyApp.getClient() and MyApp.isDebug(); in debug builds NFC is skipped and
 * buttons feed sample payloads instead.
 */
package com.midetix.gmp.main.nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.util.AbAppUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.baidu.location.BDLocation;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.ysjl.SignManager;
import com.midetix.gmp.service.TimerWindowService;
import com.midetix.gmp.util.LocationUtil;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finishes with RESULT_OK after a sign-in or sign-out is confirmed, or when the task's SIGNSTATE
 * is neither empty, "1" nor "2". Most other outcomes leave the screen open with a dialog or toast.
 */
public class ReadTag extends AbActivity {
    /**
     * A debug build for ChiFeng shows all three of these buttons, and one for XinJiang or TaiZhou
     * shows k1 and k2. Each one sends a fixed payload to dealResult in place of a scanned tag.
     */
    @AbIocView(id = R.id.k1)
    private Button k1;
    @AbIocView(id = R.id.k2)
    private Button k2;
    @AbIocView(id = R.id.k3)
    private Button k3;
    /**
     * Sends an empty payload. It is hidden in release builds and in the debug client branches.
     */
    @AbIocView(id = R.id.test)
    private Button test;
    /**
     * Three concentric rings animated from onCreate and hidden by clearWaveAnimation once a
     * sign-in or sign-out completes.
     */
    @AbIocView(id = R.id.wave2)
    private ImageView mWave2;
    @AbIocView(id = R.id.wave3)
    private ImageView mWave3;
    @AbIocView(id = R.id.wave1)
    private ImageView mWave1;

    private Context mContext;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] mFilters;
    /**
     * Built only in release builds. With foreground dispatch, a tag is delivered if it offers
     * MifareClassic or NfcA, because each inner array is one alternative.
     */
    private String[][] mTechLists;
    /**
     * Each query or update opens the database and then closes it. Every block in dealResult and in
     * the sign callbacks pairs a start call with closeDatabase.
     */
    private CommonDao<YSJLTask> taskdao;
    /**
     * Error dialog for parse failures, task mismatches, tag id mismatches and missing tasks,
     * replaced by a new instance for each error. Its isShowing check keeps parse and lookup errors
     * from stacking up.
     */
    private SweetAlertDialog mDialog;
    /**
     * Lets onResume handle the intent that launched the activity only once, so coming back from
     * another screen does not process the same tag again.
     */
    private boolean isFirst = true;
    /**
     * Progress and result dialog of the current sign-in or sign-out. While it is showing, a
     * further tag for a task that is not in sign-in state is ignored.
     */
    private SweetAlertDialog dialog;
    /**
     * Uppercase hex of the tag id from the latest onNewIntent, compared with or written into the
     * task's RESID. It is empty until a tag arrives that way.
     */
    private String nfcid16 = "";
    private AnimationSet mAnimationSet1;
    private AnimationSet mAnimationSet2;
    private AnimationSet mAnimationSet3;
    /**
     * Handler message codes that start the second and third ring.
     */
    private static final int MSG_WAVE2_ANIMATION = 0x2;
    private static final int MSG_WAVE3_ANIMATION = 0x3;
    /**
     * Delay in ms between ring starts. At 1200 with a 3600 ms cycle the three rings are evenly
     * spaced, with one starting every 1200 ms.
     */
    private static final int OFFSET = 1200;
    /**
     * Created during activity construction, so it uses the main looper and the delayed ring starts
     * touch views on the UI thread. Returning false lets Handler.handleMessage run as well, and
     * for a plain Handler that does nothing.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    mWave2.startAnimation(mAnimationSet2);
                    break;
                case MSG_WAVE3_ANIMATION:
                    mWave3.startAnimation(mAnimationSet3);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // In debug builds a device without NFC or with NFC off is allowed. onResume, onPause and
        // onNewIntent check the same flag, so the null adapter is never used.
        if (!MyApp.isDebug()) {
            if (nfcAdapter == null) {
                AbToastUtil.showToast(mContext, "该设备不支持NFC");
                finish();
                return;
            }
            if (!nfcAdapter.isEnabled()) {
                AbToastUtil.showToast(mContext, "NFC功能没打开，请打开");
                finish();
                return;
            }
        }
        setAbContentView(R.layout.read_tag);
        taskdao = new CommonDao<>(DBHelper.getDBHelper(mContext), YSJLTask.class);
        // This plain dialog is never shown, so the first isShowing checks in dealResult see false
        // and create the real error dialog.
        mDialog = new SweetAlertDialog(mContext);
        // An empty payload fails the parse in dealResult. In a debug build the failure is ignored
        // and the flow goes on with empty values.
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealResult("");
            }
        });
        k1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealResult("RESID:xxxxxx,EQULOGCODE:xxxxxx,TAG:1");
            }
        });

        k2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dealResult("RESID:xxxxxx,EQULOGCODE:xxxxxx,TAG:2");
            }
        });
        k3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dealResult("RESID:xxxxxx,EQULOGCODE:xxxxxx,TAG:3");
            }
        });
        // For these two clients k1 and k2 are rebound so that their payloads carry SH:01 or SH:02
        // in the second field, which dealResult reads as the tag number. k3 keeps the other
        // payload.
        if (MyApp.getClient().equals("XinJiang") || MyApp.getClient().equals("TaiZhou")) {
            k1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dealResult("RESID:xxxxxx,SH:01,TAG:2fbbbfb40a547ec0e8fe5ba8b98409f8");
                }
            });

            k2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dealResult("RESID:xxxxxx,SH:02,TAG:2fbbbfb40a547ec0e8fe5ba8b98409f8");
                }
            });
        }

        if (!MyApp.isDebug()) {
            test.setVisibility(View.GONE);
        } else {
            if (MyApp.getClient().equals("ChiFeng")) {
                getIntent().getExtras().getString("TYPE");
                test.setVisibility(View.GONE);
                k1.setVisibility(View.VISIBLE);
                k2.setVisibility(View.VISIBLE);
                k3.setVisibility(View.VISIBLE);

            } else if (MyApp.getClient().equals("XinJiang") || MyApp.getClient().equals("TaiZhou")) {
                getIntent().getExtras().getString("TYPE");
                test.setVisibility(View.GONE);
                k1.setVisibility(View.VISIBLE);
                k2.setVisibility(View.VISIBLE);
            }

        }

        if (!MyApp.isDebug()) {
            // FLAG_ACTIVITY_SINGLE_TOP makes each new tag reach this running instance through
            // onNewIntent instead of opening another copy.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter tech_discovered_filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            tech_discovered_filter.addCategory("*/*");
            mFilters = new IntentFilter[]{tech_discovered_filter,};
            mTechLists = new String[][]{{MifareClassic.class.getName()}, {NfcA.class.getName()}};
        }

        // Each ring gets its own AnimationSet so the three can run with different start times.
        mAnimationSet1 = initAnimationSet();
        mAnimationSet2 = initAnimationSet();
        mAnimationSet3 = initAnimationSet();
        showWaveAnimation();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!MyApp.isDebug()) {
            // Foreground dispatch gives this screen priority for matching tags while it is in
            // front. onPause turns it off again.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
            if (isFirst) {
                // A tag that opened the activity arrives in the launching intent, not through
                // onNewIntent. isFirst is cleared whatever that intent's action was.
                if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
                    dealResult(processIntent(getIntent()));
                }
                isFirst = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!MyApp.isDebug()) {
            // Android requires foreground dispatch to be disabled before the activity leaves the
            // foreground, paired with the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!MyApp.isDebug()) {
            byte[] bytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            // nfcid16 is set before dealResult runs, because the RESID checks there compare
            // against it.
            nfcid16 = bytes2HexString(bytes);
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
                dealResult(processIntent(intent));
            }
        }
    }

    /**
     * bytes转换为16进制
     */
    public String bytes2HexString(byte[] b) {  //byte转16进制
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255. Without it, the byte -1 would
            // print as ffffffff.
            String hex = Integer.toHexString(b[i] & 0xFF);
            // Pads each byte to exactly two characters, so the bytes 0x0A and 0xFF become 0AFF.
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Returns the payload of the first record of the first NDEF message in the intent, or null
     */
    private String processIntent(Intent intent) {
        String str = "";
        final Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String[] techList = tagFromIntent.getTechList();
        int length = techList.length;
        str = "类型：" + "\n";
        for (int i = 0; i < length; i++) {
            str += techList[i] + "\n";
        }

        // Reads only the first message and its first record. The payload bytes are decoded with
        // the platform default charset and no prefix is stripped.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            NdefRecord[] records = ((NdefMessage) rawMsgs[0]).getRecords();
            return new String(records[0].getPayload());
        }
        // A missing NDEF message gives null. dealResult then fails on split and, in release
        // builds, shows the payload as the text null.
        return null;

    }

    /**
     * Runs the whole check-and-sign sequence for one payload. Each failed check shows a dialog or
     * toast and returns, so the order of the checks decides which message the user sees first. The
     * task's SIGNSTATE picks the outcome: empty or "2" leads to sign-in, "1" to sign-out, and any
     * other value finishes the screen.
     */
    private void dealResult(String result) {
        // No parsing or database work happens without a network connection.
        if (!AbAppUtil.isNetworkAvailable(mContext)) {
            final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
            mMaterialDialog
                    .content("请先开启网络")//
                    .btnNum(1)
                    .btnText("我知道了")
                    .showAnim(new BounceTopEnter())//
                    .dismissAnim(new SlideBottomExit())
                    .show();

            mMaterialDialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            mMaterialDialog.cancel();
                        }
                    }
            );
            return;
        }
        String nowTime = AbSharedUtil.getString(getApplicationContext(), "NOW_TIME");
        // Applies only to GuiZhou and only when NOW_TIME was saved. 1000 * 60 * 5 is 300000 ms, so
        // a device clock more than five minutes away from the stored millisecond value, in either
        // direction, blocks the scan.
        if (nowTime != null && MyApp.getClient().equals("GuiZhou") && Math.abs(Long.parseLong(nowTime) - new Date().getTime()) > 1000 * 60 * 5) {
            final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
            mMaterialDialog
                    .content("检测到时间存在偏差，请调整时间并重新登录")//
                    .btnNum(1)
                    .btnText("我知道了")
                    .showAnim(new BounceTopEnter())//
                    .dismissAnim(new SlideBottomExit())
                    .show();

            mMaterialDialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            mMaterialDialog.cancel();
                        }
                    }
            );
            return;
        }

        String sbzcdm = "";
        String TAG = "";
        String OIDNO = "";
        try {
            // Values are read by position from the comma-separated fields, each taken after its
            // colon. For RESID:xxxxxx,EQULOGCODE:xxxxxx,TAG:1, sbzcdm becomes xxxxxx and, for
            // ChiFeng, TAG becomes 1.
            String[] fields = result.split(",");
            sbzcdm = fields[1].split(":")[1];
            // Characters other than letters and digits are removed from each value, so a value
            // such as 1; or 1 with a trailing newline reduces to 1.
            Pattern pa = Pattern.compile("[^0-9a-zA-Z]");
            Matcher ma = pa.matcher(sbzcdm);
            sbzcdm = ma.replaceAll("").trim();
            if (MyApp.getClient().equals("ChiFeng")) {
                TAG = fields[2].split(":")[1];
                ma = pa.matcher(TAG);
                TAG = ma.replaceAll("").trim();
            } else if (MyApp.getClient().equals("XinJiang") || MyApp.getClient().equals("TaiZhou")) {
                // For these clients OIDNO comes from the first field and TAG from the second
                // field, the same one sbzcdm used. RESID:xxxxxx,SH:01,TAG:... gives OIDNO xxxxxx
                // and TAG 01.
                OIDNO = fields[0].split(":")[1];
                ma = pa.matcher(OIDNO);
                OIDNO = ma.replaceAll("").trim();
                TAG = fields[1].split(":")[1];
                ma = pa.matcher(TAG);
                TAG = ma.replaceAll("").trim();
            }
        } catch (Exception e) {
            // Any parse error lands here, including a missing field or a null payload. Release
            // builds report the raw payload and stop, while debug builds carry on with whatever
            // values were set before the error.
            e.printStackTrace();
            if (!MyApp.isDebug()) {
                if (!mDialog.isShowing()) {
                    mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                    mDialog.setContentText("无法识别NFC标签内容,包含内容：" + result);
                    mDialog.show();
                }
                return;
            }

        }


        // These values come from the intent that started the screen, not from the tag. SEISN
        // selects the task row.
        String SBZCDM = getIntent().getStringExtra("SBZCDM");
        String SEISN = getIntent().getStringExtra("SEISN");
        if (!MyApp.isDebug()) {
            if (!MyApp.getClient().equals("XinJiang") && !MyApp.getClient().equals("TaiZhou")) {
                // A null SBZCDM extra skips the comparison. Otherwise the second-field value from
                // the tag must match it.
                if (SBZCDM != null && !SBZCDM.equals(sbzcdm)) {
                    mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                    mDialog.setTitleText("非当前任务电梯");
                    mDialog.setContentText("当前任务设备注册代码：\n" + SBZCDM + "\nNFC卡注册代码:\n" + sbzcdm);
                    mDialog.show();
                    return;
                }
            } else {
                // These clients compare the first-field value from the tag against the OIDNO extra
                // instead, and a null extra again skips the check.
                String taskOIDNO = getIntent().getStringExtra("OIDNO");
                if (taskOIDNO != null && !taskOIDNO.equals(OIDNO)) {
                    mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                    mDialog.setTitleText("非当前任务电梯");
                    mDialog.setContentText("当前任务电梯编号：\n" + taskOIDNO + "\nNFC卡电梯编号:\n" + OIDNO);
                    mDialog.show();
                    return;
                }
            }
        }

        taskdao.startReadableDatabase();
        // Only the first row matching SEISN is used.
        List<YSJLTask> tasks = taskdao.queryList("SEISN=?", new String[]{SEISN});
        taskdao.closeDatabase();


        if (tasks != null && tasks.size() > 0) {
            final YSJLTask ysjlTask = tasks.get(0);
            if (ysjlTask.getRESID() != null && !ysjlTask.getRESID().equals("")) {
                // In GuiZhou release builds, a task that already has a RESID accepts only a tag
                // whose hex id matches it exactly, case included.
                if (MyApp.getClient().equals("GuiZhou") && !MyApp.isDebug()) {
                    if (!ysjlTask.getRESID().equals(nfcid16)) {
                        String message = MyApp.getClient().equals("GuiZhou") ? "请联系制牌厂家修改NFC信息" : "请联系管理员进行确认";
                        mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                        mDialog.setTitleText("NFC序列号不一致");
                        mDialog.setContentText("当前标签NFC序列号:" + nfcid16 + "\n设备库中NFC序列号:\n" + ysjlTask.getRESID() + "\n" + message);
                        mDialog.show();
                        return;
                    }
                }


            } else {
                // A task with no RESID stores the current nfcid16 as its RESID and clears
                // TOTALTIME, so later checks compare against this tag.
                taskdao.startReadableDatabase();
                ysjlTask.setRESID(nfcid16);
                ysjlTask.setTOTALTIME(null);
                taskdao.update(ysjlTask);
                taskdao.closeDatabase();

            }
            //判断手机时间与服务器是否一致
            Date now = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String currentDate = formatter.format(now);
            // Compares today's device date, formatted as yyyy-MM-dd, with the saved LAST_DATE. A
            // missing saved value also fails, because equals(null) is false.
            if (!currentDate.equals(AbSharedUtil.getString(mContext, "LAST_DATE"))) {
                final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                mMaterialDialog
                        .content("检测到手机日期与服务端不一致,请确认后重新登录app")//
                        .btnNum(1)
                        .btnText("我知道了")
                        .showAnim(new BounceTopEnter())//
                        .dismissAnim(new SlideBottomExit())
                        .show();

                mMaterialDialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                mMaterialDialog.cancel();
                            }
                        }
                );
                return;
            }

            // SIGNSTATE "1" goes to sign-out. Any other non-empty value except "2" just finishes
            // with RESULT_OK, and empty or "2" goes to the sign-in branch below.
            if (ysjlTask.getSIGNSTATE() != null && !ysjlTask.getSIGNSTATE().equals("") && !ysjlTask.getSIGNSTATE().equals("2")) {
                if (ysjlTask.getSIGNSTATE().equals("1")) {
                    // A sign-out that is in progress or showing its result turns further taps into
                    // no-ops.
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    // Sign-out runs only when the launching intent's TYPE is QT. Any other TYPE
                    // leaves without action.
                    String TYPE = getIntent().getExtras().getString("TYPE");
                    if (TYPE.equals("QT")) {

                        if (MyApp.getClient().equals("ChiFeng")) {
                            // ChiFeng sign-out needs tags 2 and then 1, after sign-in stored 3 in
                            // the comma-joined TAG string. Example: TAG ,3 then scan 2 gives ,3,2
                            // and returns; scan 1 gives ,3,2,1 and sign-out proceeds. If all three
                            // are already present, the toast shows and sign-out proceeds. indexOf
                            // finds the digit anywhere in the string.
                            if (ysjlTask.getTAG().indexOf("1") != -1 && ysjlTask.getTAG().indexOf("2") != -1 && ysjlTask.getTAG().indexOf("3") != -1) {
                                AbToastUtil.showToast(mContext, "全部标签已扫描完成");
                            } else {
                                // A tag number that is already present is refused.
                                if (ysjlTask.getTAG().indexOf(TAG) != -1) {
                                    final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                                    mMaterialDialog
                                            .content(TAG + "号标签已扫描过，请勿重复扫描")//
                                            .btnNum(1)
                                            .btnText("我知道了")
                                            .showAnim(new BounceTopEnter())//
                                            .dismissAnim(new SlideBottomExit())
                                            .show();

                                    mMaterialDialog.setOnBtnClickL(
                                            new OnBtnClickL() {
                                                @Override
                                                public void onBtnClick() {
                                                    mMaterialDialog.cancel();
                                                }
                                            }
                                    );
                                    return;
                                } else if (TAG.equals("1") && ysjlTask.getTAG().indexOf("2") == -1) {
                                    final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                                    mMaterialDialog
                                            .content("请扫描2号标签")//
                                            .btnNum(1)
                                            .btnText("我知道了")
                                            .showAnim(new BounceTopEnter())//
                                            .dismissAnim(new SlideBottomExit())
                                            .show();

                                    mMaterialDialog.setOnBtnClickL(
                                            new OnBtnClickL() {
                                                @Override
                                                public void onBtnClick() {
                                                    mMaterialDialog.cancel();
                                                }
                                            }
                                    );
                                    return;
                                }
                                // The new number is appended with a leading comma and saved before
                                // the completion check, so a later tap sees it as already scanned.
                                ysjlTask.setTAG(ysjlTask.getTAG() + "," + TAG);
                                taskdao.startWritableDatabase(false);
                                taskdao.update(ysjlTask);
                                taskdao.closeDatabase();
                                if (ysjlTask.getTAG().indexOf("1") != -1 && ysjlTask.getTAG().indexOf("2") != -1 && ysjlTask.getTAG().indexOf("3") != -1) {
                                    AbToastUtil.showToast(mContext, "全部标签已扫描完成");
                                } else {
                                    // After tag 1 the flow goes on to sign-out. Any other partial
                                    // tag returns after its toast.
                                    if (TAG.equals("1")) {
                                        AbToastUtil.showToast(mContext, "1号标签扫描完成");
                                    } else {
                                        AbToastUtil.showToast(mContext, "扫描完成，请继续扫描下一个标签");
                                        return;
                                    }
                                }
                            }
                        }

                        if (MyApp.getClient().equals("XinJiang") || MyApp.getClient().equals("TaiZhou")) {
                            String SBLB = ysjlTask.getSBLB();
                            // For these clients, unless SBLB starts with 33, sign-out needs the
                            // tag number recorded at sign-in. A task whose SBLB starts with 33
                            // skips this tag tracking at both sign-in and sign-out.
                            if (!SBLB.startsWith("33")) {
                                if (ysjlTask.getTAG().indexOf(TAG) == -1) {
                                    AbToastUtil.showToast(mContext, TAG + "号标签未签到");
                                    return;
                                }
                            }
                        }

                        final SignManager signManager = new SignManager(mContext);
                        // The progress dialog created in onStart becomes the success dialog in
                        // onResult, so both callbacks rely on the same dialog field.
                        signManager.setmOnSignOutResultListener(new SignManager.OnSignOutResultListener() {
                            @Override
                            public void onStart() {
                                dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                                dialog.setTitleText("正在签退...");
                                dialog.setCancelable(false);
                                dialog.show();
                            }

                            @Override
                            public void onResult() {
                                clearWaveAnimation();
                                dialog.setTitleText("签退完成~");
                                dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                taskdao.startReadableDatabase();
                                // The row is read again because TOTALTIME is taken from the
                                // database, not from the ysjlTask copy.
                                YSJLTask task = taskdao.queryOne(ysjlTask.getSEISN());
                                taskdao.closeDatabase();
                                int totalTime = Integer.parseInt(task.getTOTALTIME());
                                // TOTALTIME is in whole seconds. 3725 gives hour 1, minute 2,
                                // second 5 and the text 1小时2分钟. Seconds appear only when there are
                                // no hours or minutes, so 45 gives 45秒 and 0 gives an empty
                                // string.
                                int hour = totalTime / 3600;
                                int minute = (totalTime % 3600) / 60;
                                int second = totalTime % 60;
                                String timeStr = "";
                                if (hour > 0) {
                                    timeStr += hour + "小时";
                                }
                                if (minute > 0) {
                                    timeStr += minute + "分钟";
                                }
                                if (timeStr.equals("") && second > 0) {
                                    timeStr += second + "秒";
                                }
                                dialog.setContentText("本次维保工作耗时:" + timeStr);
                                dialog.setConfirmText("确定");
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        dialog.dismiss();
                                        // Only confirming the result dialog finishes the screen
                                        // with RESULT_OK.
                                        setResult(RESULT_OK);
                                        finish();

                                    }
                                });
                            }
                        });
                        // dealResult ends after this call, and the rest happens in the listener.
                        signManager.beforeSignOut(ysjlTask.getSEISN(), null);

                    }
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }

                    // For a SIGNSTATE other than empty, "1" or "2" there is nothing to sign, so
                    // the screen closes with RESULT_OK unless a dialog is still up.
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                taskdao.startReadableDatabase();
                // Blocks a new sign-in while any task of the same userAccount has SIGNSTATE 1. The
                // current task can't be that row, because its SIGNSTATE is empty or "2" here.
                // String.valueOf turns a missing account into the text null.
                List<YSJLTask> signinlist = taskdao.queryList("PERSONUNICODE=? and SIGNSTATE='1'", new String[]{String.valueOf(AbSharedUtil.getString(mContext, "userAccount"))});
                taskdao.closeDatabase();
                if (signinlist.size() > 0) {
                    final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                    mMaterialDialog
                            .content("电梯编号【" + signinlist.get(0).getOIDNO() + "】已经签到，无法再签到其它任务")//
                            .btnNum(1)
                            .btnText("我知道了")
                            .showAnim(new BounceTopEnter())//
                            .dismissAnim(new SlideBottomExit())
                            .show();

                    mMaterialDialog.setOnBtnClickL(
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    mMaterialDialog.cancel();
                                }
                            }
                    );
                    return;
                }
                if (ysjlTask.getSIGNSTATE() == null || ysjlTask.getSIGNSTATE().equals("")) {
                    if (MyApp.getClient().equals("ChiFeng")) {
                        // ChiFeng sign-in must start with tag 3. Accepting it resets TAG to ,3,
                        // which drops any numbers kept from before.
                        if (!TAG.equals("3")) {
                            final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                            mMaterialDialog
                                    .content("请先扫描3号标签")//
                                    .btnNum(1)
                                    .btnText("我知道了")
                                    .showAnim(new BounceTopEnter())//
                                    .dismissAnim(new SlideBottomExit())
                                    .show();

                            mMaterialDialog.setOnBtnClickL(
                                    new OnBtnClickL() {
                                        @Override
                                        public void onBtnClick() {
                                            mMaterialDialog.cancel();
                                        }
                                    }
                            );
                            return;
                        } else {
                            AbToastUtil.showToast(mContext, "3号标签扫描完成");
                            ysjlTask.setTAG(",3");
                            taskdao.startWritableDatabase(false);
                            taskdao.update(ysjlTask);
                            taskdao.closeDatabase();
                        }

                    }

                    if (MyApp.getClient().equals("XinJiang") || MyApp.getClient().equals("TaiZhou")) {
                        String SBLB = ysjlTask.getSBLB();
                        if (!SBLB.startsWith("33")) {
                            // Each tag number may sign in only once. The number is appended to
                            // TAG, which sign-out later checks for.
                            if (ysjlTask.getTAG().indexOf(TAG) != -1) {
                                final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                                mMaterialDialog
                                        .content(TAG + "号标签已签到扫描过，请勿重复扫描")//
                                        .btnNum(1)
                                        .btnText("我知道了")
                                        .showAnim(new BounceTopEnter())//
                                        .dismissAnim(new SlideBottomExit())
                                        .show();

                                mMaterialDialog.setOnBtnClickL(
                                        new OnBtnClickL() {
                                            @Override
                                            public void onBtnClick() {
                                                mMaterialDialog.cancel();
                                            }
                                        }
                                );
                                return;
                            }
                            ysjlTask.setTAG(ysjlTask.getTAG() + "," + TAG);
                            taskdao.startWritableDatabase(false);
                            taskdao.update(ysjlTask);
                            taskdao.closeDatabase();
                        }
                    }


                    final SignManager signManager = new SignManager(this);
                    // The row is marked SIGNSTATE 1 and TOTALTIME is cleared only in onResult, and
                    // TimerWindowService is started after that write.
                    signManager.setmOnSignInResultListener(new SignManager.OnSignInResultListener() {
                        @Override
                        public void onStart() {
                            dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                            dialog.setTitleText("正在签到...");
                            dialog.show();
                        }

                        @Override
                        public void onResult() {
                            // A task without LONGITUDE first takes a location fix. The progress
                            // dialog is dismissed while locating and shown again from the location
                            // callback with the outcome.
                            if (ysjlTask.getLONGITUDE() == null || ysjlTask.getLONGITUDE().equals("")) {
                                dialog.dismiss();
                                LocationUtil locationUtil = new LocationUtil(ReadTag.this, new LocationUtil.ResultListener() {
                                    @Override
                                    public void onResult(BDLocation mBDLocation) {
                                        clearWaveAnimation();
                                        taskdao.startWritableDatabase(false);
                                        // The row is read again by SEISN and changed from the
                                        // stored copy, not from ysjlTask.
                                        YSJLTask task = taskdao.queryOne(ysjlTask.getSEISN());
                                        task.setSIGNSTATE("1");
                                        // A null location still signs the task in, just without
                                        // coordinates, and the dialog then explains the skipped
                                        // step.
                                        if (mBDLocation != null) {
                                            task.setLONGITUDE(String.valueOf(mBDLocation.getLongitude()));
                                            task.setLATITUDE(String.valueOf(mBDLocation.getLatitude()));
                                        }
                                        task.setTOTALTIME(null);
                                        taskdao.update(task);
                                        taskdao.closeDatabase();
                                        startService(new Intent(mContext, TimerWindowService.class));
                                        if (mBDLocation != null) {
                                            dialog.setTitleText("定位完成");
                                            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                        } else {
                                            dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            dialog.setTitleText("定位失败");
                                            dialog.setContentText("由于信号不佳,本次签到将跳过定位环节");
                                        }
                                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                dialog.dismiss();
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });
                                        dialog.show();

                                    }
                                });
                                // Nothing is written until the location callback fires.
                                locationUtil.start();


                            } else {
                                // A task that already has coordinates is signed in at once, with
                                // no location request.
                                clearWaveAnimation();
                                taskdao.startWritableDatabase(false);
                                YSJLTask task = taskdao.queryOne(ysjlTask.getSEISN());
                                task.setSIGNSTATE("1");
                                task.setTOTALTIME(null);
                                taskdao.update(task);
                                taskdao.closeDatabase();
                                startService(new Intent(mContext, TimerWindowService.class));
                                dialog.setTitleText("签到完成~");
                                dialog.setContentText("开始本次维保工作");
                                dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        dialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();

                                    }
                                });
                            }

                        }

                    });
                    signManager.beforeSignIn(ysjlTask.getSEISN());
                } else {
                    // SIGNSTATE "2": sign in again without tag checks
                    final SignManager signManager = new SignManager(this);
                    // Unlike the branch above, this path has no location step, and its progress
                    // dialog can't be cancelled.
                    signManager.setmOnSignInResultListener(new SignManager.OnSignInResultListener() {
                        @Override
                        public void onStart() {
                            dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                            dialog.setTitleText("正在签到...");
                            dialog.setCancelable(false);
                            dialog.show();
                        }

                        @Override
                        public void onResult() {
                            taskdao.startWritableDatabase(false);
                            YSJLTask task = taskdao.queryOne(ysjlTask.getSEISN());
                            task.setSIGNSTATE("1");
                            task.setTOTALTIME(null);
                            taskdao.update(task);
                            taskdao.closeDatabase();
                            startService(new Intent(mContext, TimerWindowService.class));
                            dialog.setTitleText("签到完成~");
                            dialog.setContentText("开始本次维保工作");
                            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    dialog.dismiss();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    });
                    signManager.beforeSignIn(ysjlTask.getSEISN());
                }

            }

        } else {
            // Shown when no task row matches SEISN. The isShowing check keeps repeated taps from
            // opening more dialogs.
            if (!mDialog.isShowing()) {
                mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                mDialog.setContentText("没有找到对应的任务");
                mDialog.show();
            }
        }


    }


    /**
     * Builds one ring cycle: the view scales from 1 to 5.3 times around its centre while fading
     * from alpha 1 to 0.1 over 3600 ms, repeating forever. The true argument makes both animations
     * share the set's interpolator.
     */
    private AnimationSet initAnimationSet() {
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 5.3f,
                1.0f, 5.3f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(3600);
        scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.1f);
        alphaAnimation.setDuration(3600);
        alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    /**
     * Starts ring 1 now and posts rings 2 and 3 at OFFSET and 2 * OFFSET, which is 1200 and 2400
     * ms, so the rings pulse in turn.
     */
    private void showWaveAnimation() {
        mWave1.setVisibility(View.VISIBLE);
        mWave2.setVisibility(View.VISIBLE);
        mWave3.setVisibility(View.VISIBLE);

        mWave1.startAnimation(mAnimationSet1);

        mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, OFFSET);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE3_ANIMATION, 2 * OFFSET);
    }

    /**
     * Called once a sign-in or sign-out succeeds. It stops and hides the rings so only the result
     * dialog remains.
     */
    private void clearWaveAnimation() {
        mWave1.clearAnimation();
        mWave2.clearAnimation();
        mWave3.clearAnimation();

        mWave1.setVisibility(View.GONE);
        mWave2.setVisibility(View.GONE);
        mWave3.setVisibility(View.GONE);
    }
}
