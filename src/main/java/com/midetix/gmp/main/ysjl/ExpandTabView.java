/*
 * A horizontal bar of toggle-button tabs, each owning a content view wrapped in a RelativeLayout
 * and shown inside an AlertDialog while its tab is checked. setValue rebuilds the buttons and
 * wrappers from parallel lists of titles and views, placing 2-pixel dividers between neighbours. A
 * tab click unchecks the previous tab, records selectPosition and selectedButton, and calls
 * startAnimation, which builds or reuses the dialog and shows or dismisses it to match the checked
 * state. Content implementing ViewBaseAction gets show and hide calls along the way. init installs
 * a single ViewMiddle tab whose "area" selections retitle the tab and are reported through
 * OnTabClickListener.
 */
package com.midetix.gmp.main.ysjl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midetix.gmp.R;

import java.util.ArrayList;

/**
 * 属性选择菜单栏View
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener
{
	private Context mContext;
	private ArrayList<String> mTextArray = new ArrayList<String>();
	private ArrayList<RelativeLayout> mViewArray = new ArrayList<RelativeLayout>();
	private ArrayList<ToggleButton> mToggleButton = new ArrayList<ToggleButton>();
	private OnButtonClickListener mOnButtonClickListener;

	private final int SMALL = 0;

	/**
	 * Index of the last clicked tab; showPopup, hideView and startAnimation all read mViewArray at
	 * this index.
	 */
	private int selectPosition;
	private AlertDialog mPopup;
	private RelativeLayout mPopupView;
	private ToggleButton selectedButton;
	private OnTabClickListener mOnTabClickListener;

	public ExpandTabView(Context context)
	{
		super(context);
		init(context);
	}

	public ExpandTabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * @param title 标题
	 * @param n 位置
	 */
	public void setTitle(String title, int n)
	{
		// An index past the last tab is ignored.
		if (n < mToggleButton.size())
		{
			mToggleButton.get(n).setText(title);
		}
	}

	/**
	 * @param n 位置
	 * @return 标题
	 */
	public String getTitle(int n)
	{
		// Returns "" for an index past the last tab or a button with no text.
		if (n < mToggleButton.size() && mToggleButton.get(n).getText() != null)
		{
			return mToggleButton.get(n).getText().toString();
		}
		return "";
	}

	/**
	 * @param toggleTextArray
	 *            选项卡标题列表
	 * @param viewArray
	 *            view列表
	 */
	public void setValue(ArrayList<String> toggleTextArray, ArrayList<View> viewArray)
	{
		if (mContext == null)
		{
			return;
		}
		if (viewArray != null)
			this.nViewArray = viewArray;

		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextArray = toggleTextArray;
		// Drops the previous tabs, dividers and wrappers so a repeated call replaces the bar
		// instead of extending it.
		removeAllViews();
		mViewArray.clear();
		mToggleButton.clear();

		for (int i = 0; i < viewArray.size(); i++)
		{

			final RelativeLayout r = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Android's addView throws if the view already has a parent, so each content view must
			// be detached before it is passed in.
			r.addView(viewArray.get(i), params);
			r.setGravity(Gravity.CENTER);
			mViewArray.add(r);
			r.setTag(0);

			final ToggleButton tButton = (ToggleButton) inflater.inflate(R.layout.toggle_button, this, false);

			if (this.getBackground() != null)
			{
				tButton.setBackground(this.getBackground());
			}

			addView(tButton);

			TextView view = new TextView(mContext);
			view.setBackgroundResource(R.drawable.choosebar_line);
			// Dividers go only between tabs; for example 3 tabs get 2 dividers, so the bar's
			// children alternate button, divider, button.
			if (i < viewArray.size() - 1)
			{
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
				addView(view, mLayoutParams);
			}
			mToggleButton.add(tButton);
			// The tag holds the tab's index into mViewArray and is read back as selectPosition in
			// the click handler.
			tButton.setTag(i);

			tButton.setText(mTextArray.get(i));

			// A tap on the wrapper around the content closes the dialog and unchecks the tab.
			r.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onPressBack();
				}
			});
			r.setBackgroundColor(mContext.getResources().getColor(R.color.popup_main_background));

			//选项卡按钮监听
			tButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					ToggleButton tButton = (ToggleButton) v;
					// A ToggleButton flips its own checked state before onClick runs, so isChecked
					// here already shows the new state.
					if (selectedButton != null && selectedButton != tButton)
					{
						selectedButton.setChecked(false);
					}
					selectedButton = tButton;
					selectPosition = (Integer) selectedButton.getTag();
					startAnimation();
					//如果处于选择
					if (mOnButtonClickListener != null && tButton.isChecked())
					{
						// The outside listener hears only a tab being checked, not one being
						// unchecked.
						mOnButtonClickListener.onClick(selectPosition);
					}

				}
			});
		}
	}

	private void startAnimation()
	{

		// The dialog is built around the wrapper of the selected tab, and is reused on later clicks
		// until another tab's wrapper (or one of a later setValue) is selected; then it is built
		// again around that one.
		if (mPopup == null || mPopupView != mViewArray.get(selectPosition))
		{
			if (mPopup != null)
				mPopup.dismiss();
			mPopupView = mViewArray.get(selectPosition);
			// A view can have only one parent, so the wrapper is detached from the previous dialog
			// before the new dialog takes it.
			if (mPopupView.getParent() != null)
				((ViewGroup) mPopupView.getParent()).removeView(mPopupView);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(mPopupView);
			mPopup = builder.create();
			// The back key or a tap outside closes the popup as onPressBack does, unchecking the tab.
			mPopup.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					hideView();
					selectedButton.setChecked(false);
				}
			});
		}

		// A checked tab shows a hidden dialog or closes a visible one; an unchecked tab only
		// closes a visible one.
		if (selectedButton.isChecked())
		{
			if (!mPopup.isShowing())
			{
				showPopup(selectPosition);
			}
			else
			{
				mPopup.dismiss();
				hideView();
			}
		}
		else
		{
			if (mPopup.isShowing())
			{
				mPopup.dismiss();
				hideView();
			}

		}
	}

	private void showPopup(int n)
	{
		// The wrapper's first child is the content view that setValue added.
		View view = mViewArray.get(selectPosition).getChildAt(0);
		if (view instanceof ViewBaseAction)
		{
			ViewBaseAction f = (ViewBaseAction) view;
			f.show();
		}
		mPopup.show();
	}

	public boolean onPressBack()
	{
		if (mPopup != null && mPopup.isShowing())
		{
			mPopup.dismiss();
			hideView();
			if (selectedButton != null)
				selectedButton.setChecked(false);
			// true tells the caller the back press was used to close the dialog.
			return true;
		}
		else
		{
			return false;
		}

	}

	private void hideView()
	{
		View view = mViewArray.get(selectPosition).getChildAt(0);
		if (view instanceof ViewBaseAction)
		{
			ViewBaseAction f = (ViewBaseAction) view;
			f.hide();
		}
	}

	private ViewMiddle viewMiddle;
	private ArrayList<View> nViewArray = new ArrayList<View>();

	private void init(Context context)
	{
		mContext = context;
		this.setOrientation(HORIZONTAL);
		// The bar starts with one ViewMiddle tab with an empty title; the ViewMiddle is kept so
		// getPositon can find it by identity.
		viewMiddle = new ViewMiddle(mContext);
		nViewArray.clear();
		nViewArray.add(viewMiddle);
		ArrayList<String> nTextArray = new ArrayList<String>();
		nTextArray.add("");
		setValue(nTextArray, nViewArray);
		viewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener()
		{

			@Override
			public void getValue(String showText, String id, String type)
			{
				onRefresh(viewMiddle, showText, id, type);
			}
		});

	}

	@Override
	public void onDismiss()
	{
		showPopup(selectPosition);
	}

	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener)
	{
		mOnButtonClickListener = onButtonClickListener;
	}

	public interface OnButtonClickListener
	{
		public void onClick(int selectPosition);
	}

	public interface OnTabClickListener
	{
		public void onClick(String id, String text);
	}

	public void setOnTabClickListener(OnTabClickListener tabClickListener)
	{
		mOnTabClickListener = tabClickListener;
	}

	//更改显示内容
	private void onRefresh(View view, String showText, String value, String type)
	{
		// Only "area" selections are handled; they close the dialog and retitle the tab that holds
		// the sending view.
		if ("area".equals(type))
		{
			onPressBack();
			int n = getPositon(view, "area");
			if (n >= 0)
			{
				// The title is rewritten only when the chosen text differs from the current one.
				if (getTitle(n).equals(showText))
				{
				}
				else
				{
					setTitle(showText, n);
				}
			}
			//本实现的回调
			if (mOnTabClickListener != null)
				mOnTabClickListener.onClick(value, showText);
		}
	}

	//获取tab的位置
	private int getPositon(View view, String type)
	{
		if ("area".equals(type))
		{
			// Matching is by reference, so only the exact view passed to setValue is found; any
			// other view gives -1 and leaves the titles unchanged.
			for (int i = 0; i < nViewArray.size(); i++)
			{
				if (nViewArray.get(i) == view)
					return i;
			}
		}
		return -1;
	}

	public void setTitle(String title)
	{
	}
}
