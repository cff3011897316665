/*
 * Builds and launches PhotoPreviewActivity with a list of photo paths or URLs and the index to
 * show first, using chained setters and then start(activity). The remaining photos come back to
 * that activity's onActivityResult under REQUEST_CODE, in the extra KEY_SELECTED_PHOTOS.
 */
package com.midetix.gmp.main.ysjl.taizhou;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 照片预览：打开PhotoPreviewActivity（请求码666），返回时KEY_SELECTED_PHOTOS为保留下来的照片
 */
public class PhotoPreview {

	public static final int REQUEST_CODE = 666;
	public static final String EXTRA_PHOTOS = "PHOTOS";
	public static final String EXTRA_CURRENT_ITEM = "CURRENT_ITEM";
	public static final String KEY_SELECTED_PHOTOS = "KEY_SELECTED_PHOTOS";

	private ArrayList<String> photos = new ArrayList<String>();
	/**
	 * If no setter is called, the preview opens on the first page of an empty list.
	 */
	private int currentItem = 0;

	public static PhotoPreview builder() {
		return new PhotoPreview();
	}

	public PhotoPreview setPhotos(ArrayList<String> photos) {
		this.photos = photos;
		return this;
	}

	public PhotoPreview setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
		return this;
	}

	public void start(Activity activity) {
		Intent intent = new Intent(activity, PhotoPreviewActivity.class);
		intent.putStringArrayListExtra(EXTRA_PHOTOS, photos);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

}
