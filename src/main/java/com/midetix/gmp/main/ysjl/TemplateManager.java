/*
 * Downloads HTML template files one after another, shows their progress in a list dialog and
 * records each finished template's version in the database. downloadTemplate turns each Template
 * into a DownFile in downlist, opens an AlertDialog whose ListView is backed by DownloadAdapter,
 * and starts one AbTask per new file on the serial executor. Progress callbacks post UPDATE_STATE
 * to mHandler, which redraws the list. When getView draws a newly finished row, it posts UPDATE_DB
 * and UPDATE_RESULT; once every row is finished, a success dialog appears whose confirm closes
 * both dialogs and calls the OnResultListener. Cancelling the list dialog runs releaseThread.
 */
package com.midetix.gmp.main.ysjl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.download.AbDownloadProgressListener;
import com.ab.download.AbDownloadThread;
import com.ab.download.AbFileDownloader;
import com.ab.download.DownFile;
import com.ab.task.AbTask;
import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbStrUtil;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.Template;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.view.DownloadThread;
import com.midetix.gmp.global.view.FileDownloader;
import com.midetix.gmp.util.CommUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模板文件管理
 */
public class TemplateManager {

    /**
     * Message codes read by mHandler: UPDATE_STATE redraws the list, UPDATE_DB saves a template,
     * UPDATE_RESULT checks whether every download has finished.
     */
    private static final int UPDATE_STATE = 1;
    private static final int UPDATE_DB = 2;
    private static final int UPDATE_RESULT = 3;

    private Context mContext;
    /**
     * Maps each download URL to its downloader so releaseThread can stop it. An entry is removed
     * once its row is drawn as finished. Two templates with the same code share a URL, so the
     * later one replaces the earlier. Download tasks add to it on their worker threads.
     */
    private Map<String, Object> mFileDownloaders = null;
    /** The download tasks started, so a cancel also stops those still queued. */
    private List<AbTask> mTasks = new ArrayList<>();
    /**
     * Every file queued by any call, in call order; both the adapter rows and the UPDATE_RESULT
     * check read it, and in this class it is only ever appended to.
     */
    private List<DownFile> downlist;
    private Handler mHandler;
    /**
     * Built once in the constructor; each read or write opens the database and closes it right
     * after.
     */
    private CommonDao<Template> dao;
    /**
     * Replaced by each downloadTemplate call, so UPDATE_STATE redraws only the latest dialog's
     * list.
     */
    private DownloadAdapter mDownloadAdapter;
    /**
     * The list dialog from the latest call; the success dialog's confirm dismisses it.
     */
    private Dialog dialog;
    /**
     * Starts as a progress-type dialog; UPDATE_RESULT replaces it with a success dialog before
     * showing one.
     */
    private SweetAlertDialog mDialog;
    private OnResultListener mOnResultListener;

    /**
     * 点击确认后回调
     */
    public interface OnResultListener {
        void onResult();
    }

    /**
     * 构造函数
     * @param mContext context
     */
    public TemplateManager(Context mContext) {
        super();
        this.mContext = mContext;
        dao = new CommonDao<>(DBHelper.getDBHelper(mContext), Template.class);
        downlist = new ArrayList<>();
        mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);

