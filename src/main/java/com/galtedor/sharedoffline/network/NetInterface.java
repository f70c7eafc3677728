/*
 * Retrofit declarations for the app's endpoints. Every method returns the body as a string except
 * image, which returns the raw body. Methods with a bare @GET take a complete URL, which replaces
 * the base URL.
 */
package com.galtedor.sharedoffline.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NetInterface {

  /**
   * API REQUEST
   */
  @GET("/dev/ping.jsp")
  Call<String> checkServer();

  @GET("/cse.js")
  Call<String> csetoken(
      @Query("cx") String cx
  );

  @GET("/4shared/4shared_1.4.php")
  Call<String> appConfig(
      @Query("signature") String signature,
      @Query("time") String time
  );

  /**
   * With no leading slash, this path resolves against the base URL's path rather than the root of
   * its host.
   */
  @GET("promote.php")
  Call<String> promote();

  /**
   * All Request
   */
  @GET
  Call<String> fourApi(@Url String url);

  @GET
  Call<String> gSearch(@Url String url);

  /**
   * Image Request
   */
  @GET
  Call<ResponseBody> image(@Url String url);

}
