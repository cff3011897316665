/*
 * Shows the login form, prefilled from shared preferences, and checks that account and password
 * are both non-empty before handing them to LoginManager.loginOnline. The listener passed there
 * drives a progress dialog that becomes an error dialog on failure. On success it saves the
 * credentials and flags, then calls init() on the LoginManager field to copy templates and start
 * the background downloads. The options menu switches the client and restarts this screen.
 * setAndriodVersion and the settings dialog both write the "serverMis" base URL that every
 * LoginManager request uses.
 */
package com.midetix.gmp.main.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.ab.activity.AbActivity;
import com.ab.util.AbAppUtil;
import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.ab.util.AppManager;
import com.ab.view.ioc.AbIocView;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.Account;
import com.midetix.gmp.entity.dao.CommonDao;
import com.midetix.gmp.global.MyApp;
import com.midetix.gmp.main.login.LoginManager.OnResultListener;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginActivity extends AbActivity {

	@AbIocView(id = R.id.account)
	private EditText account;

	@AbIocView(id = R.id.password)
	private EditText password;

	@AbIocView(id = R.id.login_logo)
	private ImageView login_logo;

	@AbIocView(id = R.id.isremember)
	private CheckBox isremember;

	@AbIocView(id = R.id.isautologin)
	private CheckBox isautologin;

	@AbIocView(id = R.id.login)
	private Button login;

	@AbIocView(id = R.id.sz)
	private TextView sz;

	@AbIocView(id = R.id.tc)
	private TextView tc;

	@AbIocView(id = R.id.test)
	private TextView test;

	private CommonDao<Account> userdao;

	private Account user;

	private boolean ispasswordremember;
	private boolean isloginauto;
	private String useraccount;
	private String userpassword;

	private Context mContext;
	
	private LoginManager mLoginManager;

	private SweetAlertDialog mDialog;

	/**
	 * Parallel arrays from resources: menu item i shows clientKeys[i], and selecting it stores
	 * clientValues[i], so both arrays must have the same length and order.
	 */
	String[] clientKeys;
	String[] clientValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局内容
		setContentView(R.layout.login);
		mContext = this;
		mLoginManager = new LoginManager(this);
		
		clientKeys = getResources().getStringArray(R.array.app_client_key);
		clientValues = getResources().getStringArray(R.array.app_client_value);
		
		if (MyApp.getClient().equals("GuiZhou")) {
			login_logo.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.login_logo3)); // 背景图片
		} else {
			login_logo.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.login_logo2)); // 背景图片
		}

		userdao = new CommonDao<Account>(DBHelper.getDBHelper(mContext),
				Account.class);

		// These values are absent until a successful login has saved them, which is why they are
		// null-checked before being put into the fields.
		useraccount = AbSharedUtil.getString(LoginActivity.this, "userAccount");
		userpassword = AbSharedUtil.getString(LoginActivity.this,
				"userPassword");

		// Both flags default to true, so on a first launch both checkboxes start checked.
		ispasswordremember = AbSharedUtil.getBoolean(LoginActivity.this,
				"isPasswordRemember", true);
		isloginauto = AbSharedUtil.getBoolean(LoginActivity.this,
				"isAutoLogin", true);

		if (useraccount != null) {
			account.setText(useraccount);
		}
		// The stored password is shown only while the remember flag is set.
		if (ispasswordremember && userpassword != null) {
			password.setText(userpassword);
		}

		isremember.setChecked(ispasswordremember);
		isautologin.setChecked(isloginauto);
		// Creating the dialog here means mDialog is never null; each login attempt replaces it in
		// onStart or in the no-network branch.
		mDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);

		// 非调试模式时隐藏测试按钮
		if (!MyApp.isDebug()) {
			test.setVisibility(View.GONE);
		}

		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}

		});

		// Runs once all the fields are set. It fills "serverMis" only when that value is missing
		// or empty, so an address entered in the settings dialog is kept across launches.
		setAndriodVersion();
		
		// 设置
		sz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local dialog hides the mDialog field, so the login progress dialog held in
				// the field is not touched.
				final SweetAlertDialog mDialog = new SweetAlertDialog(mContext);
				mDialog.setTitleText("设置");
				View view = mInflater.inflate(R.layout.login_setting, null);
				final EditText service = (EditText) view
						.findViewById(R.id.service);
				service.setText(AbSharedUtil.getString(mContext, "serverMis"));
				mDialog.setAlertContentView(view);
				mDialog.setConfirmClickListener(new OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// Whatever is typed here becomes the base URL for the login, staff and
						// template requests.
						AbSharedUtil.putString(mContext, "serverMis", service
								.getEditableText().toString());
						mDialog.dismiss();
					}
				});
				mDialog.show();
			}
		});
		// 退出
		tc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ends the whole process at once, not just this activity.
				System.exit(0);
			}

		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id and order are its array index, which onOptionsItemSelected uses to look
		// up the client value.
		for(int i=0;i<clientValues.length;i++){
			menu.add(0, i, i, clientKeys[i]);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The new client is stored before the restart so the fresh LoginActivity's onCreate picks
		// up the matching logo and default server. Then every activity tracked by AppManager is
		// finished.
		MyApp.setClient(LoginActivity.this, clientValues[item.getItemId()]);
		startActivity(new Intent(LoginActivity.this, LoginActivity.class));
		AppManager.getAppManager().finishAllActivity();
		return true;
	}

	private void login() {
		// Checks run account first, so at most one toast appears and focus goes to the first empty
		// field.
		if (account.getText().toString().equals("")) {
			account.requestFocus();
			AbToastUtil.showToast(mContext, "用户名不能为空!");
		} else if (password.getText().toString().equals("")) {
			password.requestFocus();
			AbToastUtil.showToast(mContext, "密码不能为空!");
		} else {
			// 是否有网络
			if (AbAppUtil.isNetworkAvailable(mContext)) {
				// 在线登录
				LoginManager login = new LoginManager(this);
				login.loginOnline(account.getText().toString(), password
						.getText().toString(),
						new OnResultListener() {

							@Override
							public void onSuccess() {
								// Runs only after the server accepts the login. The password is
								// saved only when "remember" is checked; otherwise null is
								// written, so the next launch shows an empty password field.
								AbSharedUtil.putString(mContext,
										"userAccount", account.getText()
												.toString());
								// 只有记住密码时才保存密码（自动登录、手势登录要用）
								AbSharedUtil
										.putString(
												mContext,
												"userPassword",
												isremember.isChecked() ? password.getText()
														.toString() : null);
								AbSharedUtil.putBoolean(mContext,
										"isPasswordRemember",
										isremember.isChecked());
								AbSharedUtil.putBoolean(mContext,
										"isAutoLogin",
										isautologin
												.isChecked());
								
								// Uses the instance created in onCreate: it copies templates on a
								// version change, then starts the staff and template downloads.
								mLoginManager.init();
								
								mDialog.dismiss();
							}

							@Override
							public void onFailure(String error) {
								// Turns the progress dialog that is showing into an error dialog
								// titled with the failure message.
								mDialog.setTitleText(error).changeAlertType(
										SweetAlertDialog.ERROR_TYPE);
							}

							@Override
							public void onStart() {
								// A new non-cancelable progress dialog for each attempt, so the
								// user cannot dismiss it while the request is running.
								mDialog = new SweetAlertDialog(mContext,
										SweetAlertDialog.PROGRESS_TYPE);
								mDialog.setTitleText("请稍候…");
								mDialog.show();
								mDialog.setCancelable(false);
							}
						});
						
			} else {
				// With no network no request is sent; only an error dialog is shown.
				mDialog = new SweetAlertDialog(mContext,
						SweetAlertDialog.ERROR_TYPE);
				mDialog.setTitleText("网络未连接");
				mDialog.show();
			}
		}

	}


	/**
	 * 解析APK版本信息文件versionInformation.xml，为当前客户端设置默认服务器地址
	 */
	public void setAndriodVersion() {
		// Walks versionInformation.xml from the assets with a pull parser and looks for the
		// serverMisOuter element inside the system block that matches the current client.
		XmlPullParserFactory factory = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			InputStream in = mContext.getAssets().open("versionInformation.xml");
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			boolean settingVersion = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = "";
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					// The system tag's first attribute is compared with the current client. The
					// flag stays set until the next system tag, so only the serverMisOuter inside
					// the matching block is read.
					if ("system".equals(nodeName)) {
						String client = MyApp.getClient();
						String systemClient = parser.getAttributeValue(0);
						settingVersion = client.equals(systemClient);
					} else if (settingVersion && "serverMisOuter".equals(nodeName)) {
						// A saved server address is never overwritten; the asset value fills it
						// only when it is null or empty.
						if (AbSharedUtil.getString(this, "serverMis") == null 
								|| "".equals(AbSharedUtil.getString(this, "serverMis"))) {
							AbSharedUtil.putString(this, "serverMis", parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			in.close();
		} catch (XmlPullParserException e) {
			// On a parse or read error the trace is printed and "serverMis" keeps its earlier
			// value.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
