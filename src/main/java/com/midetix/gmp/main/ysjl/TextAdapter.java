/*
 * Array adapter of strings whose rows are TextViews from text_adapter_item. The row at selectedPos
 * gets the selected background and every other row the normal one. Each row handles its own click:
 * it marks that row selected, refreshes the list, then calls the adapter's OnItemClickListener
 * with the row and its position.
 */
package com.midetix.gmp.main.ysjl;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midetix.gmp.R;

import java.util.List;

/**
 * 地区选择列表的文字适配器：选中项用选中背景，点击时自己回调OnItemClickListener
 */
public class TextAdapter extends ArrayAdapter<String> {

	private Context mContext;
	/**
	 * -1 means no row is selected, since no position equals it.
	 */
	private int selectedPos = -1;
	/**
	 * 0 until set; only a positive size, in sp, overrides the layout's text size.
	 */
	private float textSize;
	private int selectedDrawable;
	private int normalDrawable;
	private OnItemClickListener mOnItemClickListener;

	public TextAdapter(Context context, List<String> listData, int sId, int nId) {
		super(context, R.layout.text_adapter_item, listData);
		mContext = context;
		selectedDrawable = sId;
		normalDrawable = nId;
	}

	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		notifyDataSetChanged();
	}

	/**
	 * Changes the selection without a refresh, so rows already drawn keep their old backgrounds
	 * until the next redraw.
	 */
	public void setSelectedPositionNoNotify(int pos) {
		selectedPos = pos;
	}

	public void setTextSize(float tSize) {
		textSize = tSize;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.text_adapter_item, parent, false);
		} else {
			view = (TextView) convertView;
		}
		view.setText(getItem(position));
		if (textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		// Set on every bind because convertView may come from a row that was selected before.
		view.setBackgroundResource(position == selectedPos ? selectedDrawable : normalDrawable);
		// A new listener per bind captures this row's position. Because the row consumes the
		// click, only the listener set here is called, not a ListView item click listener.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedPosition(position);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
		return view;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

}
