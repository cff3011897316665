/*
 * Pages through photos with a ViewPager, lets the user delete the photo shown, and returns the
 * ones left. The adapter, the index label and the delete button all read the single list photos.
 * Every way out (done, back, or deleting the last photo) goes through back(), which returns photos
 * with RESULT_OK.
 */
package com.midetix.gmp.main.ysjl.taizhou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.midetix.gmp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片预览：左右滑动查看，可删除当前照片；返回时以RESULT_OK带回剩下的照片
 */
public class PhotoPreviewActivity extends Activity {

	private ArrayList<String> photos;
	private ViewPager mViewPager;
	private TextView mIndex;
	private PagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_preview);
		// Works on a copy of the passed list, so deletions reach the caller only through the
		// result.
		photos = new ArrayList<String>(getIntent().getStringArrayListExtra(PhotoPreview.EXTRA_PHOTOS));
		mIndex = (TextView) findViewById(R.id.mIndex);
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		mAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(PhotoPreviewActivity.this);
				String photo = photos.get(position);
				// http开头的是网络图片，其余为本地路径
				Uri uri = photo.startsWith("http") ? Uri.parse(photo) : Uri.fromFile(new File(photo));
				Glide.with(PhotoPreviewActivity.this).load(uri).fitCenter().into(image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes notifyDataSetChanged rebuild every page; without it the
				// pager would keep showing the view of a deleted photo.
				return POSITION_NONE;
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex();
			}
		});
		mViewPager.setCurrentItem(getIntent().getIntExtra(PhotoPreview.EXTRA_CURRENT_ITEM, 0));
		showIndex();

		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores a tap when no photo is left.
				if (photos.size() == 0) {
					return;
				}
				photos.remove(mViewPager.getCurrentItem());
				mAdapter.notifyDataSetChanged();
				// Deleting the last photo closes the screen at once and returns an empty list.
				if (photos.size() == 0) {
					back();
				} else {
					showIndex();
				}
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	private void showIndex() {
		// The label counts from 1: the second of three photos shows 2/3.
		mIndex.setText((mViewPager.getCurrentItem() + 1) + "/" + photos.size());
	}

	@Override
	public void onBackPressed() {
		// Back also returns RESULT_OK with the remaining list, so deletions are kept; the default
		// behaviour would finish with RESULT_CANCELED.
		back();
	}

	private void back() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra(PhotoPreview.KEY_SELECTED_PHOTOS, photos);
		setResult(RESULT_OK, intent);
		finish();
	}

}
