/*
 * Lets the user take four on-site photos for one task, shows small previews of them, and records
 * when work on that task starts and ends. The task is found by the "SEISN" intent extra, both in
 * the database and in the photo file names. Each picture view starts the camera, which writes to a
 * fixed _picN.jpg path. onActivityResult marks the task as signed in, then compresses the new file
 * and shows a preview. The OK button refuses to continue until all four files exist, then saves
 * the sign-out time and elapsed seconds and closes the screen.
 */
package com.midetix.gmp.main.ysjl.wuxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ab.activity.AbActivity;
import com.ab.util.AbFileUtil;
import com.ab.util.AbSharedUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbTitleBar;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class XCWBActivity extends AbActivity {
    /**
     * Request codes for the four camera launches; onActivityResult switches on them to know which
     * view and which _picN.jpg file the returned photo belongs to.
     */
    private static final int TAKE_PHOTO1 = 1;
    private static final int TAKE_PHOTO2 = 2;
    private static final int TAKE_PHOTO3 = 3;
    private static final int TAKE_PHOTO4 = 4;

    private Context mContext;

    /**
     * Injected by AbIocView from the layout id; pressing it runs beginSignOut, which is the only
     * path that marks the task finished.
     */
    @AbIocView(id = R.id.ok)
    private Button ok;

    /**
     * Each of the four views is both the preview of its photo and the tap target that opens the
     * camera for that slot.
     */
    @AbIocView(id = R.id.pic1)
    private ImageView pic1;
    @AbIocView(id = R.id.pic2)
    private ImageView pic2;
    @AbIocView(id = R.id.pic3)
    private ImageView pic3;
    @AbIocView(id = R.id.pic4)
    private ImageView pic4;

    /**
     * Directory holding every photo file; also handed to Luban as its output directory so the
     * rename in onSuccess stays within one folder.
     */
    private String sdcard_image;

    /**
     * Full paths of the four photo files, set in onCreate; beginSignOut checks them for existence
     * before signing out.
     */
    private String path1;
    private String path2;
    private String path3;
    private String path4;

    /**
     * Task row loaded once in onCreate and changed in place by beginSignIn and beginSignOut, which
     * each write it back through dao.
     */
    private YSJLTask task;
    private CommonDao<YSJLTask> dao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.activity_wuxi_xcwb_main);
        mContext = XCWBActivity.this;
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("现场拍照");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        // Back button in the title bar closes the screen without touching the task record.
        Button button = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XCWBActivity.this.finish();
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        Intent intent = getIntent();
        String SEISN = intent.getStringExtra("SEISN");

        // 初始化DB
        dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);
        // The database is opened only around each operation and closed right after; beginSignIn
        // and beginSignOut reopen it for their updates.
        dao.startReadableDatabase();
        task = dao.queryOne(SEISN);
        dao.closeDatabase();

        //设置SD卡上的缓存图片路径
        sdcard_image = AbFileUtil.getImageDownloadDir(mContext);
        //图片路径iniPic
        path1 = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic1.jpg";
        // A photo left from an earlier visit is previewed at once, without another compression
        // pass, so reopening the screen keeps the previews.
        File file1 = new File(path1);
        if (file1.exists()) {
            revitionImageSize(pic1, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic1.jpg", false);
        }

        path2 = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic2.jpg";
        File file2 = new File(path2);
        if (file2.exists()) {
            revitionImageSize(pic2, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic2.jpg", false);
        }

        path3 = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic3.jpg";
        File file3 = new File(path3);
        if (file3.exists()) {
            revitionImageSize(pic3, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic3.jpg", false);
        }

        path4 = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic4.jpg";
        File file4 = new File(path4);
        if (file4.exists()) {
            revitionImageSize(pic4, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic4.jpg", false);
        }

        pic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 指定调用相机拍照后照片的储存路径
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String photoName = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic1.jpg";
                // The camera saves straight to this path, the same one onCreate, onActivityResult
                // and beginSignOut use, so retaking a photo replaces the old file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoName)));
                startActivityForResult(intent, TAKE_PHOTO1);
            }
        });

        pic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 指定调用相机拍照后照片的储存路径
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String photoName = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic2.jpg";
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoName)));
                startActivityForResult(intent, TAKE_PHOTO2);
            }
        });

        pic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 指定调用相机拍照后照片的储存路径
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String photoName = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic3.jpg";
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoName)));
                startActivityForResult(intent, TAKE_PHOTO3);
            }
        });

        pic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 指定调用相机拍照后照片的储存路径
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String photoName = sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic4.jpg";
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoName)));
                startActivityForResult(intent, TAKE_PHOTO4);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginSignOut();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A cancelled capture does nothing, so neither the sign-in fields nor the preview change.
        if (resultCode == RESULT_OK) {
            // Any accepted photo, in any of the four slots, can start the sign-in; beginSignIn
            // itself skips the update once SIGNSTATE is set.
            beginSignIn();

            switch (requestCode) {
                case TAKE_PHOTO1:
                    // The result intent is not read; the photo is loaded from the path passed as
                    // EXTRA_OUTPUT.
                    revitionImageSize(pic1, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic1.jpg", true);
                    break;
                case TAKE_PHOTO2:
                    revitionImageSize(pic2, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic2.jpg", true);
                    break;
                case TAKE_PHOTO3:
                    revitionImageSize(pic3, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic3.jpg", true);
                    break;
                case TAKE_PHOTO4:
                    revitionImageSize(pic4, sdcard_image + File.separator + getIntent().getExtras().getString("SEISN") + "_pic4.jpg", true);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Shows the image at path in pic as a downsampled bitmap. When compress is true, Luban first
     * shrinks the file asynchronously and the preview is set in its callback. Otherwise the file
     * is decoded right away on the calling thread.
     */
    public void revitionImageSize(final ImageView pic, final String path, boolean compress) {
        if (compress) {
            Luban.with(this)
                    .load(path)                     //传人要压缩的图片
                    .ignoreBy(100)                  //忽略不压缩图片的大小
                    .setTargetDir(sdcard_image)   // 设置压缩后文件存储位置
                    .setCompressListener(new OnCompressListener() { //设置回调
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // Luban writes its output under a new name in sdcard_image. Deleting
                            // the original and renaming the output onto the same path keeps the
                            // _picN.jpg name that onCreate and beginSignOut look for. A photo
                            // under the ignore size comes back as the original file, kept as it is.
                            if (!file.equals(new File(path))) {
                                new File(path).delete();
                                file.renameTo(new File(path));
                            }

                            // The file at path is decoded only after the rename, so the preview
                            // shows the compressed version.
                            Bitmap bitmap = null;
                            try {
                                BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));

                                //获取这个图片的宽和高
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first pass reads only the dimensions, so even a full-size
                                // camera photo costs no pixel memory here.
                                options.inJustDecodeBounds = true; //只返回这个图片的大小
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                                int i = 0;

                                while (true) {
                                    // Finds the smallest power-of-two shift that brings both sides
                                    // to 256 or less; e.g. 4000x3000 gives 250x187 at i=4.
                                    if ((options.outWidth >> i <= 256)
                                            && (options.outHeight >> i <= 256)) {
                                        break;
                                    }
                                    i += 1;
                                }
                                in = new BufferedInputStream(new FileInputStream(new File(path)));
                                // The shift count becomes the sample size: i=4 gives inSampleSize
                                // 16, decoding about one pixel in every 16 along each side.
                                options.inSampleSize = (int) Math.pow(2.0D, i);
                                options.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                            } catch (Exception e) {
                            }
                            // If opening or decoding fails, the exception is swallowed and bitmap
                            // stays null, which clears the view.
                            pic.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    }).launch();
        } else {
            // Same two-pass decode as in onSuccess, without compression; a missing file throws
            // inside the try and leaves the view cleared.
            Bitmap bitmap = null;
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));

                //获取这个图片的宽和高
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; //只返回这个图片的大小
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                int i = 0;

                while (true) {
                    if ((options.outWidth >> i <= 256)
                            && (options.outHeight >> i <= 256)) {
                        break;
                    }
                    i += 1;
                }
                in = new BufferedInputStream(new FileInputStream(new File(path)));
                options.inSampleSize = (int) Math.pow(2.0D, i);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            } catch (Exception e) {
            }
            pic.setImageBitmap(bitmap);
        }
    }

    /**
     * Writes the sign-in fields once per task: only while SIGNSTATE is null or blank, so later
     * photos do not move the start time.
     */
    private void beginSignIn() {
        String SIGNSTATE;
        if (task.getSIGNSTATE() != null) {
            SIGNSTATE = task.getSIGNSTATE();
        } else {
            SIGNSTATE = "";
        }
        if (SIGNSTATE == null || SIGNSTATE.trim().equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String date = sdf.format(new java.util.Date());
            task.setSIGNSTATE("1");
            // The editor's account and name come from shared preferences under "userAccount" and
            // "userName".
            task.setRPTEDITUNICODE(AbSharedUtil.getString(mContext, "userAccount"));
            task.setRPTEDITNAME(AbSharedUtil.getString(mContext, "userName"));
            task.setRPTEDITDATE(date);
            if (!date.equals("")) {
                task.setBSIGNTIME(date);
            }
            // LSIGNTIME is the start point that beginSignOut later parses to compute TOTALTIME; it
            // has to use the same yyyy-MM-dd HH:mm:ss format.
            task.setLSIGNTIME(date);
            task.setTOTALTIME("0");
            dao.startReadableDatabase();
            dao.update(task);
            dao.closeDatabase();
        }
    }

    /**
     * Checks the four photos in slot order and stops at the first one missing, showing one dialog
     * for it. Only when all four exist does it save the sign-out fields and show a confirmation
     * whose button closes the screen.
     */
    private void beginSignOut() {
        // The check reads the files on disk, so photos from an earlier visit count as well.
        if (!new File(path1).exists()) {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("96333照片不能为空")
                    .btnNum(1)
                    .btnText("我知道了")
                    .showAnim(new BounceTopEnter())
                    .dismissAnim(new SlideBottomExit())
                    .show();

            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    }
            );
            return;
        }

        if (!new File(path2).exists()) {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("轿顶照片")
                    .btnNum(1)
                    .btnText("我知道了")
                    .showAnim(new BounceTopEnter())
                    .dismissAnim(new SlideBottomExit())
                    .show();

            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    }
            );
            return;
        }

        if (!new File(path3).exists()) {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("轿厢照片")
                    .btnNum(1)
                    .btnText("我知道了")
                    .showAnim(new BounceTopEnter())
                    .dismissAnim(new SlideBottomExit())
                    .show();

            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    }
            );
            return;
        }

        if (!new File(path4).exists()) {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            dialog.content("底坑照片")
                    .btnNum(1)
                    .btnText("我知道了")
                    .showAnim(new BounceTopEnter())
                    .dismissAnim(new SlideBottomExit())
                    .show();

            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    }
            );
            return;
        }

        // One timestamp is used both for the stored sign-out time and, with the current clock, for
        // the elapsed time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String date = sdf.format(new java.util.Date());
        int totaltime;
        try {
            long mm = sdf.parse(task.getLSIGNTIME()).getTime(); // 上次记录时间
            long nn = System.currentTimeMillis();  // 当前时间
            long diff = nn - mm; // 相差毫秒数
            // Elapsed whole seconds since LSIGNTIME: 10:00:00 to 10:05:30 is 330000 ms, stored as
            // "330"; a parse failure stores "0".
            totaltime = (int) (diff / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            totaltime = 0;
        }
        String TOTALTIME = String.valueOf(totaltime);
        // SIGNSTATE and REMOTESIGNSTATE are both set to "4" here, while beginSignIn sets "1".
        task.setSIGNSTATE("4");
        if (!date.equals("")) {
            task.setBSIGNOUTTIME(date);
            task.setREMOTESIGNSTATE("4");
        }
        task.setLSIGNOUTTIME(date);
        task.setTOTALTIME(TOTALTIME);
        // The update is written before the confirmation dialog opens, so closing the screen early
        // does not lose it.
        dao.startReadableDatabase();
        dao.update(task);
        dao.closeDatabase();

        final MaterialDialog dialog = new MaterialDialog(mContext);
        dialog.content("照片信息已存储")
                .btnNum(1)
                .btnText("下一步")
                .showAnim(new BounceTopEnter())
                .dismissAnim(new SlideBottomExit())
                .show();

        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.cancel();
                        // The activity closes only from this button, after the record is saved.
                        XCWBActivity.this.finish();
                    }
                }
        );
    }
}