        // A Handler built with only a callback uses the Looper of the thread that creates it, so
        // the manager must be built on the UI thread for the adapter and dialog calls below to run
        // there.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_STATE:
                        //更新进度
                        mDownloadAdapter.notifyDataSetChanged();
                        break;
                    case UPDATE_DB:
                        //更新数据库
                        dao.startWritableDatabase(false);
                        dao.update((Template) msg.obj);
                        dao.closeDatabase();
                        break;
                    case UPDATE_RESULT:
                        //下载完成后，全部完成时提示（状态1为已完成）
                        boolean done = true;
                        for (int i = 0; i < downlist.size(); i++) {
                            if(done && downlist.get(i).getState() == 1) {
                                done = true;
                            } else {
                                done = false;
                            }
                        }
                        if(done){
                            if(mDialog == null) {
                                mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                            }
                            // Each finished row posts its own UPDATE_RESULT, so a new success
                            // dialog is built only when none is showing or the one showing is of
                            // another type; this keeps repeated messages from stacking success
                            // dialogs.
                            if(!mDialog.isShowing() ||
                                    (mDialog.isShowing() && mDialog.getAlerType() != SweetAlertDialog.SUCCESS_TYPE)) {
                                mDialog = new SweetAlertDialog(mContext,
                                        SweetAlertDialog.SUCCESS_TYPE);
                                mDialog.setTitleText("完成");
                                mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // Both dialogs are closed before the listener runs, so the
                                        // caller sees no dialog left open.
                                        mDialog.dismiss();
                                        dialog.dismiss();
                                        if(mOnResultListener != null) {
                                            mOnResultListener.onResult();
                                        }
                                    }
                                });
                                mDialog.show();
                            }
                        }
                    break;
                }
                // Returning false lets the Handler go on to its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
        // A concurrent map, because download tasks put entries from worker threads while getView
        // and releaseThread remove them on the UI thread.
        mFileDownloaders = new ConcurrentHashMap<String, Object>();
    }

    /**
     * 下载模板文件
     * @param template 模板对象
     */
    public void downloadTemplate(Template template) {
        // Wraps a single template so it takes the same path as a list.
        List<Template> list = new ArrayList<Template>();
        list.add(template);
        downloadTemplate(list);
    }

    /**
     * 下载模板文件
     * @param list 模板集合
     */
    public void downloadTemplate(List<Template> list) {
        // Files queued by an earlier call keep their state; only the new ones are started below.
        int first = downlist.size();
        // Builds one DownFile per template, named by the template code, which getView later uses
        // to look the template up again.
        for (int i = 0; i < list.size(); i++) {
            Template template = list.get(i);
            DownFile file = new DownFile();
            // 1.根据模板编码和下载服务器地址拼接下载链接
            // 2.根据模板编码、本地模板目录拼接存储地址，格式为：模板目录/模板编码.html
            file.setName(template.getTEMPLATECODE());
            file.setDescription(template.getTEMPLATENAME());
            // For template code A1, the URL is the stored "serverMis" value followed by
            // /ydpt/html/A1.html, and the file is saved as A1.html in the template download
            // directory.
            file.setDownUrl(AbSharedUtil.getString(mContext, "serverMis") + "/ydpt/html/" + template.getTEMPLATECODE() + ".html");
            file.setDownPath(AbFileUtil.getTemplateDownloadDir(mContext) + File.separator +
                    template.getTEMPLATECODE() + ".html");
            file.setSuffix(".html");
            downlist.add(file);
        }
        // Each call builds a new dialog listing every file in downlist, including those from
        // earlier calls.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        ListView view = new ListView(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setSelector(R.color.transparent);
        // Rows are not clickable, and the transparent selector hides the press highlight.
        view.setClickable(false);
        view.setAdapter(mDownloadAdapter = new DownloadAdapter());
        builder.setView(view);
        // Back or an outside touch cancels the dialog and stops the downloads; dismiss() from the
        // success confirm does not trigger this listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                releaseThread();
            }
        });
        dialog = builder.create();
        dialog.show();

        for (int i = first; i < downlist.size(); i++) {
            // 模板下载（状态2为下载中）
            final DownFile mDownFile = downlist.get(i);
            // State 2 makes the row show progress, or "即将开始" until the total length is known.
            mDownFile.setState(2);
            AbDownloadProgressListener mDownloadProgressListener =
                    new AbDownloadProgressListener() {
                        @Override
                        public void onDownloadSize(long size) {
                            // The size argument is not used; each call only triggers a redraw, and
                            // the adapter reads the lengths from the DownFile itself.
                            mHandler.sendEmptyMessage(UPDATE_STATE);
                        }
                    };
            AbTaskItem item = new AbTaskItem();
            AbTask task = new AbTask();
            item.setListener(new AbTaskListener() {
                @Override
                public void get() {
                    try {
                        // A file whose total length is already set is skipped by this task.
                        if (mDownFile.getTotalLength() == 0) {
                            // The length is fetched from the URL first, so getView has a divisor
                            // for the percentage.
                            int len = CommUtil.getFileLengthUrl(mDownFile.getDownUrl());
                            Log.e("XXX", "url>" + mDownFile.getDownUrl());
                            Log.e("XXX", "len>" + mDownFile.getTotalLength());

                            mDownFile.setTotalLength(len);

                            Log.e("XXX", ">" + mDownFile.getTotalLength());
                            AbFileDownloader mDownloader = new AbFileDownloader(
                                    mContext,
                                    mDownFile,
                                    1);
                            // Registered before download starts, so releaseThread can stop it and
                            // getView can tell that its completion is not yet handled.
                            mFileDownloaders.put(mDownFile.getDownUrl(), mDownloader);
                            mDownloader.download(mDownloadProgressListener);
                        }

                    } catch (Exception e) {
                        // An exception is only printed; the row keeps state 2, so the all-finished
                        // check in UPDATE_RESULT does not pass while this row stays in the list.
                        e.printStackTrace();
                    }
                }
            });
            // Kept so releaseThread can cancel tasks that have not run yet.
            mTasks.add(task);
            // SERIAL_EXECUTOR runs these tasks one at a time, in the order they were started.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item);
        }
    }

    /**
     * One row per downlist entry, with state and lengths read live from the DownFile on each
     * redraw.
     */
    private class DownloadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return downlist.size();
        }

        @Override
        public Object getItem(int position) {
            return downlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row reuses the views found once and stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.down_items, null);
                holder = new ViewHolder();
                holder.itemsTitle = (TextView) convertView.findViewById(R.id.itemsTitle);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.received_progress);
                holder.received_progress_number = (TextView) convertView.findViewById
                        (R.id.received_progress_number);
                holder.received_progress_percent = (TextView) convertView.findViewById
                        (R.id.received_progress_percent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DownFile download = downlist.get(position);
            holder.itemsTitle.setText(download.getDescription());

            // Completion is handled inside getView. A row whose downloader is still in
            // mFileDownloaders has not been handled yet: it removes its downloader, posts
            // UPDATE_RESULT and records the new local version, once, whatever view draws it.
            if (download.getState() == 1) {
                if (download.getTotalLength() != 0 &&
                        mFileDownloaders.containsKey(download.getDownUrl())) {
                    holder.progress.setProgress(100);
                    holder.received_progress_percent.setText("100%");

                    holder.received_progress_number.setText(AbStrUtil
                            .getSizeDesc(download.getTotalLength()) + "/" + AbStrUtil
                            .getSizeDesc(download.getTotalLength()));
                    // Removed before the messages are posted, so a later redraw of this row takes
                    // the else branch and neither reposts UPDATE_RESULT nor repeats the database
                    // update.
                    mFileDownloaders.remove(download.getDownUrl());
                    mHandler.sendEmptyMessage(UPDATE_RESULT);

                    dao.startReadableDatabase();
                    // The DownFile name is the template code, so it serves as the lookup key.
                    Template template = dao.queryOne(downlist.get(position).getName());
                    dao.closeDatabase();
                    // Copying the server version into the local version marks the template as up
                    // to date.
                    template.setLOCALVERSION(template.getTEMPLATEVERSION());
                    Message msg = new Message();
                    msg.what = UPDATE_DB;
                    msg.obj = template;
                    // The write goes through mHandler rather than happening here.
                    mHandler.sendMessage(msg);

                } else {
                    // An already handled finished row shows only its finished state.
                    holder.progress.setProgress(100);
                    holder.received_progress_percent.setText("100%");
                    holder.received_progress_number.setText("下载完成");
                }
            } else if (download.getState() == 2) {
                if (download.getTotalLength() != 0) {
                    // The product is taken in long before the int cast; 30720 of 102400 bytes
                    // gives 30720*100/102400 = 30.
                    int progress = (int) (download.getDownLength() * 100 / download.getTotalLength());
                    holder.progress.setProgress(progress);
                    holder.received_progress_percent.setText(progress + "%");

                    holder.received_progress_number.setText(AbStrUtil.getSizeDesc(download
                            .getDownLength()) + "/" + AbStrUtil.getSizeDesc(download
                            .getTotalLength()));
                } else {
                    // Downloading, but the length query has not finished yet.
                    holder.progress.setProgress(0);
                    holder.received_progress_percent.setText("0%");
                    holder.received_progress_number.setText("即将开始");
                }
            } else {
                holder.progress.setProgress(0);
                holder.received_progress_percent.setText("0%");
                holder.received_progress_number.setText("即将开始");
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView itemsTitle;
            public ProgressBar progress;
            public TextView received_progress_number;
            public TextView received_progress_percent;
        }
    }

    /**
     * 释放线程
     */
    private void releaseThread() {
        // Tasks still queued are cancelled and never start.
        for (AbTask task : mTasks) {
            // cancel(false) does not interrupt a task that is already running; that task's
            // downloader is stopped through the flags below.
            task.cancel(false);
        }
        // Both downloader types are stopped by clearing their flags. With an empty or null map,
        // nothing more happens.
        if (mFileDownloaders != null && mFileDownloaders.size() > 0) {
            for (Iterator<Map.Entry<String, Object>> iterator =
                 mFileDownloaders.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> entry = iterator.next();
                if (entry.getValue() instanceof FileDownloader) {
                    FileDownloader downloader = (FileDownloader) entry.getValue();
                    if (downloader != null) {
                        downloader.setFlag(false);
                        DownloadThread thread = downloader.getThreads();
                        if (thread != null) {
                            thread.downLoadCancel();
                        }
                    }
                } else if (entry.getValue() instanceof AbFileDownloader) {
                    AbFileDownloader downloader = (AbFileDownloader) entry.getValue();
                    if (downloader != null) {
                        downloader.setFlag(false);
                        AbDownloadThread thread = downloader.getThreads();
                        if (thread != null) {
                            thread.setFlag(false);
                        }
                    }
                }
            }
            // With the map empty, getView treats any finished row as already handled, so no
            // UPDATE_DB or UPDATE_RESULT follows a cancel.
            mFileDownloaders.clear();
        }
    }

    /**
     * 设置回调监听
     * @param mOnResultListener OnResultListener
     */
    public void setOnResultListener(OnResultListener mOnResultListener) {
        // Called on confirm of the success dialog; a null listener is skipped.
        this.mOnResultListener = mOnResultListener;
    }

}
