/*
 * Shows a DatePickerDialogSon and, when the format lacks "dd", hides one column of the picker. It
 * finds the DatePicker by searching the dialog window's view tree depth-first.
 */
package com.midetix.gmp.main.ysjl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

/**
 * DatePickerDialogSon的管理类,封装显示逻辑
 */
public class DatePickerManager
{
	private DatePickerDialogSon dialog;
	/**
	 * The default contains "dd", so the day column stays visible unless the dialog supplies a
	 * format without it.
	 */
	private String format = "yyyy年MM月dd日";

	public DatePickerManager(DatePickerDialogSon dialog)
	{
		super();
		this.dialog = dialog;
		// A dialog built without a format keeps the default format.
		if (dialog.dformat != null)
			this.format = dialog.dformat;
	}

	// 递归查找视图中的DatePicker
	private DatePicker findDatePicker(ViewGroup group)
	{
		// Depth-first search that returns the first DatePicker found; a null group or a tree with
		// no DatePicker yields null.
		if (null != group)
		{
			for (int i = 0, j = group.getChildCount(); i < j; i++)
			{
				View child = group.getChildAt(i);
				if (child instanceof DatePicker)
				{
					return (DatePicker) child;
				}
				else if (child instanceof ViewGroup)
				{
					DatePicker result = findDatePicker((ViewGroup) child);
					if (null != result)
						return result;
				}
			}
		}
		return null;
	}

	public void show()
	{
		// The dialog is shown before the search because its window views must be built before the
		// picker can be found.
		dialog.show();
		// 格式不含日时隐藏日的选择列
		if (format.indexOf("dd") == -1)
		{
			ViewGroup rootView = (ViewGroup) dialog.getWindow().getDecorView();
			DatePicker datePicker = findDatePicker(rootView);
			if (null != datePicker)
			{
				// The view to hide depends on how many children the picker's first child has. With
				// two, it hides that child's second child and the third child of its first child;
				// otherwise it hides the third child directly.
				if (((ViewGroup) datePicker.getChildAt(0)).getChildCount() == 2)
				{
					((ViewGroup) datePicker.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
					((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
				}
				else
				{
					((ViewGroup) datePicker.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
				}
			}
		}
	}

}
