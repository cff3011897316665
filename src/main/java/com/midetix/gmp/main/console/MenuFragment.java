/*
 * Builds the app's side menu: a header with the signed-in user's cached photo, name and account,
 * and an expandable list holding one group of seven fixed actions. onCreateView wires the views
 * and adapter, then calls initMenu, which fills the shared lists, refreshes the list and installs
 * the listener that turns a child position into an action. Because child clicks are routed by
 * position, the order in which initMenu adds items must match the position checks in onChangeView.
 * The update check posts to the server, compares the returned build code with the installed
 * version and offers a download.
 */
package com.midetix.gmp.main.console;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.LoadingDialog;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.image.AbImageCache;
import com.ab.image.AbImageLoader;
import com.ab.model.AbMenuItem;
import com.ab.task.AbTask;
import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.util.AbAppUtil;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbMd5;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.util.AppManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.NBRY;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.main.gesture.GestureCodeMainActivity;
import com.midetix.gmp.main.login.LoginActivity;
import com.midetix.gmp.main.person.MyInfoActivity;
import com.midetix.gmp.main.web.WebViewActivity;
import com.midetix.gmp.service.MyDownloadService;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

public class MenuFragment extends Fragment
{

	private Activity mActivity = null;
	@SuppressWarnings("rawtypes")
	private LeftMenuAdapter mAdapter = null;
	private ExpandableListView mMenuListView = null;
	private ArrayList<String> mGroupName = null;
	private ArrayList<ArrayList<AbMenuItem>> mChilds = null;
	/**
	 * Holds the items of the only group; the adapter receives a list that contains this same list
	 * object, so initMenu's clear and add calls reach the adapter without building a new one.
	 */
	private ArrayList<AbMenuItem> mChild1 = null;
	private AbImageLoader mAbImageLoader = null;
	/**
	 * Replaced inside initMenu, which runs from onCreateView, so a listener set before the view is
	 * created does not survive.
	 */
	private OnChangeViewListener mOnChangeViewListener;
	private RelativeLayout mInfo;
	private ImageView mTX;
	private TextView mNameText,mZHText;
	/**
	 * Created in the update request's onStart and cancelled in its onFinish.
	 */
	private LoadingDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mActivity = getActivity();
		View mMainView = inflater.inflate(R.layout.main_menu, null);

