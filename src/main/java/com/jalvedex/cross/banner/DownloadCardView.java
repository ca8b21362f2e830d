/*
 * A clickable card that paints a promo image, a title and subtitle, and a gradient "Download"
 * button. Its sizes come from fixed base dimensions multiplied by a scale factor, once, in the
 * constructor. onDraw rebuilds every rectangle from the current view size on each pass, so the
 * card follows whatever size the parent gives it. A tap reports a portrait-panel click to the
 * shared click delegate and then opens the card's URL with a view intent.
 */
package com.jalvedex.cross.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.promotion.CrossPromotionConfig;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.PointF;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadCardView extends View {
  private Paint paint;
  public Bitmap bitmap;
  private String title;
  private String subtitle;
  String url; 
  /**
   * These are base sizes in unscaled pixels. The constructor multiplies them in place, so
   * afterwards they hold scaled values.
   */
  private PointF imageSize = new PointF(421, 206);
  private int padding = 13;
  private int margin = NewPanelActivity.padding;
  
  private int titleSize = 22;
  private int subtitleSize = 16;
  
  private PointF buttonSize = new PointF(130, 43);
  private int buttonTextSize = 25;
  
  private RectF outerRect;
  private RectF imageRect;
  private Rect buttonRect;
  
  public DownloadCardView(final Context context, Bitmap bitmap, final String url, 
                          String title, String subtitle, float scale) {
    super(context);
    this.paint = new Paint();
    this.bitmap = bitmap;
    this.title = title;
    this.url = url;
    this.subtitle = subtitle;
    
    Log.d("APP FLOOD", "scale:"+scale);
    Log.d("APP FLOOD", "before scale:"+this.getWidth());
    this.imageSize.scale(scale);
    this.buttonSize.scale(scale);
    Log.d("APP FLOOD", "after scale:"+this.getWidth());
    
    // Compound assignment on an int truncates. With scale 1.5, padding 13 becomes 19 (from 19.5)
    // and titleSize 22 becomes 33.
    this.padding *= scale;
    
    this.titleSize *= scale;
    this.subtitleSize *= scale;
    this.buttonTextSize *= scale;
    
    this.margin = (int)(NewPanelActivity.padding * scale);
    this.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        JSONObject json = new JSONObject();
        try {
          json.put("type", CrossPromotionConfig.PANEL_PORTRAIT);
        } catch (JSONException e) {
          CommonUtils.logError(e, "failed to add type into json");
        }
        // The delegate hears about every tap, including taps whose URL is empty and so open
        // nothing.
        if (CrossPromotion.getClickDelegate() != null) {
          CrossPromotion.getClickDelegate().click(json);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (CommonUtils.isEmpty(DownloadCardView.this.url)) {
          return;
        } else {
          intent.setData(Uri.parse(url));
          context.startActivity(intent);
        }
      }
    });
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Log.d("APP FLOOD", "majoradview "+this.getWidth()+":"+this.getHeight());
    int left = this.margin;
    int top = 0+this.margin;
    // The outer rectangle is inset by margin on all four sides, so right works out to width -
    // margin and bottom to height - margin.
    int right = left + this.getWidth() - 2*this.margin;
    int bottom = top + this.getHeight() - 2*this.margin;
    
    // outer rect
    this.outerRect = new RectF(left, top, right, bottom);
    
    // image rect
    Log.d("APP FLOOD", "view:"+left+":"+right);
    this.imageRect = new RectF(left+this.padding, top+this.padding, left+this.padding+(int)this.imageSize.x, top+this.padding+(int)this.imageSize.y);
    
    // download button rect
    int buttonLeft = (int)(this.imageRect.right - (int)this.buttonSize.x);
    // This centres the button vertically in the gap between the image bottom and the outer bottom.
    // For example, image bottom 219, outer bottom 300 and button height 43 give 219 +
    // (300-219-43)/2 = 238. The button's right edge lines up with the image's right edge.
    int buttonTop = (int)(this.imageRect.bottom + (bottom-this.imageRect.bottom-(int)this.buttonSize.y)/(float)2);
    int buttonRight = (int)this.imageRect.right;
    int buttonBottom = buttonTop + (int)this.buttonSize.y;
    this.buttonRect = new Rect(buttonLeft, buttonTop, buttonRight, buttonBottom);
    
    // start to draw
    // 1: bg
    this.paint.setColor(0xFFF7F8FD); // background
    this.paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(this.outerRect, 3, 3, this.paint);
    // 2: image
    if (this.bitmap != null) {
      canvas.drawBitmap(this.bitmap, null, this.imageRect, null);
    }
    
    // 3: title && sub title
    this.paint.setColor(0xFF555F74); // title color
    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
    this.paint.setTextSize(this.titleSize);
    this.paint.setTextAlign(Paint.Align.LEFT);
    Rect titleBounds = new Rect();
    this.paint.getTextBounds(this.title, 0, this.title.length(), titleBounds);
    // Setting the baseline at the button top plus the measured text height puts the title's top
    // about level with the button's top. With the subtitle baseline at the button bottom, the two
    // lines span the button's height on the left side.
    canvas.drawText(this.title, this.imageRect.left, this.buttonRect.top + titleBounds.height(), this.paint);
    
    // draw sub title
    this.paint.setTypeface(Typeface.DEFAULT);
    this.paint.setTextSize(this.subtitleSize);
    canvas.drawText(this.subtitle, this.imageRect.left, this.buttonRect.bottom, this.paint);
    
    // 4: download button
    int[] colors = new int[] {0xFF628B00, 0xFFAED428};
    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    gd.setCornerRadius(3); // download button
    gd.setBounds(this.buttonRect);
    gd.draw(canvas);
    
    // draw text on download button
    this.paint.setColor(0xFFEFF1F4);
    this.paint.setAntiAlias(true);
    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
    this.paint.setTextAlign(Paint.Align.CENTER);
    this.paint.setShadowLayer(2.0f, 0.0f, -1.0f, 0xFF457100);
    this.paint.setTextSize(this.buttonTextSize);
    Paint.FontMetrics fm = this.paint.getFontMetrics();
    // This is the offset from the vertical centre to the baseline that centres the font box in the
    // button. With top -30 and bottom 8 it is 38/2 - 8 = 11.
    int baseLine = (int)(Math.ceil(fm.bottom-fm.top)/2 - fm.bottom);
    canvas.drawText("Download", this.buttonRect.centerX(), this.buttonRect.centerY()+baseLine, this.paint);
    // The paint is reused on the next onDraw, so the shadow is cleared here; otherwise the
    // background fill would be drawn with it.
    this.paint.clearShadowLayer();
  }
}
