/*
 * Builds a promotion panel of one main card and four small cards, placed with RelativeLayout
 * rules. Portrait uses a download card and landscape an image card. The constructor picks and
 * scales base sizes for the layout type, then builds the children from entries 0 to 4 of items and
 * bitmaps. It then registers an ImageListener with the shared image loader, so images that arrive
 * later are pushed into these cards. In landscape it also paints a light bar along the bottom.
 */
package com.jalvedex.cross.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.promotion.CrossPromotionConfig;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.PanelImageLoader;
import com.jalvedex.cross.utils.PointF;

import org.json.JSONObject;

public final class PromoLayout extends RelativeLayout {
  private Context context;
  /**
   * Shared with ImageListener, which writes freshly loaded bitmaps into this array by index.
   */
  public Bitmap[] bitmaps = null;
  
  private float scale = 1.0F;
  private int padding = NewPanelActivity.padding;
  private PointF smallSize = new PointF(212+this.padding*2, 162+this.padding*2);
  /**
   * Both sizes are overwritten in the constructor for the chosen layout type. Each is the content
   * size plus the panel padding on both sides.
   */
  private PointF mainSize = new PointF(448+this.padding*2, 295+this.padding*2);
  
  private JSONObject[] items = null;
  public int layoutType = CrossPromotionConfig.PANEL_PORTRAIT;
  
  // main views
  public DownloadCardView mainCard = null;
  public ImageCardView mainCompact = null;
  
  public PromoButton[] smallCards = null; 
  public PromoLayout(Context context, int layoutType, JSONObject[] items, Bitmap[] bitmaps, float scale) {
    super(context);
    this.context = context;
    this.layoutType = layoutType;
    this.bitmaps = bitmaps;
    this.items = items;
    this.scale = scale;
    // There are exactly four small cards. Items and bitmaps therefore need at least five entries:
    // index 0 for the main card and 1 to 4 for these.
    this.smallCards = new PromoButton[4];
    
    if (this.layoutType == CrossPromotionConfig.PANEL_PORTRAIT) {
      this.smallSize = new PointF(212+this.padding*2, 162+this.padding*2);
      this.mainSize = new PointF(448+this.padding*2, 295+this.padding*2);
    } else {
      this.smallSize = new PointF(169+this.padding*2, 130+this.padding*2);
      this.mainSize = new PointF(486+this.padding*2, 251+this.padding*2);
    }
    this.smallSize.scale(scale);
    this.mainSize.scale(scale);
    
    this.setWillNotDraw(false);
    if (layoutType == CrossPromotionConfig.PANEL_PORTRAIT)
      this.buildLargeLayout();
    else
      this.buildSmallLayout();
    
    // This is registered last, after the cards exist, because the listener writes straight into
    // mainCard, mainCompact and smallCards.
    PanelImageLoader.getInstance().setListener(new ImageListener(this));
  }
  
  private void buildLargeLayout() {
    RelativeLayout.LayoutParams mainParam;
    
    // 1. build up main layout
    int mainPadding = (int)((16-1*padding) * this.scale);
    String main_click = CommonUtils.optString(this.items[0], "click_url", null);
    String main_title = CommonUtils.optString(this.items[0], "name", null);
    String main_desc = CommonUtils.optString(this.items[0], "desc", null);
    this.mainCard = new DownloadCardView(this.context, this.bitmaps[0], main_click, main_title, main_desc, scale);
    // Ids 5 to 8 are what the BELOW, ALIGN_TOP and RIGHT_OF rules refer to, so they must stay
    // distinct and match those rules.
    this.mainCard.setId(5);
    mainParam = new RelativeLayout.LayoutParams((int)mainSize.x, (int)mainSize.y);
    mainParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    mainParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    this.addView(mainCard, mainParam);
    
    // 2. build up small layout
    RelativeLayout.LayoutParams[] params = new RelativeLayout.LayoutParams[4];
    
    for (int i=0; i<this.smallCards.length; i++) {
      this.smallCards[i] = new PromoButton(this.context, 
                                           this.bitmaps[i+1], 
                                           CommonUtils.optString(this.items[i+1], "click_url", null),
                                           CommonUtils.optString(this.items[i+1], "name", null),
                                           scale,
                                           this.layoutType);
      params[i] = new RelativeLayout.LayoutParams((int)smallSize.x, (int)smallSize.y);
    }
    
    this.smallCards[0].setId(6);
    params[0].addRule(RelativeLayout.ALIGN_PARENT_LEFT); // down: left-bottom
    // Card 0 sits under the main card on the left, and card 1 takes its top from card 0 on the
    // right, forming the first row. Cards 2 and 3 are pinned to the bottom corners and form the
    // second row.
    params[0].addRule(RelativeLayout.BELOW, 5);
    params[0].topMargin = mainPadding;
    this.smallCards[1].setId(7);
    params[1].addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // up: right-top
    params[1].addRule(RelativeLayout.ALIGN_TOP, 6);
    
    params[2].addRule(RelativeLayout.ALIGN_PARENT_LEFT); // down:left - bottom
    params[2].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params[3].addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // down:right - bottom
    params[3].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    
    for (int i=0; i<this.smallCards.length; i++)
      this.addView(this.smallCards[i], params[i]);
  }
  
