/*
 * Shows web search results for the query passed in the fragment's arguments, as a paged list. Once
 * setData has supplied the ad object, onCreateView decrypts the stored search settings. cseToken
 * then fetches a script, pulls a session token out of it and, if that succeeds, calls getFile for
 * the first page. getFile requests twenty results at a time, adds each one to the adapter and
 * advances the start offset, and the scroll listener calls it again when the list comes to rest
 * near its end. The loadmore and onLoading flags are shared by the listener and both callbacks so
 * that at most one page request is in flight.
 */
package com.galtedor.sharedoffline.ffragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.KtoKSSearch;
import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;
import com.galtedor.sharedoffline.aadapter.GoSearchAdapter;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.nnativeLibs.NganjukSakti;
import com.galtedor.sharedoffline.uutils.JsonUtil;
import com.galtedor.sharedoffline.uutils.Preference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GoSearchFragment extends Fragment {

  private AdSakti adSakti;
  private GoSearchAdapter adapterGSearch;
  private LinearLayoutManager linear;
  private CircularProgressBar progressBar;
  private NetUtils netUtils;
  private JsonUtil jUtil;
  private String query;
  private String csekey, csesig, csecx, csexclient, cseToken;
  /**
   * Set true only after a page has returned results, so the scroll listener never asks for more
   * before the first page arrives or after the last one.
   */
  private boolean loadmore = false;
  /**
   * Offset of the next page in the result set; it grows by 20 for each page that had results (0,
   * 20, 40 and so on).
   */
  private int start = 0;
  private boolean onLoading = false;
  /**
   * Keeps the spelling dialog to at most one appearance per fragment instance.
   */
  private Boolean showSpelling = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_search, container, false);
    progressBar = view.findViewById(R.id.progressBar);
    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linear);
    // The fragment must be created with an arguments bundle holding "query"; without a bundle the
    // next line throws.
    Bundle bundle = getArguments();
    query = bundle.getString("query");
    netUtils = new NetUtils(getActivity());
    jUtil = new JsonUtil();
    Preference pUtil = new Preference(getActivity());
    NganjukSakti sakti = new NganjukSakti(getActivity());
    // The values are stored encrypted in preferences and decrypted once here; cseToken and getFile
    // reuse them for every request.
    csecx = sakti.decrypt(pUtil.cseCx());
    csekey = sakti.decrypt(pUtil.cseKey());
    csesig = sakti.decrypt(pUtil.cseSig());
    csexclient = sakti.decrypt(pUtil.cseXclient());
    // setData must run before the view is created; without the ad object no adapter or request is
    // set up, and the splash screen opens instead.
    if (adSakti != null) {
      adapterGSearch = new GoSearchAdapter(getActivity(), adSakti);
      recyclerView.setAdapter(adapterGSearch);
      // The token has to exist before any page request, so cseToken itself starts the first
      // getFile.
      cseToken();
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
            // Near-end test: with 20 items, 8 visible children and the first visible item at
            // position 11, 8 + 11 + 1 = 20 reaches the item count, so the next page is requested.
            if ((total + firstVisibleItem + 1) >= totalItemCont) {
              // Both flags must agree, so repeated idle events during a pending request, or after
              // the final page, do nothing.
              if (loadmore && !onLoading) {
                getFile();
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
   * Requests the script with the cx id as a query parameter and the same two headers getFile sends
   * later. On a failed call, a missing marker or a parse error, cseToken stays null and no page is
   * ever loaded.
   */
  private void cseToken() {
    progressBar.setVisibility(View.VISIBLE);
    final TreeMap<String, String> params = netUtils.params();
    params.put("User-Agent", netUtils.ua());
    params.put("X-Client-Data", csexclient);
    OkHttpClient.Builder builder = netUtils.builder();
    NetInterceptor rJcNetInterceptor;
    rJcNetInterceptor = new NetInterceptor(params);
    builder.addInterceptor(rJcNetInterceptor);
    Retrofit retrofit = netUtils.retrofit(netUtils.cseHost(), builder);
    NetInterface ktonet = retrofit.create(NetInterface.class);
    Call<String> call = ktonet.csetoken(csecx);
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        progressBar.setVisibility(View.GONE);
        try {
          String json = netUtils.getBody(response);
          if (json != null && !json.isEmpty()) {
            if (StringUtils.contains(json, "cse_token")) {
              // the token object is the argument of a script callback following "})("
              String[] parts = json.split("\\}\\)\\(");
              // Example: a body ending in })({"cse_token":"abc"}); splits into two pieces, and the
              // second loses its ");" and parses as an object holding the token. Any other number
              // of pieces means an unexpected format, and the token stays unset.
              if (parts.length == 2) {
                json = parts[1].replace(");", "");
                JSONObject object = new JSONObject(json);
                if (jUtil.has(object, "cse_token")) {
                  cseToken = object.getString("cse_token");
                }
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Only a successful extraction starts loading; otherwise the list stays empty with the
        // progress bar hidden.
        if (cseToken != null) {
          getFile();
        }
      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        progressBar.setVisibility(View.GONE);
      }
    });
  }


  private void getFile() {
    // Set before the request is queued, so scroll events that arrive meanwhile cannot start a
    // duplicate page.
    onLoading = true;
    final NetInterface retroInterface;
    String encodedQuery = query;
    try {
      if (query != null) {
        encodedQuery = URLEncoder.encode(query, "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    StringBuilder builder = new StringBuilder();
    builder.append(netUtils.cseApis());
    builder.append("/customsearch/v1element?key=");
    builder.append(csekey);
    builder.append("&rsz=filtered_cse&num=20&hl=en&prettyPrint=false&source=gcsc&gss=.com&sig=");
    builder.append(csesig);
    builder.append("&cx=");
    builder.append(csecx);
    builder.append("&cse_tok=");
    builder.append(cseToken);
    builder.append("&googlehost=www.google.com&nocache=");
    // Seconds since the epoch make each request URL distinct, so a cache cannot hand back an
    // earlier page.
    long epochSeconds = System.currentTimeMillis() / 1000;
    builder.append(String.valueOf(epochSeconds));
    builder.append("&q=");
    builder.append(encodedQuery);
    builder.append("&start=");
    builder.append(String.valueOf(start));
    final String url = builder.toString();
    final TreeMap<String, String> params = netUtils.params();
    params.put("User-Agent", netUtils.ua());
    params.put("X-Client-Data", csexclient);
    OkHttpClient.Builder okHttpBuilder = netUtils.builder();
    NetInterceptor rJcNetInterceptor;
    rJcNetInterceptor = new NetInterceptor(params);
    okHttpBuilder.addInterceptor(rJcNetInterceptor);
    Retrofit retrofit = netUtils.retrofit(netUtils.cseApis(), okHttpBuilder);
    retroInterface = retrofit.create(NetInterface.class);
    Call<String> call = retroInterface.gSearch(url);
    progressBar.setVisibility(View.VISIBLE);
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        progressBar.setVisibility(View.GONE);
        // Both flags are reset first, so a page that fails to parse or comes back empty ends
        // paging unless the code below turns it back on.
        onLoading = false;
        loadmore = false;
        boolean isEnd = false;
        try {
          String json = netUtils.getBody(response);
          if (json != null && !json.isEmpty()) {
            JSONObject object = new JSONObject(json);
            if (jUtil.has(object, "results")) {
              JSONArray jArray = object.getJSONArray("results");
              if (jArray.length() > 0) {
                // Spelling suggestions are checked only on the first page, and only when the type
                // is SPELL_CORRECTED_RESULTS and a correctedQuery is present.
                if (start == 0) {
                  if (jUtil.has(object, "spelling")) {
                    if (!showSpelling) {
                      JSONObject spelling = object.getJSONObject("spelling");
                      if (jUtil.has(spelling, "type")) {
                        String type = spelling.getString("type");
                        if (jUtil.has(spelling, "correctedQuery")) {
                          if (StringUtils.equals(type, "SPELL_CORRECTED_RESULTS")) {
                            String correct = spelling.getString("correctedQuery");
                            showSpelling = true;
                            showCorrect(correct);
                          }
                        }
                      }
                    }
                  }
                }
                // Advanced before the items are added, so a JSONException inside the loop still
                // leaves start and loadmore set for the next page.
                start = start + 20;
                loadmore = true;
                for (int i = 0; i < jArray.length(); i++) {
                  JSONObject json2 = jArray.getJSONObject(i);
                  // Results without a non-null unescapedUrl are dropped; kept ones get an "id" of
                  // "content" and are added with that URL as their path.
                  if (json2.has("unescapedUrl")) {
                    if (!json2.isNull("unescapedUrl")) {
                      String path = json2.getString("unescapedUrl");
                      json2.put("id", "content");
                      adapterGSearch.add(json2, path);
                    }
                  }
                }
              } else {
                isEnd = true;
              }
            } else {
              isEnd = true;
            }
          } else {
            isEnd = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // An empty body, a missing results array or an empty one all end paging here.
        if (isEnd) {
          loadmore = false;
        }


      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        // A failed request ends paging for this fragment; no retry is scheduled.
        progressBar.setVisibility(View.GONE);
        onLoading = false;
        loadmore = false;
      }
    });

  }


  /**
   * Offers the corrected query. Accepting it closes the current activity and opens a new search
   * activity with the correction under "query", using a slide transition.
   */
  private void showCorrect(final String correct) {
    // The response may arrive after the user has left the screen.
    if (!isAdded()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getResources().getString(R.string.sea_search_spelling, correct));
    builder.setPositiveButton(getResources().getString(R.string.ye_yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
        Intent intent = new Intent(getActivity(), KtoKSSearch.class);
        intent.putExtra("query", correct);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
      }
    });

    builder.setNeutralButton(getResources().getString(R.string.no_no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    AlertDialog alert = builder.create();
    // The dialog needs a live window, so it is skipped while the host activity is finishing.
    if (!getActivity().isFinishing()) {
      alert.show();
    }
  }


  /**
   * Must be called before the fragment's view is created, because onCreateView reads this field
   * only once.
   */
  public void setData(AdSakti adSakti) {
    this.adSakti = adSakti;
  }
}
