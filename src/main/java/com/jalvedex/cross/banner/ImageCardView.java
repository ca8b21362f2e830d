/*
 * A clickable layout that paints a light rounded frame of fixed scaled size, with the promo image
 * inset inside it. Unlike the download card, the frame does not follow the view's measured size. A
 * tap reports a landscape-panel click to the click delegate, if one is set. It then opens the URL
 * with a view intent, unless the URL is empty.
 */
package com.jalvedex.cross.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.promotion.CrossPromotionConfig;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.PointF;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageCardView extends RelativeLayout {
  private Paint paint;
  public Bitmap bitmap;
  String url; 
  /**
   * These are base sizes, multiplied in place by the constructor's scale. The frame is larger than
   * the image, so a border of frame shows around the picture.
   */
  private PointF imageSize = new PointF(454,222);
  private PointF frameSize = new PointF(486,251);
  private int padding = 16;
  private int margin = NewPanelActivity.padding;
  
  private int titleSize = 22;
  private int subtitleSize = 16;
  
  private int buttonTextSize = 25;
  
  private RectF outerRect;
  private RectF imageRect;
  
  public ImageCardView(final Context context, Bitmap bitmap, String url, float scale) {
    super(context);
    // enable the onDraw method
    this.setWillNotDraw(false);
    
    this.paint = new Paint();
    this.bitmap = bitmap;
    this.url = url;
    
    this.imageSize.scale(scale);
    this.frameSize.scale(scale);
    
    // This is truncating int multiplication, like the other scaled sizes: padding 16 at scale 1.5
    // becomes 24.
    this.padding *= scale;
    
    this.titleSize *= scale;
    this.subtitleSize *= scale;
    this.buttonTextSize *= scale;
    
    this.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        JSONObject json = new JSONObject();
        try {
          json.put("type", CrossPromotionConfig.PANEL_LANDSCAPE);
        } catch (JSONException e) {
          CommonUtils.logError(e, "failed to add type into json");
        }
        if (CrossPromotion.getClickDelegate() != null) {
          CrossPromotion.getClickDelegate().click(json);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (CommonUtils.isEmpty(ImageCardView.this.url)) {
          return;
        } else {
          intent.setData(Uri.parse(ImageCardView.this.url));
          context.startActivity(intent);
        }
      }
    });
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int left = this.margin;
    // The frame starts margin pixels from the left and at the top edge. Here margin keeps its
    // initial panel value and is not multiplied by scale.
    int right = left + (int)this.frameSize.x;
    int top = 0;
    int bottom = top + (int)this.frameSize.y;
    
    // outer rect
    this.outerRect = new RectF(left, top, right, bottom);
    
    // image rect
    Log.d("APP FLOOD", "view:"+left+":"+right);
    // At scale 1 the image starts at (margin+16, 16) and ends at (margin+470, 238). That leaves 16
    // pixels of frame on the right and 13 below.
    this.imageRect = new RectF(left+this.padding, top+this.padding, left+this.padding+(int)this.imageSize.x, top+this.padding+(int)this.imageSize.y);
    
    // start to draw
    // 1: bg
    this.paint.setColor(0xFFF7F8FD); // background
    this.paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(this.outerRect, 3, 3, this.paint);
    // 2: image
    if (this.bitmap != null) {
      canvas.drawBitmap(this.bitmap, null, this.imageRect, null);
    }
  }
}
