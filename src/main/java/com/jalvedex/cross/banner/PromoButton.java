/*
 * Draws a promotion tile and opens a link when it is tapped. The constructor works out every size
 * and offset once from `type` and `scale`, and `onDraw` only reads them. `onDraw` paints a light
 * rounded background (large layout only), then the bitmap, then a gradient bar under the bitmap
 * with `name` centred on it. A click first sends a JSON object holding `type` to the
 * CrossPromotion click delegate, if there is one. It then fires an ACTION_VIEW intent for the URL.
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
import android.view.View;

import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.cross.promotion.CrossPromotionConfig;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.PointF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告条button
 */
public final class PromoButton extends View {

    /** 图片相对于top的偏移 */
    private int imageTop = 15;
    /** 图片尺寸 */
    private PointF imageSize = new PointF(182, 89);
    /** button图标与图片之间的间距 */
    private int barGap = 15;
    /** button图标尺寸 */
    private PointF barSize = new PointF(182, 32);
    /** 图片相对于left的偏移 */
    private int imageLeft = 15;
    /** 缩放比例scale */
    private float scale = 1f;
    
    /**
     * Created once and reused on every draw; `onDraw` changes its colour, style and shadow each
     * time.
     */
    private Paint paint;
    private String name;
    private int textSize = 20;
    /**
     * When null, the image area stays blank, but the bar and text are still drawn below it.
     */
    public Bitmap image = null;
    
    /** type passed to the constructor; 21 selects the large layout */
    int type;
    
    /** padding to all four directions, scaled by the scale factor */
    private int padding = 5;
    
    /**
     * 广告条button
     * @param context      context
     * @param img          banner图片
     * @param url          target url
     * @param name         button名称
     * @param theScale     缩放比例
     * @param type         good type
     */
    public PromoButton(final Context context, Bitmap img, final String url, String name, float theScale, int type){
        super(context);
        this.image = img;
        this.scale = theScale;
        this.name = name;
        this.type = type;
        // Only an exact match picks the large metrics; any other type falls through to the small
        // ones.
        if(type == CrossPromotionConfig.PANEL_PORTRAIT){
            // 21 - 大图
            imageTop = (int) (15 * scale);
            // In the large layout the gap above the bar equals the top offset, e.g. scale 1.5
            // gives (int)22.5 = 22 for both.
            barGap = imageTop;
            imageLeft = (int) (15 * scale);
            imageSize.scale(scale);
            barSize.scale(scale);
            // Scales the field default of 5; the constructor runs once per instance, so the
            // scaling never compounds.
            padding = (int) (padding * scale);
            textSize = (int) (20 * scale);
        }else{
            // 其他类型 - 小图
            imageTop = (int) (11 * scale);
            barGap = (int) (8 * scale);
            imageLeft = (int) (8 * scale);
            // The small layout swaps in new size objects (155x76 image, 155x25 bar) before
            // scaling, instead of scaling the defaults.
            imageSize = new PointF(155, 76);
            imageSize.scale(scale);
            barSize = new PointF(155, 25);
            barSize.scale(scale);
            padding = (int)(padding * scale);
            textSize = (int) (15 * scale);
        }

        paint = new Paint();
        
        this.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                JSONObject obj = new JSONObject();
                try {
                    // The key is a literal and the value an int, yet `put` still declares a
                    // checked exception that must be handled.
                    obj.put("type", PromoButton.this.type);
                } catch (JSONException e) {
                    CommonUtils.logError(e, "failed to add type into json");
                }
                // The delegate is told before the URL is checked, so a click is reported even when
                // nothing is opened.
                if(CrossPromotion.getClickDelegate() != null) {
                    CrossPromotion.getClickDelegate().click(obj);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                
                // An empty URL stops here, after the intent is built but before it is used.
                if(CommonUtils.isEmpty(url)) return;
                
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }});
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw background
        if(type == CrossPromotionConfig.PANEL_PORTRAIT) {
            paint.setColor(0xffF7F8FD);
            // The text step below puts a shadow on this same paint; clearing it keeps that shadow
            // off the background on later redraws.
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.FILL);
            // The background is inset by padding+1 at top-left and padding+2 at bottom-right, with
            // a 3 px corner radius.
            canvas.drawRoundRect(new RectF(new Rect(
                    1 + padding,
                    1 + padding,
                    this.getWidth() - padding - 2,
                    this.getHeight() - padding - 2
                )), 3, 3, paint);
        }
        
        // 画图片
        RectF rect = new RectF(
                imageLeft + padding,
                imageTop + padding,
                imageLeft + (int)imageSize.x + padding,
                imageTop + (int)imageSize.y + padding
            );
        
        // 画图片
        if(image != null)
            canvas.drawBitmap(image, null, rect, null);
        
        // 画button
        int colors[] = {0xffD45000, 0xffF27D00};
        // Blends the two colours from the bottom edge up to the top.
        GradientDrawable barBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        barBackground.setCornerRadius(3);

        int w = (int)barSize.x;
        int h = (int)barSize.y;
        
        // Puts the bar right under the image. With padding 5, imageTop 11, image height 76, barGap
        // 8 and bar height 25: top = 8+11+76+5 = 100 and bottom = 125.
        Rect barRect = new Rect(
                imageLeft + padding,
                barGap + imageTop + (int)imageSize.y + padding,
                imageLeft + w + padding,
                barGap + imageTop + (int)imageSize.y + h + padding
            );
        barBackground.setBounds(barRect);
        barBackground.draw(canvas);
        
        // 写text 获得centerX
        String text = this.name;
        paint.setColor(0xffEFF1F4);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Centre alignment makes the x passed to `drawText` the horizontal middle of the text.
        paint.setTextAlign(Paint.Align.CENTER);
        // Shadow with radius 2, shifted 1 px upward.
        paint.setShadowLayer(2, 0, -1, 0xffA55E00);
        
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();

        // `fm.top` is negative, so `bottom - top` is the full text height. Example: top -18.5,
        // bottom 4.9 gives ceil(23.4)=24, then 24/2 - 4.9 = 7.1, cast to 7. Putting the baseline 7
        // px below the bar centre centres the glyph box.
        int baseline = (int) (Math.ceil(fm.bottom - fm.top) / 2 - fm.bottom);
        
        // 垂直居中位置: 背景中心 + 文字高度的一半 - bottom
        int textY = barBackground.getBounds().centerY() + baseline;
        canvas.drawText(text, barBackground.getBounds().centerX(), textY, paint);
    }
}
