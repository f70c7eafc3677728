/*
 * Supplies the networking pieces the search fragments put together: fresh OkHttp builders,
 * Retrofit instances with a string converter, header maps, a user-agent string, decoded host
 * addresses, request signing through NganjukSakti and extraction of response bodies. A caller
 * takes params(), adds headers, wraps the map in a NetInterceptor added to builder(), and then
 * passes that builder to retrofit() together with a host from one of the getters.
 */
package com.galtedor.sharedoffline.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebSettings;

import com.galtedor.sharedoffline.nnativeLibs.NganjukSakti;
import com.galtedor.sharedoffline.uutils.Preference;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetUtils {

    private final Context context;

    public NetUtils(Context c) {
        context = c;
    }

    public boolean isOnline() {
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // A network that is still connecting counts as online.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Standard OkHttp Client
     *
     * @return OkHttpClient.Builder
     */
    public OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder();
    }

    /**
     * The scalars converter is what lets NetInterface methods return Call<String>. Each call
     * builds a new client, so interceptors added to one builder never reach another Retrofit
     * instance.
     */
    public Retrofit retrofit(String baseUrl, OkHttpClient.Builder builder) {
        return new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(baseUrl)
      .build();
    }

  /**
   * Each host getter passes its embedded text through decode and so shares decode's fallback.
   */
  public String serverUrl() {
    return decode("");
  }

    public String configUrl() {
        return decode("");
    }

  public String cseHost() {
    return decode("");
  }

  public String cseApis() {
    return decode("");
  }

  public String promote() {
    return decode("");
  }

  /**
   * Jika menggunakan parameters
   *
   * @return TreeMap params
   */
  public TreeMap<String, String> params() {
    // A new map is returned on every call, so headers added for one request never reach another;
    // its keys are kept sorted.
    return new TreeMap<>();
  }

  /**
   * Jika menggunakan Header
   *
   * @return String ua
   */
  public String ua() {
    String ua = "Android";
    // If the system lookup throws a RuntimeException, the plain "Android" fallback is kept.
    try {
      ua = WebSettings.getDefaultUserAgent(context);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return ua;
  }

  /**
   * Jika menggunakan oAuth
   *
   * @param url String url
   * @return String $auth
   */
  public String oauth(String url) {
    final Preference preference = new Preference(context);
    final NganjukSakti ns = new NganjukSakti(context);
    final Uri uri = Uri.parse(url);
    final String query = (uri.getQuery() != null) ? uri.getQuery() : "";
    final String sig_url = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
    final String GET = "GET";
    return ns.oauth(sig_url, query, preference.consumerKey(),
        preference.consumerScreet(), preference.oauthToken(),
        preference.oauthTokenSecret(), GET);
  }

  /**
   * Builds the same base URL as oauth, but the second argument is the caller's sig string instead
   * of the URL's query, and the method is POST.
   */
  public String oauthPost(String url, String sig) {
    final Preference preference = new Preference(context);
    final NganjukSakti ns = new NganjukSakti(context);
    final Uri uri = Uri.parse(url);
    final String signature = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
    final String POST = "POST";
    return ns.oauth(signature, sig, preference.consumerKey(),
        preference.consumerScreet(), preference.oauthToken(),
        preference.oauthTokenSecret(), POST);
  }


    private String decode(final String text) {
        // The decoded bytes become a String in the platform's default charset.
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        // An empty value means the server named by the setting "sharedoffline.server".
        return data.length > 0 ? new String(data) : System.getProperty("sharedoffline.server", "");
    }

    /**
     * @param response Response<String>
     * @return String
     */
    public String getBody(Response<String> response) {
        // A successful body is trimmed, and an empty one becomes null. For an error status the
        // untrimmed error body is returned instead, so callers may try to parse error pages as
        // well. A read failure yields null.
        String body = null;
        if (response.isSuccessful()) {
            body = response.body();
            if (body != null && !body.isEmpty()) {
                body = body.trim();
            } else {
                body = null;
            }
        } else {
            if (response.errorBody() != null) {
                try {
                    //noinspection ConstantConditions
                    body = response.errorBody().string();
                    if (body == null || body.isEmpty()) {
                        body = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return body;
    }

}
