/*
 * Shows one task passed in as JSON in the CONTENT intent extra, lets the user confirm its task
 * type with a spinner, and posts a pass or fail decision to the server. onCreate fills the text
 * views from the first element of the result array and keeps that array in jarr. Spinner changes
 * write RWLX and APPTYPE back into that same element, so doPass later sends the chosen type. The
 * two bottom-bar buttons share one confirmation dialog whose confirm button calls doPass or
 * doUnpass. After a successful pass, the returned rows are stamped with today's date and written
 * to the local database.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbBottomBar;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.util.CommUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class QRTaskDetailActivity extends AbActivity {

	private Context mContext;
	/**
	 * Created on the first bottom-bar tap and reused by both buttons. Each tap resets its texts
	 * and confirm listener, so the button tapped last decides which request runs.
	 */
	private SweetAlertDialog qrdialog;
	private LinearLayout tg;
	private LinearLayout btg;
	/**
	 * True until the window first gains focus; onWindowFocusChanged clears it so the spinner opens
	 * only once.
	 */
	private boolean flag = true;
	/**
	 * Holds the task rows from the intent. doPass reads SBID and APPTYPE from every element, and
	 * doUnpass reads SBID.
	 */
	private JSONArray jarr;

	@AbIocView(id = R.id.sydw_mc)
	private TextView sydw_mc;
	@AbIocView(id = R.id.apry)
	private TextView apry;
	@AbIocView(id = R.id.wbrq)
	private TextView wbrq;
	@AbIocView(id = R.id.wbdw)
	private TextView wbdw;
	@AbIocView(id = R.id.wbry)
	private TextView wbry;
	@AbIocView(id = R.id.sbnbbh)
	private TextView sbnbbh;
	@AbIocView(id = R.id.dtbh)
	private TextView dtbh;
	@AbIocView(id = R.id.sbzcdm)
	private TextView sbzcdm;
	@AbIocView(id = R.id.sbszdd)
	private TextView sbszdd;
	@AbIocView(id = R.id.rwlx)
	private Spinner rwlx;

	/**
	 * Parallel arrays read from resources. key holds the task-type labels shown in the dialog and
	 * stored in RWLX; value holds the APPTYPE code at the same index.
	 */
	private String[] key, value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.qr_task_detail);
		mContext = this;

		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("任务详情");
		mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
		// 使用自定义的返回按钮布局
		mAbTitleBar.setLogo(R.layout.image_text_btn);
		Button imageButton = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		AbBottomBar mAbBottomBar = this.getBottomBar();

		mAbBottomBar.setBottomView(R.layout.qr_task_detail_bottom);

		tg = (LinearLayout) mAbBottomBar.findViewById(R.id.tg);
		btg = (LinearLayout) mAbBottomBar.findViewById(R.id.btg);

		key = this.getResources().getStringArray(R.array.apptype_key);
		value = this.getResources().getStringArray(R.array.apptype_value);

		// Overwritten below by the parsed result array.
		jarr = new JSONArray();

		tg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == qrdialog) {
					qrdialog = new SweetAlertDialog(mContext);
				}
				qrdialog.setTitleText("提示");
				// The spinner position indexes key, so the dialog names the label being confirmed;
				// for example, position 2 shows key[2] in red.
				Spanned contentText = Html.fromHtml(
						"<font>是否确认任务类型为[</font><font color=\"#F27474\">" + key[rwlx.getSelectedItemPosition()] + "</font><font>]?</font>");
				qrdialog.setContentText(contentText);
				qrdialog.setCancelText("未确认");
				qrdialog.setConfirmText("已确认");
				qrdialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						qrdialog.dismiss();
						doPass();
					}
				});
				qrdialog.show();
			}
		});

		btg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == qrdialog) {
					qrdialog = new SweetAlertDialog(mContext);
				}
				qrdialog.setTitleText("提示");
				qrdialog.setContentText("确认不通过?");
				qrdialog.setCancelText("取消");
				qrdialog.setConfirmText("确定");
				qrdialog.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						qrdialog.dismiss();
						doUnpass();
					}
				});
				qrdialog.show();
			}
		});

		// CONTENT must be a JSON object with a result array. Every row of it is sent to the
		// server, but only the first is displayed and edited.
		JSONObject obj = JSON.parseObject(getIntent().getStringExtra("CONTENT"));
		jarr = obj.getJSONArray("result");
		if (jarr.size() > 0) {
			final JSONObject jobj = jarr.getJSONObject(0);
			sydw_mc.setText(jobj.getString("SYDW_MC"));
			apry.setText(jobj.getString("APPUSERNAME"));
			wbrq.setText(jobj.getString("MAINSTADATE"));
			wbdw.setText(jobj.getString("MAIORGNAME"));
			wbry.setText(jobj.getString("MAINUSERNAME"));
			sbnbbh.setText(jobj.getString("SBNBBH"));
			dtbh.setText(jobj.getString("OIDNO"));
			sbzcdm.setText(jobj.getString("SBZCDM"));
			sbszdd.setText(jobj.getString("SBSZDD"));

			// Preselects the spinner entry whose label equals the row's RWLX. If none match, the
			// spinner keeps its default position; if several match, the last match wins.
			for (int i = 0; i < key.length; i++) {
				if (key[i].equals(jobj.getString("RWLX"))) {
					rwlx.setSelection(i);
				}
			}

			rwlx.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Writes into the same JSONObject held in jarr, so the next doPass sends
					// value[position] as this row's APPTYPE. Other rows keep the APPTYPE they
					// arrived with.
					jobj.put("RWLX", key[position]);
					jobj.put("APPTYPE", value[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Opens the spinner's list the first time the window gains focus, prompting the user to
		// pick the task type.
		if (flag) {
			flag = false;
			rwlx.performClick();
		}
	}

	private void doPass() {
		AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(mContext);
		String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
		AbRequestParams params = new AbRequestParams();
		params.put("method", "doPass2");
		params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
		params.put("oaFlowSn", getIntent().getStringExtra("OAFLOWSN"));
		params.put("APPMAINSYSID", getIntent().getStringExtra("APPMAINSYSID"));
		String sbid = "";
		String apptype = "";
		// Builds comma-terminated lists in row order. For example, two rows with SBID 7 and 9 and
		// APPTYPE a and b give "7,9," and "a,b,", which pass through clearEnd before going into
		// params.
		for (int i = 0; i < jarr.size(); i++) {
			JSONObject jobj = jarr.getJSONObject(i);
			sbid += jobj.getString("SBID") + ",";
			apptype += jobj.getString("APPTYPE") + ",";
		}
		params.put("sbid", CommUtil.clearEnd(sbid));
		params.put("apptype", CommUtil.clearEnd(apptype));
		params.put("qrrdm", AbSharedUtil.getString(mContext, "userAccount"));
		params.put("qrr", AbSharedUtil.getString(mContext, "userName"));
		final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
		dialog.setTitleText("请稍候...");
		dialog.show();
		Log.e("AA", AbSharedUtil.getString(mContext, "userAccount"));
		Log.e("AA", getIntent().getStringExtra("OAFLOWSN"));
		Log.e("AA", getIntent().getStringExtra("APPMAINSYSID"));
		Log.e("AA", CommUtil.clearEnd(sbid));
		Log.e("AA", CommUtil.clearEnd(apptype));
		Log.e("AA", AbSharedUtil.getString(mContext, "userAccount"));
		Log.e("AA", AbSharedUtil.getString(mContext, "userName"));
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// A network failure turns the progress dialog into a warning showing the exception
				// message. The activity stays open, so the user can tap again.
				dialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
				dialog.setTitleText(error.getMessage());
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				// The response must be JSON with a boolean isSuccess. When it is false, the
				// server's error text is shown and the activity stays open.
				JSONObject jobj = JSON.parseObject(content);

				if (jobj.getBoolean("isSuccess")) {
					dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
					dialog.setTitleText("成功");
					dialog.setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();
							finish();
						}
					});
					// 更新本地数据
					JSONArray jarr = jobj.getJSONArray("result");
					if (jarr.size() > 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						List<YSJLTask> ystasks = JSONArray.parseArray(jarr.toJSONString(), YSJLTask.class);
						for (int i = 0; i < ystasks.size(); i++) {
							ystasks.get(i).setUPDATETIME(sdf.format(new Date()));
						}
						CommonDao<YSJLTask> ysjlTaskDao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext),
								YSJLTask.class);
						ysjlTaskDao.startWritableDatabase(false);
						ysjlTaskDao.updateList(ystasks);
						ysjlTaskDao.closeDatabase();
					}
				} else {
					dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText("错误");
					dialog.setContentText(jobj.getString("error"));
					dialog.setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * Sends the same request as doPass, but with method doUnpass2 and without apptype, so the
	 * spinner choice is not sent.
	 */
	private void doUnpass() {
		AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(mContext);
		String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
		AbRequestParams params = new AbRequestParams();
		params.put("method", "doUnpass2");
		params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
		params.put("oaFlowSn", getIntent().getStringExtra("OAFLOWSN"));
		params.put("APPMAINSYSID", getIntent().getStringExtra("APPMAINSYSID"));
		String sbid = "";
		for (int i = 0; i < jarr.size(); i++) {
			JSONObject jobj = jarr.getJSONObject(i);
			sbid += jobj.getString("SBID") + ",";
		}
		params.put("sbid", CommUtil.clearEnd(sbid));
		params.put("qrrdm", AbSharedUtil.getString(mContext, "userAccount"));
		params.put("qrr", AbSharedUtil.getString(mContext, "userName"));
		final SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
		dialog.setTitleText("请稍候...");
		dialog.show();
		mAbHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				dialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
				dialog.setTitleText(error.getMessage());
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				JSONObject jobj = JSON.parseObject(content);

				if (jobj.getBoolean("isSuccess")) {
					dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
					// On success, the title is taken from the response's error field, and
					// confirming closes the activity.
					dialog.setTitleText(jobj.getString("error"));
					dialog.setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();
							finish();
						}
					});
				} else {
					dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText(jobj.getString("error"));
					dialog.setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							dialog.dismiss();
						}
					});
				}
			}
		});
	}
}
