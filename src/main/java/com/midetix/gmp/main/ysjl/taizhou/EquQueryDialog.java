/*
 * Shows a dialog where the user types an equipment code, fetches the matching rows from the server
 * and picks exactly one before confirming. The search button stores the text in searchText and
 * calls search(). On success, search() replaces arr with the returned JYDQYJ array and resizes
 * barr to match. The adapter draws arr, reads barr for the checkboxes and uses searchText for the
 * red highlight. Tapping a row makes it the only true entry in barr, and confirm passes the object
 * at that index to OnResultListener and closes the dialog.
 */
package com.midetix.gmp.main.ysjl.taizhou;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbToastUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.util.ServerConfig;

/**
 * 设备查询：按设备代码远程查询设备（jydqyj_list），把选中行的JSON交给OnResultListener
 */
public class EquQueryDialog {

	/**
	 * Set on each search click and read by getView, so the highlight follows the text of the
	 * latest search.
	 */
	private String searchText;
	private Activity activty;
	private EquAdapter adaper;
	/**
	 * Rows of the latest successful search; it starts empty, so the adapter shows no rows before
	 * the first search.
	 */
	private JSONArray arr = new JSONArray();
	private AbHttpUtil mHttpUtil;
	/**
	 * One flag per row of arr, with at most one true; it stays null until the first successful
	 * search, which is why confirm checks it for null.
	 */
	private boolean[] barr;
	private OnResultListener mOnResultListener;
	private SweetAlertDialog tipDialog;

	public EquQueryDialog(Activity activty, OnResultListener mOnResultListener) {
		this.activty = activty;
		this.mOnResultListener = mOnResultListener;
	}

	public void show() {
		final SweetAlertDialog dialog = new SweetAlertDialog(activty, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		dialog.setTitleText("设备查询");
		dialog.setCustomImage(activty.getResources().getDrawable(R.drawable.icon_tag));
		View view = LinearLayout.inflate(activty, R.layout.common_query_from_remote, null);
		adaper = new EquAdapter();

		// The shared query layout has a spinner that this dialog hides; only the text field
		// filters.
		view.findViewById(R.id.mSpinner).setVisibility(View.GONE);

		ListView listView = ((ListView) view.findViewById(R.id.mListView));
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Clearing every flag before setting the tapped one keeps the choice single:
				// tapping row 2 after row 0 leaves only barr[2] true.
				for (int i = 0; i < barr.length; i++) {
					barr[i] = false;
				}
				barr[position] = true;
				adaper.notifyDataSetChanged();
			}

		});

		final EditText edit = ((EditText) view.findViewById(R.id.editText));
		edit.setHint("输入设备代码");
		Button searchBtn = (Button) view.findViewById(R.id.search);

		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText = edit.getText().toString();
				// Empty text only shows a toast and sends no request.
				if (searchText.equals("")) {
					AbToastUtil.showToast(activty, "请输入搜索条件");
				} else {
					search();
				}
			}
		});

		dialog.setAlertContentView(view);

		dialog.setConfirmClickListener(new OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				// With no row selected, or before any search, the loop finds nothing and falls
				// through to the toast, and the dialog stays open.
				if (barr != null)
					for (int i = 0; i < barr.length; i++) {
						if (barr[i]) {
							if (mOnResultListener != null) {
								mOnResultListener.onResult(arr.getJSONObject(i));
							}
							dialog.dismiss();
							return;
						}
					}
				AbToastUtil.showToast(activty, "请先选择一台设备");
			}
		});

		dialog.show();
	}

	private void search() {
		AbRequestParams params = new AbRequestParams();
		// Asks for page 1 with 10 rows filtered by EQUCODE; no later page is ever requested.
		params.put("method", "jydqyj_list");
		params.put("pageIndex", "1");
		params.put("pageSize", "10");
		params.put("EQUCODE", searchText);
		mHttpUtil = AbHttpUtil.getInstance(activty);
		String server = ServerConfig.getScdeap(activty) + "/scdeap/jwtYjglAction.do?";
		mHttpUtil.get(server, params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				// A progress dialog that cannot be cancelled covers the request; onSuccess
				// dismisses it or turns it into an error dialog, and onFailure turns it into an
				// error dialog.
				tipDialog = new SweetAlertDialog(activty, SweetAlertDialog.PROGRESS_TYPE);
				tipDialog.setTitleText("正在查询中,请稍候...");
				tipDialog.setCancelable(false);
				tipDialog.show();
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				tipDialog.setTitleText(error.getMessage()).changeAlertType(SweetAlertDialog.ERROR_TYPE);
				tipDialog.setConfirmClickListener(null);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject jobj = JSON.parseObject(content);
				// When isSuccess is false, the server's error text is shown and the previous rows
				// stay as they were.
				if (jobj.getBooleanValue("isSuccess")) {
					tipDialog.dismiss();
					arr = jobj.getJSONArray("JYDQYJ");
					// barr is resized together with arr, so the indices from onItemClick and from
					// the confirm loop point into the new array.
					barr = new boolean[arr.size()];
					adaper.notifyDataSetChanged();
				} else {
					tipDialog.setTitleText(jobj.getString("error")).changeAlertType(
							SweetAlertDialog.ERROR_TYPE);
					tipDialog.setConfirmClickListener(null);
				}
			}
		});
	}

	private class EquAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int position) {
			return arr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LinearLayout.inflate(activty, R.layout.wbdw_select_list_item, null);
				holder = new ViewHolder();
				holder.itemsId = (TextView) convertView.findViewById(R.id.unit_wbdw_dwid);
				holder.itemsName = (TextView) convertView.findViewById(R.id.unit_wbdw_dwmc);
				holder.itemCheck = (CheckBox) convertView.findViewById(R.id.unit_wbdw_check);
				holder.itemCheck.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject obj = arr.getJSONObject(position);
			// 设备代码中匹配的搜索文字标红，下方显示使用单位
			String str = String.valueOf(obj.getString("EQUCODE"));
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			// The red span covers the first match only: code "AB12AB" with search "AB" is coloured
			// from index 0 to 2.
			int box = str.indexOf(searchText);
			if (box != -1) {
				ssb.setSpan(new ForegroundColorSpan(Color.RED), box, box + searchText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			holder.itemsName.setText(ssb);
			holder.itemsId.setText(obj.getString("USEORGNAME"));
			// Recycled row views keep the old checkbox state, so it is set from barr on every
			// call, not only when a view is inflated.
			holder.itemCheck.setChecked(barr[position]);
			return convertView;
		}

		private class ViewHolder {
			TextView itemsName;
			TextView itemsId;
			CheckBox itemCheck;
		}

	}

	public interface OnResultListener {

		public void onResult(JSONObject json);
	}

}
