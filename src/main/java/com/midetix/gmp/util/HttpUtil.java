/*
 * Sends form POST requests with optional file uploads through one of two HTTP libraries and
 * reports the response text to a single OnHttpListener. AbPost uses AbHttpUtil and XPost uses
 * xUtils; both turn the parameter map into string fields, add each existing file under a
 * "file[index]" key, and forward success, failure and finish callbacks. The Context is kept in a
 * static field that AbPost uses.
 */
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
    private static HttpUtil mInstance;
    /**
     * Static, so the last HttpUtil constructed sets the Context used by every instance's AbPost.
     */
    private static Context mContext;

    /**
     * Keeps the instance built with the first Context; later calls with another Context get that
     * same instance.
     */
    public static HttpUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HttpUtil(context);
        }
        return mInstance;
    }

    public HttpUtil(Context context) {
        HttpUtil.mContext = context;
    }

public void AbPost(String api, Map<String, Object> params, List<File> files, OnHttpListener onHttpListener){
    // Each request's callbacks go to its own listener, so requests on the shared instance may overlap.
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
                // The key uses the list index, so a skipped missing file leaves a gap, e.g.
                // file[0] and file[2].
                p.put("file[" + i + "]", file);
            }
        }
    }
    AbHttpUtil httpUtil = AbHttpUtil.getInstance(mContext);
    httpUtil.post(api,p,new AbStringHttpResponseListener() {
        @Override
        public void onSuccess(int statusCode, String content) {
            if (onHttpListener!=null)onHttpListener.onSuccess(content);
        }

        @Override
        public void onFailure(int statusCode, String error, Throwable ex) {
            if (onHttpListener!=null)onHttpListener.onFailure(CommUtil.clearNull(error));
        }

        @Override
        public void onFinish() {
            if (onHttpListener!=null)onHttpListener.onFinish();
        }

    });
}



    public void XPost(String api, Map<String, Object>params, List<File> files, OnHttpListener onHttpListener){
        RequestParams p = new RequestParams(api);
        if (params != null && params.size()>0) {
            for (String key : params.keySet()) {
                String value = Objects.toString(params.get(key), null);
                p.addBodyParameter(key, value);
            }
        }
        if(files!=null&&files.size()>0){
            // The request is marked multipart only when a file list is given; otherwise only the
            // body fields are sent.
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
                if (onHttpListener!=null)onHttpListener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // onFailure receives the exception message, null cleaned to "" as in AbPost.
                if (onHttpListener!=null)onHttpListener.onFailure(CommUtil.clearNull(ex.getMessage()));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (onHttpListener!=null)onHttpListener.onFinish();
            }
        });
    }


    /**
     * onSuccess gets the response body as text, onFailure a message, and onFinish is forwarded
     * from each library's completion callback.
     */
    public interface OnHttpListener {
        void onSuccess(String str);
        void onFailure(String exception);
        void onFinish();
    }
}
