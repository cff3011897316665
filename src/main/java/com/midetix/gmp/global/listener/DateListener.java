/*
 * Attached to an EditText as both focus and click listener, so the picker opens when the field
 * gains focus and again on a tap while it is focused. The picker starts at the date already in the
 * field when that text parses as yyyy-MM-dd, otherwise at today. The chosen date is written back
 * in the same format.
 */
package com.midetix.gmp.global.listener;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期输入框：获得焦点或点击时弹出日期选择，选中后以 yyyy-MM-dd 写入该输入框
 */
public class DateListener implements View.OnFocusChangeListener, View.OnClickListener {

	private Context mContext;

	public DateListener(Context context) {
		this.mContext = context;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			showDatePicker(v);
		}
	}

	@Override
	public void onClick(View v) {
		showDatePicker(v);
	}

	private void showDatePicker(View v) {
		// The view must be an EditText, or this cast throws.
		final EditText edit = (EditText) v;
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		final Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(df.parse(edit.getText().toString()));
		} catch (ParseException e) {
			// 空或无法解析时从今天开始
		}
		new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is 0-based like Calendar's, so it is set unchanged. For
				// example, a month argument of 2 is written as "03".
				calendar.set(year, month, day);
				edit.setText(df.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

}
