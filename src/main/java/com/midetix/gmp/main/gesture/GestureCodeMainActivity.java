/*
 * Shows a settings screen where a switch turns the gesture password on or off, with its state kept
 * in shared preferences under "isGesturePasswordOnSwitch". Turning the switch on opens
 * GestureEditActivity for a result, and turning it off writes false and hides the update row. When
 * that edit screen comes back cancelled, the stored flag is read again to undo the switch. Tapping
 * the update row opens GestureVerifyActivity.
 */
package com.midetix.gmp.main.gesture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.ab.activity.AbActivity;
import com.ab.util.AbSharedUtil;
import com.ab.view.titlebar.AbTitleBar;
import com.midetix.gmp.R;

/**
 * 功        能: 手势设置界面.<br/>
 * 类        名: GestureCodeMainActivity<br/>
 */
public class GestureCodeMainActivity extends AbActivity {
	/** 保存上下文 */
	private Context mContext;
	
	/** 开关按钮  */
	public ToggleButton mTogBtn;
	
	/** 修改手势的布局  */
	private RelativeLayout mUpdateGestureLayout;
	
	private final int REQUEST_EDIT_GESTURE=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.gesturecode_activity_main);
		/* 初始化控件 */
		initView();
		/* 顶部设置 */
		setTopTitle();
		/* 监听事件 */
		setListeners();
	}

	/**
	 * 获取控件初始化
	 */
	private void initView(){
		mContext=this;
		mTogBtn = (ToggleButton) findViewById(R.id.mTogBtn);
		mUpdateGestureLayout = (RelativeLayout) findViewById(R.id.mUpdateGestureLayout);		
		
		/* 判断手势密码界面开关是打开还是关闭的 */
		boolean isGesturePasswordOn=AbSharedUtil.getBoolean(mContext, "isGesturePasswordOnSwitch", false);
		// The stored flag defaults to false, so only a saved true checks the switch here. The
		// listener is attached later in setListeners, so this call does not launch the edit
		// screen.
		if(isGesturePasswordOn){
			mTogBtn.setChecked(true);
			mUpdateGestureLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 顶部设置 
	 */
	private void setTopTitle() {
		// 标题栏
		AbTitleBar titleBar = this.getTitleBar();
		titleBar.setTitleText("\u624b\u52bf\u8bbe\u7f6e"); // 设置标题文字
		titleBar.setTitleBarBackground(R.drawable.ic_title_bg);
		
		// The title bar inflates the button layout into its logo slot, which must happen before
		// the findViewById below can return the button.
		titleBar.setLogo(R.layout.image_text_btn);
		Button button=(Button) titleBar.findViewById(R.id.image_text_Btn);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The title-bar button closes this screen, returning to the one that launched it.
				finish();
			}
		});		
		titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
	}
	
	/**
	 * 添加监听器
	 */
	private void setListeners(){		
		// Registered after initView so that setting the initial state does not fire these
		// handlers.
		mTogBtn.setOnCheckedChangeListener(switchGestureListener);
		mUpdateGestureLayout.setOnClickListener(updateGestureListener);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// The request code is not checked. If no pattern was
		// saved, the flag is still false. Unchecking then goes through the listener, which writes
		// false and hides the update layout.
		if(resultCode==RESULT_CANCELED){
			boolean isGesturePasswordOn = AbSharedUtil.getBoolean(mContext, "isGesturePasswordOnSwitch", false);
			if(!isGesturePasswordOn){
				mTogBtn.setChecked(false);
			}
		}			
	}
	
	/** 开关监听   */
	public CompoundButton.OnCheckedChangeListener switchGestureListener= new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			GestureCodeMainActivity.this.mTogBtn.setChecked(isChecked);
			if(isChecked){
				/* 开关打开 */
				Intent i = new Intent(mContext, GestureEditActivity.class);
				startActivityForResult(i, REQUEST_EDIT_GESTURE);
				// The update row appears at once, before the edit screen reports back. A cancelled
				// edit that left the flag false hides it again through onActivityResult.
				mUpdateGestureLayout.setVisibility(View.VISIBLE);
			}else{
				/* 开关关闭 */
				AbSharedUtil.putBoolean(mContext, "isGesturePasswordOnSwitch", false);
				mUpdateGestureLayout.setVisibility(View.GONE);
			}
		}
	};
	
	/** 更新手势的监听  */
	public View.OnClickListener updateGestureListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// A fresh Intent is used with setClass, so only this extra goes to the verify screen.
			intent.putExtra("PARAM_RET_PASSWORD", 2);
			intent.setClass(mContext, GestureVerifyActivity.class);
			startActivity(intent);
		}
	};

}
