/*
 * Lets the user crop a picked or captured photo into an avatar and upload it. onCreate sets up the
 * title bar and hands the upright bitmap from dealBitmap to the ClipImageLayout. The right-hand
 * button calls upload, which clips the layout and writes the clip to photo_<userAccount>.jpg in
 * the image download directory. It then posts that file to the server whose base URL is stored
 * under the serverMis preference. Whenever the HTTP request succeeds, whatever the server's
 * isSuccess flag, the saved file is copied to a name built from the MD5 of the remote photo path,
 * which is the name MyInfoActivity reads on resume.
 */
package com.midetix.gmp.main.person;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbFileUtil;
import com.ab.util.AbImageUtil;
import com.ab.util.AbMd5;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.global.view.ClipImageLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像图片裁剪
 *
 */
public class ClippicActivity extends AbActivity {

    /**
     * Set to this activity in onCreate; used as the Context for preferences, file paths, toasts,
     * the dialog and the HTTP helper.
     */
    private Context mContext;
    @AbIocView(id = R.id.mClipImageLayout)
    private ClipImageLayout mClipImageLayout;
    /**
     * Obtained in upload through AbHttpUtil.getInstance rather than in onCreate.
     */
    private AbHttpUtil mHttpUtil;
    /**
     * Built on the first onStart and reused; onSuccess and onFailure only change its title and
     * type, so they rely on onStart having run first.
     */
    private SweetAlertDialog mDialog;
    /**
     * Rotation in degrees, 0, 90, 180 or 270, set from the EXIF orientation in dealBitmap.
     */
    private int digree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.clippic_activity_main);

        mContext = this;

        AbTitleBar mAbTitleBar = this.getTitleBar();
        // A transparent bar combined with the overlay below lets the clip view reach the top of
        // the screen under the buttons.
        mAbTitleBar.setTitleBarBackground(R.color.transparent);

        // 返回
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button mImageBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        mImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without clipping or uploading anything.
                finish();
            }
        });

        // 右侧
        mAbTitleBar.addRightView(R.layout.text_btn);
        Button mTextBtn = (Button) mAbTitleBar.findViewById(R.id.textBtn);
        mTextBtn.setText("完成");
        mTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the clip, save and upload sequence; the screen stays open until the
                // dialog's confirm button is pressed.
                upload();
            }
        });

        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        setTitleBarOverlay(true);
        // Decoding runs here in onCreate on the main thread, before the screen is first drawn.
        mClipImageLayout.setImageBitmap(dealBitmap());
    }

    /**
     * Loads the image named by the intent data and turns it upright using its EXIF orientation. If
     * there is no path, or reading or decoding fails before a bitmap is produced, this returns null
     * and the layout is given null.
     */
    private Bitmap dealBitmap() {
        Bitmap newbm = null;
        try {
            // The path comes from getAbsoluteImagePath, so both content URIs from the gallery and
            // file URIs from the camera resolve here. It is resolved once for both reads.
            String path = getAbsoluteImagePath(getIntent().getData());
            if (path == null) {
                return null;
            }
            // Orientation is read from the file itself because the decoded bitmap carries no EXIF
            // data.
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag gives ORIENTATION_UNDEFINED, which reaches the default branch and so
            // means no rotation.
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // 缩放
            Bitmap bm = BitmapFactory.decodeFile(path);
            if (bm == null) {
                return null;
            }
            // The target size passed is the bitmap's own width and height; newbm is what the
            // rotation step and the return use.
            newbm = AbImageUtil.getScaleBitmap(bm, bm.getWidth(),bm.getHeight());

            // 旋转
            switch (orientation) {
                // Normal, undefined and every other value, including the mirrored orientations,
                // leave digree at 0 and the image unrotated.
                case ExifInterface.ORIENTATION_NORMAL:// 正常
                default:
                    digree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:// 旋转90度
                    digree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:// 旋转180度
                    digree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:// 旋转270度
                    digree = 270;
                    break;
            }

            if (digree != 0) {
                // 旋转图片
                Matrix m = new Matrix();
                m.postRotate(digree);
                // Rotates the whole bitmap with filtering; createBitmap fits the rotated bounds,
                // so at 90 or 270 a 4000x3000 image becomes 3000x4000.
                newbm = Bitmap.createBitmap(newbm, 0, 0, newbm.getWidth(), newbm.getHeight(), m, true);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newbm;
    }

    /**
     * Clips the layout, saves the clip as a JPEG at quality 100 to photo_<userAccount>.jpg, then
     * posts it as file[0] with method nbryTxUpload and ryid photo_<userAccount>. The same path is
     * the camera target in MyInfoActivity, so a captured original is overwritten by its clip.
     */
    private void upload() {
        Bitmap bitmap = mClipImageLayout.clip();
        FileOutputStream out;
        File uploadFile = new File(AbFileUtil.getImageDownloadDir(mContext) + File.separator + "photo_" + AbSharedUtil.getString(mContext, "userAccount") + ".jpg");
        try {
            out = new FileOutputStream(uploadFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Once written, the clipped bitmap is no longer needed; only the file is sent.
            bitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AbToastUtil.showToast(mContext, "头像保存失败");
            // Returning here keeps the request from being sent when the file could not be written.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            AbToastUtil.showToast(mContext, "头像保存失败");
            return;
        }

        // 初始化异步请求对象
        mHttpUtil = AbHttpUtil.getInstance(mContext);
        // The endpoint is this stored base followed by /GMPRyglAction.do?; the server action is
        // chosen by the method parameter.
        String serverMis = AbSharedUtil.getString(mContext, "serverMis");
        String url = serverMis + "/GMPRyglAction.do?";
        AbRequestParams params = new AbRequestParams();
        params.put("method", "nbryTxUpload");
        params.put("ryid", "photo_" + AbSharedUtil.getString(mContext, "userAccount"));
        params.put("file[0]", uploadFile);

        mHttpUtil.post(url, params, new AbStringHttpResponseListener() {

            @Override
            public void onStart() {
                // Created once and reused when the user uploads again from the same screen.
                if (mDialog == null) {
                    mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
                }
                mDialog.setTitleText("正在上传…");
                // Confirming closes both the dialog and this screen, after which
                // MyInfoActivity.onResume reloads the cached avatar.
                mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        mDialog.dismiss();
                        finish();
                    }
                });
                mDialog.show();
                // Not cancelable, so the confirm button is the only way out of the dialog.
                mDialog.setCancelable(false);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // The body is parsed as a JSON object; a missing isSuccess reads as false, and on
                // failure the error string becomes the title.
                JSONObject object = JSON.parseObject(content);
                boolean isSuccess = object.getBooleanValue("isSuccess");
                if (isSuccess) {
                    mDialog.setTitleText("上传成功").changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    mDialog.setTitleText(object.getString("error")).changeAlertType(SweetAlertDialog.ERROR_TYPE);
                }
                // The copy runs for both outcomes: the local file is copied byte for byte to
                // md5(serverMis + /ydpt/photos/photo_<userAccount>.jpg) + .jpg in the same
                // directory, the file MyInfoActivity looks for.
                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(AbFileUtil.getImageDownloadDir(mContext) + File.separator + "photo_" + AbSharedUtil.getString(mContext, "userAccount") + ".jpg");
                    String fileName = AbMd5.MD5(AbSharedUtil.getString(mContext, "serverMis") + "/ydpt/photos/photo_" + AbSharedUtil.getString(mContext, "userAccount") + ".jpg");
                    outputStream = new FileOutputStream(AbFileUtil.getImageDownloadDir(mContext) + File.separator + fileName + ".jpg");
                    byte[] bytes = new byte[1024];
                    int n;
                    // Copies in blocks of up to 1024 bytes until read reports end of file with -1.
                    while ((n = inputStream.read(bytes)) > 0) {
                        outputStream.write(bytes, 0, n);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                // The throwable's message becomes the error title.
                mDialog.setTitleText(error.getMessage()).changeAlertType(SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * 获取真实路径
     */
    private String getAbsoluteImagePath(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // 好像是android多媒体数据库的封装接口，具体的看Android文档
        Cursor cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // 按我个人理解 这个是获得用户选择的图片的索引值
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String path = cursor.getString(column_index);
            // The cursor is closed on both paths before returning.
            cursor.close();
            return path;
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri.toString().replace("file://", "");
    }

}
