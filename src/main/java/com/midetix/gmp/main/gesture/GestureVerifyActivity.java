/*
 * Checks a drawn gesture and then sends the user on according to the mode passed in the launching
 * intent. onCreate reads the extras, binds the views and stored user data, builds the
 * GestureContentView with its callback, and attaches click listeners. The order matters because
 * initView uses mRetPassword and loads mStorage, and setViewGroup needs both. On success the
 * callback acts on the mode (1 login, 2 edit, 3 close, 4 reopen). Each failure lowers the shown
 * tries, and the fifth failure turns gesture login off and opens the login screen, as "forget
 * gesture" also does.
 */
package com.midetix.gmp.main.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.util.AbAppUtil;
import com.ab.util.AbFileUtil;
import com.ab.util.AbImageUtil;
import com.ab.util.AbMd5;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.util.AppManager;
import com.midetix.gmp.R;
import com.midetix.gmp.main.login.LoginActivity;
import com.midetix.gmp.main.login.LoginManager;

import java.io.File;

/**
 * @Description 手势验证界面
 */
public class GestureVerifyActivity extends Activity implements View.OnClickListener{
	/**
	 * Intent extra key under which callers pass the user name; ObtainExtraData reads it.
	 */
	public static final String PARAM_USER_NAME = "PARAM_USER_NAME";
	
	private Context mContext;
	private Activity mActivity;
	
	private ImageView mImgUserLogo;
	
	private TextView mTextUserName;
	private TextView mTextTip;
	
	private FrameLayout mGestureContainer;
	
	private TextView mTextForget;
	private TextView mTextOther;
	/**
	 * Stored gesture value read from the "STORAGE" preference in initView and handed to
	 * GestureContentView in setViewGroup, so it must be loaded before that call.
	 */
	private String mStorage;
	
	private GestureContentView mGestureContentView;
	/**
	 * Failure counter that counts up from 0; checkedFail resets gesture login once it reaches 5.
	 */
	private int mDrawCount = 0;
	/**
	 * Remaining-tries figure for the tip text, counted down in step with mDrawCount: the first
	 * failure shows 4 and the fifth shows 0, at which point the reset happens.
	 */
	private int mCount = 5;
	
