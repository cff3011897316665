/*
 * Shows the signed-in user's profile and avatar and starts the avatar change flow. onCreate fills
 * the text views from the Account rows whose ACCUSERNO equals the userAccount preference and fixes
 * the camera output path. Tapping the avatar row opens TakePhotoPopupWindow, whose camera or
 * gallery result arrives in onActivityResult and is forwarded to ClippicActivity as the intent
 * data. onResume loads the cached avatar that ClippicActivity writes after an upload.
 */
package com.midetix.gmp.main.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbFileUtil;
import com.ab.util.AbMd5;
import com.ab.util.AbSharedUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbTitleBar;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.Account;
import com.midetix.gmp.entity.dao.CommonDao;

import java.io.File;
import java.util.List;

/**
 * 个人信息
 *
 */
public class MyInfoActivity extends AbActivity {

    @AbIocView(id = R.id.mNAME)
    private TextView mNAME;
    @AbIocView(id = R.id.mDLZH)
    private TextView mDLZH;
    @AbIocView(id = R.id.mSEX)
    private TextView mSEX;
    @AbIocView(id = R.id.mBMMC)
    private TextView mBMMC;
    private Activity mActivty;
    /**
     * click names the public TXOnclick method below, which runs when the avatar row is tapped, so
     * its name and View parameter must match.
     */
    @AbIocView(id = R.id.mTXRL, click = "TXOnclick")
    private RelativeLayout mTXRL;
    @AbIocView(id = R.id.mTX)
    private ImageView mTX;

    private Context mContext;
    /**
     * Created on the first tap and reused afterwards.
     */
    private TakePhotoPopupWindow popupWindow;
    private View parentView;
    /**
     * Camera output file photo_<userAccount>.jpg in the image download directory, the same file
     * ClippicActivity saves its clip to.
     */
    private String path;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because the popup is shown anchored to it.
        parentView = getLayoutInflater().inflate(R.layout.person_mine_main, null);
        setAbContentView(parentView);
        mContext = this;
        mActivty = this;
        CommonDao<Account> accountDao = new CommonDao<>(DBHelper.getDBHelper(mContext), Account.class);
        accountDao.startReadableDatabase();
        // If several rows match, the loop leaves the last row's values on screen; with no rows the
        // views keep their layout text.
        List<Account> list = accountDao.queryList("ACCUSERNO =? ", new String[]{AbSharedUtil.getString(mContext, "userAccount")});
        accountDao.closeDatabase();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Account entity = list.get(i);
                mNAME.setText(entity.getNAME());
                mDLZH.setText(entity.getACCUSERNO());
                mBMMC.setText(entity.getUSEDEPTNAME());
                // SEX code 1 shows male and 2 female; null or any other code shows an empty field.
                if (entity.getSEX() != null && entity.getSEX().equals("1")) {
                    mSEX.setText("男");
                } else if (entity.getSEX() != null && entity.getSEX().equals("2")) {
                    mSEX.setText("女");
                } else {
                    mSEX.setText("");
                }
            }
        }
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("个人信息");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        // 返回
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button mImageBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        mImageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivty.finish();
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        path = AbFileUtil.getImageDownloadDir(mContext) + File.separator + "photo_" + AbSharedUtil.getString(mContext, "userAccount") + ".jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results do nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TakePhotoPopupWindow.TAKE_PICTURE:
                    Intent intent = new Intent(this, ClippicActivity.class);
                    // The camera wrote its image to path, so that file URI is passed on instead of
                    // reading the result intent, which may carry no data when EXTRA_OUTPUT is set.
                    intent.setData(Uri.fromFile(new File(path)));
                    startActivity(intent);
                    break;
                case TakePhotoPopupWindow.PHOTO_GALLERY:
                    // The gallery result carries a content URI, which ClippicActivity resolves to
                    // a file path.
                    Uri originalUri = data.getData();
                    Intent intentI = new Intent(this, ClippicActivity.class);
                    intentI.setData(originalUri);
                    startActivity(intentI);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, so a new avatar appears once ClippicActivity closes.
        // The name is the MD5 of serverMis + /ydpt/photos/photo_<userAccount>.jpg, followed by
        // .jpg.
        String fileName = AbMd5.MD5(AbSharedUtil.getString(this, "serverMis") + "/ydpt/photos/photo_" + AbSharedUtil.getString(mContext, "userAccount") + ".jpg");
        File file = new File(AbFileUtil.getImageDownloadDir(mContext) + File.separator + fileName + ".jpg");
        bitmap = AbFileUtil.getBitmapFromSD(file, 1, 100, 100);
        // With no cached file, the layout's default image stays.
        if (bitmap != null) {
            mTX.setImageBitmap(bitmap);
        }
    }

    public void TXOnclick(View v) {
        if (popupWindow == null) {
            popupWindow = new TakePhotoPopupWindow(mActivty, path);
        }
        // The panel slides in each time the popup is shown; every dismissal clears this animation.
        popupWindow.ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    }

}
