/*
 * Starts one xUtils HTTP download of a DownFile's URL to its path and copies the library's
 * callbacks into that same DownFile object, which a poller such as FileDownloader reads from
 * another thread. Download resets the lengths and state before the request; onLoading updates both
 * lengths and sets state 2, success sets 1 and error sets -1. downLoadCancel stops the request
 * through the stored handle.
 */
package com.midetix.gmp.global.view;

import android.util.Log;

import com.ab.download.DownFile;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Runs one xUtils download and mirrors its progress into the shared DownFile. States set here: 0
 * waiting or started, 2 loading, 1 finished, -1 failed.
 */
public class DownloadThread {
    // 当前下载的文件信息
    private DownFile fileInfo;
    // 下载任务的取消句柄
    private Callback.Cancelable cancelable;

    /**
     * 开始下载*/
    public void Download(final DownFile fileInfo) {
        this.fileInfo = fileInfo ;
        RequestParams params = new RequestParams(fileInfo.getDownUrl());
        //设置保存路径
        params.setSaveFilePath(fileInfo.getDownPath());
        //设置下载缓存有效期7天
        params.setCacheMaxAge(1000*60*60*24*7);
        //设置断点续传
        params.setAutoResume(true);
        //设置文件是否自动命名
        params.setAutoRename(false);

        // 设置下载线程池
        params.setExecutor(new PriorityExecutor(2,true));
		params.setCancelFast(true);

        // Zeroing both lengths before the request keeps a reused DownFile from showing old
        // progress, so a poller comparing down length with total length cannot see a stale match.
        this.fileInfo.setState( 0) ;
        this.fileInfo.setTotalLength( 0 );
        this.fileInfo.setDownLength( 0 );
        // The returned handle is kept so downLoadCancel can stop this request.
        cancelable = x.http().post(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
                //等待事件
                DownloadThread.this.fileInfo.setState( 0 );
            }

            @Override
            public void onStarted() {
                //开始事件
                DownloadThread.this.fileInfo.setState( 0 );
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                //下载中事件
                DownloadThread.this.fileInfo.setTotalLength( total );
                DownloadThread.this.fileInfo.setDownLength( current );
                DownloadThread.this.fileInfo.setState(2);
            }

            @Override
            public void onSuccess(File result) {
                //下载成功后的操作
                DownloadThread.this.fileInfo.setState( 1 );
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // 下载失败，结束FileDownloader的轮询
                DownloadThread.this.fileInfo.setState( -1 );
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // A cancel leaves the state unchanged, so a poller waiting for state 1 or -1 is
                // not released by it.
                Log.e("ee","onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e("ee","onFinished");
            }
        });
    }

    //取消下载
    public void downLoadCancel(){
        // Download must have run first; before that the handle is unset.
        cancelable.cancel();
    }

}
