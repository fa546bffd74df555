/*
 * Shows a chart as a zoomable bitmap, rendered by a ChartDrawer or, when drawMode is 1, by a
 * DiagramRenderer. initDrawers must run before setChartInfo or redraw, since both drawers start
 * null. onSizeChanged stores the view size and triggers rendering at twice that width and height.
 * onTouchEvent records the padding-adjusted touch point, and a single tap maps it into bitmap
 * pixels to select the planet there, redraw and notify the image listener.
 */
package com.meltetro.astronobel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.meltetro.astronobel.R;

import astro.model.Chart;
import astro.model.Planet;

import app.diagram.ChartDrawer;
import app.diagram.DiagramRenderer;

import app.core.Logger;
import app.core.UiUtils;

import zoom.ZoomableImageView;

/**
 * This class encapsulates a Chart Drawer and an Energy Drawer, based on the draw mode
 * will apply the appropriate drawer.
 */
public class ChartView extends ZoomableImageView {
  /**
   * Last touch position in view pixels, minus left and top padding; read by selectElement when a
   * single tap arrives.
   */
  public float touchX;
  public float touchY;
  public DiagramRenderer energiesDrawer;
  public int width;
  public int height;
  public Bitmap lastBitmap;
  public ChartDrawer chartDrawer;
  /**
   * A value of 1 selects the energies renderer in redraw; any other value draws the chart with
   * ChartDrawer.
   */
  public int drawMode=0;
  public ZoomableImageView.OnSingleTapListener singleTapListener = new ZoomableImageView.OnSingleTapListener() {
    @Override
    public void onSingleTap() {
      selectElement();
    }
  };

  public interface ImageUpdatedListener {
    void onImageUpdated();
  }
  public ImageUpdatedListener imageUpdatedListener;

  public ChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSingleTapListener(singleTapListener);
  }

  private void selectElement() {
    float viewWidth = getWidth();
    float viewHeight = getHeight();
    if (lastBitmap == null) return;
    float actualWidth = lastBitmap.getWidth();
    float actualHeight = lastBitmap.getHeight();
    // Scales the touch point from view to bitmap pixels; with a 500-pixel-wide view and a
    // 1000-pixel bitmap, a touch at x=120 becomes 240.
    float realTouchX = touchX * actualWidth / viewWidth;
    float realTouchY = touchY * actualHeight / viewHeight;
    Planet element = chartDrawer.findPlanetAt(realTouchX, realTouchY);
    Logger.info("ChartView", String.format("Element selected %s", element == null ? null : element.getLabel()));
    // When no planet lies at the point, element is null and is handed to select unchanged.
    getChartInfo().select(element);
    redraw();
    if (imageUpdatedListener != null) imageUpdatedListener.onImageUpdated();
  }

  public void initDrawers(Context context) {
    this.chartDrawer = new ChartDrawer();
    this.energiesDrawer = new DiagramRenderer();
  }

  public void redraw() {
    // Skips rendering until onSizeChanged has stored a nonzero size.
    if (width ==0 || height ==0) return;
    if(drawMode == 1){
      lastBitmap = (Bitmap) energiesDrawer.render(width * 2, height * 2,getPaddingLeft());
    }else {
      int selectColor = UiUtils.getThemeColor(getContext(), R.attr.colorAccent);
      try {
        lastBitmap = (Bitmap) chartDrawer.render(width * 2, height * 2, getPaddingLeft(), selectColor);
      } catch (Exception e) {
        Logger.logException("ChartView", "Cannot draw bitmap.", e);
        // Rethrows after logging, so a render failure still reaches the caller.
        throw e;
      }
    }
    setImageBitmap(lastBitmap);
  }

  // Assign chart info
  public void setChartInfo(Chart chartInfo, int drawMode) {
    // Gives the same chart to both drawers but does not redraw.
    this.chartDrawer.setChartData(chartInfo);
    this.energiesDrawer.setModel(chartInfo);
    this.drawMode = drawMode;
  }

  // Getters
  public ChartDrawer getChartDrawer() {
    return this.chartDrawer;
  }

  public Chart getChartInfo() {
    return this.chartDrawer.getChartData();
  }

  public DiagramRenderer getEnergiesDrawer() {
    return energiesDrawer;
  }

  public Bitmap getLastBitmap() {
    return lastBitmap;
  }

  @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w,h,oldw,oldh);
    this.height = h;
    this.width = w;
    if (width == 0 || height == 0) return;
    redraw();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    touchX = event.getX() - paddingLeft;
    touchY = event.getY() - paddingTop;
    return super.onTouchEvent(event);
  }

  public void setOnImageUpdatedListener(ImageUpdatedListener imageUpdatedListener) {
    this.imageUpdatedListener = imageUpdatedListener;
  }
}
