/*
 * Lists files that match the query from the fragment's arguments, twenty at a time, against the
 * app's own server and with no token step. Once setData has provided the ad object, onCreateView
 * calls getData for offset 0. The idle-scroll listener calls getData again near the end of the
 * list while loadmore is true and no request is running. Each response adds its items to the
 * adapter and uses totalCount to decide whether another page exists.
 */
package com.galtedor.sharedoffline.ffragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;
import com.galtedor.sharedoffline.aadapter.AdapterMusic;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.uutils.JsonUtil;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SearchFragment extends Fragment {

  private AdSakti adSakti;
  private AdapterMusic adapterMusic;
  private JsonUtil jUtil;
  private CircularProgressBar progressBar;
  private LinearLayoutManager linear;
  /**
   * Offset of the next page; it advances by 20 only when the server reports more items beyond the
   * current page.
   */
  private int offset = 0;
  private String query;
  private boolean loadmore = false, onLoading = false;
  private NetUtils netUtils;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_search, container, false);
    progressBar = view.findViewById(R.id.progressBar);
    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linear);
    Bundle bundle = getArguments();
    query = bundle.getString("query");
    netUtils = new NetUtils(getActivity());
    jUtil = new JsonUtil();
    // Without the ad object from setData nothing is loaded, and the splash screen opens instead.
    if (adSakti != null) {
      adapterMusic = new AdapterMusic(getActivity(), adSakti);
      recyclerView.setAdapter(adapterMusic);
      getData();
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            int total = linear.getChildCount();
            int totalItemCont = linear.getItemCount();
            int firstVisibleItem = linear.findFirstVisibleItemPosition();
            // Near-end test: visible children plus the first visible position plus one must reach
            // the item count.
            if ((total + firstVisibleItem + 1) >= totalItemCont) {
              if (loadmore && !onLoading) {
                getData();
              }
            }
          }
        }
      });
    } else {
      startActivity(new Intent(getActivity(), Zpu9SplashScreen.class));
    }
    return view;
  }

  /**
   * Composes the full URL with limit=20, the encoded query and the current offset, and sends it
   * through fourApi with only a User-Agent header.
   */
  private void getData() {
    try {
      // If encoding fails, the whole request is skipped and neither onLoading nor the progress bar
      // is touched.
      final String encodedQuery = URLEncoder.encode(query, "UTF-8");

      progressBar.setVisibility(View.VISIBLE);
      onLoading = true;
      final NetInterface retroInterface;
      StringBuilder builder = new StringBuilder();
      builder.append(netUtils.serverUrl());
      builder.append("/web/rest/v1_2/files?category=1&sort=time,desc&view=web&limit=20&query=");
      builder.append(encodedQuery);
      builder.append("&offset=");
      builder.append(offset);
      final String url = builder.toString();
      final TreeMap<String, String> params = netUtils.params();
      params.put("User-Agent", netUtils.ua());
      OkHttpClient.Builder okHttpBuilder = netUtils.builder();
      NetInterceptor rJcNetInterceptor;
      rJcNetInterceptor = new NetInterceptor(params);
      okHttpBuilder.addInterceptor(rJcNetInterceptor);
      Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), okHttpBuilder);
      retroInterface = retrofit.create(NetInterface.class);
      Call<String> call = retroInterface.fourApi(url);
      call.enqueue(new Callback<String>() {
        @Override
        public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
          progressBar.setVisibility(View.GONE);
          onLoading = false;
          // Cleared first, so a missing or empty items array, a missing totalCount or a parse
          // error all end paging.
          loadmore = false;
          try {
            String json = netUtils.getBody(response);
            if (json != null && !json.isEmpty()) {
              JSONObject object = new JSONObject(json.trim());
              if (jUtil.has(object, "items")) {
                JSONArray jArray = object.getJSONArray("items");
                if (jArray.length() > 0) {
                  for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json2 = jArray.getJSONObject(i);
                    // Items without a fileId are skipped; the rest are handed to the adapter with
                    // that id.
                    if (jUtil.has(json2, "fileId")) {
                      adapterMusic.add(json2, json2.getString("fileId"));
                    }
                  }
                  if (jUtil.has(object, "totalCount")) {
                    int totalCount = object.getInt("totalCount");
                    // Example: with a totalCount of 45, offset moves from 0 to 20 (45 > 20) and
                    // then to 40 (45 > 40); at 40, 45 > 60 fails and paging stops.
                    if (totalCount > offset + 20) {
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
          // loadmore is not cleared here. After a failed later page it stays true from the
          // previous response, so the next idle scroll retries the same offset; a failed first
          // page leaves it false.
          onLoading = false;
        }
      });
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  public void setData(AdSakti adSakti) {
    this.adSakti = adSakti;
  }


}
