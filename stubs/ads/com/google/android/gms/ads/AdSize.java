/* Stand-in for the Google Mobile Ads SDK (not served here): called members only; no ad is ever loaded. */
package com.google.android.gms.ads;

public class AdSize {
  public static final AdSize SMART_BANNER = new AdSize(-1, -2);

  private final int width, height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
