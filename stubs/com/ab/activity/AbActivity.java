// Stand-in for the AndBase framework's AbActivity: a support FragmentActivity whose screen is an AbTitleBar, the
// content and an AbBottomBar. setAbContentView(int|View) and setContentView(int) bind each @AbIocView field to the
// view with its id and wire click="name" to the public method name(View). Open screens register with AppManager.
package com.ab.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ab.util.AppManager;
import com.ab.view.ioc.AbIocView;
import com.ab.view.titlebar.AbBottomBar;
import com.ab.view.titlebar.AbTitleBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AbActivity extends FragmentActivity {

	public LayoutInflater mInflater;
	private AbTitleBar mAbTitleBar;
	private AbBottomBar mAbBottomBar;
	private FrameLayout mContentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		RelativeLayout base = new RelativeLayout(this);
		mAbTitleBar = new AbTitleBar(this);
		mAbTitleBar.setId(View.generateViewId());
		mAbBottomBar = new AbBottomBar(this);
		mAbBottomBar.setId(View.generateViewId());
		mContentLayout = new FrameLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, mAbTitleBar.getId());
		lp.addRule(RelativeLayout.ABOVE, mAbBottomBar.getId());
		base.addView(mContentLayout, lp);
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		base.addView(mAbTitleBar, lp);
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		base.addView(mAbBottomBar, lp);
		super.setContentView(base);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	public void setAbContentView(int layoutResID) {
		setAbContentView(mInflater.inflate(layoutResID, mContentLayout, false));
	}

	public void setAbContentView(View contentView) {
		mContentLayout.removeAllViews();
		if (contentView.getLayoutParams() == null) {
			contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mContentLayout.addView(contentView);
		initIocView();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initIocView();
	}

	public AbTitleBar getTitleBar() {
		return mAbTitleBar;
	}

	public AbBottomBar getBottomBar() {
		return mAbBottomBar;
	}

	/** true lets the content start at the top, under the title bar. */
	public void setTitleBarOverlay(boolean overlay) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContentLayout.getLayoutParams();
		if (overlay) {
			lp.removeRule(RelativeLayout.BELOW);
		} else {
			lp.addRule(RelativeLayout.BELOW, mAbTitleBar.getId());
		}
		mContentLayout.setLayoutParams(lp);
	}

	private void initIocView() {
		for (Class<?> c = getClass(); c != AbActivity.class && c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				AbIocView ioc = field.getAnnotation(AbIocView.class);
				if (ioc == null) {
					continue;
				}
				View view = findViewById(ioc.id());
				try {
					field.setAccessible(true);
					field.set(this, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				if (view != null && ioc.click().length() > 0) {
					final String name = ioc.click();
					view.setOnClickListener(v -> invokeClick(name, v));
				}
			}
		}
	}

	private void invokeClick(String name, View v) {
		try {
			Method method = getClass().getMethod(name, View.class);
			method.invoke(this, v);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
