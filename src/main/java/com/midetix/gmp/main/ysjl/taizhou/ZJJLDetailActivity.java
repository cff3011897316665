/*
 * Lets the user create a self-inspection record for a piece of equipment. The user picks the
 * equipment in an EquQueryDialog, attaches up to MAX gallery photos and posts everything as one
 * multipart upload. The photos list is shared by the grid adapter, the grid click handler,
 * onActivityResult and upload, so its order is both the grid order and the upload part order. An
 * optional "detail" extra pre-fills the use-unit fields. A successful upload ends the screen with
 * RESULT_OK after the user confirms the success dialog.
 */
package com.midetix.gmp.main.ysjl.taizhou;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.midetix.gmp.R;
import com.midetix.gmp.main.ysjl.taizhou.EquQueryDialog.OnResultListener;

import java.io.File;
import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ZJJLDetailActivity extends AbActivity {

    private GridAdapter mGridAdapter;
    private Context mContext;
    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;
    @AbIocView(id = R.id.sydw_id)
    private EditText sydw_id;
    @AbIocView(id = R.id.sbid)
    private EditText sbid;
    @AbIocView(id = R.id.sbdm)
    private EditText sbdm;
    @AbIocView(id = R.id.mGridView)
    private GridView mGridView;
    @AbIocView(id = R.id.commit)
    private LinearLayout commit;
    private static final int SELECT_PHOTO = 1;
    /**
     * Photo limit; the grid shows its trailing add tile only while fewer than MAX photos are held.
     */
    private static final int MAX = 20;
    /**
     * Image paths from the gallery or the preview screen; entries starting with "http" are shown
     * as remote URIs, all others as local files.
     */
    private ArrayList<String> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.zjjl_detail);
        mContext = this;
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("自检记录");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button backBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        backBtn.setText("返回");
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        // Extras are optional; when present, "detail" must hold JSON with a "main" object that
        // supplies the use-unit id and name.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            JSONObject detailJson = JSONObject.parseObject(bundle.getString("detail"));
            JSONObject jsonObject = detailJson.getJSONObject("main");
            sydw_id.setText(jsonObject.getString("USEDEPTSYSID"));
            sydw_mc.setText(jsonObject.getString("USEDEPTNAME"));
            String url=(String) jsonObject.get("PHOTOLOCATION");
            String[]pic=url.split(",");
            for (String str:pic){
            }
        }

        // The equipment code field works as a trigger: gaining focus opens the query dialog, and
        // the chosen row fills the equipment id, code and use-unit fields.
        sbdm.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    OnResultListener listener  = new OnResultListener() {
                        @Override
                        public void onResult(JSONObject result) {
                            sbid.setText(result.getString("EQUDATASYSID"));
                            sbdm.setText(result.getString("EQUCODE"));
                            sydw_id.setText(result.getString("USEORGSYSNO"));
                            sydw_mc.setText(result.getString("USEORGNAME"));
                        }
                    };
                    EquQueryDialog dialog = new EquQueryDialog(ZJJLDetailActivity.this, listener);
                    dialog.show();
                }
                // Focus is dropped at once so the next tap on the field gains focus again and
                // reopens the dialog.
                sbdm.clearFocus();
            }
        });

        mGridAdapter = new GridAdapter();
        mGridView.setAdapter(mGridAdapter);

        mGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The add tile sits at index photos.size() while below MAX. For example, with 3
                // photos the grid has 4 cells: tapping 3 opens the gallery picker, and tapping 0
                // to 2 opens the preview at that photo. At 20 photos every tap opens the preview.
                if (photos.size() != MAX && i == photos.size()) {
                    Intent it = new Intent(Intent.ACTION_PICK);
                    it.setType("image/*");
                    startActivityForResult(it, SELECT_PHOTO);
                } else {
                    PhotoPreview.builder().setPhotos(photos).setCurrentItem(i).start(ZJJLDetailActivity.this);
                }
            }
        });

        commit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An equipment code and at least one photo are required before anything is sent.
                if (sbdm.getEditableText().toString().equals("")) {
                    AbToastUtil.showToast(mContext, "设备不能为空");
                    return;
                }
                if (photos.size() == 0) {
                    AbToastUtil.showToast(mContext, "请上传自检记录");
                    return;
                }
                upload();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and previews leave the list unchanged.
        if (resultCode == RESULT_OK) {
            Uri selectedImgsUri;
            switch (requestCode) {
                case SELECT_PHOTO:
                    // The picked content Uri is turned into a file path through the MediaStore
                    // DATA column. managedQuery ties the cursor to this activity's lifecycle, and
                    // the first row is the single picked image.
                    selectedImgsUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = managedQuery(selectedImgsUri, filePathColumn, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String imagePath = cursor.getString(column_index);
                    photos.add(imagePath);
                    mGridAdapter.notifyDataSetChanged();
                    break;
                // The preview result replaces the whole list, so photos removed there also leave
                // the grid and the upload.
                case PhotoPreview.REQUEST_CODE:
                    // the preview returns the photos that are still selected
                    photos.clear();
                    photos.addAll(data.getStringArrayListExtra(PhotoPreview.KEY_SELECTED_PHOTOS));
                    mGridAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts the form to the server base URL
     * stored under "serverMis". The dialog stays up until a callback dismisses it or turns it into
     * a success alert.
     */
    private void upload() {
        final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("请稍候...");
        dialog.setCancelable(false);
        dialog.show();
        String serverUrl = AbSharedUtil.getString(mContext, "serverMis");
        String url =serverUrl+"/GMPTaskAction.do?";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("method", "zjjlUpload");
        // The account, maintenance department id and department name come from shared preferences
        // rather than from the form.
        params.addBodyParameter("JXDLZH", AbSharedUtil.getString(mContext, "userAccount"));
        params.addBodyParameter("EQUDATASYSID", sbid.getEditableText().toString());
        params.addBodyParameter("USEORGSYSNO", sydw_id.getEditableText().toString());
        params.addBodyParameter("USEORGNAME", sydw_mc.getEditableText().toString());
        params.addBodyParameter("MAIORGSYSID", AbSharedUtil.getString(mContext, "userDepartId"));
        params.addBodyParameter("MAIORGNAME", AbSharedUtil.getString(mContext, "userDepartName"));
        params.setMultipart(true);
        for (int i =0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            // Each photo becomes its own part named by its list position: file[0], file[1], and so
            // on.
            params.addBodyParameter("file[" + i + "]", file, "multipart/form-data");
        }
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A reply that is delivered to onSuccess can still report failure; isSuccess false
                // dismisses the dialog and shows the server's "error" text.
                JSONObject json = JSON.parseObject(result);
                boolean isSuccess = json.getBooleanValue("isSuccess");
                if (!isSuccess) {
                    dialog.dismiss();
                    AbToastUtil.showToast(mContext, json.getString("error"));
                } else {
                    // On success the same dialog becomes a success alert, and only confirming it
                    // sets RESULT_OK and closes the screen.
                    dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    dialog.setTitleText("上传成功");
                    dialog.setConfirmClickListener(new SweetAlertDialog
                            .OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dialog.dismiss();
                ex.printStackTrace();

                AbToastUtil.showToast(mContext, "上传失败"+ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Backs the photo grid from photos. It adds one extra add-tile cell while the list is below
     * MAX.
     */
    public class GridAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // For example, 0 photos gives 1 cell (the add tile only), 19 gives 20, and 20 stays
            // 20.
            return photos.size() < MAX ? photos.size() + 1 : photos.size();
        }

        @Override
        public Object getItem(int i) {
            // With no photos, the only cell is the add tile, and it maps to an empty string.
            return photos.size() == 0 ? "" : photos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_item_published_grida,
                        null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                // Sizes each new tile as a square of the grid's column width.
                int width = mGridView.getColumnWidth();
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, width);
                holder.image.setLayoutParams(ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // This position is reached only while below MAX, because getCount then includes the
            // add tile.
            if (position == photos.size()) {
                Glide.with(mContext).load(R.drawable.icon_addpic_normal)
                        .centerCrop().thumbnail(0.1f).into(holder.image);
            } else {
                Uri url = Uri.fromFile(new File(photos.get(position)));
                if (photos.get(position).startsWith("http")) {
                    url = Uri.parse(photos.get(position));
                }
                Glide.with(mContext).load(url).centerCrop().thumbnail(0.1f)
                        .placeholder(R.drawable.image_loading)
                        .error(R.drawable.image_error).into(holder.image);

            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }

}
