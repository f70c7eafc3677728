/*
 * Shows the songs of one playlist, chosen by the playlistId string extra, and can start
 * GZO6ai1b4MusicPlayer with that playlist. Online, onCreate reads the extra and uses its integer
 * form to fetch the toolbar title from MainPlayListDB. It then gives the string id to a
 * PlayListAdapter backed by PlaylistDB. The play button listener reads the playlistId and
 * playlistDB fields, checks that the playlist has rows, and passes the same id on to the player.
 * Offline, only the connection view appears.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.Context;
import android.content.Intent;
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
import com.galtedor.sharedoffline.aadapter.PlayListAdapter;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;
import com.galtedor.sharedoffline.network.NetUtils;

public class F3p3HPlaylist extends ActivityHeader {

  private Context context;
  /**
   * Kept as the string from the intent. It is parsed with Integer.parseInt for database lookups,
   * so it must be a decimal integer, and it is passed unchanged to the adapter and the player.
   */
  private String playlistId;
  /**
   * A field so the play listener can count the playlist's rows at click time rather than at
   * creation.
   */
  private PlaylistDB playlistDB;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist);
    context = this;
    Resources resources = getResources();

    /*set toolbar*/
    Toolbar toolbar = findViewById(R.id.toolbar);
    // This resource title stays only offline. The online branch replaces it with the playlist's
    // stored title.
    toolbar.setTitle(resources.getString(R.string.playplaylist_title));
    setSupportActionBar(toolbar);
    /*make toolbar arrow in to left*/
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    NetUtils netUtils = new NetUtils(this);
    MainPlayListDB mainPlayListDB = new MainPlayListDB(this);
    playlistDB = new PlaylistDB(this);

    View connection = findViewById(R.id.connection);
    LinearLayout adView = findViewById(R.id.adView);
    FloatingActionButton play = findViewById(R.id.play);
    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);

    // The extra is read only in the online branch, so offline the fields that the play listener
    // needs are never filled.
    if (!netUtils.isOnline()) {
      connection.setVisibility(View.VISIBLE);
    } else {
      adSakti.smartBanner(adView);
      adSakti.getInterstitial();
      Intent data = getIntent();
      playlistId = data.getStringExtra("playlistId");
      String title = mainPlayListDB.getTitle(Integer.parseInt(playlistId));
      toolbar.setTitle(title);

      PlayListAdapter adapter = new PlayListAdapter(this, adSakti, playlistDB, playlistId);
      recyclerView.setAdapter(adapter);

      play.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The player opens only when showInterstitial returns false and playlistDB.count for
          // this id is above zero. Otherwise the tap does nothing.
          if (!adSakti.showInterstitial()) {
            if (playlistDB.count(Integer.parseInt(playlistId)) > 0) {
              Intent intent = new Intent(context, GZO6ai1b4MusicPlayer.class);
              intent.putExtra("playlistId", playlistId);
              startActivity(intent);
              overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
          }
        }
      });

    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // The up arrow closes the screen only when showInterstitial returns false, and it returns
      // true in both cases.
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
    // Back never calls super, so it follows the same rule as the up arrow.
    if (!adSakti.showInterstitial()) {
      finish();
      overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
  }
}
