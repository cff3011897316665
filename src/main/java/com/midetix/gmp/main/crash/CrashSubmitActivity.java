/*
 * Shows a crash report passed in through the launching intent's "result" extra and lets the user
 * either upload it or return to the login screen. onCreate puts that text into tip3, and
 * errorSubmitClick later reads tip3 back as the LOG parameter, so the upload sends exactly what is
 * displayed. The upload goes to the address stored under "serverMis" along with the stored account
 * and name, and the screen closes only when the JSON reply reports isSuccess true.
 */
package com.midetix.gmp.main.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.midetix.gmp.R;
import com.midetix.gmp.main.login.LoginActivity;

@SuppressWarnings("deprecation")
public class CrashSubmitActivity extends AbActivity {

	/**
	 * Assigned in onCreate and used by the anonymous listeners and errorSubmitClick, so it must be
	 * set before any click can happen.
	 */
	private Context mContext;
	private AbHttpUtil mHttpUtil;

	@AbIocView(id = R.id.tip3)
	  private TextView tip3;
	/**
	 * The click attribute binds this button to errorSubmitClick by name, so renaming that method
	 * breaks the binding.
	 */
	@AbIocView(id = R.id.mSubmit,click="errorSubmitClick")
	private Button mSubmit;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setAbContentView(R.layout.crash_submit_main);
		setTopTitle();
		
		mContext=this;
		
		Intent intent=getIntent();
		String result=intent.getStringExtra("result");
		tip3.setText(result);
		
	}

	
	private void setTopTitle(){
		
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText("异常信息");
		mAbTitleBar.setTitleBarBackground(R.drawable.ic_title_bg);
		mAbTitleBar.setLogo(R.layout.image_text_btn);

		// The button comes from the layout that setLogo just inflated; pressing it opens
		// LoginActivity and finishes this screen so it does not stay on the back stack.
		Button textBtn = (Button) mAbTitleBar.findViewById(R.id.image_text_Btn);
		textBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, LoginActivity.class));
				CrashSubmitActivity.this.finish();
			}

		});
		mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);

	}
	
	public void errorSubmitClick(View view){
		mHttpUtil = AbHttpUtil.getInstance(mContext);
		// The base address comes from shared preferences, and the action path is appended to
		// whatever getString returns for "serverMis".
		String mMISServer=AbSharedUtil.getString(this, "serverMis");
		
		String _url = mMISServer+"/GMPTaskAction.do?";
		AbRequestParams params= new AbRequestParams();
		params.put("method", "logMessageUpload");
		params.put("ACCOUNT", AbSharedUtil.getString(mContext, "userAccount"));
		params.put("NAME", AbSharedUtil.getString(mContext, "userName"));
		params.put("LOG",this.tip3.getText().toString());

		mHttpUtil.post(_url, params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {

				AbToastUtil.showToast(mContext, "正在上传错误日志…");

			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				AbToastUtil.showToast(mContext, error.getMessage());
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// getBooleanValue treats a missing isSuccess as false, so such a reply falls
				// through to showing the "error" field and keeps the screen open.
				JSONObject jobj = JSON.parseObject(content);
				boolean isSuccess = jobj.getBooleanValue("isSuccess");

				if (isSuccess) {
					AbToastUtil.showToast(mContext, "成功将错误信息发送到服务器，感谢您的反馈!");
					CrashSubmitActivity.this.finish();
				} else {
					AbToastUtil.showToast(mContext, jobj.getString("error"));
				}
			}
		});
	}

}
