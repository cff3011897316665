/*
 * Lists equipment records in pages fetched from the server, filtered by text fields, spinners and
 * an area tab, and renders them through SbAdapter. A pull-down refresh clears the list and reloads
 * page 1, and a pull-up asks for the next page; both call loadData only when a network is present
 * and otherwise call the empty loadDisnet. Each successful reply is appended to sbList, updates
 * the two counters, is written to the local database through CommonDao, and then notifies the
 * adapter. The search button in the title bar toggles between the filter panel and the list, and
 * the panel's own search button also starts a refresh. m_refresh numbers the refreshes so that
 * replies to requests sent before the latest refresh are ignored.
 */
package com.midetix.gmp.main.yjgl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbWifiUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.EquJydqyj;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.main.ysjl.ExpandTabView;
import com.midetix.gmp.main.ysjl.ExpandTabView.OnTabClickListener;
import com.midetix.gmp.main.ysjl.ViewMiddle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as both the pull-down and pull-up listener of mPullView, so onHeaderRefresh and
 * onFooterLoad drive all server loading.
 */
public class JydqyjActivity extends AbActivity implements
		AbPullToRefreshView.OnHeaderRefreshListener,
		AbPullToRefreshView.OnFooterLoadListener {
	private static final String TAG = "JydqyjActivity";
	private Context mContext;
	private Button searchBtn;
	@AbIocView(id = R.id.cqlx)	private Spinner cqlx;
	@AbIocView(id = R.id.sfhg)	private Spinner sfhg;
	@AbIocView(id = R.id.jyxx)	private Spinner jyxx;
	@AbIocView(id = R.id.wjyy)	private Spinner wjyy;
	@AbIocView(id = R.id.sblb)	private Spinner sblb;
	@AbIocView(id = R.id.syzt)	private Spinner syzt;
	@AbIocView(id = R.id.allCount)
	private TextView allCount;
	@AbIocView(id = R.id.loadCount)
	private TextView loadCount;
	@AbIocView(id = R.id.search)
	private Button search;
	@AbIocView(id = R.id.mListView)
	private ListView mListView;
	@AbIocView(id = R.id.mPullView)
	private AbPullToRefreshView mPullView;
	@AbIocView(id = R.id.sydwid)	private EditText sydwid;
	@AbIocView(id = R.id.sydwmc)	private EditText sydwmc;
	@AbIocView(id = R.id.sbdm)	private EditText sbdm;
	@AbIocView(id = R.id.areacode)	private EditText areacode;
	@AbIocView(id = R.id.ccbh) private EditText ccbh;
	
	/**
	 * Each array runs parallel to the spinner of the same prefix: the spinner's selected position
	 * indexes the array, and that element is the value sent, so each array needs at least as many
	 * entries as its spinner has items.
	 */
	private String[] cqlx_key,sblb_key,sfhg_key,jyxx_key,wjyy_key,syzt_key;

	@AbIocView(id = R.id.mainContent)
	private LinearLayout mainContent;

	private AbHttpUtil mHttpUtil;
	private AbTitleBar titleBar;
	private ViewMiddle viewMiddle;
	private ExpandTabView expandTabView;
	private String SYDW_ID = "",CQ_TYPE = "";
	/**
	 * m_curPage is the 1-based page last requested; selectIndex keeps the last clicked row; x and
	 * y keep where the last touch on the list was released.
	 */
	private int m_curPage,selectIndex,x,y;
	// 每次下拉刷新加一，刷新之前发出的请求的回复不再计入
	private int m_refresh;
	private List<EquJydqyj> sbList;
	private SbAdapter mAdapter;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	
	private CommonDao<EquJydqyj> dao;
	private final int SYDWXX = 1;
	private final int SBDAXX = 2;
	private final int LSJYJL = 3;
	private final int pageSize = 10;
	
	@AbIocView(id = R.id.searchContent)
	private LinearLayout searchContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setAbContentView(R.layout.yjgl_jydqyj_main);
		mContext = this;
		// The online or offline label is worked out once, when the screen is created, and is not
		// updated later.
		String online_state = "";
		if (AbWifiUtil.isConnectivity(this)) {
			online_state = "在线";
		} else {
			online_state = "离线";
		}
		titleBar = this.getTitleBar();
		titleBar.setTitleText("检验到期预警");
		titleBar.setTitleSmallText(online_state);
		titleBar.setTitleBarBackground(R.drawable.ic_title_bg);
		titleBar.setLogo(R.layout.image_text_btn);
		Button goBack = (Button) titleBar.findViewById(R.id.image_text_Btn);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleBar.addRightView(R.layout.search_btn);
		searchBtn = (Button) titleBar.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Exactly one of the filter panel and the list is visible at a time; each press
				// swaps them.
				if (searchContent.getVisibility() == View.VISIBLE) {
					searchContent.setVisibility(View.GONE);
					mainContent.setVisibility(View.VISIBLE);
				}else{
					searchContent.setVisibility(View.VISIBLE);
					mainContent.setVisibility(View.GONE);
				}
			}
		});

		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		dao = new CommonDao<EquJydqyj>(
				DBHelper.getDBHelper(mContext), EquJydqyj.class);
		mainContent = (LinearLayout) findViewById(R.id.mainContent);
		searchContent = (LinearLayout) findViewById(R.id.searchContent);
		

		mainContent.setVisibility(View.VISIBLE);
		searchContent.setVisibility(View.GONE);

		// Besides swapping the panels back, this button starts a header refresh, so the list
		// reloads from page 1 with the filter values just entered.
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (searchContent.getVisibility() == View.VISIBLE) {
					searchContent.setVisibility(View.GONE);
					mainContent.setVisibility(View.VISIBLE);
				}else{
					searchContent.setVisibility(View.VISIBLE);
					mainContent.setVisibility(View.GONE);
				}
				mPullView.headerRefreshing();
			}
		});		
		initView();
		initVaule();
		// Extras are applied to the filter widgets before the first refresh at the end of
		// onCreate, so that first request already filters by them; the value "超期" selects position
		// 2 of cqlx.
		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			SYDW_ID = bundle.getString("SYDW_ID");
			CQ_TYPE = bundle.getString("CQ_TYPE");
			if(SYDW_ID!=null&&!"".equals(SYDW_ID)){
				sydwid.setText(SYDW_ID);
			}
			if(CQ_TYPE!=null&&!"".equals(CQ_TYPE)){
				if("超期".equals(CQ_TYPE)){
					cqlx.setSelection(2);
				}
			}
		}

		// sbList must exist before the adapter is attached and before any refresh, because
		// getCount and onHeaderRefresh use it directly.
		sbList = new ArrayList<EquJydqyj>();
		allCount.setText(String.valueOf(0));
		loadCount.setText(String.valueOf(0));

		cqlx_key = getResources().getStringArray(R.array.CQLX4);
		sblb_key = getResources().getStringArray(R.array.sblbkey5);
		sfhg_key = getResources().getStringArray(R.array.JYDQZT);
		jyxx_key = getResources().getStringArray(R.array.JYDQZT);
		wjyy_key = getResources().getStringArray(R.array.JYDQZT);
		syzt_key = getResources().getStringArray(R.array.SYZTkey);
		mHttpUtil = AbHttpUtil.getInstance(JydqyjActivity.this);
		mPullView.setOnHeaderRefreshListener(this);
		mPullView.setOnFooterLoadListener(this);

		mAdapter = new SbAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(clickListener);
		// Returning false leaves the touch to the list, so scrolling and item clicks still work
		// while the release point is recorded.
		mListView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					x = (int) event.getX();
					y = (int) event.getY();
				}
				return false;
			}
		});
		// Starts the first load; until it runs, the list is empty and both counters read 0.
		mPullView.headerRefreshing();
	}

	private void initView() {

		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		// The chosen tab's id goes into areacode and is sent as EQULOCARECOD by the next loadData.
		expandTabView.setOnTabClickListener(new OnTabClickListener() {
			@Override
			public void onClick(String id, String text) {
				areacode.setText(id);
			}
		});
	}

	private void initVaule() {
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		// The page is advanced before the request; a failed or unsuccessful reply decrements it
		// again, so pulling up once more asks for the same page. For example, after page 2 has
		// loaded, a pull-up asks for page 3, and if that fails the next pull-up asks for page 3
		// again.
		m_curPage++;
		if (AbWifiUtil.isConnectivity(mContext)) {
			loadData();
		} else {
			loadDisnet();
		}
	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		// The list and both counters are cleared before the request, and replies to requests made
		// before this refresh are dropped, so rows fetched under earlier filters never mix with
		// the new result.
		m_refresh++;
		sbList.clear();
		mAdapter.notifyDataSetChanged();
		allCount.setText(String.valueOf(0));
		loadCount.setText(String.valueOf(0));
		m_curPage = 1;
		// Connectivity is checked on every refresh and page load, not only when the screen is
		// created.
		if (AbWifiUtil.isConnectivity(mContext)) {
			loadData();
		} else {
			loadDisnet();
		}
	}

	private void loadData() {
		AbRequestParams params = new AbRequestParams();
		params.put("method", "jydqyj_list");
		params.put("pageIndex", String.valueOf(m_curPage));
		params.put("pageSize", String.valueOf(pageSize));
		try {
			// Free-text filters are URL-encoded as UTF-8; MAIORGNAME comes from the stored shared
			// preference "userDepartName" rather than from a widget.
			params.put("USEORGSYSNO", URLEncoder.encode(sydwid.getText().toString(), "utf-8"));	
			params.put("EQULOCARECOD", URLEncoder.encode(areacode.getText().toString(), "utf-8"));
			params.put("USEORGNAME", URLEncoder.encode(sydwmc.getText().toString(), "utf-8"));
			params.put("MAIORGNAME", URLEncoder.encode(AbSharedUtil.getString(mContext, "userDepartName"), "utf-8"));
			params.put("PRONO", URLEncoder.encode(ccbh.getText().toString(), "utf-8"));
			// Spinner filters send the key-array element at the selected position, not the
			// displayed item text.
			params.put("CQLX", URLEncoder.encode(cqlx_key[cqlx.getSelectedItemPosition()]));
			params.put("BHGSB", URLEncoder.encode(sfhg_key[sfhg.getSelectedItemPosition()]));
			params.put("CHECKCHD", URLEncoder.encode(jyxx_key[jyxx.getSelectedItemPosition()]));
			params.put("WJYY", URLEncoder.encode(wjyy_key[wjyy.getSelectedItemPosition()]));
			params.put("SBLB", URLEncoder.encode(sblb_key[sblb.getSelectedItemPosition()]));
			params.put("USSTATUS", URLEncoder.encode(syzt_key[syzt.getSelectedItemPosition()]));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

		// EQUCODE is sent exactly as typed, without the URL-encoding applied to the other text
		// fields.
		params.put("EQUCODE", sbdm.getText().toString());
		// Captures the refresh number at send time. If the user refreshes again before the reply
		// arrives (say from 3 to 4), the reply carries 3, which no longer matches, so it neither
		// adds rows nor changes m_curPage.
		final int refresh = m_refresh;
		mHttpUtil.get(com.midetix.gmp.util.ServerConfig.getScdeap(mContext) + "/scdeap/jwtYjglAction.do?", params,
				new AbStringHttpResponseListener() {

					@Override
					public void onFinish() {
						mPullView.onHeaderRefreshFinish();
						mPullView.onFooterLoadFinish();
					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						if (refresh != m_refresh) {
							return;
						}
						m_curPage--;
						SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
						// The dialog title is the error's message, shown only for the current
						// refresh.
						alertDialog.setTitleText(error.getMessage());
						alertDialog.show();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						if (refresh != m_refresh) {
							return;
						}
						// A reply is expected to carry isSuccess and, on success, a JYDQYJ array
						// plus count; on failure it carries error, which is logged.
						JSONObject jObject = JSON.parseObject(content);
						if (jObject.getBooleanValue("isSuccess")) {
							List<EquJydqyj> list = JSON.parseArray(
									jObject.getJSONArray("JYDQYJ").toString(),
									EquJydqyj.class);
							sbList.addAll(list);

							// allCount shows the server's total while loadCount shows the rows
							// held so far; with a count of 37 after two pages of 10, they read 37
							// and 20.
							allCount.setText(jObject.getString("count"));
							loadCount.setText(String.valueOf(sbList.size()));
							// Only this reply's page is saved, using a writable session that is
							// opened and closed around the one update.
							dao.startWritableDatabase(false);
							dao.updateList(list);
							dao.closeDatabase();
							mAdapter.notifyDataSetChanged();
						} else {
							m_curPage--;
							Log.e(TAG, jObject.getString("error"));
						}
					}
				});
	}

	/**
	 * Offline mode: nothing is loaded.
	 */
	private void loadDisnet() {
	}

	/**
	 * A click only records the position; it does not open anything.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectIndex = position;

		}
	};

	/**
	 * Holds the row's TextViews so that findViewById runs once for each inflated row rather than
	 * once for each bind.
	 */
	public class ViewHolder {
		TextView sydwmc, syzt, dqjy, ddqjy, jjdjy, jdjy, sbxh, sbmc, sbdm,
				ccbh, sbszdz, state;
	}

	private class SbAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return sbList.size();
		}

		@Override
		public Object getItem(int position) {
			return sbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row reuses its holder from the tag; every field is set again below so
			// that no value from a previous record remains.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.yjgl_jydqyj_item, null);
				holder = new ViewHolder();
				holder.ddqjy = (TextView) convertView.findViewById(R.id.ddqjy);
				holder.dqjy = (TextView) convertView.findViewById(R.id.dqjy);
				holder.jjdjy = (TextView) convertView.findViewById(R.id.jjdjy);
				holder.jdjy = (TextView) convertView.findViewById(R.id.jdjy);
				holder.sbxh = (TextView) convertView.findViewById(R.id.sbxh);
				holder.sbmc = (TextView) convertView.findViewById(R.id.sbmc);
				holder.sbdm = (TextView) convertView.findViewById(R.id.sbdm);
				holder.ccbh = (TextView) convertView.findViewById(R.id.ccbh);
				holder.sbszdz = (TextView) convertView
						.findViewById(R.id.sbszdz);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.syzt = (TextView) convertView.findViewById(R.id.syzt);
				holder.sydwmc = (TextView) convertView
						.findViewById(R.id.sydwmc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			EquJydqyj equJydqyj = sbList.get(position);
			holder.sydwmc.setText(equJydqyj.getUSEORGNAME());
			holder.syzt.setText(equJydqyj.getSYZT());
			// Labels and the second value depend on EQUCLACODE: a missing code or one not exactly
			// 4 characters long, or a 4-character code starting with neither 1 nor 2, shows the
			// generic pair with NINSPDATE and SBZLMC. A code starting with 1 shows the boiler pair
			// and one starting with 2 the vessel pair, both with NINSPDATE and OYNINSPDATE; for
			// example, "2100" takes the vessel branch.
			if (equJydqyj.getEQUCLACODE() == null||"".equals(equJydqyj.getEQUCLACODE())||equJydqyj.getEQUCLACODE().length()!=4) {
				holder.ddqjy.setText("定期检验:");
				holder.jjdjy.setText("设备种类:");
				holder.dqjy.setText(equJydqyj.getNINSPDATE());
				holder.jdjy.setText(equJydqyj.getSBZLMC());
			} else {
				if ("1".equals(equJydqyj.getEQUCLACODE().substring(0, 1))) {
					holder.ddqjy.setText("锅炉内检:");
					holder.jjdjy.setText("锅炉外检:");
					holder.dqjy.setText(equJydqyj.getNINSPDATE());
					holder.jdjy.setText(equJydqyj.getOYNINSPDATE());
				} else if ("2".equals(equJydqyj.getEQUCLACODE().substring(0, 1))) {
					holder.ddqjy.setText("容器全面:");
					holder.jjdjy.setText("容器年度:");
					holder.dqjy.setText(equJydqyj.getNINSPDATE());
					holder.jdjy.setText(equJydqyj.getOYNINSPDATE());
				} else {
					holder.ddqjy.setText("定期检验:");
					holder.jjdjy.setText("设备种类:");
					holder.dqjy.setText(equJydqyj.getNINSPDATE());
					holder.jdjy.setText(equJydqyj.getSBZLMC());
				}
			}
			// Only an empty STATE hides the view; a null STATE passes this test and leaves the
			// view visible with no text.
			if (!"".equals(equJydqyj.getSTATE())) {
				holder.state.setText(equJydqyj.getSTATE());
				// a recycled row may have hidden the state view
				holder.state.setVisibility(View.VISIBLE);
			} else {
				holder.state.setVisibility(View.GONE);
			}

			holder.sbszdz.setText(equJydqyj.getEQULOCADDR());
			holder.ccbh.setText(equJydqyj.getPRONO());
			holder.sbdm.setText(equJydqyj.getEQULOGCODE());
			holder.sbmc.setText(equJydqyj.getEQUIPNAME());
			holder.sbxh.setText(equJydqyj.getEQUIPMODEL());
			return convertView;
		}
	}

}
