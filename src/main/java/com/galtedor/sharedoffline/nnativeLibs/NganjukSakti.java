/*
 * Wraps a set of native methods behind public instance methods that pass in the stored Context
 * and, for four of the five calls, a key string read from the app's string resources when the
 * object is built. The native library is loaded once, in the static initializer, when the class is
 * first initialized. Each public method only forwards its arguments to the matching private native
 * method.
 */
package com.galtedor.sharedoffline.nnativeLibs;

import android.content.Context;

import com.galtedor.sharedoffline.R;

public class NganjukSakti {

  private final Context context;
  private final String keysakti;

  public NganjukSakti(Context context) {
    this.context = context;
    keysakti = context.getResources().getString(R.string.keysakti);
  }

  static {
    // If the library cannot be found, class initialization fails, so no instance can be created.
    System.loadLibrary("FuckYou");
  }

  public String ads(String path) {
    return ads(context, path);
  }

  public boolean devSakti() {
    return devSakti(context, keysakti);
  }

  public String decrypt(String name) {
    return decrypt(context, keysakti, name);
  }

  public String sign(String text) {
    // The native sign takes the text before the key, unlike decrypt, so keep this argument order.
    return sign(context, text, keysakti);
  }

  public String oauth(String base, String query, String k, String s, String t, String x,
                      String method) {
    return oauth(context, keysakti, base, query, k, s, t, x, method);
  }

  private native boolean devSakti(Context context, String key);

  private native String ads(Context context, String path);

  private native String decrypt(Context context, String key, String text);

  private native String sign(Context context, String text, String key);

  private native String oauth(Context context, String key, String base, String query,
                              String k, String s, String t, String x, String method);
}
