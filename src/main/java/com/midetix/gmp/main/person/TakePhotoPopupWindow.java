/*
 * Shows a bottom popup with camera, gallery and cancel choices for a new avatar. The camera button
 * asks the camera app to write to the file given to the constructor, and the gallery button asks
 * for any image. Both start through the host activity's startActivityForResult with TAKE_PICTURE
 * or PHOTO_GALLERY, which that activity's onActivityResult must handle. Every button, and a tap on
 * the surrounding area, dismisses the popup.
 */
package com.midetix.gmp.main.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.midetix.gmp.R;

import java.io.File;

/**
 * 实现自定义PopupWindow
 */
public class TakePhotoPopupWindow extends PopupWindow {
    /**
     * Public so the host can start the slide-in animation on the panel.
     */
    public LinearLayout ll_popup;
    /**
     * Request codes the host activity matches in onActivityResult.
     */
    public final static int TAKE_PICTURE = 1;
    public final static int PHOTO_GALLERY = 2;
    /**
     * Capture target handed to the camera through EXTRA_OUTPUT.
     */
    private File tempFile;

    /**
     * Sets no content and no file; the popup below is built only by the two-argument constructor.
     */
    public TakePhotoPopupWindow(Context context) {
    }

    public TakePhotoPopupWindow(Activity mContext, String path) {
        tempFile = new File(path);
        View view = LayoutInflater.from(mContext).inflate(R.layout.photo_popupwindows, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable, so a touch outside the
        // window or the back key can dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        Button cameraBtn = (Button) view
                .findViewById(R.id.item_popupwindows_camera);
        Button galleryBtn = (Button) view
                .findViewById(R.id.item_popupwindows_Photo);
        Button cancelBtn = (Button) view
                .findViewById(R.id.item_popupwindows_cancel);

        // The full-screen parent behind the panel dismisses the popup when tapped.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ll_popup.clearAnimation();
            }
        });

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without usable external storage the camera is not started; only a toast is
                // shown.
                if (AbFileUtil.isCanUseSD()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                    // Started through the activity, so its onActivityResult receives the result.
                    mContext.startActivityForResult(intent, TAKE_PICTURE);
                } else {
                    AbToastUtil.showToast(mContext, "SD卡不可用");
                }
                dismiss();
                ll_popup.clearAnimation();
            }
        });

        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // The picked image's URI comes back as the result intent's data.
                mContext.startActivityForResult(intent,PHOTO_GALLERY);
                dismiss();
                ll_popup.clearAnimation();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                ll_popup.clearAnimation();
            }
        });

    }

}
