/*
 * Device and package helpers: a device identifier with a fallback, a file URI for handing an APK
 * to an installer intent, starting a service the way the running Android version requires, and
 * reading package info from an APK on disk. The methods share no state and can be called in any
 * order; getUri takes its Context from MyApp.
 */
package com.midetix.gmp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.midetix.gmp.global.MyApp;

import java.io.File;

public class AppUtil {
    /**
     * 获取手机IMEI码，获取不到时使用ANDROID_ID
     */
    public static String getAndroidID(Context context){
        // If the phone permission is missing, getDeviceId throws SecurityException, which is
        // swallowed so the ANDROID_ID fallback below still runs.
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = null;
        try {
            deviceID = mTelephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // 未授予电话权限时取不到IMEI
        }
        if(TextUtils.isEmpty(deviceID)){
            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Callers never get null; when neither source yields a value the result is the empty
        // string.
        return deviceID==null?"" : deviceID;
    }

    public static Uri getUri(File apkFile, Intent intent){
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            uri = FileProvider.getUriForFile(MyApp.getContext(),MyApp.getContext().getPackageName() + ".fileprovider",apkFile);
        }else{
            uri = Uri.fromFile(apkFile);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The receiving app needs this flag to read the content URI, so the caller must launch
            // this same intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!MyApp.getContext().getPackageManager().canRequestPackageInstalls()) {
                    Log.e("EE","无权限");
                }
            }
        }
        return uri;
    }

    /**
     * Android O and later require startForegroundService for a service started from the
     * background, and that service must then call startForeground.
     */
    public static void startMyService(Context context,Intent intent){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }

    public static PackageInfo getInstallApkInfo(Context mContext,String apkFilePath){
        PackageInfo info;
        // Returns null for an empty path, a missing file, or an archive the package manager cannot
        // parse.
        if(TextUtils.isEmpty(apkFilePath))return null;
        File apkFile = new File(apkFilePath);
        if(!apkFile.exists())return null;
        PackageManager pm = mContext.getPackageManager();
        info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            Log.e("EE","getApkIcon: "+info.applicationInfo.packageName+"-------"+info.versionName+
                    "-------versionCode:"+info.versionCode+"-------versionName:"+info.versionName+
                    "-------packageName1:"+info.packageName );
        }else{
            return null;
        }
       return info;
    }

}
