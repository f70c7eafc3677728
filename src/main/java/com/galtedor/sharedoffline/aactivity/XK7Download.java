/*
 * Builds the downloads screen: a toolbar with an up arrow, a vertical list backed by
 * DownloadAdapter over DownloadDB, and a banner and interstitial requested only when online. The
 * up arrow and the back key both try an interstitial first, and the screen closes only when none
 * was shown. A receiver set through setBroadcastReceiver is unregistered in onDestroy.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.DownloadAdapter;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.network.NetUtils;

/**
 * Lists the downloads from DownloadDB; the adapter's receiver is unregistered when the screen
 * closes.
 */
public class XK7Download extends ActivityHeader {

  /**
   * Null until setBroadcastReceiver is called, so onDestroy unregisters only a receiver that was
   * actually set.
   */
  private BroadcastReceiver broadcastReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download);

    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(getResources().getString(R.string.download_title));
    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowHomeEnabled(true);
    }

    View connection = findViewById(R.id.connection);
    LinearLayout adView = findViewById(R.id.adView);
    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

    // When offline, the connection notice is shown and no ads are requested, but the list is still
    // attached.
    if (!new NetUtils(this).isOnline()) {
      connection.setVisibility(View.VISIBLE);
    } else {
      adSakti.smartBanner(adView);
      adSakti.getInterstitial();
    }
    recyclerView.setAdapter(new DownloadAdapter(this, new DownloadDB(this), adSakti, this));
  }

  public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
    this.broadcastReceiver = broadcastReceiver;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow is sent through onBackPressed, so it passes the same interstitial check.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // When showInterstitial returns true, the ad takes this press and the screen stays open.
    if (!adSakti.showInterstitial()) {
      finish();
      overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
  }

  @Override
  protected void onDestroy() {
    if (broadcastReceiver != null) {
      unregisterReceiver(broadcastReceiver);
    }
    super.onDestroy();
  }
}
