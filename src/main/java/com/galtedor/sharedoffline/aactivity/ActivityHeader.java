package com.galtedor.sharedoffline.aactivity;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.galtedor.sharedoffline.aads.AdSakti;

/**
 * Base of the app's screens: owns the screen's ads and follows them through its lifecycle.
 */
public class ActivityHeader extends AppCompatActivity {

  protected AdSakti adSakti;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adSakti = new AdSakti(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    adSakti.onResume();
  }

  @Override
  protected void onPause() {
    adSakti.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    adSakti.onDestroy();
    super.onDestroy();
  }

  /**
   * Closes this screen and every screen of the app below it.
   */
  public void exit() {
    ActivityCompat.finishAffinity(this);
  }
}
