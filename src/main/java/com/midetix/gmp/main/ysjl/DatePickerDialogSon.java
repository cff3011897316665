/*
 * A DatePickerDialog that, when built with a format lacking "dd", titles itself with year and
 * month only and keeps that title in step as the date changes.
 */
package com.midetix.gmp.main.ysjl;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * 改装日期选择控件,支持两种格式
 */
public class DatePickerDialogSon extends DatePickerDialog
{
	/**
	 * Stays null when the first constructor is used; DatePickerManager reads it to decide whether
	 * to hide the day column.
	 */
	public String dformat;

	public DatePickerDialogSon(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
	{
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	public DatePickerDialogSon(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, String dformat)
	{
		super(context, callBack, year, monthOfYear, dayOfMonth);
		this.dformat = dformat;
		// Months are zero-based, so monthOfYear 0 is titled "1月".
		if (dformat.indexOf("dd") == -1)
			setTitle(year + "年" + (monthOfYear + 1) + "月");
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth)
	{
		super.onDateChanged(view, year, month, dayOfMonth);

		// The null test covers dialogs built without a format. The super call runs first so that
		// this title replaces the one set there.
		if (this.dformat != null && this.dformat.indexOf("dd") == -1)
			setTitle(year + "年" + (month + 1) + "月");
	}

}
