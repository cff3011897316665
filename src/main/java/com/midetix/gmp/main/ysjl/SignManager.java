/*
 * Records the start and end of work on a stored task, each identified by a serial number (ywlsh).
 * beforeSignIn and beforeSignOut first read the task's SIGNSTATE and stop early if it is already
 * "1" or "4". They then stamp the local time and, outside debug mode and with a network, post to
 * the server's GMPTaskAction endpoint to get a server time. Every path that gets past the state
 * check reaches beginSignIn or beginSignOut, which write the task and, for some clients, a
 * per-session SignRecord row. The ywlsh and reason fields carry state from the before* call to the
 * begin* call, and each begin* call ends by notifying its listener.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.content.Intent;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbAppUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.SignRecord;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.service.TimerWindowService;
import com.midetix.gmp.util.CommUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SignManager {
    private Context mContext;
    private AbHttpUtil mHttpUtil;
    private OnSignInResultListener mOnSignInResultListener;
    private OnSignOutResultListener mOnSignOutResultListener;
    /**
     * Serial number of the task being signed. The before* methods or setYwlsh set it, and
     * beginSignIn and beginSignOut read it to load the task, so it must be set before either
     * begin* method is called directly.
     */
    private String ywlsh;
    /**
     * dao reads and writes tasks by serial number; sdao holds the SignRecord rows, one per
     * session, used only on the XinJiang and TaiZhou paths for tasks whose SBLB does not start
     * with "33".
     */
    private CommonDao<YSJLTask> dao;
    private CommonDao<SignRecord> sdao;
    /**
     * Note passed to beforeSignOut; non-null marks an abnormal exit, and beginSignOut then stores
     * SIGNSTATE "2". Only the next beforeSignOut call replaces it.
     */
    private String reason;
    /**
     * onStart fires once the task is known not to be signed in yet; onResult fires after
     * beginSignIn has saved the task.
     */
    public interface OnSignInResultListener {
        void onStart();
        void onResult();
    }
    /**
     * onStart fires after the state check passes; onResult fires after beginSignOut has saved the
     * task and stopped the timer window service.
     */
    public interface OnSignOutResultListener {
        void onStart();
        void onResult();
    }

    public SignManager(Context context) {
        mContext=context;
        dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(context),YSJLTask.class);
        sdao = new CommonDao<SignRecord>(DBHelper.getDBHelper(context),SignRecord.class);
    }

    public void setmOnSignInResultListener(OnSignInResultListener onSignInResultListener) {
        this.mOnSignInResultListener=onSignInResultListener;
    }
    public void setmOnSignOutResultListener(OnSignOutResultListener onSignOutResultListener) {
        this.mOnSignOutResultListener=onSignOutResultListener;
    }
    /**
     * The seisn is kept in ywlsh because the asynchronous reply reaches beginSignIn without it.
     */
    public void beforeSignIn(String seisn) {
        //判断本地数据库中签到状态，若为 1 不做任何操作
        this.ywlsh=seisn;
        dao.startReadableDatabase();
        final YSJLTask task=dao.queryOne(seisn);
        dao.closeDatabase();

        String signstate=CommUtil.clearNull(task.getSIGNSTATE());
        if(signstate.equals("1")){
            // No listener callback fires on this path, so a caller waiting for onResult gets none.
            return;
        }
        if(mOnSignInResultListener!=null) {
            mOnSignInResultListener.onStart();
        }
        // Local time is taken before any request, so LSIGNTIME is the moment of the call, not of
        // the server reply; beforeSignOut parses it back with the same pattern.
        final String lsigntime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        if (AbAppUtil.isNetworkAvailable(mContext)) {
            // In debug builds the server is skipped and only local time is stored.
            if(MyApp.isDebug()){
                beginSignIn("",lsigntime);
            }else{
                mHttpUtil = AbHttpUtil.getInstance(mContext);
                String url = "/GMPTaskAction.do?";
                // The server base comes from the shared preference serverMis, with the action path
                // appended.
                String serverUrl = AbSharedUtil.getString(mContext, "serverMis")+url;
                AbRequestParams params = new AbRequestParams();
                params.put("method", "SignIn");
                params.put("seisn",seisn);
                params.put("lsigntime",lsigntime);
                mHttpUtil.post(serverUrl, params,new AbStringHttpResponseListener() {
                    @Override
                    public void onSuccess(int statusCode,String content) {
                        JSONObject object;
                        try {
                            object=JSON.parseObject(content);
                        } catch (Exception e) {
                            object=null;
                        }
                        // A reply that is not JSON, or lacks isSuccess, counts as no server time.
                        if(object!=null && object.getBooleanValue("isSuccess")) {
                            beginSignIn(object.getString("bsigntime"),lsigntime);
                        } else {
                            beginSignIn("",lsigntime);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,String content, Throwable error) {
                        // A failed request still signs in with local time only, so sign-in does
                        // not wait on the server succeeding.
                        beginSignIn("", lsigntime);
                    }
                });
            }
        } else {
            // Without a network the user is told, and sign-in continues with an empty server time.
            AbToastUtil.showToast(mContext,"当前设备没有连接到网络");
            beginSignIn("",lsigntime);
        }
    }

    /**
     * A non-null note is an abnormal exit: it skips the server and ends with SIGNSTATE "2" instead
     * of "4".
     */
    public void beforeSignOut(String seisn, String note) {
        this.reason=note;
        this.ywlsh=seisn;
        dao.startReadableDatabase();
        YSJLTask task=dao.queryOne(seisn);
        dao.closeDatabase();

        String signstate=CommUtil.clearNull(task.getSIGNSTATE());
        // "4" is the completed state that beginSignOut sets; a task already there is left alone
        // and no callback fires.
        if(signstate.equals("4")){
            return;
        }
        if(mOnSignOutResultListener!=null) {
            mOnSignOutResultListener.onStart();
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        final String lsignouttime = format.format(new Date());
        int t=0;
        try {
            // Elapsed seconds since the stored local sign-in time. For example, 90500 ms after
            // sign-in is stored as "90". If LSIGNTIME is missing or cannot be parsed, the value
            // stays 0.
            long d=System.currentTimeMillis()-format.parse(CommUtil.clearNull(task.getLSIGNTIME())).getTime();
            t=(int) (d/1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final String totaltime=String.valueOf(t);
        if(note!=null){
            //为异常退出时,记录异常为退出标志
            beginSignOut("",lsignouttime,totaltime);
            return;
        }
        if (AbAppUtil.isNetworkAvailable(mContext)) {
            if(MyApp.isDebug()){
                beginSignOut("",lsignouttime,totaltime);
            }else{
                mHttpUtil = AbHttpUtil.getInstance(mContext);
                String url = "/GMPTaskAction.do?";
                String serverUrl = AbSharedUtil.getString(mContext, "serverMis")+url;
                AbRequestParams params = new AbRequestParams();
                params.put("method", "SignOut");
                // Both stored sign-in times, the local sign-out time, the elapsed seconds and the
                // task's location and ids go to the server in one post.
                params.put("bsigntime", CommUtil.clearNull(task.getBSIGNTIME()));
                params.put("lsigntime", CommUtil.clearNull(task.getLSIGNTIME()));
                params.put("lsignouttime", lsignouttime);
                params.put("totaltime", totaltime);
                params.put("longitude", CommUtil.clearNull(task.getLONGITUDE()));
                params.put("latitude", CommUtil.clearNull(task.getLATITUDE()));
                params.put("resid", CommUtil.clearNull(task.getRESID()));
                params.put("seisn", seisn);
                params.put("sbid", CommUtil.clearNull(task.getEQUDATASYSID()));
                mHttpUtil.post(serverUrl, params,new AbStringHttpResponseListener() {
                    @Override
                    public void onSuccess(int statusCode,String content) {
                        try {
                            JSONObject object=JSON.parseObject(content);
                            // getBoolean returns an object, so a reply without isSuccess throws
                            // when unboxed and lands in the catch below, which is treated like a
                            // refusal: no server time.
                            if(object.getBoolean("isSuccess")) {
                                beginSignOut(object.getString("bsignouttime"),lsignouttime,totaltime);
                            } else {
                                beginSignOut("",lsignouttime,totaltime);
                            }
                        }
                        catch (Exception e)
                        {
                            beginSignOut("",lsignouttime,totaltime);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,String content, Throwable error) {
                        beginSignOut("",lsignouttime,totaltime);
                    }
                });
            }
        } else {
            AbToastUtil.showToast(mContext,"当前设备没有连接到网络");
            beginSignOut("",lsignouttime,totaltime);
        }
    }

    /**
     * An empty bsigntime means no server time was obtained, and BSIGNTIME then stays as stored.
     * The first-sign-in fields (editor account and name, edit date, LSIGNTIME, TOTALTIME "0") are
     * written only while SIGNSTATE is null or blank.
     */
    public void beginSignIn(String bsigntime,String lsigntime) {
        dao.startReadableDatabase();
        YSJLTask task=dao.queryOne(ywlsh);
        String signState=task.getSIGNSTATE();
        //区分新疆、台州
        if (MyApp.getClient().equals("XinJiang") ||MyApp.getClient().equals("TaiZhou")) {
            // On these two clients a task whose SBLB does not start with "33" gets a new
            // SignRecord at each sign-in; other tasks follow the single sign-in path.
            if(!task.getSBLB().startsWith("33")) {
                sdao.startReadableDatabase();
                // Number of earlier sessions for this task; 0 means this is the first sign-in.
                int recordCount = sdao.queryCount("SEISN=?", new String[]{task.getSEISN()});
                // With earlier sessions the task row keeps its first sign-in times, so only the
                // new record is written.
                if (recordCount!=0) {
                } else {
                    if(signState==null ||signState.trim().equals("")) {
                        task.setRPTEDITUNICODE(AbSharedUtil.getString(mContext, "userAccount"));
                        task.setRPTEDITNAME(AbSharedUtil.getString(mContext, "userName"));
                        task.setRPTEDITDATE(lsigntime);
                        if(!bsigntime.equals("")) {
                            task.setBSIGNTIME(bsigntime);
                        }
                        task.setLSIGNTIME(lsigntime);
                        task.setTOTALTIME("0");
                    }
                }
                SignRecord record = new SignRecord();
                // Record ids are the serial number plus a 1-based session number; for example,
                // SEISN "A100" with 2 earlier records gives "A1003" and NOTE "3". beginSignOut
                // relies on this to find the latest record as SEISN plus the count.
                record.setID(task.getSEISN() + (recordCount+1));
                record.setSEISN(task.getSEISN());
                if(!bsigntime.equals("")) {
                    record.setBSTARTTIME(bsigntime);
                }
                record.setLSTARTTIME(lsigntime);
                record.setNOTE(""+(recordCount+1));
                sdao.update(record);
                sdao.closeDatabase();
                AbToastUtil.showToast(mContext, JSON.toJSON(record).toString());
            } else {
                if(signState==null ||signState.trim().equals("")) {
                    task.setRPTEDITUNICODE(AbSharedUtil.getString(mContext, "userAccount"));
                    task.setRPTEDITNAME(AbSharedUtil.getString(mContext, "userName"));
                    task.setRPTEDITDATE(lsigntime);
                    if(!bsigntime.equals(""))
                        task.setBSIGNTIME(bsigntime);
                    task.setLSIGNTIME(lsigntime);
                    task.setTOTALTIME("0");
                }
            }
        } else {
            if(signState==null ||signState.trim().equals("")) {
                task.setRPTEDITUNICODE(AbSharedUtil.getString(mContext, "userAccount"));
                task.setRPTEDITNAME(AbSharedUtil.getString(mContext, "userName"));
                task.setRPTEDITDATE(lsigntime);
                if(!bsigntime.equals(""))
                    task.setBSIGNTIME(bsigntime);
                task.setLSIGNTIME(lsigntime);
                task.setTOTALTIME("0");
            }
        }
        dao.update(task);
        dao.closeDatabase();
        if(mOnSignInResultListener!=null) {
            mOnSignInResultListener.onResult();
        }
    }

    /**
     * An empty bsignouttime means no server time, in which case BSIGNOUTTIME and REMOTESIGNSTATE
     * are not set.
     */
    public void beginSignOut(String bsignouttime,String lsignouttime,String totaltime) {
        dao.startReadableDatabase();
        YSJLTask task=dao.queryOne(ywlsh);
        if(reason!=null){
            //为异常退出时,记录异常为退出标志
            task.setSIGNSTATE("2");
        } else {
            if (MyApp.getClient().equals("XinJiang") || MyApp.getClient().equals("TaiZhou")) {
                if(!task.getSBLB().startsWith("33")) {
                    String readTags = task.getTAG();
                    // For these tasks SIGNSTATE becomes "4" only once TAG contains both "01" and
                    // "02". Otherwise it is cleared, which lets both before* methods proceed for
                    // another session. For example, TAG "01" alone gives "", while "01,02" gives
                    // "4".
                    if (readTags.indexOf("01")==-1 || readTags.indexOf("02")==-1) {
                        task.setSIGNSTATE("");
                        task.setTOTALTIME(totaltime); // ReadTag shows it after this sign-out too
                    } else {
                        task.setSIGNSTATE("4");
                        if(!bsignouttime.equals("")) {
                            task.setBSIGNOUTTIME(bsignouttime);
                            task.setREMOTESIGNSTATE("4");
                        }
                        task.setLSIGNOUTTIME(lsignouttime);
                        task.setTOTALTIME(totaltime);
                    }
                    sdao.startReadableDatabase();
                    int recordCount = sdao.queryCount("SEISN=?", new String[]{task.getSEISN()});
                    // The latest session's record is SEISN plus the current count, matching the
                    // ids beginSignIn creates; for example, 3 records gives "A1003".
                    SignRecord record = sdao.queryOne(task.getSEISN() + recordCount);
                    int t = 0;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    try {
                        // Session length runs from the record's own start to this sign-out, unlike
                        // the task's TOTALTIME, which counts from LSIGNTIME. For example, 08:00:00
                        // to 08:15:30 gives 930, and an unparsable time leaves 0.
                        long d = format.parse(lsignouttime).getTime() - format.parse(record.getLSTARTTIME()).getTime();
                        t = (int) (d / 1000);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String recordTotalTime = String.valueOf(t);
                    if(!bsignouttime.equals(""))
                    {
                        record.setBENDTIME(bsignouttime);
                    }
                    record.setLENDTIME(lsignouttime);
                    record.setTOTALTIME(recordTotalTime);
                    sdao.update(record);
                    sdao.closeDatabase();
                } else {
                    task.setSIGNSTATE("4");
                    if(!bsignouttime.equals("")) {
                        task.setBSIGNOUTTIME(bsignouttime);
                        task.setREMOTESIGNSTATE("4");
                    }
                    task.setLSIGNOUTTIME(lsignouttime);
                    task.setTOTALTIME(totaltime);
                }

            } else {
                task.setSIGNSTATE("4");
                if(!bsignouttime.equals("")) {
                    task.setBSIGNOUTTIME(bsignouttime);
                    task.setREMOTESIGNSTATE("4");
                }
                task.setLSIGNOUTTIME(lsignouttime);
                task.setTOTALTIME(totaltime);
            }
        }
        dao.update(task);
        dao.closeDatabase();
        // The timer window service is stopped on every sign-out path, the abnormal one included.
        mContext.stopService(new Intent(mContext, TimerWindowService.class));
        if(mOnSignOutResultListener!=null) {
            mOnSignOutResultListener.onResult();
        }
    }

    public String getYwlsh() {
        return ywlsh;
    }

    public void setYwlsh(String ywlsh) {
        this.ywlsh = ywlsh;
    }
}
