/* Stand-in for the Facebook Audience Network SDK (not served here): called members only; no ad is ever loaded. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner view that stays empty. */
public class AdView extends View {
  private final String placementId;
  private final AdSize adSize;

  public AdView(Context context, String placementId, AdSize adSize) {
    super(context);
    this.placementId = placementId;
    this.adSize = adSize;
  }

  public void loadAd() {
  }

  public void destroy() {
  }
}
