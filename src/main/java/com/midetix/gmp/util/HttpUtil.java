package com.midetix.gmp.util;

import android.content.Context;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpUtil {
    private static HttpUtil mAbHttpUtil;
    private static Context mContext;

    /**
     * Only the first context is kept by getInstance. Calling the constructor directly replaces the
     * shared static context for every instance.
     */
    public static HttpUtil getInstance(Context context) {
        if (mAbHttpUtil == null) {
            mAbHttpUtil = new HttpUtil(context);
        }
        return mAbHttpUtil;
    }

    public HttpUtil(Context context) {
        HttpUtil.mContext = context;
    }

public void AbPost(String api, Map<String, Object> params, List<File> files, OnHttpListener onHttpListener){
    // Each request keeps its own listener, so requests on the shared instance may overlap.
    final OnHttpListener onlisTener = onHttpListener;
    AbRequestParams p = new AbRequestParams();
    if (null != params && params.size()>0) {
        for (String key : params.keySet()) {
            // Values that are not Strings are sent as their text.
            String value = Objects.toString(params.get(key), null);
            p.put(key, value);
        }
    }
    if(files!=null&&files.size()>0){
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (file.exists()) {
                // Missing files are skipped but keep their index, so part names can have gaps,
                // e.g. file[0], file[2].
                p.put("file[" + i + "]", file);
            }
        }
    }
    AbHttpUtil httpUtil = AbHttpUtil.getInstance(mContext);
    httpUtil.post(api,p,new AbStringHttpResponseListener() {
        @Override
        public void onSuccess(int statusCode, String content) {
            if (onlisTener!=null)onlisTener.onSuccess(content);
        }

        @Override
        public void onFailure(int statusCode, String error, Throwable ex) {
            if (onlisTener!=null)onlisTener.onFailure(CommUtil.clearNull(error));
        }

        @Override
        public void onFinish() {
            if (onlisTener!=null)onlisTener.onFinish();
        }

    });
}



    public void XPost(String api, Map<String, Object>params, List<File> files, OnHttpListener onHttpListener){
        final OnHttpListener onlisTener = onHttpListener;
        RequestParams p = new RequestParams(api);
        if (params != null && params.size()>0) {
            for (String key : params.keySet()) {
                String value = Objects.toString(params.get(key), null);
                p.addBodyParameter(key, value);
            }
        }
        if(files!=null&&files.size()>0){
            p.setMultipart(true);
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (file.exists()) {
                    p.addBodyParameter("file[" + i + "]", file,"multipart/form-data");
                }
            }
        }
        x.http().post(p, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (onlisTener!=null)onlisTener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // onFailure receives the exception message, null cleaned to "" as in AbPost.
                if (onlisTener!=null)onlisTener.onFailure(CommUtil.clearNull(ex.getMessage()));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel. Since onCancelled does nothing, a cancelled
                // request reports only onFinish.
                if (onlisTener!=null)onlisTener.onFinish();
            }
        });
    }


    public interface OnHttpListener {
        void onSuccess(String str);
        void onFailure(String exception);
        void onFinish();
    }
}
