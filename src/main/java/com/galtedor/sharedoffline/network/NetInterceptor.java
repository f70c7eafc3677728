/*
 * Copies every entry of the given map onto each outgoing request as a header, then passes the
 * request on down the OkHttp chain.
 */
package com.galtedor.sharedoffline.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds each entry of the map as a request header.
 */
public class NetInterceptor implements Interceptor {

  private final Map<String, String> headers;

  public NetInterceptor(Map<String, String> headers) {
    this.headers = headers;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request.Builder builder = chain.request().newBuilder();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      // header() replaces any existing value with the same name rather than adding a second one.
      builder.header(header.getKey(), header.getValue());
    }
    return chain.proceed(builder.build());
  }
}
