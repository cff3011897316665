/*
 * Captures a finger-drawn signature on a white bitmap as wide as the screen, which can be
 * preloaded with an image and saved as JPEG. Each touch stroke grows a Path that onDraw paints
 * over the cached bitmap; when the finger lifts, the stroke is drawn into the cache and the path
 * is emptied. init paints an image into the cache and clear repaints it white. saveToFile writes
 * the cache only once a finger move has happened since creation or the last clear.
 */
package com.midetix.gmp.main.signature;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ab.util.AbAppUtil;
import com.ab.util.AbToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HandWritingView extends View {
  private Path          path;
  private Paint         paint;
  private float         cur_x, cur_y;
  private int           clr_bg     = Color.WHITE;
  int                   width;
  int                   height;
  private Canvas        cacheCanvas;
  private Bitmap        cachebBitmap;
  private boolean       isMoving;
  private static boolean isinvidid = false;

     /**
      * Only a finger move sets it and clear resets it; init does not, so a loaded signature alone
      * cannot be saved.
      */
     private boolean isDraw=false;
  public HandWritingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs,
        new int[] { android.R.attr.layout_height });
    // Height comes from the layout's layout_height in pixels, or 180 px when the attribute is not
    // given.
    int h = a.getDimensionPixelSize(0, 180);
    a.recycle();
    DisplayMetrics dm = AbAppUtil.getDisplayMetrics(context);
    width = dm.widthPixels;
    height = h;
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStrokeWidth(12f);
    paint.setStyle(Paint.Style.STROKE);
    // clr_fg is already black here: field initializers run before the constructor body, even
    // though the field is declared further down.
    paint.setColor(clr_fg);
    path = new Path();
    cachebBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
    cacheCanvas = new Canvas(cachebBitmap);
    cacheCanvas.drawColor(clr_bg);
  }
  private int clr_fg     = Color.BLACK;
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure specs from the parent are ignored, so the view always asks for the cache bitmap's
    // size.
    setMeasuredDimension(width, height);
  }
  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(clr_bg);
    canvas.drawBitmap(cachebBitmap, 0, 0,null);
    canvas.drawPath(path, paint);
  }
  /**
   * 初始化
   * @param bitmap 已有的签名图片
   */
  public void init(Bitmap bitmap){
      if(bitmap!=null){
          
          RectF rectF =new RectF(0, 0, width, height);  
          // The image is stretched to fill the whole cache, so its aspect ratio is not kept.
          cacheCanvas.drawBitmap(bitmap, null, rectF, paint);
          invalidate(); 
      }

  }
  public void clear() {
    path.reset();
    cacheCanvas.drawColor(clr_bg);
    invalidate();
    isDraw=false;
  }
  public boolean saveToFile(String destPath) throws FileNotFoundException {
    if(!isDraw){
        AbToastUtil.showToast(getContext(), "请签名后再保存");
        return false;
    }
    FileOutputStream fos = new FileOutputStream(new File(destPath));
    cachebBitmap.compress(CompressFormat.JPEG, 100, fos);
    try {
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return true;
  }
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    int action = event.getAction();
    switch (action) {
    case MotionEvent.ACTION_DOWN:
      cur_x = x;
      cur_y = y;
      path.moveTo(x, y);
      isMoving = true;
     
      break;
    case MotionEvent.ACTION_MOVE:
      if (isMoving) {
        // The previous point is the control point and the new point the end. For example, after a
        // touch at (10,10), a move to (20,15) adds quadTo(10,10,20,15).
        path.quadTo(cur_x, cur_y, x, y);
        cur_x = x;
        cur_y = y;
        isDraw=true;
      }
      break;
    case MotionEvent.ACTION_UP:
      cacheCanvas.drawPath(path, paint);
      path.reset();
      isMoving = false;
      break;
    }
    this.invalidate();
    // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
    return true;
  }
  
  
}
