/*
 * Shows a form with four text fields and a grid of up to MAX photos, and posts them together as
 * one multipart request. The photos list is the shared state: the grid adapter draws from it, the
 * grid click handler and onActivityResult add to it or replace it, and upload sends each entry as
 * a file part. A photo enters the list by tapping the trailing add cell, which starts the system
 * image picker; onActivityResult turns the picker's result into a file path. After a successful
 * post, the activity finishes with RESULT_OK once the user confirms the dialog.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.midetix.gmp.global.listener.DateListener;
import com.midetix.gmp.main.equipment.UseUnitQueryDialog;

import java.io.File;
import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WBHTDetailActivity extends AbActivity{
    private Context mContext;
    /**
     * Request code for the image picker; onActivityResult uses it to tell picker results apart
     * from preview results.
     */
    private static final int SELECT_PHOTO = 1;
    /**
     * Upper bound on photos; once the list reaches it, the adapter stops showing the add cell, so
     * no further picks can start.
     */
    private static final int MAX = 9;
    /**
     * Paths of chosen images, either local file paths from the picker or strings starting with
     * "http"; their order is the order of the grid cells and of the file[i] upload parts.
     */
    private ArrayList<String> photos =new ArrayList<>();
    private GridAdapter mGridAdapter;
    @AbIocView(id = R.id.mGridView)
    private GridView mGridView;
    @AbIocView(id = R.id.commit)
    private LinearLayout commit;
    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;
    @AbIocView(id = R.id.sydw_id)
    private EditText sydw_id;
    @AbIocView(id = R.id.wbhtbh)
    private EditText wbhtbh;
    @AbIocView(id = R.id.yxrq)
    private EditText yxrq;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.wbht_detail);
        mContext = this;

        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("维保合同");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);

        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button mTopButton = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        mTopButton.setText("返回");
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

        //如果是修改
        Bundle intentExtras = getIntent().getExtras();
        if(intentExtras!=null){
            // When started with extras, the "detail" string must parse to a JSON object holding a
            // "main" object; its USEDEPTSYSID and USEDEPTNAME values prefill sydw_id and sydw_mc.
            JSONObject result=JSONObject.parseObject(intentExtras.getString("detail"));
            JSONObject main=result.getJSONObject("main");
            sydw_id.setText(main.getString("USEDEPTSYSID"));
            sydw_mc.setText(main.getString("USEDEPTNAME"));
            String s=(String)main.get("PHOTOLOCATION");
            for (String aS : s.split(",")) {
            }
        }


        sydw_mc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tapping the name field opens a lookup dialog instead of accepting typed input;
                // the chosen record fills both the id field and the name field at once.
                if (hasFocus) {
                    UseUnitQueryDialog.OnResultListener mOnResultListener = new UseUnitQueryDialog.OnResultListener() {
                        @Override
                        public void onResult(JSONObject result) {
                            sydw_id.setText(result.getString("USEDEPTSYSID"));
                            sydw_mc.setText(result.getString("USEDEPTNAME"));
                        }
                    };
                    UseUnitQueryDialog udr = new UseUnitQueryDialog(WBHTDetailActivity.this,
                            mOnResultListener);
                    udr.show();
                }
                // Focus is dropped right away so the field can gain focus again on the next tap;
                // without this, a second tap would not fire onFocusChange and the dialog would not
                // reopen.
                sydw_mc.clearFocus();
            }
        });
        yxrq.setOnClickListener(new DateListener(mContext));

        //-----上传合同--------------------------------------------
        mGridAdapter=new GridAdapter();
        mGridView.setAdapter(mGridAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There are three cases. With a full grid every cell is a photo, so any tap
                // previews. Otherwise the cell at index photos.size() is the add cell and starts
                // the picker, and lower indexes preview. With 3 photos, position 3 picks and
                // positions 0 to 2 preview.
                if (photos.size() == MAX) {
                    PhotoPreview.builder()
                            .setPhotos(photos)
                            .setCurrentItem(position)
                            .start(WBHTDetailActivity.this);
                }else if( position == photos.size()){//最后一格：添加图片
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }else{
                    PhotoPreview.builder()
                            .setPhotos(photos)
                            .setCurrentItem(position)
                            .start(WBHTDetailActivity.this);
                }
            }
        });
        //-------------------------------------------------------
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {//------------------------------------------上传
                // Checks run in order and stop at the first empty field, so only one message shows
                // per tap. The unit is checked by its id field, which the lookup dialog fills, and
                // at least one photo is required before upload runs.
                if(wbhtbh.getEditableText().toString().equals("")){
                    AbToastUtil.showToast(mContext, "维保合同编号不能为空");
                }else if(sydw_id.getEditableText().toString().equals("")){
                    AbToastUtil.showToast(mContext, "使用单位不能为空");
                }else if(yxrq.getEditableText().toString().equals("")){
                    AbToastUtil.showToast(mContext, "合同有效日期不能为空");
                }else if(photos.size()==0){
                    AbToastUtil.showToast(mContext, "请上传合同");
                }else{
                    upload();
                }
            }
        });
    }
    /**
     * Grid adapter over photos that appends one extra add cell while the list holds fewer than MAX
     * entries.
     */
    public class GridAdapter extends BaseAdapter {
        public class ViewHolder {
            public ImageView image;
        }
        @Override
        public int getCount() {
            // For example, 3 photos give 4 cells, with index 3 as the add cell; 9 photos give 9
            // cells and no add cell.
            return (photos.size() < MAX) ? photos.size() + 1 : photos.size();
        }

        @Override
        public Object getItem(int position) {
            // With no photos the only cell is the add cell at index 0, so an empty string is
            // returned instead of indexing the empty list.
            return (photos.size() == 0) ? "" : photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_item_published_grida, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                // Cells are made square by sizing the image to the grid's column width in both
                // directions when the view is first inflated; recycled views keep that size.
                int columnWidth = mGridView.getColumnWidth();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
                holder.image.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The cell at index photos.size() exists only while the list is below MAX, and it
            // shows the add icon.
            if (position == photos.size()) {
                Glide.with(mContext)
                        .load(R.drawable.icon_addpic_normal)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .into(holder.image);
            } else {
                // Entries starting with "http" are loaded as remote URIs; every other entry is
                // treated as a local file path.
                Uri uri = Uri.fromFile(new File(photos.get(position)));
                if(photos.get(position).startsWith("http")){
                    uri=Uri.parse(photos.get(position));
                }
                Glide.with(mContext)
                        .load(uri)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.image_loading)
                        .error(R.drawable.image_error)
                        .into(holder.image);
            }
            return convertView;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, leave photos unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PHOTO) {//选择相册
                Uri uri = data.getData();
                // The picker returns a content URI; its MediaStore DATA column gives the file path
                // that upload later opens as a File.
                Cursor c = managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                int index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                c.moveToFirst();
                String img_path = c.getString(index);
                photos.add(img_path);
                mGridAdapter.notifyDataSetChanged();
            } else if (requestCode == PhotoPreview.REQUEST_CODE) {//预览返回，可能删除了图片
                // The preview screen returns its own list of kept photos, which replaces the
                // current list wholesale, so deletions made there carry over.
                photos.clear();
                photos.addAll(data.getStringArrayListExtra(PhotoPreview.KEY_SELECTED_PHOTOS));
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }
    //上传
    private void upload(){
        // The progress dialog cannot be cancelled, so the user waits until onSuccess or onError
        // either dismisses it or turns it into a success dialog.
        final SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.setTitleText("请稍候...");
        pDialog.setCancelable(false);
        pDialog.show();
        // The server base address and the account and department values sent below are read from
        // shared preferences.
        String  serverUrl    = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
        RequestParams params = new RequestParams(serverUrl);

        params.addBodyParameter("method", "wbhtUpload");
        params.addBodyParameter("JXDLZH", AbSharedUtil.getString(mContext, "userAccount"));
        params.addBodyParameter("REPAIRAGREXTNO", wbhtbh.getEditableText().toString());//编号
        params.addBodyParameter("REPAIRAGREXTDATE", yxrq.getEditableText().toString());//有效期
        params.addBodyParameter("USEORGSYSNO", sydw_id.getEditableText().toString());//使用单位id
        params.addBodyParameter("USEORGNAME", sydw_mc.getEditableText().toString());
        params.addBodyParameter("MAIORGSYSID", AbSharedUtil.getString(mContext, "userDepartId"));
        params.addBodyParameter("MAIORGNAME", AbSharedUtil.getString(mContext, "userDepartName"));

        // Multipart mode lets the photo files travel in the same POST as the text fields; each
        // photo becomes a part named file[0], file[1] and so on, in list order.
        params.setMultipart(true);
        for (int i = 0; i < photos.size(); ++i) {
            File   file     =new File(photos.get(i));
            params.addBodyParameter("file[" + i + "]", file, "multipart/form-data");
        }

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                JSONObject json = JSON.parseObject(result);
                // On success the dialog stays open as a success message; only its confirm button
                // sets RESULT_OK and closes the activity, which the list screen answers with a
                // reload.
                if (json.getBooleanValue("isSuccess")) {
                    pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("上传成功");
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });


                }else{
                    // A reply with isSuccess false dismisses the dialog and shows the server's
                    // error text, keeping the form filled so the user can retry.
                    pDialog.dismiss();
                    AbToastUtil.showToast(mContext, json.getString("error"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Transport errors also keep the form open, with the exception message appended to
                // the toast.
                pDialog.dismiss();
                ex.printStackTrace();
                AbToastUtil.showToast(mContext, "上传失败" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
