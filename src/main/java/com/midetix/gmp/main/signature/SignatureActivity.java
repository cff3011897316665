/*
 * Lets the user draw, redraw and save one signature tied to the ywlsh and column extras of the
 * launching intent. On start it looks up the stored SceneSign for that pair and, if one is found,
 * loads its image into the HandWritingView. Saving writes the drawing to a JPEG named after column
 * and ywlsh and stores that path in the SceneSign record. It then sets QMSTATE "1" on the YSJLTask
 * for ywlsh and finishes with RESULT_OK, returning ywlsh, column and the file name as extras.
 */
package com.midetix.gmp.main.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ab.util.AbFileUtil;
import com.ab.util.AbToastUtil;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.SceneSign;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/***
 * 签名
 */
public class SignatureActivity extends Activity {

	private Context mContext;
	/** 点击清除按钮 */
	private Button clear;
	/** 点击保存按钮 */
	private Button save;
	private HandWritingView handwritingview;

	private SceneSign aceneSign;
	private CommonDao<SceneSign> dao;
	private String ywlsh;
	private String column;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ysjl_sign_main);
		//屏幕方向跟随传感器
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		handwritingview = (HandWritingView) this
				.findViewById(R.id.handwritingview);
		clear = (Button) this.findViewById(R.id.clear);
		save = (Button) this.findViewById(R.id.save);
		ywlsh = this.getIntent().getStringExtra("ywlsh");
		column = this.getIntent().getStringExtra("column");
		mContext = this;

		dao = new CommonDao<SceneSign>(DBHelper.getDBHelper(SignatureActivity.this),
				SceneSign.class);
		// The database is opened only for this lookup and closed at once; saving reopens it for
		// writing.
		dao.startReadableDatabase();

		List<SceneSign> aceneSigns = dao.queryList("YWLSH=? and COLUMN=?",
				new String[] { ywlsh, column });
		dao.closeDatabase();

		// Only the first matching row is used; with none, aceneSign stays null until the first
		// save.
		if (aceneSigns != null && aceneSigns.size() > 0) {
			aceneSign = aceneSigns.get(0);
			// decodeFile gives null for a missing or unreadable file, and init then leaves the
			// canvas blank.
			Bitmap bitmap = BitmapFactory.decodeFile(aceneSign.getPATH());
			handwritingview.init(bitmap);
		}

		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handwritingview.clear();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For column "X" and ywlsh "7" this is <template dir>/image/X_7.jpg, so each save
				// for the same pair overwrites the same file.
				String path = AbFileUtil.getTemplateDownloadDir(mContext)
						+ File.separator + "image" + File.separator+column+"_"+ywlsh+".jpg";
				File file = new File(AbFileUtil.getTemplateDownloadDir(mContext)
						+ File.separator + "image");
				if (!file.exists()) {
					file.mkdirs();
				}
				try {
					// A false result means nothing was drawn; the view has already shown a toast,
					// so the activity stays open.
					if(!handwritingview.saveToFile(path)){
						return;
					}
					// A new record gets a random UUID as its SYSID; an existing record keeps its
					// id and only its path is set.
					if (aceneSign == null) {
						aceneSign = new SceneSign();
						aceneSign.setSYSID(UUID.randomUUID().toString());
						aceneSign.setYWLSH(ywlsh);
						aceneSign.setCOLUMN(column);
					}
					aceneSign.setPATH(path);
					dao.startWritableDatabase(false);
					dao.update(aceneSign);
					dao.closeDatabase();
					
					AbToastUtil.showToast(mContext, "保存成功");
					
					CommonDao<YSJLTask> taskDao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);
					taskDao.startReadableDatabase();
					YSJLTask ysjlTask = taskDao.queryOne(ywlsh);
					ysjlTask.setQMSTATE("1");
					taskDao.update(ysjlTask);
					taskDao.closeDatabase();
					
					Intent intent=new Intent();
					intent.putExtra("ywlsh", ywlsh);
					intent.putExtra("column", column);
					// value is the image file name without its .jpg extension.
					intent.putExtra("value", column+"_"+ywlsh);
					
					setResult(Activity.RESULT_OK, intent);
					// 销毁当前Activity
					SignatureActivity.this.finish();
				} catch (IOException e) {
					// A FileNotFoundException from opening the output file is an IOException and
					// ends here. It is shown in a one-button dialog and the activity does not
					// finish.
					e.printStackTrace();
					final MaterialDialog dialog = new MaterialDialog(mContext);
                    dialog.content(e.getMessage())
                          .btnNum(1)
                          .btnText("确定")
                          .showAnim(new BounceTopEnter())
                          .dismissAnim(new SlideBottomExit())
                          .show();
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.cancel();
                        }
                    });
				}
			}

		});
	}

}
