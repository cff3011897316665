/*
 * Shows a Baidu map for one task record, marking the equipment's stored coordinates and following
 * the phone's live position. onCreate loads the record named by the "ywlsh" extra from the local
 * database and parses its coordinates, with longitude 0 meaning none. It then has initMapView
 * start a repeating location client. MyLocationListener keeps each fix in myLocation, which
 * uploadGPS needs before it can send the phone's position to the server. isFirstLoc is shared by
 * the re-locate button and the listener, so the map recentres only on the first fix after start or
 * after a press.
 */
package com.midetix.gmp.main.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;

/**
 * 定位界面
 */
public class LocationActivity extends AbActivity {

	@AbIocView(id = R.id.gps_info_save)
	private LinearLayout gps_info_save;
	@AbIocView(id = R.id.gps_info_again)
	private LinearLayout gps_info_again;
	@AbIocView(id = R.id.equ_info_ll)
	private LinearLayout equ_info_ll;
	@AbIocView(id = R.id.bmapView)
	private MapView mMapView;
	private LocationClient mLocationClient;
	private MyLocationListener mLocationListener;
	private SweetAlertDialog mDialog;
	private BaiduMap mBaiduMap;
	private Context mContext;
	private CommonDao<YSJLTask> dao;
	private YSJLTask task;
	/**
	 * Equipment coordinates from the task record. A longitude of 0 means no stored position, and
	 * onCreate, the equ_info_ll click and onReceiveLocation all test that value. A record with
	 * longitude "0" and latitude "30.5" therefore counts as empty.
	 */
	private double longitude, latitude;
	private String addr;
	/**
	 * Set by onCreate and the re-locate button, cleared by the listener after it handles one fix.
	 */
	private boolean isFirstLoc;
	/**
	 * Null until the first fix arrives; uploadGPS refuses to send while it is null.
	 */
	private BDLocation myLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults that stand when the record cannot be read or parsed.
		longitude = latitude = 0;
		addr = "";
		isFirstLoc = true;
		this.setAbContentView(R.layout.activity_gps_info);
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("地图定位");
		mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);

		mAbTitleBar.setLogo(R.layout.image_text_btn);
		Button mLogoBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
		mLogoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

		mContext = this;
		Intent intent = getIntent();
		String ywlsh = intent.getStringExtra("ywlsh");
		// The record is read and the database closed before parsing, so a parse failure cannot
		// leave the database open.
		dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(mContext), YSJLTask.class);
		dao.startReadableDatabase();
		task = dao.queryOne(ywlsh);
		dao.closeDatabase();
		// A missing task or an unparseable value lands in the catch, which clears longitude too, so
		// a bad latitude does not leave a half position. addr stays empty whenever either parse
		// fails.
		try {
			longitude = Double.parseDouble(task.getLONGITUDE());
			latitude = Double.parseDouble(task.getLATITUDE());
			addr = task.getSBSZDD();
		} catch (Exception e) {
			e.printStackTrace();
			longitude = 0;
		}
		// Only the longitude sentinel is tested, so a zero longitude with any latitude counts as
		// no position.
		if (longitude == 0) {
			AbToastUtil.showToast(mContext, "设备经纬度信息为空, 无法定位到设备");
		}
		// The listener must exist before initMapView registers it with the client.
		mLocationListener = new MyLocationListener();
		initMapView();
		gps_info_save.setOnClickListener(v -> uploadGPS());
		// Re-arms the first-fix handling, then asks the already running client for a fix so the
		// map recentres and the equipment marker is drawn again.
		gps_info_again.setOnClickListener(v -> {
			isFirstLoc = true;
			mLocationClient.requestLocation();
		});

		equ_info_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the stored equipment coordinates and address, not the phone's current fix.
				if (longitude == 0) {
					mDialog = new SweetAlertDialog(mContext);
					mDialog.setContentText("设备经纬度信息为空, 无法定位到设备");
					mDialog.show();
				} else {
					mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
					mDialog.setCustomImage(getResources().getDrawable(R.drawable.icon_dd));
					mDialog.setTitleText("上次定位信息");
					mDialog.setContentText("经度：" + longitude + "\n纬度：" + latitude + "\n地址：" + addr);
					mDialog.show();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// 退出时停止定位并销毁地图
		mLocationClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
	}

	private void uploadGPS() {
		// The client delivers fixes asynchronously, so a press before the first one only shows a
		// toast.
		if (myLocation == null) {
			AbToastUtil.showToast(mContext, "正在定位,请稍候");
			return;
		}
		mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
		mDialog.setTitleText("正在上传...");
		AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(mContext);
		// Server base from the "serverMis" preference; the parameters go out with a GET to this
		// action path.
		String url = AbSharedUtil.getString(mContext, "serverMis") + "/GMPTaskAction.do?";
		AbRequestParams params = new AbRequestParams();
		params.put("method", "uploadGPS");
		params.put("account", AbSharedUtil.getString(mContext, "userAccount"));
		// The equipment id comes from its own extra, separate from the "ywlsh" key used to load
		// the record.
		params.put("SBID", getIntent().getStringExtra("SBID"));
		// The phone's latest fix, kept by onReceiveLocation.
		params.put("longitude", String.valueOf(myLocation.getLongitude()));
		params.put("latitude", String.valueOf(myLocation.getLatitude()));

		mAbHttpUtil.get(url, params, new AbStringHttpResponseListener() {

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
				dialog.setTitleText(error.getMessage());
				dialog.show();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// A missing "isSuccess" key reads as false and takes the error branch.
				JSONObject json = JSON.parseObject(content);
				if (json.getBooleanValue("isSuccess")) {
					SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
					dialog.setTitleText("上传成功");
					dialog.show();
				} else {
					SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText(json.getString("error"));
					dialog.show();
				}

			}
		});

	}

	/**
	 * Sets zoom 18 and the custom location icon, then enables the location layer. It also creates,
	 * configures and starts the client that feeds MyLocationListener.
	 */
	private void initMapView() {
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
		mBaiduMap.setMapStatus(msu);

		// 自定义定位图标
		MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_ar_tag);
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, false, mCurrentMarker));

		mBaiduMap.setMyLocationEnabled(true);

		mLocationClient = new LocationClient(this); // 声明LocationClient类
		mLocationClient.registerLocationListener(mLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true); // 打开gps
		// bd09ll is Baidu's latitude/longitude system, the one the map draws in, so fixes are
		// placed on the map without conversion.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms span makes the client report about once a second, so myLocation keeps tracking
		// the phone while the screen is open.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);

		mLocationClient.start();

	}

	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Drops empty callbacks and any that arrive without a map view.
			if (location == null || mMapView == null) {
				return;
			}
			// Later fixes replace this, so an upload always sends the latest position.
			myLocation = location;
			MyLocationData locData = new MyLocationData.Builder().latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			// This runs on the first fix and on the one after 重新定位. The camera first centres on
			// the device. When stored coordinates exist, a one-second animation to the equipment
			// marker then supersedes it, so the map ends on the equipment. Other fixes only move the
			// location dot.
			if (isFirstLoc) {
				isFirstLoc = false;
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				if (longitude != 0) {
					LatLng p = new LatLng(latitude, longitude);
					BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location2);
					MarkerOptions option = new MarkerOptions().position(p).icon(bitmapDescriptor);
					mBaiduMap.addOverlay(option);

					MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(p);
					mBaiduMap.animateMapStatus(mapStatusUpdate, 1000);
				}
			}

		}
	}
}
