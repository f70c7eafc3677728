/*
 * Shows a list built from the JSON array that the promote endpoint returns, and lets the user
 * leave through the toolbar arrow or the back key. onCreate sets up the toolbar and list. Offline,
 * it only reveals the connection view; online, it requests the ads and calls getPromote.
 * getPromote shows the progress bar, builds a Retrofit client whose interceptor carries the
 * request params, and enqueues the call. The callback hides the bar and puts a PromoteAdapter on
 * the recyclerView field.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.PromoteAdapter;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BL2Promote extends ActivityHeader {

  /**
   * Held so the anonymous callback in getPromote can hand the activity to PromoteAdapter after
   * onCreate has returned.
   */
  private Context context;
  /**
   * The list, progress bar and network helper are fields because the asynchronous callback touches
   * them after onCreate finishes.
   */
  private RecyclerView recyclerView;
  private CircularProgressBar progressBar;
  private NetUtils netUtils;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.promote);
    context = this;
    Resources resources = getResources();

    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(resources.getString(R.string.propromote_title));
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    View connection = findViewById(R.id.connection);
    LinearLayout adView = findViewById(R.id.adView);
    recyclerView = findViewById(R.id.recyclerView);
    RecyclerView.LayoutManager linearLayoutManager =
        new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    progressBar = findViewById(R.id.progressBar);

    netUtils = new NetUtils(this);
    // Offline, no ads are requested and getPromote never runs, so the list stays without an
    // adapter.
    if (!netUtils.isOnline()) {
      connection.setVisibility(View.VISIBLE);
    } else {
      adSakti.smartBanner(adView);
      adSakti.getInterstitial();
      getPromote();
    }

  }

  private void getPromote() {
    progressBar.setVisibility(View.VISIBLE);
    // The base params, plus the User-Agent and the package name, are handed to NetInterceptor,
    // which this client runs on every call.
    TreeMap<String, String> params = netUtils.params();
    params.put("User-Agent", netUtils.ua());
    params.put("X-Client-Name", getPackageName());

    OkHttpClient.Builder builder = netUtils.builder();
    builder.addInterceptor(new NetInterceptor(params));

    NetInterface netInterface = netUtils.retrofit(netUtils.configUrl(), builder)
        .create(NetInterface.class);
    Call<String> call = netInterface.promote();
    // Retrofit delivers these callbacks on Android's main thread, so the views can be changed
    // directly inside them.
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        progressBar.setVisibility(View.GONE);
        try {
          String res = netUtils.getBody(response);
          // A null body leaves the list without an adapter. A body that is not a JSON array throws
          // JSONException, which is only printed, so the list also stays empty.
          if (res != null) {
            JSONArray jsonArray = new JSONArray(res);
            PromoteAdapter adapter = new PromoteAdapter(context, jsonArray);
            recyclerView.setAdapter(adapter);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        // On failure the bar is hidden, and nothing is shown and nothing is retried.
        progressBar.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // The screen closes only when showInterstitial returns false. Otherwise it stays open, and
      // the event still counts as handled because true is returned.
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
    // super.onBackPressed is never called, so the back key follows the same showInterstitial rule
    // and slide animation as the toolbar arrow.
    if (!adSakti.showInterstitial()) {
      finish();
      overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
  }


}
