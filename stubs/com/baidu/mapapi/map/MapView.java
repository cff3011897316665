// Stand-in for the Baidu map SDK's MapView: a plain view holding a BaiduMap (the state the code sets)
// and drawing a plain background in place of map tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap mMap = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/** Releases the map when its screen ends; the stand-in holds nothing to release. */
	public void onDestroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE9E5DC);
	}
}
