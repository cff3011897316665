/*
 * Splash screen that prepares the app and chooses the first real screen. onCreate defaults the
 * client and picks the logo. On Android M and later it asks for permissions and runs init only
 * after a grant, 1 s later; otherwise it runs init at once. init opens the database, sets the
 * server address after a version change, starts two services, then routes on the
 * remembered-password and auto-login flags. The three routes are gesture verification in mode 1, a
 * silent online login, or the login screen, mostly after the fade-in animation ends.
 */
package com.midetix.gmp.main.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ab.util.AbAppUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.gesture.GestureVerifyActivity;
import com.midetix.gmp.service.LogService;
import com.midetix.gmp.service.TimingService;

public class LauncherActivity extends Activity {
	
	private Context mContext;
	private ImageView launchImage;
	
	private LoginManager mLoginManager;
	
	private Animation mFadeInScale;
	
	AnimationDrawable animDance;
	
	private Handler mHandler;
	/**
	 * Message code that makes mHandler run mLoginManager.init on the main thread.
	 */
	private final int UPDATE_DATA = 0X01;
	
	/**
	 * Milliseconds to wait after permissions are granted before init runs.
	 */
	private final int DELAYEDTIME = 1000;
	private final int REQUEST_PERMISSIONS = 1001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launcher);
		mContext = LauncherActivity.this;
		mLoginManager = new LoginManager(this);
		launchImage = (ImageView) findViewById(R.id.launchImage);
		
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		 animDance = (AnimationDrawable) imageView.getBackground();  
		 animDance.start();  
		
		 
		// handleMessage returns false, so under Handler.Callback rules the handler's own
		// handleMessage still runs after this callback.
		mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg){
				switch (msg.what) {
				case UPDATE_DATA:
					mLoginManager.init();
					break;
				default:
					break;
				}
				return false;
			}
		});
		// Defaults the client when none is stored, before getClient is compared on the next line.
		if(AbSharedUtil.getString(this, "clientName")==null)
			MyApp.setClient(this, "GuiZhou");
		if(MyApp.getClient().equals("GuiZhou")){
			launchImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_logo3));
		}else{
			launchImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_logo2));
		}
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			requestPermission();
		}
		else
		{
			init();
		}
	}
	
	
	private void requestPermission()
	{
		Log.d("xx","请求权限");
		ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.READ_PHONE_STATE},REQUEST_PERMISSIONS);
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				// Index 0 is WRITE_EXTERNAL_STORAGE, the first entry in the request array, so the
				// storage grant alone decides between init and exit.
				if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							init();
						}
					}, DELAYEDTIME);

				} else {
					// 未授予存储权限时数据库无法打开，提示后退出
					AbToastUtil.showToast(mContext, "未授予存储权限,无法启动");
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
	    // Stops the loading frame animation if it is still running when the screen is destroyed.
	    if(animDance !=null&&animDance.isRunning()){
	        animDance .stop();
	        animDance  = null;
	    }
	    super.onDestroy();
	}


	/**
	 * @Description 初始化
	 */
	private void init() {
			// getWritableDatabase forces the database to be created or opened now, so later code
			// finds it ready.
			android.database.sqlite.SQLiteOpenHelper helper=DBHelper.getDBHelper(this);//初始化数据库
			helper.getWritableDatabase();
		/**
		 * 每次打开程序检查系统版本是否改变，改变就判断是哪个地区，更改mis地址
		 */
		isFirstRun();
		
		startService(new Intent(mContext, TimingService.class));	
	    startService(new Intent(mContext,LogService.class));
	    
	    boolean isPasswordRemember = AbSharedUtil.getBoolean(this, "isPasswordRemember", false);
		boolean isAutoLogin = AbSharedUtil.getBoolean(this, "isAutoLogin", false);

		if (isPasswordRemember) {// 是否记住密码
			if (isAutoLogin) {// 是否自动登录
				// The data update is queued only when a network is available, but the gesture
				// decision runs either way.
				if (AbAppUtil.isNetworkAvailable(this)) {
					mHandler.sendEmptyMessage(UPDATE_DATA);
				}
				switchGestures();
			} else {
				startActivity(new Intent(this,LoginActivity.class));
				finish();
			}
		} else {
			startAnim(new Anim() {
				@Override
				public void onResult() {
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}
	/**
	 *@Description 版本号改变且为贵州客户端时，设置相应的mis地址
	 */
	private void isFirstRun(){
		// Any exception, for example a failed package lookup or a null client, is printed, and
		// startup continues without changing the server address.
		try {
			String client=MyApp.getClient();
			int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			int lastVersionCode =AbSharedUtil.getInt(this, "LAST_VERSION");
			if (versionCode != lastVersionCode&&client.equals("GuiZhou")) {
				AbSharedUtil.putString(this, "serverMis", getResources().getString(R.string.serverMis_GuiZhou));//贵州mis地址
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * @Description 启动动画
	 */
	private void startAnim(final Anim anim) {
		mFadeInScale = AnimationUtils.loadAnimation(
				LauncherActivity.this, R.anim.welcome_fade_in_scale);
		// Sets the duration to 1000 ms, whatever the animation resource specifies.
		mFadeInScale.setDuration(1000);

		mFadeInScale.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Navigation happens only when the fade ends, so the splash stays visible for
				// about a second.
				anim.onResult();
			}
		});

		launchImage.startAnimation(mFadeInScale);
	}


	/**
	 * @Description 开启和关闭手势
	 */
	private void switchGestures(){
		// With gesture login switched on, GestureVerifyActivity opens in mode 1, whose success
		// path tries gesture_login.
		if (AbSharedUtil.getBoolean(this, "isGesturePasswordOnSwitch", false)) {//true手势开启
			startAnim(new Anim() {
				
				@Override
				public void onResult() {
					Intent  intent =new Intent();
					intent.putExtra("PARAM_RET_PASSWORD", 1);
					intent.setClass(LauncherActivity.this, GestureVerifyActivity.class);
					startActivity(intent);
					finish();
				}
			});
		} else {
			if (AbAppUtil.isNetworkAvailable(this)) {
				String  userName= AbSharedUtil.getString(this, "userAccount");
				String userPassword =AbSharedUtil.getString(this, "userPassword");
				LoginManager loginManager = new LoginManager(this);
				// On success nothing happens here. On failure a toast shows the message, then the
				// fade plays and the login screen opens.
				loginManager.loginOnline(userName, userPassword, new LoginManager.OnResultListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String result) {
						AbToastUtil.showToast(LauncherActivity.this, result);

						startAnim(new Anim() {
							@Override
							public void onResult() {
								Intent intent = new Intent(mContext, LoginActivity.class);
								startActivity(intent);
								LauncherActivity.this.finish();
							}
						});
					}
				});
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
				finish();
			}
		}
	}


/**
 * Callback that startAnim invokes once the fade-in animation ends.
 */
public interface  Anim{
	
	void onResult();
}
}
