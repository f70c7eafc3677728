/*
 * Lists the main playlists stored in MainPlayListDB and lets the user add one through
 * DialogPlaylist. Online, onCreate requests the banner and interstitial, attaches an
 * AdapterMainPlaylist built from the ad helper and the database, and wires the add button.
 * Offline, it only reveals the connection view, so the list has no adapter and the button has no
 * listener. After the dialog reports a save, the adapter's refresh is called so the list shows the
 * new playlist.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.AdapterMainPlaylist;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;
import com.galtedor.sharedoffline.ddialog.DialogPlaylist;
import com.galtedor.sharedoffline.network.NetUtils;

public class BwV7mhCMainPlaylist extends ActivityHeader {

  /**
   * A field rather than a local because the dialog's onSave callback runs long after onCreate and
   * needs the same adapter instance.
   */
  private AdapterMainPlaylist adapterMainPlaylist;
  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_playlist);
    context = this;
    Resources resources = getResources();

    /*set toolbar*/
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(resources.getString(R.string.maimain_playlist_title));
    setSupportActionBar(toolbar);
    /*make toolbar arrow in to left*/
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    NetUtils netUtils = new NetUtils(this);
    MainPlayListDB mainPlayList = new MainPlayListDB(this);

    View connection = findViewById(R.id.connection);
    LinearLayout adView = findViewById(R.id.adView);
    FloatingActionButton addPlaylist = findViewById(R.id.addPlaylist);
    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);

    // Everything below, including the add button listener, is set up only when online.
    if (!netUtils.isOnline()) {
      connection.setVisibility(View.VISIBLE);
    } else {
      adSakti.smartBanner(adView);
      adSakti.getInterstitial();
      adapterMainPlaylist = new AdapterMainPlaylist(this, adSakti, mainPlayList);
      recyclerView.setAdapter(adapterMainPlaylist);

      addPlaylist.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          DialogPlaylist dialog = new DialogPlaylist(context, -1);
          // The listener is attached before show, so a save in the dialog always reaches refresh.
          dialog.DialogListener(new DialogPlaylist.DialogListener() {
            @Override
            public void onSave() {
              adapterMainPlaylist.refresh();
            }
          });
          dialog.show();
        }
      });

    }


  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // The screen finishes only when showInterstitial returns false. True is returned either way,
      // so the toolbar does no further handling.
      if (!adSakti.showInterstitial()) {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Back never calls super, so leaving depends on the same showInterstitial check as the toolbar
    // arrow.
    if (!adSakti.showInterstitial()) {
      finish();
      overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
  }
}
