/*
 * A plain view that strokes a white rounded rectangle with a fixed 20-pixel corner radius, using
 * the stroke width passed to the constructor.
 */
package com.jalvedex.cross.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class BorderView extends View {
  private int strokeWidth;
  private int color = 0xFFFFFFFF;
  private int cornerRadius;
  
  public BorderView(Context context, int width) {
    super(context);
    this.strokeWidth = width;
    this.cornerRadius = 20;
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(this.color);
    paint.setStrokeWidth(this.strokeWidth);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    // The rectangle is inset by the stroke width on each side because a stroke is centred on its
    // path. With width 4 on a 100x50 view it runs from (4,4) to (96,46), which keeps the line
    // inside the view.
    canvas.drawRoundRect(new RectF(this.strokeWidth, this.strokeWidth, this.getWidth()-this.strokeWidth, this.getHeight()-this.strokeWidth), 
                         this.cornerRadius, this.cornerRadius, paint);
  }
}
