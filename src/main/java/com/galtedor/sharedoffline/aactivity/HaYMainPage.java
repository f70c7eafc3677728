/*
 * Main screen: a paged list of mp3 files from the server, a navigation drawer, and a search box
 * that opens KtoKSSearch. Online, onCreate fills the drawer menu from resource arrays, attaches an
 * AdapterMusic, loads the first page through getData, and adds a scroll listener that loads later
 * pages. getData and its callback share three fields: onLoading blocks overlapping requests,
 * loadmore records whether another page exists, and offset is where the next page starts. The back
 * key only toggles the drawer; the drawer item with id 4 leads to exit.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.AdapterMusic;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.galtedor.sharedoffline.uutils.JsonUtil;
import com.galtedor.sharedoffline.uutils.Preference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.List;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HaYMainPage extends ActivityHeader {

  private Context context;
  private Resources resources;
  private Preference preference;
  private NetUtils netUtils;
  private CircularProgressBar progressBar;
  private JsonUtil jUtil;
  private DownloadDB downloadDB;

  private DrawerLayout drawerLayout;
  private LinearLayoutManager linearLayoutManager;
  private AdapterMusic adapterMusic;
  /**
   * Starts at 0 and grows in steps of 20, matching the limit=20 in the request URL.
   */
  private int offset = 0;
  /**
   * False until a response shows more items remain, so scrolling before the first reply requests
   * nothing.
   */
  private boolean loadmore = false;
  /**
   * True from the start of getData until its callback runs; the scroll listener checks it so the
   * same offset is not requested twice at once.
   */
  private boolean onLoading = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_page);
    context = this;
    resources = getResources();
    netUtils = new NetUtils(this);
    jUtil = new JsonUtil();
    preference = new Preference(this);
    downloadDB = new DownloadDB(this);

    /*set toolbar*/
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(getResources().getString(R.string.ia3u_app_name));
    setSupportActionBar(toolbar);

    View connection = findViewById(R.id.connection);
    LinearLayout adView = findViewById(R.id.adview);
    drawerLayout = findViewById(R.id.drawerLayout);
    progressBar = findViewById(R.id.progressBar);
    NavigationView navigationView = findViewById(R.id.navigationView);
    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);

    if (!netUtils.isOnline()) {
      connection.setVisibility(View.VISIBLE);
    } else {
      adSakti.smartBanner(adView);
      adSakti.getInterstitial();
      Menu menu = navigationView.getMenu();
      String menu_title[] = resources.getStringArray(R.array.menu_title);
      TypedArray menu_icon = resources.obtainTypedArray(R.array.menu_icon);
      // Each item gets its array index as both id and order, and the selection switch relies on
      // those ids. menu_icon must line up index for index with menu_title; a missing icon entry
      // yields the default -1.
      for (int x = 0; x < menu_title.length; x++) {
        menu.add(0, x, x, menu_title[x]).setIcon(menu_icon.getResourceId(x, -1));
      }
      // A TypedArray must be recycled once its values have been read.
      menu_icon.recycle();

      ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(HaYMainPage.this, drawerLayout,
          toolbar, R.string.opn_open_drawer, R.string.clo_close_drawer) {

        public void onDrawerClosed(View view) {
          super.onDrawerClosed(view);
        }

        public void onDrawerOpened(View drawerView) {
          super.onDrawerOpened(drawerView);
        }
      };

      // syncState makes the toolbar's drawer icon match the drawer's current open or closed state.
      toggle.syncState();
      navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
          Intent intent = null;
          switch (item.getItemId()) {
            // Ids 0 to 3 only choose the target Intent; it is started after the switch, once the
            // interstitial check passes.
            case 0:
              intent = new Intent(context, XK7Download.class);
              break;

            case 1:
              intent = new Intent(context, BwV7mhCMainPlaylist.class);
              break;

            case 2:
              intent = new Intent(context, S7XSetting.class);
              break;

            case 3:
              intent = new Intent(context, BL2Promote.class);
              break;

            case 4:
              // When showInterstitial returns false, each id from downloadDB.stopList is sent to
              // Q8wsDownloadServices with DOWNLOAD_STOP, and then exit is called. When it returns
              // true, only the drawer closes.
              if (!adSakti.showInterstitial()) {
                if (downloadDB.count() > 0) {
                  List<String> stopList = downloadDB.stopList();
                  for (String stop : stopList) {
                    Intent serv = new Intent(context, Q8wsDownloadServices.class);
                    serv.setAction(Q8wsDownloadServices.DOWNLOAD_STOP);
                    serv.putExtra("fileID", stop);
                    context.startService(serv);
                  }
                }
                exit();
              }
              break;

            default:
              break;
          }

          // intent stays null for id 4 and for unknown ids, so only ids 0 to 3 reach here. A true
          // from showInterstitial means nothing is opened for this tap.
          if (intent != null) {
            if (!adSakti.showInterstitial()) {
              startActivity(intent);
              overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
          }
          // Every item, including ids outside 0 to 4, closes the drawer and counts as handled.
          drawerLayout.closeDrawers();
          return true;
        }
      });

      adapterMusic = new AdapterMusic(this, adSakti);
      recyclerView.setAdapter(adapterMusic);
      // The first page is requested before the scroll listener exists; later pages come only from
      // that listener.
      getData();
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          // Checked only when scrolling stops, so a fling triggers at most one check.
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {

            int child_sum = linearLayoutManager.getChildCount();
            int item_sum = linearLayoutManager.getItemCount();
            int page = linearLayoutManager.findFirstVisibleItemPosition();

            // Fires once the last visible row is at least the second-to-last item. For example,
            // with 20 items, 8 rows on screen and the first visible row at 11: 8 + 11 + 1 = 20 >=
            // 20, while the last visible index is 18.
            if (child_sum + page + 1 >= item_sum) {
              if (loadmore && !onLoading) {
                getData();
              }
            }
          }
        }
      });

    }

  }

  private void getData() {
    progressBar.setVisibility(View.VISIBLE);
    onLoading = true;
    // With the ghost preference on, a query parameter taken from a string resource is added;
    // otherwise nothing is appended.
    String query = preference.isGhost() ? "&query=" + resources.getString(R.string.ghost_query) : "";
    String getUrl = netUtils.serverUrl()
        + "/web/rest/v1_2/files?category=1&sort=time,desc&view=web&limit=20&type=mp3&offset=" + offset
        + query;

    // The same interceptor setup as the promote request, but without the package-name header.
    TreeMap<String, String> params = netUtils.params();
    params.put("User-Agent", netUtils.ua());
    OkHttpClient.Builder builder = netUtils.builder();
    builder.addInterceptor(new NetInterceptor(params));

    NetInterface netInterface = netUtils.retrofit(netUtils.serverUrl(), builder)
        .create(NetInterface.class);
    Call<String> fourApi = netInterface.fourApi(getUrl);
    fourApi.enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        progressBar.setVisibility(View.GONE);
        // Cleared before parsing, so a bad body cannot leave the flag stuck.
        onLoading = false;
        // Cleared on every response and set again only for a non-empty page whose totalCount
        // exceeds the end of the page just read. For example, offset 0 with totalCount 45 moves
        // offset to 20. A null, empty or malformed body therefore ends paging.
        loadmore = false;
        try {
          String body = netUtils.getBody(response);
          if (body != null && !body.isEmpty()) {
            JSONObject jsonObject = new JSONObject(body.trim());
            if (jUtil.has(jsonObject, "items")) {
              JSONArray jsonArray = jsonObject.getJSONArray("items");
              if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                  JSONObject object = jsonArray.getJSONObject(i);
                  // Items without fileId are skipped, but offset still advances by a full 20
                  // because the step does not depend on how many were added.
                  if (jUtil.has(object, "fileId")) {
                    String id = object.getString("fileId");
                    adapterMusic.add(object, id);
                  }
                }
                if (jUtil.has(jsonObject, "totalCount")) {
                  int page = jsonObject.getInt("totalCount");
                  if (page > offset + 20) {
                    loadmore = true;
                    offset = offset + 20;
                  }
                }
              }
            }
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        progressBar.setVisibility(View.GONE);
        onLoading = false;
      }
    });
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_search, menu);
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
    // A submitted query opens KtoKSSearch with the text in the query extra. Returning false on
    // text change leaves those events to SearchView's default handling.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        startActivity(new Intent(context, KtoKSSearch.class).putExtra("query", query));
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });
    return true;
  }

  /**
   * super is never called, so the back key cannot close this screen; it opens or closes the drawer
   * instead.
   */
  @Override
  public void onBackPressed() {
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawers();
    } else {
      drawerLayout.openDrawer(GravityCompat.START);
    }
  }


}
