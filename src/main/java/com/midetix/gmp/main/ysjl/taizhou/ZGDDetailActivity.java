/*
 * Shows one record fetched by the SCCMAINSYSID intent extra, lets the user attach a photo from the
 * gallery, and uploads it. onCreate wires up the title bar, the photo grid and the commit button,
 * then calls init. init posts method editZGD and fills the text fields from the first row of
 * "main". The photos list of paths is the shared state: gallery picks and preview results write
 * it, GridAdapter draws from it, and upload sends each entry as a multipart file. A successful
 * upload sets RESULT_OK and finishes, handing control back to the caller.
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

import java.io.File;
import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ZGDDetailActivity extends AbActivity {
    @AbIocView(id = R.id.hzd)
    private LinearLayout hzd;

    @AbIocView(id = R.id.hzqk)
    private EditText hzqk;


    @AbIocView(id = R.id.jyry)
    private EditText jyry;

    @AbIocView(id = R.id.sbsl)
    private EditText sbsl;


    @AbIocView(id = R.id.sydw_mc)
    private EditText sydw_mc;


    @AbIocView(id = R.id.zgdh)
    private EditText zgdh;


    @AbIocView(id = R.id.zgqx)
    private EditText zgqx;


    @AbIocView(id = R.id.zgdxz)
    private Button zgdxz;

    @AbIocView(id = R.id.commit)
    private LinearLayout commit;


    @AbIocView(id = R.id.mGridView)
    private GridView mGridView;

    private GridAdapter mGridAdapter;
    /**
     * Local file paths (or http addresses) of the chosen photos. The grid, the click handler, the
     * commit check and upload all read this one list.
     */
    private ArrayList<String> photos = new ArrayList<String>();
    private static final int SELECT_PHOTO = 1;
    /**
     * Cap on photos: while fewer than MAX are held, the grid adds one extra add tile. With MAX 1,
     * an empty list shows only the add tile and one photo shows only that photo.
     */
    private static final int MAX = 1;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.zgd_detail);
        mContext = this;

        //获取Title对象
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText("整改单详情");
        mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        mAbTitleBar.setLogo(R.layout.image_text_btn);
        Button backBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
        backBtn.setText("返回");
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);


        mGridAdapter = new GridAdapter();
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The add tile sits at position photos.size(). Example: with no photos, size 0 and
                // position 0 open the gallery. With one photo the condition is false, so tapping
                // the photo opens the preview starting at that position.
                if ((photos.size() != 1) && (position == photos.size())) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, SELECT_PHOTO);
                } else {
                    // The preview comes back through onActivityResult under
                    // PhotoPreview.REQUEST_CODE, where its selection replaces the list.
                    PhotoPreview.builder()
                            .setPhotos(photos)
                            .setCurrentItem(position)
                            .start(ZGDDetailActivity.this);
                }
            }
        });


        // init runs after the grid is set up. Its response only fills text fields and the PDF
        // button, and may hide the upload area.
        init();

        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list stops here with a toast, so upload never sends a request without a
                // file.
                if (photos.size()==0){
                    AbToastUtil.showToast(mContext,"请添加整改单");
                    return;
                }
                upload();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, leave photos unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PHOTO:
                    /*
                     * 这里是系统图库的调用
                     */
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // The picked Uri is resolved to a file path through the media DATA column.
                    // managedQuery leaves the cursor's lifecycle to this activity. The path is
                    // later turned into a File for the upload and into a file Uri for display. A
                    // provider that gives no path (no DATA column, or null in it) adds no photo.
                    Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String picturePath = column_index < 0 ? null : cursor.getString(column_index);
                    if (picturePath == null) {
                        AbToastUtil.showToast(mContext, "无法读取该图片");
                        break;
                    }

                    photos.add(picturePath);

                    mGridAdapter.notifyDataSetChanged();

                    break;
                case PhotoPreview.REQUEST_CODE:
                    // 照片预览返回的选中照片
                    photos.clear();
                    photos.addAll(data.getStringArrayListExtra(PhotoPreview.KEY_SELECTED_PHOTOS));
                    mGridAdapter.notifyDataSetChanged();
                    break;
            }

        }
    }


    private void init() {
        // Non-cancelable progress dialog. onFinished dismisses it after success and error alike.
        final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("正在初始化...");
        dialog.setCancelable(false);
        dialog.show();
        // The base address comes from the serverMis preference. The stored account and the record
        // id from the intent are posted with method editZGD.
        String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("method", "editZGD");
        params.addBodyParameter("JXDLZH", AbSharedUtil.getString(mContext, "userAccount"));
        params.addBodyParameter("SCCMAINSYSID",getIntent().getStringExtra("SCCMAINSYSID"));
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String content) {
                JSONObject data = JSON.parseObject(content);
                if (data.getBooleanValue("isSuccess")) {
                    // Only the first element of the main array is read, and the six text fields
                    // are set from its columns.
                    JSONObject object=data.getJSONArray("main").getJSONObject(0);
                    sydw_mc.setText(object.getString("UNITNAME"));
                    zgdh.setText(object.getString("LIAISONNO"));
                    sbsl.setText(object.getString("EQUCOUNT"));
                    jyry.setText(object.getString("INSPARTICIPANTNAME"));
                    zgqx.setText(object.getString("REFTDOCTERM"));
                    hzqk.setText(object.getString("ATTRFLAG"));

                    // The listener is attached only after a successful load, so before that the
                    // button does nothing.
                    zgdxz.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            // The PDF address is built at click time from the current zgdh text.
                            // For example, a number ABC gives the scdeap base plus
                            // /scdeap/file/yjs/ABC.pdf, which is handed to whatever app handles
                            // VIEW.
                            Uri content_url = Uri.parse(com.midetix.gmp.util.ServerConfig.getScdeap(mContext) + "/scdeap/file/yjs/"+zgdh.getEditableText() +".pdf");
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                    });

                    // When ATTRFLAG equals the fixed status text, the photo area and the commit
                    // button are hidden, so this screen offers no further upload.
                    if (object.getString("ATTRFLAG").equals("已上传")){
                        hzd.setVisibility(View.GONE);
                        commit.setVisibility(View.GONE);
                    }

                } else {
                    // A false isSuccess shows the server's error text, and the fields stay empty.
                    AbToastUtil.showToast(mContext, data.getString("error"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                AbToastUtil.showToast(mContext, "上传失败" + ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 照片资料上传入口
     */
    private void upload() {

        // Unlike in init, this dialog is not closed in onFinished. Success reuses it as the
        // confirmation alert, and each failure path dismisses it itself.
        final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("请稍候...");
        dialog.setCancelable(false);
        dialog.show();

        String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("method", "hzdUpload");
        params.addBodyParameter("JXDLZH", AbSharedUtil.getString(mContext, "userAccount"));
        params.addBodyParameter("SCCMAINSYSID",getIntent().getStringExtra("SCCMAINSYSID"));
        // Multipart carries the files. Each path becomes a part named file[0], file[1] and so on,
        // in list order.
        params.setMultipart(true);
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            params.addBodyParameter("file[" + i + "]", file, "multipart/form-data");
        }
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String content) {
                JSONObject data = JSON.parseObject(content);
                if (data.getBooleanValue("isSuccess")) {
                    dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    dialog.setTitleText("上传成功");

                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // RESULT_OK returns to the list screen, whose onActivityResult reloads
                            // the list.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    dialog.dismiss();
                    AbToastUtil.showToast(mContext, data.getString("error"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dialog.dismiss();
                ex.printStackTrace();
                AbToastUtil.showToast(mContext, "上传失败" + ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra slot for the add tile while below MAX. Example: 0 photos gives a count of
            // 1, and 1 photo also gives a count of 1.
            return photos.size() < MAX ? photos.size() + 1 : photos.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty list returns an empty string, since position 0 is then the add tile and has
            // no path.
            return photos.size() == 0 ? "" : photos.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup arg2) {
            ViewHolder holder;
            // Views are reused through ViewHolder. The image is sized square to the grid's column
            // width only when the view is first inflated.
            if (view == null) {
                view = mInflater.inflate(R.layout.photo_item_published_grida, null);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.item_grida_image);
                int width = mGridView.getColumnWidth();
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, width);
                holder.image.setLayoutParams(param);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // A position equal to photos.size() is the add tile, drawn from a drawable instead of
            // a path.
            if (pos == photos.size()) {
                Glide.with(mContext)
                        .load(R.drawable.icon_addpic_normal)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .into(holder.image);
            } else {
                // Gallery picks are file paths turned into file Uris. Entries starting with http
                // are loaded as web addresses instead.
                Uri uri = Uri.fromFile(new File(photos.get(pos)));
                if (photos.get(pos).startsWith("http")){
                    uri=Uri.parse(photos.get(pos));
                }
                Glide.with(mContext)
                        .load(uri)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.image_loading)
                        .error(R.drawable.image_error)
                        .into(holder.image);
            }

            return view;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }
}
