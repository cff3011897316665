/*
 * A dialog that searches a remote service for use units by name, lists the matches, and passes the
 * one chosen row to an OnResultListener. The search button stores the text in searchText and calls
 * search, which posts the request. On success, search replaces arr, sizes barr to match and
 * refreshes UnitAdapter. The adapter draws rows from arr, highlights searchText in each name and
 * ticks checkboxes from barr. Item clicks leave exactly one true entry in barr, and the confirm
 * button hands back the arr object at that index.
 */
package com.midetix.gmp.main.equipment;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UseUnitQueryDialog {

	/**
	 * Set only when the search button is pressed with non-empty text; the adapter reuses it to
	 * highlight matches.
	 */
	private String searchText;
	private Activity activty;
	private UnitAdapter adaper;
	/**
	 * Starts empty so the list shows no rows before the first search; replaced wholesale by each
	 * successful search.
	 */
	private JSONArray arr = new JSONArray();
	private AbHttpUtil mHttpUtil;
	/**
	 * One selection flag per entry of arr, by index; stays null until the first successful search.
	 */
	private boolean[] barr;
	/**
	 * Can stay null when the one-argument constructor is used and no setter is called; confirming
	 * then just dismisses the dialog.
	 */
	private OnResultListener mOnResultListener;
	private SweetAlertDialog tipDialog;




	public UseUnitQueryDialog(Activity activty,OnResultListener mOnResultListener) {
		this.activty = activty;
		this.mOnResultListener=mOnResultListener;
	}

	public UseUnitQueryDialog(Activity activty) {
		this.activty = activty;
	}

	public void show() {
		final SweetAlertDialog dialog = new SweetAlertDialog(activty, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		dialog.setTitleText("使用单位查询");
		dialog.setCustomImage(activty.getResources().getDrawable(R.drawable.icon_tag));
		View view = LinearLayout.inflate(activty, R.layout.common_query_from_remote, null);
		adaper = new UnitAdapter();
		
		// The shared query layout includes a spinner that this name-only search hides.
		view.findViewById(R.id.mSpinner).setVisibility(View.GONE);
		
		ListView listView=((ListView) view.findViewById(R.id.mListView));
		listView.setAdapter(adaper);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// All flags are cleared before the clicked one is set, giving single selection,
				// e.g. {false,true,false} becomes {false,false,true} after clicking position 2.
				for (int i = 0; i < barr.length; i++) {
					barr[i]=false;
				}
				barr[position]=true;
				adaper.notifyDataSetChanged();
			}
			
		});
		

		final EditText edit = ((EditText) view.findViewById(R.id.editText));
		edit.setHint("输入单位名称");
		Button searchBtn = (Button) view.findViewById(R.id.search);

		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText = edit.getText().toString();
				// An empty query is rejected with a toast and no request is sent; the text is not
				// trimmed, so a lone space still searches.
				if(searchText.equals("")){
					AbToastUtil.showToast(activty, "请输入搜索条件");
				}else{
					search();
				}

			}
		});

		dialog.setAlertContentView(view);

		dialog.setConfirmClickListener(new OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				// The first true flag wins: its arr entry goes to the listener and the dialog
				// closes. With no selection, or before any search, a toast asks for a choice and
				// the dialog stays open.
				if(barr!=null)
				for (int i = 0; i < barr.length; i++) {
					if(barr[i]){
						if(mOnResultListener!=null){
							mOnResultListener.onResult(arr.getJSONObject(i));
						}
						dialog.dismiss();
						return;
					}
				}
				AbToastUtil.showToast(activty, "请先选择一家单位");
			}
		});
		
		dialog.show();
	}

	private void search() {
		AbRequestParams params = new AbRequestParams();
		params.put("method",  "select");
		
		// Always asks for page 1 with a page size of 10; there is no paging past that.
		params.put("pageIndex", 1);
		params.put("pageSize", 10);
		// Builds the filter object with the query as unit_name and the other filter fields as
		// empty strings.
		JSONObject json = new JSONObject();
		try {
			json.put("unit_name", searchText);
			json.put("unit_code", "");
			json.put("unit_address", "");
			json.put("unit_lxr", "");
			json.put("unit_dabh", "");
		} catch (Exception e) {
		}
		try {
			// The JSON text is URL-encoded as UTF-8 before being sent as the jsondata parameter.
			params.put("jsondata",URLEncoder.encode(json.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		mHttpUtil = AbHttpUtil.getInstance(activty);
		String server = com.midetix.gmp.util.ServerConfig.getScdeap(activty) + "/scdeap/jwtSydwglAction.do?";
		mHttpUtil.post(server, params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				// The progress dialog cannot be cancelled. Success dismisses it, while failure or
				// an unsuccessful reply turns the same dialog into an error dialog.
				tipDialog = new SweetAlertDialog(activty,
						SweetAlertDialog.PROGRESS_TYPE);
				tipDialog.setTitleText("正在查询中,请稍候...");
				tipDialog.setCancelable(false);
				tipDialog.show();
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				
				tipDialog.setTitleText(error.getMessage()).changeAlertType(
						SweetAlertDialog.ERROR_TYPE);
				tipDialog.setConfirmClickListener(null);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject jobj = JSON.parseObject(content);
				boolean isSuccess = jobj.getBooleanValue("isSuccess");
				if(isSuccess){
					tipDialog.dismiss();
					// Reallocating barr gives every flag the default false, so any earlier
					// selection is dropped along with the old rows.
					arr=jobj.getJSONArray("DATA");
					barr=new boolean[arr.size()];
					for(boolean b:barr){
						b=false;
					}
					adaper.notifyDataSetChanged();
				}else{
					tipDialog.setTitleText(jobj.getString("error")).changeAlertType(
							SweetAlertDialog.ERROR_TYPE);
					tipDialog.setConfirmClickListener(null);
				}
			}
		});

	}

	/**
	 * Reads arr and barr afresh on every call, so replacing them and calling notifyDataSetChanged
	 * is enough to redraw.
	 */
	private class UnitAdapter extends BaseAdapter{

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
			// A new row view is inflated only when no recycled view is offered; recycled views
			// reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = LinearLayout.inflate(activty, R.layout.wbdw_select_list_item, null);
				holder = new ViewHolder();

				holder.itemsId = (TextView) convertView
						.findViewById(R.id.unit_wbdw_dwid);

				holder.itemsName = (TextView) convertView
						.findViewById(R.id.unit_wbdw_dwmc);
				holder.itemCheck = (CheckBox) convertView
						.findViewById(R.id.unit_wbdw_check);
				holder.itemCheck.setVisibility(View.VISIBLE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject obj = arr.getJSONObject(position);
			

			// Only the first occurrence is coloured, e.g. name "North Clinic" with query "Clinic"
			// gives start 6, and the span covers 6 to 12.
			String str = obj.getString("USEDEPTNAME");

			ForegroundColorSpan FRED = new ForegroundColorSpan(
					Color.RED);
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			
			// 高亮显示匹配的搜索文字
			if (searchText.length() > 0
					&& str.indexOf(searchText) != -1) {
				int start = str.indexOf(searchText);
				ssb.setSpan(FRED, start, start + searchText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.itemsName.setText(ssb);
			} else {
				holder.itemsName.setText(str);
			}
			holder.itemsId.setText(obj.getString("USEDEPTSYSID"));
			// The checkbox is reset from barr on every bind, so recycled rows never keep a stale
			// tick.
			holder.itemCheck.setChecked(barr[position]);
			return convertView;
		}
		
	
		private class ViewHolder{
			TextView itemsName;
			TextView itemsId;
			CheckBox itemCheck;
		}
		
	}
	
	public interface OnResultListener{
		
		public void onResult(JSONObject json);
	}
	
	/**
	 * Lets a caller of the one-argument constructor supply the listener before the user confirms.
	 */
	public void setOnResultListener(OnResultListener listener){
		this.mOnResultListener=listener;
	}


}