	/**
	 * 从登录界面传来的用户名
	 */
	private String mParamUserName;
	/**
	 * Mode from the "PARAM_RET_PASSWORD" extra. It is 0 when the extra is absent, and then a
	 * correct gesture only clears the drawing.
	 */
	private int mRetPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_gesture_verify);
		
		// Extras must be read first, because initView branches on mRetPassword.
		ObtainExtraData();
		initView();
		setViewGroup();
		setUpListeners();
	}
	
	private void ObtainExtraData() {
		Intent intent = getIntent();
		mParamUserName = intent.getStringExtra(PARAM_USER_NAME);
        mRetPassword =  intent.getIntExtra("PARAM_RET_PASSWORD",0);       
	}
	
	private void initView(){
		mContext = GestureVerifyActivity.this;
		mActivity = GestureVerifyActivity.this;
		
		mImgUserLogo = (ImageView) findViewById(R.id.user_logo);
		
		mTextUserName = (TextView) findViewById(R.id.text_user_name);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
		mTextOther = (TextView) findViewById(R.id.text_other_account);
		//用户名
		String userName = AbSharedUtil.getString(mContext, "userName");
		//头像
		String fileName = AbMd5.MD5(AbSharedUtil.getString(this, "serverMis")+ "/ydpt/photos/photo_"
				+AbSharedUtil.getString(mContext, "userAccount")+".jpg");
	    // The avatar file name is the MD5 of the server address plus the account's photo path,
	    // with ".jpg" appended, inside the image download directory. decodeFile returns null when
	    // that file is missing, which selects the default picture below.
	    Bitmap bitmap = BitmapFactory.decodeFile(AbFileUtil.getImageDownloadDir(mContext)+File.separator+fileName+".jpg");
		if (bitmap != null) {
			Bitmap roundBitmap = AbImageUtil.toRoundBitmap(bitmap);
			mImgUserLogo.setImageBitmap(roundBitmap);
		} else {
			Bitmap roundBitmap =AbImageUtil.toRoundBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_picture));
			mImgUserLogo.setImageBitmap(roundBitmap);
		}
		mTextUserName.setText(userName);
		mStorage = AbSharedUtil.getString(mContext, "STORAGE");
		
		// 2: 修改手势密码, 4: 重新开启手势密码
		if(mRetPassword==2||mRetPassword ==4){
			// Modes 2 and 4 prompt for the existing gesture and hide the profile and the links, so
			// the forget and other-account actions are unreachable there.
			setVerifyView();
		}
		
	}
	
	//设置输入原密码到视图
	private void setVerifyView(){
		mTextTip.setVisibility(View.VISIBLE);
		mTextTip.setText("请输入原手势密码");
		mTextTip.setTextColor(Color.WHITE);
		mImgUserLogo.setVisibility(View.GONE);
		mTextUserName.setVisibility(View.GONE);
		mTextForget.setVisibility(View.GONE);
		mTextOther.setVisibility(View.GONE);
	}
	
	private void setUpListeners(){
		mTextForget.setOnClickListener(this);
		mTextOther.setOnClickListener(this);
	}
	
	//创建手势监听
	private void setViewGroup(){
		mGestureContentView = new GestureContentView(this, true,
				mStorage, new GestureDrawline.GestureCallBack() {
	
					@Override
					public void onGestureCodeInput(String inputCode) {
					}
	
					@Override
					public void checkedSuccess() {
						// On success the drawing is cleared at once (0 ms), while a failure leaves
						// the wrong pattern visible for 1300 ms.
						mGestureContentView.clearDrawlineState(0L);				
						if(mRetPassword==1){//手势登录
							// Login proceeds without the form only if auto-login is on and both
							// the saved account and password are present; clearing the password in
							// closeGestureAndLogin makes this fail later.
							if(AbSharedUtil.getBoolean(mContext, "isAutoLogin", false)&&AbSharedUtil.getString(mContext, "userAccount")!=null&&AbSharedUtil.getString(mContext, "userPassword")!=null){
								gesture_login();
							}else{
								//直接跳转到登录界面
								Intent intent = new Intent(mContext,
										LoginActivity.class);
								startActivity(intent);
								mActivity.finish();
						}
							
						
							
						}else if (mRetPassword==2){//进入修改手势密码界面
							
							AbToastUtil.showToast(mContext, "密码正确");
							Intent intent = new Intent(mContext,
									GestureEditActivity.class);
							startActivity(intent);
							mActivity.finish();
						}else if (mRetPassword==3){//关闭手势密码

							// Modes 3 and 4 only close this screen after a correct gesture; no
							// preference is changed here.
							mActivity.finish();
						}else if (mRetPassword==4){//重新开启手势密码
							
							mActivity.finish();
							
						}
					}
	
					@Override
					public void checkedFail() {
						mGestureContentView.clearDrawlineState(1300L);
						mTextTip.setVisibility(View.VISIBLE);
						// Pre-decrement, so the first failure shows 4 tries left, not 5.
						String s = "<font color='#c70c1e'>密码错误(还有 "+(--mCount)+" 次)</font>";
						mTextTip.setText(Html.fromHtml(s));
						
						Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
						mTextTip.startAnimation(shakeAnimation);
		
						mDrawCount ++;
						if(mDrawCount>=5){
							//当手势输入次数达到五次的时候并且失败,关闭手势密码并进入登录界面
							closeGestureAndLogin();
						}
					}
				});
		mGestureContentView.setParentView(mGestureContainer);	
	}
	
	/**
	 * @Description 点击事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_other_account:// 其他账号登录
			startActivity(new Intent(mContext, LoginActivity.class));
			AppManager.getAppManager().finishAllActivity();
			break;
		case R.id.text_forget_gesture:// 忘记手势密码
			closeGestureAndLogin();
			break;
		
		}
	}
	
	/**
	 * @Description 关闭手势密码并进入登录界面
	 */
	private void closeGestureAndLogin() {
		// Turning this flag off stops LauncherActivity.switchGestures from routing back here, and
		// the cleared password blocks the auto-login branch of checkedSuccess.
		AbSharedUtil.putBoolean(mContext, "isGesturePasswordOnSwitch", false);
		AbSharedUtil.putString(mContext, "userPassword", null);
		Intent intent = new Intent(mContext,LoginActivity.class);
		startActivity(intent);
		mActivity.finish();
	}
	
	/**
	 * @Description 手势验证通过后登录（有网络时联网登录，否则离线登录）
	 */
	private void gesture_login() {
		mTextTip.setVisibility(View.VISIBLE);
		mTextTip.setText(Html.fromHtml("<font color='#ffffff'>" + "验证成功"+ "</font>"));
		// With a network, the saved account and password go to LoginManager.loginOnline. On
		// failure the user sees the message and is sent to LoginActivity; on success this activity
		// only updates the tip. Without a network, loginOffLine is called without a listener.
		if (AbAppUtil.isNetworkAvailable(this)) {
			String userName = AbSharedUtil.getString(this, "userAccount");
			String  userPassword = AbSharedUtil.getString(this, "userPassword");
			LoginManager loginManager = new LoginManager(this);
			loginManager.loginOnline(userName, userPassword, new LoginManager.OnResultListener() {
				@Override
				public void onStart() {
					
				}
				@Override
				public void onSuccess() {
					mTextTip.setVisibility(View.VISIBLE);
					mTextTip.setText(Html.fromHtml("<font color='#ffffff'>" +"登录成功"+ "</font>"));
					
				}
				@Override
				public void onFailure(String result) {
					AbToastUtil.showToast(mContext,result);
					mTextTip.setVisibility(View.VISIBLE);
					mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>" + result + "</font>"));
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
					GestureVerifyActivity.this.finish();
					
				}
			});
		} else {
			LoginManager loginManager = new LoginManager(this);
			loginManager.loginOffLine();
		}
	}
	

	

	
}