  private void buildSmallLayout() {
    RelativeLayout.LayoutParams mainParam;
   
    // 1. build up main layout
    int mainLeftPad = (int)((25-1*padding) * this.scale);
    int mainTopPad = (int)((10-1*padding) * this.scale);
    String main_click = CommonUtils.optString(this.items[0], "click_url", null);
    String main_title = CommonUtils.optString(this.items[0], "name", null);
    String main_desc = CommonUtils.optString(this.items[0], "desc", null);
    this.mainCompact = new ImageCardView(this.context, bitmaps[0], main_click, scale);
    this.mainCompact.setId(5);
    mainParam = new RelativeLayout.LayoutParams((int)mainSize.x, (int)mainSize.y);
    mainParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    mainParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    this.addView(this.mainCompact, mainParam);
    
    // 2. build up small layout
    int distance = (int)((21-2*padding) * this.scale);
    RelativeLayout.LayoutParams[] params = new RelativeLayout.LayoutParams[4];
    
    for (int i=0; i<this.smallCards.length; i++) {
      smallCards[i] = new PromoButton(this.context,
                                      this.bitmaps[i+1],
                                      CommonUtils.optString(this.items[i+1], "click_url", null),
                                      CommonUtils.optString(this.items[i+1], "name", null),
                                      scale,
                                      this.layoutType);
      params[i] = new RelativeLayout.LayoutParams((int)smallSize.x, (int)smallSize.y);
    }
    
    
    smallCards[0].setId(6);
    params[0].addRule(RelativeLayout.ALIGN_PARENT_LEFT); // down: left-bottom
    params[0].addRule(RelativeLayout.BELOW, 5);
    params[0].leftMargin = mainLeftPad;
    // When mainTopPad, which is (10 - padding) * scale, is positive, this negative top margin
    // pulls the row up under the main card.
    params[0].topMargin = -mainTopPad;
    smallCards[1].setId(7);
    params[1].addRule(RelativeLayout.RIGHT_OF, 6);
    params[1].addRule(RelativeLayout.ALIGN_TOP, 6);
    // Each later card sits right of the previous one and is shifted left by distance. When (21 -
    // 2*padding) * scale is positive, neighbours overlap by that many pixels.
    params[1].leftMargin = -distance;
    smallCards[2].setId(8);
    params[2].addRule(RelativeLayout.RIGHT_OF, 7);
    params[2].addRule(RelativeLayout.ALIGN_TOP, 7);
    params[2].leftMargin = -distance;
    params[3].addRule(RelativeLayout.RIGHT_OF, 8);
    params[3].addRule(RelativeLayout.ALIGN_TOP, 7);
    params[3].leftMargin = -distance;
    
    for (int i=0; i<this.smallCards.length; i++)
      this.addView(this.smallCards[i], params[i]);
  }
  
  @Override
  protected final void onDraw(Canvas canvas) {
    // add a cta bar for main layout.
    Paint paint = new Paint();
    
    // A ViewGroup's onDraw runs before its children are drawn, so this bar ends up behind the
    // cards.
    if (this.layoutType == CrossPromotionConfig.PANEL_LANDSCAPE) {
      PointF bottomSize = new PointF(722, 131);
      bottomSize.scale(this.scale);
      // bar on the bottom
      RectF rect = new RectF(0, this.getHeight()-(int)bottomSize.y-1, (int)bottomSize.x-1, this.getHeight()-1);
      paint.setColor(0xFFF7F8FD);    
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(rect, 3, 3, paint);      
      paint.setColor(0xFFC2CDE1);
      paint.setStyle(Paint.Style.STROKE);
      paint.clearShadowLayer();
      canvas.drawRoundRect(rect, 3, 3, paint);
    }
    
    super.onDraw(canvas);
  }
}
