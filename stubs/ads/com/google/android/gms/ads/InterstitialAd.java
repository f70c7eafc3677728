/* Stand-in for the Google Mobile Ads SDK (not served here): called members only; no ad is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;

/** Loads never deliver an ad, so isLoaded stays false. */
public class InterstitialAd {
  private String adUnitId;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void loadAd(AdRequest request) {
  }

  public boolean isLoaded() {
    return false;
  }

  public void show() {
  }
}
