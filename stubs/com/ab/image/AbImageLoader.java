// Stand-in for the AndBase framework's AbImageLoader: holds the size limits and the error/empty images of an image
// loader (the app sets them but never asks it to load an image).
package com.ab.image;

import android.content.Context;

public class AbImageLoader {

	private final Context mContext;
	private int mMaxWidth, mMaxHeight, mErrorImage, mEmptyImage;

	public AbImageLoader(Context context) {
		mContext = context;
	}

	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}

	public void setErrorImage(int resId) {
		mErrorImage = resId;
	}

	public void setEmptyImage(int resId) {
		mEmptyImage = resId;
	}
}
