/*
 * Obtains one Baidu location fix for an Activity while showing a non-cancelable progress dialog,
 * and hands the result to a ResultListener. start first checks the network and offers a retry
 * dialog when offline; otherwise it starts a LocationClient that reports every second to the inner
 * listener. The listener either delivers a valid fix, updates the dialog for up to two retries, or
 * stops the client and delivers null.
 */
package com.midetix.gmp.util;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.util.AbAppUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationUtil {
    private Activity mContext;
    private int MAX_NUMBER_OF_RETRY = 2;//最大的重试次数
    /**
     * Counts failed fixes; it is set back to 0 only after the retries run out.
     */
    private int THE_NUMBER_OF_RETRY = 0;
    private LocationClient mLocationClient; //百度定位
    private ResultListener mResultListener;
    private MyLocationListener mLocationListener;
    private SweetAlertDialog mDialog;

    public LocationUtil(Activity mContext, ResultListener listener) {
        this.mContext = mContext;
        this.mResultListener = listener;
    }

    /**
     * Each call creates a new dialog and, when online, a new LocationClient.
     */
    public void start() {
        mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        mDialog.setCancelable(false);
        mDialog.setTitleText("正在定位...");
        mDialog.show();
        boolean isNetWork = AbAppUtil.isNetworkAvailable(mContext);
        if (!isNetWork) {
            mDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            mDialog.setTitleText("提示");
            mDialog.setContentText("检测到设备没有连接到网络,请检查网络连接后重试。");
            mDialog.setConfirmText("重试");
            mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sSweetAlertDialog) {
                    mDialog.dismiss();
                    // Retrying re-runs the whole check, so the warning repeats while the device
                    // stays offline.
                    start();
                }
            });
            return;
        }
        mLocationListener = new MyLocationListener();
        mLocationClient = new LocationClient(mContext);
        //注册监听函数
        mLocationClient.registerLocationListener(mLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setOpenGps(true);//打开GPS
        option.setCoorType("bd09ll");//设置返回经纬度坐标类型
        // With a scan span the client keeps reporting every second, so each failed report below
        // counts as one retry until the client is stopped.
        option.setScanSpan(1000);//设置发起定位请求的间隔，单位ms
        option.setTimeOut(2000);//设置定位超时时间，单位ms
        option.setIsNeedAddress(false);//不需要地址信息
        option.setNeedDeviceDirect(false);//不需要设备方向
        mLocationClient.setLocOption(option);
        //发起定位请求
        mLocationClient.start();
    }

    private class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Double.MIN_VALUE in both coordinates is treated as no fix; a fix is accepted when
            // either coordinate differs from it.
            if (location != null && (location.getLatitude() != Double.MIN_VALUE || location.getLongitude() != Double.MIN_VALUE)) {
                mDialog.dismiss();
                mLocationClient.stop();
                mResultListener.onResult(location);
            } else {
                // With MAX_NUMBER_OF_RETRY 2: the first and second failures only update the dialog
                // text (retry 1, retry 2); the third stops the client and passes null to the
                // listener.
                if (THE_NUMBER_OF_RETRY < MAX_NUMBER_OF_RETRY) {
                    THE_NUMBER_OF_RETRY++;
                    mDialog.setContentText("检测到当前手机信号不好,未避免等待过久,请移步至信号良好处或开阔处。\n" + "当前为第[" + THE_NUMBER_OF_RETRY + "]次重新定位。");
                    mDialog.setTitleText("正在尝试重新定位...");
                } else {
                    THE_NUMBER_OF_RETRY = 0;
                    mLocationClient.stop();
                    mDialog.dismiss();
                    location = null;
                    mResultListener.onResult(location);
                }
            }
        }
    }

    public interface ResultListener {
        void onResult(BDLocation location);
    }
}
