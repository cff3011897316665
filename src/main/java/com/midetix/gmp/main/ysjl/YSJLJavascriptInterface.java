/*
 * Bridges calls from the template page's JavaScript to YSJLEditActivity, each forwarding to the
 * activity method of the same name. Calls that return a value (getLocalData, getComboBox) and the
 * page-building calls addPage and endAddPage run the activity method directly on the calling
 * thread, so the page gets its answer at once. Every other call is posted with runOnUiThread and
 * returns to the page before the activity has acted. Each Runnable captures its arguments as
 * finals.
 */
package com.midetix.gmp.main.ysjl;

import android.webkit.JavascriptInterface;

/**
 * 模板页面通过 ysjlEditObject 调用YSJLEditActivity的方法。页面的调用不在UI线程，涉及界面的交给runOnUiThread。
 */
public class YSJLJavascriptInterface {

	/**
	 * The activity that every call is forwarded to; it is set once, in the constructor.
	 */
	private YSJLEditActivity mActivity;

	public YSJLJavascriptInterface(YSJLEditActivity activity) {
		mActivity = activity;
	}

	@JavascriptInterface
	public void addPage(String pageId, String pageName) {
		mActivity.addPage(pageId, pageName);
	}

	@JavascriptInterface
	public void endAddPage() {
		mActivity.endAddPage();
	}

	@JavascriptInterface
	public void selectPage(final int position) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.selectPage(position);
			}
		});
	}

	@JavascriptInterface
	public void setFieldDatePicker(final String id, final String value, final String type, final String formate) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.setFieldDatePicker(id, value, type, formate);
			}
		});
	}

	@JavascriptInterface
	public String getLocalData() {
		return mActivity.getLocalData();
	}

	@JavascriptInterface
	public void save(final String bgnr, final boolean isshow) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.save(bgnr, isshow);
			}
		});
	}

	@JavascriptInterface
	public void commit(final String bgnr, final boolean isshow) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.commit(bgnr, isshow);
			}
		});
	}

	/** arr 为页面传来的以逗号 "," 分隔的选项串（JS数组不能直接传给Java） */
	@JavascriptInterface
	public void showComboBox(final String id, final String arr, final String value, final String extra) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.split drops trailing empty items, so "a,b," gives two options, while
				// "a,,b" keeps an empty middle option.
				mActivity.showComboBox(id, arr.split(","), value, extra);
			}
		});
	}

	@JavascriptInterface
	public String getComboBox() {
		return mActivity.getComboBox();
	}

	@JavascriptInterface
	public void showXCQM(final String column) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.showXCQM(column);
			}
		});
	}

	@JavascriptInterface
	public void showError(final String errorMsg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.showError(errorMsg);
			}
		});
	}

}
