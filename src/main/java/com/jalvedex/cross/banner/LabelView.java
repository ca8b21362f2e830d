/*
 * A header strip that fills itself with a vertical blue gradient and draws the configured "more
 * games" title centred, in bold with a shadow. The text size, paints and baseline offset are fixed
 * in the constructor from the scale factor. onDraw only uses the current width and height.
 */
package com.jalvedex.cross.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

import com.jalvedex.cross.internal.Config;

public final class LabelView extends View {
  private Paint backgroundPaint;
  private GradientDrawable gradient;
  private Paint textPaint;
  private int textSize = 25;
  private int textBaseline;
  private Paint borderPaint;
  
  public LabelView(Context context, float scale) {
    super(context);
    int[] colors = new int[] {0xFF173D6A, 0xFF4098D8};
    this.gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    // A fixed id lets sibling views in a relative layout position themselves against this label.
    this.setId(1);
    
    this.textSize *= scale;
    
    this.textPaint = new Paint();
    this.textPaint.setTextAlign(Paint.Align.CENTER);
    this.textPaint.setTextSize(this.textSize);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.textPaint.setColor(0xFFEFF1F4);
    this.textPaint.setShadowLayer(2.0f, 0.0f, -1.0f, 0xFF405D84);
    Paint.FontMetrics fm = this.textPaint.getFontMetrics();
    // This is the distance from the vertical centre to the baseline that centres the font box.
    // With top -30 and bottom 8 it is 38/2 - 8 = 11, and onDraw adds it to height/2.
    this.textBaseline = (int)(Math.ceil(fm.bottom-fm.top)/2 - fm.bottom);
    Log.d("APP FLOOD", "font: "+this.textBaseline);
    
    this.borderPaint = new Paint();
    this.borderPaint.setColor(0xFF002454);    
    
    this.backgroundPaint = new Paint();
    this.backgroundPaint.setColor(0xFF061130);    
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // 1: draw bg
    canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), this.backgroundPaint);
    
    // 2: draw border
    canvas.drawRect(0, 0, this.getWidth(), this.getHeight()+1, this.borderPaint);
    
    // 3: draw gradient color
    gradient.setBounds(0, 0, this.getWidth(), this.getHeight());
    // The gradient covers the whole view, so it is what shows over the background and border
    // rectangles drawn before it.
    gradient.draw(canvas);
    
    canvas.drawText(Config.moreGamesTitle, this.getWidth()/2, this.getHeight()/2+this.textBaseline, this.textPaint);
  }
}
