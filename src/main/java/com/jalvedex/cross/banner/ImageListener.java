/*
 * Takes notices that a panel image at some index has loaded. It copies that bitmap from the loader
 * into the layout's array and hands it to the matching card: index 0 to the main card of the
 * current layout type, and indices 1 to 4 to the small cards.
 */
package com.jalvedex.cross.banner;

import com.jalvedex.cross.promotion.CrossPromotionConfig;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.PanelImageLoader;

public final class ImageListener {
  private PromoLayout owner;
  public ImageListener(PromoLayout view) {
    this.owner = view;
  }
  
  public final void notifyChange(int index) {
    try {
      this.owner.bitmaps[index] = PanelImageLoader.getInstance().getBitmaps()[index];
      if (index == 0) {
        // main big image
        if (this.owner.layoutType == CrossPromotionConfig.PANEL_PORTRAIT) {
          // A card that already has a bitmap keeps it; only an empty slot is filled and redrawn.
          // postInvalidate lets this run from a non-UI thread.
          if (this.owner.mainCard.bitmap == null) {
            this.owner.mainCard.bitmap = this.owner.bitmaps[index];
            this.owner.mainCard.postInvalidate();
          }
        } else {
          // for the compact layout
          if (this.owner.mainCompact.bitmap == null) {
            CommonUtils.logDebug("refreshBitmap b = "+this.owner.bitmaps[index]);
            this.owner.mainCompact.bitmap = this.owner.bitmaps[index];
            this.owner.mainCompact.postInvalidate();
          }
        }
      } else if (index < 5 && index > 0) {
        if (this.owner.smallCards[index-1].image == null) {
          this.owner.smallCards[index-1].image = this.owner.bitmaps[index];
          this.owner.smallCards[index-1].postInvalidate();
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      CommonUtils.logError(e, "notifyChange index is out of bounds = "+index);
    }
  }
}