		//头部头像等信息
        mMenuListView = (ExpandableListView)mMainView.findViewById(R.id.menu_list);
		mInfo = (RelativeLayout) mMainView.findViewById(R.id.mInfo);
		mInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, MyInfoActivity.class));
			}
		});
		mTX = (ImageView)mMainView.findViewById(R.id.mTX);
		// The photo URL is built from the stored server address and account, and its MD5 names the
		// cached file; only a photo already in the image download directory is shown, otherwise
		// mTX keeps the image from the layout.
		String photoUrl = AbSharedUtil.getString(mActivity, "serverMis") + "/ydpt/photos/photo_"
				+ AbSharedUtil.getString(mActivity, "userAccount") + ".jpg";
		String fileName = AbMd5.MD5(photoUrl);
		File file = new File(AbFileUtil.getImageDownloadDir(mActivity)+ File.separator +fileName+".jpg");
		Bitmap bitmap = AbFileUtil.getBitmapFromSD(file, 1,100,100);
		if(bitmap!=null) {
			mTX.setImageBitmap(bitmap);
		}
		mNameText = (TextView)mMainView.findViewById(R.id.mMeName);
		mNameText.setText(AbSharedUtil.getString(mActivity,"userName"));
		mZHText = (TextView)mMainView.findViewById(R.id.mMeDlzh);
		mZHText.setText(AbSharedUtil.getString(mActivity,"userAccount"));

		mGroupName = new ArrayList<String>();
		mChild1 = new ArrayList<AbMenuItem>();
		
		ArrayList<ArrayList<AbMenuItem>> childs =new ArrayList<ArrayList<AbMenuItem>>();
		// Wraps mChild1 as group 0, matching the single entry initMenu puts in mGroupName.
		childs.add(mChild1);
		
		mAdapter= new LeftMenuAdapter(mActivity, mGroupName, childs);
		mMenuListView.setAdapter(mAdapter);
		// mGroupName is still empty here, so this loop expands nothing; the groups are expanded
		// again at the end of initMenu once they exist.
		for (int i = 0;i<mGroupName.size(); i++)
		{
			mMenuListView.expandGroup(i);
		}
		
		
		// 点击分组不折叠
		mMenuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// Returning true consumes the group click, so the group cannot be collapsed by
				// tapping it.
				return true;
			}
		});

		//扩展菜单列表
		mMenuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
			    // Child clicks do nothing unless a listener is set; initMenu always sets one.
			    if(mOnChangeViewListener != null){
			        mOnChangeViewListener.onChangeView(groupPosition, childPosition);
			    }
				return true;
			}
		});

		mAbImageLoader = new AbImageLoader(mActivity);
		mAbImageLoader.setMaxWidth(150);
		mAbImageLoader.setMaxHeight(150);

		initMenu();

		mAbImageLoader.setErrorImage(R.drawable.ic_no_picture);
		mAbImageLoader.setEmptyImage(R.drawable.ic_no_picture);
		
		return mMainView;
	}

    public void setOnChangeViewListener(OnChangeViewListener onChangeViewListener){
        mOnChangeViewListener = onChangeViewListener;
    }
	

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}
	

	
	/*
	 * 初始化菜单项
	 */
	public void initMenu()
	{	
		// Clearing first lets initMenu run again without duplicating groups or items.
		mGroupName.clear();
		mChild1.clear();
		//第一组菜单项
		mGroupName.add("");
		AbMenuItem item = null;
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_gesture);
		item.setText("手势密码");
		mChild1.add(item);
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_info2);
		item.setText("检查更新");
		mChild1.add(item);
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_cjwt);
		item.setText("常见问题");
		mChild1.add(item);
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_fwzc);
		item.setText("服务支持");
		mChild1.add(item);
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_relogin);
		item.setText("账户注销");
		mChild1.add(item);
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_clear_cache);
		item.setText("清除缓存");
		mChild1.add(item);
		item = new AbMenuItem();
		item.setIconId(R.drawable.icon_exit);
		item.setText("退出应用");
		mChild1.add(item);
		
		// The adapter must be notified before expanding, otherwise expandGroup would act on the
		// old, empty group count.
		mAdapter.notifyDataSetChanged();
		for (int i = 0;i<mGroupName.size(); i++)
		{
			mMenuListView.expandGroup(i);
		}

		// Maps child positions to actions in the order the items were added above, for example
		// position 1 (the second item) runs the update check.
		this.setOnChangeViewListener(new OnChangeViewListener() {
			@Override
			public void onChangeView(int groupPosition, int childPosition) {
				if(groupPosition==0){
					if(childPosition == 0){
						Intent intent = new Intent(mActivity, GestureCodeMainActivity.class);
						mActivity.startActivity(intent);
					}else if(childPosition == 1){//检查更新
						showInspectDialog();
					}else if(childPosition == 2){//常见问题
						Intent intent = new Intent(mActivity, WebViewActivity.class);
						intent.putExtra("url",AbSharedUtil.getString(mActivity, "serverMis") + "/ydpt/faq.jsp");
						startActivity(intent);
					}else if(childPosition == 3){//服务支持

						Intent intent = new Intent(mActivity, WebViewActivity.class);
						intent.putExtra("url",AbSharedUtil.getString(mActivity, "serverMis") + "/contact_us.jsp");
						startActivity(intent);
					}else if(childPosition == 4){//账户注销
						// The first button only closes the dialog; the second opens LoginActivity
						// and then asks AppManager to finish all the activities it tracks.
						final MaterialDialog dialog = new MaterialDialog(getActivity());
						dialog.content("确定要注销该用户吗?")
								.btnText("取消", "确定")
								.showAnim(new BounceTopEnter())
								.dismissAnim(new SlideBottomExit())
								.show();

						dialog.setOnBtnClickL(
								new OnBtnClickL() {
									@Override
									public void onBtnClick() {
										dialog.cancel();
									}
								},
								new OnBtnClickL() {
									@Override
									public void onBtnClick() {
										dialog.cancel();
										Intent intent = new Intent(mActivity,
												LoginActivity.class);
										mActivity.startActivity(intent);
										AppManager.getAppManager().finishAllActivity();
									}
								});
					}else if(childPosition == 5){//清除缓存
						// The progress dialog stays up until update() removes it; get() does the
						// clearing work and reports failures with showToastInThread instead of
						// showToast.
						AbDialogUtil.showProgressDialog(mActivity, 0, "正在清空缓存...");
						AbTask task = new AbTask();
						AbTaskItem item = new AbTaskItem();
						item.setListener(new AbTaskListener() {

							@Override
							public void update() {

								AbDialogUtil.removeDialog(mActivity);
								AbToastUtil.showToast(mActivity, "缓存已清空完成");
							}

							@Override
							public void get() {
					        	try {
					        		AbFileUtil.clearDownloadFile();
					        		AbImageCache.getInstance().clearBitmap();
									// Deletes every NBRY row whose USEDEPTSYSID differs from that
									// of the current account's own record, so only rows sharing
									// the user's USEDEPTSYSID are kept.
									CommonDao<NBRY> nbryCommonDao = new CommonDao<>(DBHelper.getDBHelper(mActivity),NBRY.class);
									nbryCommonDao.startReadableDatabase();
									try {
										NBRY currentNBRY = nbryCommonDao.queryOne(AbSharedUtil.getString(mActivity, "userAccount"));
										nbryCommonDao.delete("USEDEPTSYSID!=?",new String[]{currentNBRY.getUSEDEPTSYSID()});
									} finally {
										// Closing in finally releases the database even when the
										// query or delete throws; the exception then reaches the
										// outer catch and its message is shown as a toast.
										nbryCommonDao.closeDatabase();
									}
								}
					        	catch (Exception e) 
					        	{
					        		AbToastUtil.showToastInThread(mActivity,e.getMessage());
								}
							}
						});
			
						// 执行任务
						task.execute(item);
						
					}else if(childPosition == 6){//退出应用
						
						// Ends the whole process with status 0 rather than just closing this
						// screen.
						System.exit(0);
					}
				}
			}
		});
	}

	/**
	 * Receives the group and child position of a tapped menu item; initMenu supplies the
	 * implementation that dispatches on them.
	 */
	public static interface OnChangeViewListener {
	    void onChangeView(int groupPosition, int childPosition);
	}

	/**
	 * Replaces the header photo with a drawable resource; mTX is assigned in onCreateView, so this
	 * must be called after the view has been created.
	 */
	public void setUserPhoto(int resid){
		mTX.setImageResource(resid);
	}


	/**
	 * 开启检查更新
	 */
	private void showInspectDialog(){
		// The server action is selected by the method parameter sent in the POST body, with the
		// value checkUpdate.
		String url = AbSharedUtil.getString(mActivity, "serverMis") + "/GMPLoginAction.do?";
		AbRequestParams params = new AbRequestParams();
		params.put("method", "checkUpdate");
		AbHttpUtil abHttpUtil = AbHttpUtil.getInstance(mActivity);
		abHttpUtil.post(url, params, new AbStringHttpResponseListener() {
			@Override
			public void onStart() {
				mDialog = new LoadingDialog(mActivity);
				mDialog.show();
				// Not cancelable, so the user cannot dismiss the loading dialog while the request
				// runs; onFinish closes it.
				mDialog.setCancelable(false);
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// A failed request only shows the throwable's message; no update dialog appears.
				AbToastUtil.showToast(mActivity,error.getMessage());
			}
			@Override
			public void onFinish() {
				mDialog.cancel();
				super.onFinish();
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject jsonObject = JSON.parseObject(content);
				// When isSuccess is false or missing, nothing is shown apart from closing the
				// loading dialog.
				boolean isSuccess = jsonObject.getBooleanValue("isSuccess");
				if(isSuccess){
					final int serveCode = jsonObject.getIntValue("BUILDCODE");
					final String serveUrl = jsonObject.getString("UPDATEADDR");
					String serveNote = jsonObject.getString("NOTE");
					// Compares the installed version, parsed as an int, with BUILDCODE; for
					// example, installed 12 and server 13 opens the update dialog, while 13 and 13
					// show the already-latest dialog.
					if(Integer.parseInt(AbAppUtil.getClientVersion(mActivity,1))<serveCode){


						final MaterialDialog dialog = new MaterialDialog(getActivity());
						dialog.title("版本有更新")
							   .content(serveNote)
								.btnText("以后再说", "立即更新")
								.showAnim(new BounceTopEnter())
								.dismissAnim(new SlideBottomExit())
								.show();

						dialog.setOnBtnClickL(
						new OnBtnClickL() {
								@Override
								public void onBtnClick() {
									dialog.cancel();
								}
							},
						new OnBtnClickL() {
								@Override
								public void onBtnClick() {
									// Passes the server's address and build code to the download
									// service, then dismisses the dialog.
									MyDownloadService.getInstance().updateVersion(serveUrl,serveCode);
									dialog.cancel();
								}
							});
					}else{

						// A single-button dialog whose only button closes it.
						final MaterialDialog dialog = new MaterialDialog(getActivity());
						dialog.content("当前已经是最新版")
								.btnNum(1)
							    .btnText("确定")
							    .showAnim(new BounceTopEnter())
								.dismissAnim(new SlideBottomExit())
								.show();
						dialog.setOnBtnClickL(new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.cancel();
							}
						});
					}
				}
			}
		});
	}

}
