/*
 * Feeds an ExpandableListView from two parallel lists. mGroups holds each group's title, and
 * mChilds at the same index holds that group's AbMenuItem entries. Group views are inflated from
 * left_menu_group, whose root must be a TextView. Child views are inflated from left_menu_item and
 * filled with the item's icon and text. Both reuse convertView when one is given.
 */
package com.midetix.gmp.main.console;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.model.AbMenuItem;
import com.midetix.gmp.R;

import java.util.ArrayList;

/**
 * 侧边菜单适配器：分组标题 + 图标和文字的菜单项
 */
public class LeftMenuAdapter extends BaseExpandableListAdapter {

	private Activity mActivity;
	private ArrayList<String> mGroups;
	/**
	 * Must hold one inner list per group, in the same order, or getChildrenCount and getChild
	 * throw for that group.
	 */
	private ArrayList<ArrayList<AbMenuItem>> mChilds;

	/**
	 * The lists are kept as passed, not copied, so later changes to them show after
	 * notifyDataSetChanged.
	 */
	public LeftMenuAdapter(Activity activity, ArrayList<String> groups,
			ArrayList<ArrayList<AbMenuItem>> childs) {
		mActivity = activity;
		mGroups = groups;
		mChilds = childs;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChilds.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChilds.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, so child ids repeat across groups; hasStableIds returns false to
		// match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// convertView may come from another row, so every shown field is set again below.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.left_menu_group, parent, false);
		}
		((TextView) convertView).setText(mGroups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.left_menu_item, parent, false);
		}
		AbMenuItem item = mChilds.get(groupPosition).get(childPosition);
		((ImageView) convertView.findViewById(R.id.itemsIcon)).setImageResource(item.getIconId());
		((TextView) convertView.findViewById(R.id.itemsText)).setText(item.getText());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every item can be selected, so child clicks reach the list's child click listener.
		return true;
	}

}
