/*
 * A TextView drawn rotated a quarter turn, with width and height swapped during measuring so the
 * rotated text fits its bounds. setTopDown chooses the reading direction.
 */
package com.meltetro.astronobel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {
   private boolean topDown;

   public VerticalTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // TextView's own onDraw, which sets the text colour, is skipped, so it is set here.
      getPaint().setColor(getCurrentTextColor());
      getPaint().drawableState = getDrawableState();
      // Top-down moves the origin to the right edge and turns clockwise. Otherwise the origin
      // moves to the bottom edge and the canvas turns counter-clockwise, so the text reads upward.
      if (topDown) {
         canvas.translate(getWidth(), 0);
         canvas.rotate(90);
      } else {
         canvas.translate(0, getHeight());
         canvas.rotate(-90);
      }

      // Layout.draw ignores padding, so the canvas is moved by the padding first.
      canvas.translate(this.getCompoundPaddingLeft(), this.getExtendedPaddingTop());
      getLayout().draw(canvas);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Measures with the specs swapped, then swaps the result: text that needs 200 by 40 when
      // horizontal takes 40 by 200.
      super.onMeasure(heightMeasureSpec, widthMeasureSpec);
      setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
   }

   public void setTopDown(boolean topDown) {
      this.topDown = topDown;
   }
}
