/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed getters and
 * setters over fixed keys. The constructor seeds defaults for missing keys, so later reads of
 * those keys find a stored value: the save folder, the OAuth token pair, the tree-URI flag, the
 * rate time and flag, the user, the password and the keyword. configuration copies a JSON object
 * into ad, OAuth consumer, search and flag keys. Most setters write through one editor kept for
 * the object's life and end with apply, so their changes are visible to reads at once and reach
 * disk asynchronously.
 */
package com.galtedor.sharedoffline.uutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {

    private final SharedPreferences sharedPreferences;
    /**
     * Made once and reused by the token, save-path and rate setters; each of them ends with apply,
     * which also flushes anything else left pending on this editor.
     */
    private final SharedPreferences.Editor editor;

    public Preference(Context context) {


        // The store is named by the package name in MODE_PRIVATE, so every Preference instance in
        // the process reads and writes the same store.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Save Path
        if (!sharedPreferences.contains("savefolder")) {
            // When savefolder is missing, the public Downloads directory is created if needed. If
            // it still does not exist, savefolder is stored as an empty string rather than as a
            // path that is absent.
            File saveFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!saveFile.exists()) {
                saveFile.mkdir();
            }
            editor.putString("savefolder", saveFile.exists() ? saveFile.getAbsolutePath() : "");
        }

        // OAuth
        if (!sharedPreferences.contains("oauth_token")) {
            // An empty string, not an absent key, marks that there is no token or user yet; the
            // matching getters also default to "", so a missing value and a cleared one read the
            // same.
            editor.putString("oauth_token", "");
        }
        if (!sharedPreferences.contains("oauth_token_secret")) {
            editor.putString("oauth_token_secret", "");
        }

        // TreeUri
        if (!sharedPreferences.contains("treeUri")) {
            // false means savefolder holds a plain file path; updateSavePath sets the flag to true
            // when the folder is a document tree URI.
            editor.putBoolean("treeUri", false);
        }

        // Rate Time
        if (!sharedPreferences.contains("ratetime")) {
            // Stamped only on the first construction; getRateTime returns this moment until
            // updateRateTime moves it.
            editor.putLong("ratetime", System.currentTimeMillis());
        }

        if (!sharedPreferences.contains("rateshow")) {
            editor.putBoolean("rateshow", true);
        }

        if (!sharedPreferences.contains("username")) {
            editor.putString("username", "");
        }

        if (!sharedPreferences.contains("password")) {
            editor.putString("password","");
        }

        if (!sharedPreferences.contains("keyword")) {
            editor.putString("keyword","");
        }

        // A single apply covers all the seeded defaults. On a later construction every key is
        // already present, nothing is put, and apply writes no change.
        editor.apply();
    }

    /**
     * Returns a fresh editor on each call, apart from the shared field, so its puts are applied
     * only by its own apply.
     */
    public SharedPreferences.Editor editor() {
        return sharedPreferences.edit();
    }

    public void configuration(final JSONObject json) {
        // Its own editor, so a configuration that fails part way leaves no puts pending.
        SharedPreferences.Editor editor = editor();
        try {
            // A block is optional when its key is absent or null. Once present, every inner id is
            // read with getString, so a block missing one id throws and nothing at all is applied.
            if (json.has("admob") && !json.isNull("admob")) {
                JSONObject admob = json.getJSONObject("admob");
                editor.putString("google_app_id", admob.getString("app_id"));
                editor.putString("google_banner_id", admob.getString("banner_id"));
                editor.putString("google_interstitial_id", admob.getString("interstitial_id"));
                editor.putString("google_native_id", admob.getString("native_id"));
                editor.putString("google_video_id", admob.getString("video_id"));
            }

            if (json.has("facebook") && !json.isNull("facebook")) {
                JSONObject facebook = json.getJSONObject("facebook");
                editor.putString("facebook_banner_id", facebook.getString("banner_id"));
                editor.putString("facebook_interstitial_id", facebook.getString("interstitial_id"));
                editor.putString("facebook_native_id", facebook.getString("native_id"));
            }

            // These four ints are required: a missing or non-numeric one throws a JSONException
            // before apply, so any admob or facebook ids put above are dropped as well.
            editor.putInt("ad_active", json.getInt("ad_active"));
            editor.putInt("random_start", json.getInt("random_start"));
            editor.putInt("random_finish", json.getInt("random_finish"));
            editor.putInt("random_selected", json.getInt("random_selected"));

            // The key and screet are stored only as a pair; if either is absent or null, neither
            // changes and any earlier values stay.
            if (json.has("oauth_consumer_key") && !json.isNull("oauth_consumer_key") &&
                    json.has("oauth_consumer_screet") && !json.isNull("oauth_consumer_screet")) {
                editor.putString("oauth_consumer_key", json.getString("oauth_consumer_key"));
                editor.putString("oauth_consumer_screet", json.getString("oauth_consumer_screet"));
            }

            if (json.has("xclient") && !json.isNull("xclient")) {
                editor.putString("xclient", json.getString("xclient"));
            }

            if (json.has("ip") && !json.isNull("ip")) {
                editor.putString("ip", json.getString("ip"));
            }

            if (json.has("cse") && !json.isNull("cse")) {
                JSONObject cse = json.getJSONObject("cse");
                editor.putString("cse_cx", cse.getString("cx"));
                editor.putString("cse_key", cse.getString("key"));
                editor.putString("cse_sig", cse.getString("sig"));
                editor.putString("cse_xclient", cse.getString("xclient"));
            }

            // Replaces the keyword that the constructor seeded as empty, but only when the JSON
            // carries one.
            if (json.has("keyword") && !json.isNull("keyword")) {
                editor.putString("keyword", json.getString("keyword"));
            }

            if (json.has("isGhost") && !json.isNull("isGhost")) {
                editor.putBoolean("isGhost", json.getBoolean("isGhost"));
            }

            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String cseCx() {
        return sharedPreferences.getString("cse_cx", "");
    }

    public String cseKey() {
        return sharedPreferences.getString("cse_key", "");
    }

    public String cseSig() {
        return sharedPreferences.getString("cse_sig", "");
    }

    public String cseXclient() {
        return sharedPreferences.getString("cse_xclient", "");
    }

    /**
     * Uses the shared editor; resetToken writes the same two keys back to empty strings, so
     * oauthToken() reads "" after a reset.
     */
    public void updateToken(String token, String tokenSecret) {
        editor.putString("oauth_token", token);
        editor.putString("oauth_token_secret", tokenSecret);
        editor.apply();
    }

    public void resetToken() {
        editor.putString("oauth_token", "");
        editor.putString("oauth_token_secret", "");
        editor.apply();
    }

    public String getGoogleAppId() {
        // The ad ids default to null, not "", so callers see null until configuration has stored
        // them.
        return sharedPreferences.getString("google_app_id", null);
    }

    public String getGoogleBannerId() {
        return sharedPreferences.getString("google_banner_id", null);
    }

    public String getGoogleInterstitialId() {
        return sharedPreferences.getString("google_interstitial_id", null);
    }

    public String getGoogleNativeId() {
        return sharedPreferences.getString("google_native_id", null);
    }

    public String getGoogleVideoId() {
        return sharedPreferences.getString("google_video_id", null);
    }

    public String getFbBannerId() {
        return sharedPreferences.getString("facebook_banner_id", null);
    }

    public String getFbInterstitialId() {
        return sharedPreferences.getString("facebook_interstitial_id", null);
    }

    public String getFbNativeId() {
        return sharedPreferences.getString("facebook_native_id", null);
    }

    public int getAdActive() {
        return sharedPreferences.getInt("ad_active", 0);
    }

    /**
     * The defaults 1, 3 and 2 hold only until configuration stores random_start, random_finish and
     * random_selected.
     */
    public int getRandomStart() {
        return sharedPreferences.getInt("random_start", 1);
    }

    public int getRandomFinish() {
        return sharedPreferences.getInt("random_finish", 3);
    }

    public int getRandomSelected() {
        return sharedPreferences.getInt("random_selected", 2);
    }

    public String getIp() {
        return sharedPreferences.getString("ip", "");
    }

    public String keyword() {
        return sharedPreferences.getString("keyword", "");
    }

    /*
     * Simpan alamat folder untuk menyimpan file
     *
     * @param isUri Boolean
     */
    public void updateSavePath(String path, boolean isUri) {
        // The path is stored as given, with the flag telling readers whether it is a file path or
        // a tree URI string. Both keys go in one apply, so a reader never sees a new path with the
        // old flag.
        editor.putString("savefolder", path);
        editor.putBoolean("treeUri", isUri);
        editor.apply();
    }

    /**
     * Update Save Path lagi ke default path
     */
    public void resetSavePath() {
        // Uses the constructor's default, the public Downloads folder created if needed, or "" if
        // it still does not exist. The flag goes back to false because the value is now a plain
        // path.
        String path = "";
        File saveFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!saveFile.exists()) {
            saveFile.mkdir();
        }
        path = saveFile.exists() ? saveFile.getAbsolutePath() : path;

        editor.putString("savefolder", path);
        editor.putBoolean("treeUri", false);
        editor.apply();
    }

    /**
     * Tampilkan alamat sederhana untuk ditampilkan
     *
     * @return String
     */
    public String getSavePath() {
        // Returns the stored value as it is: a plain path, a tree URI string, or "" when no
        // Downloads folder could be found. It is null only if the key was never seeded.
        return sharedPreferences.getString("savefolder", null);
    }

    /*
     * Apakah alamat memakai tree URI
     *
     * @return boolean
     */
    public boolean getTreeUri() {
        return sharedPreferences.getBoolean("treeUri", false);
    }

    public String consumerKey() {
        return sharedPreferences.getString("oauth_consumer_key", null);
    }

    public String consumerScreet() {
        return sharedPreferences.getString("oauth_consumer_screet", null);
    }

    public String oauthToken() {
        return sharedPreferences.getString("oauth_token", "");
    }

    public String oauthTokenSecret() {
        return sharedPreferences.getString("oauth_token_secret", "");
    }

    public String getXclient() {
        return sharedPreferences.getString("xclient", "");
    }

    public Long getRateTime() {
        // Falls back to the current time, so a missing key reads as a fresh time.
        return sharedPreferences.getLong("ratetime", System.currentTimeMillis());
    }

    public void updateRateTime() {
        editor.putLong("ratetime", System.currentTimeMillis());
        editor.apply();
    }

    public Boolean getRateShow() {
        return sharedPreferences.getBoolean("rateshow", true);
    }

    public void updateRateShow(Boolean rateshow) {
        editor.putBoolean("rateshow", rateshow);
        editor.apply();
    }

    /**
     * Unlike the token setters, this uses a fresh editor, so it neither flushes nor is flushed by
     * puts pending on the shared one.
     */
    public void updateUser(String user, String pass) {
        SharedPreferences.Editor editor = editor();
        editor.putString("username", user);
        editor.putString("password", pass);
        editor.apply();
    }

    public String username() {
        return sharedPreferences.getString("username","");
    }

    public String password() {
        return sharedPreferences.getString("password","");
    }

    public boolean isGhost() {
        return sharedPreferences.getBoolean("isGhost",false);
    }
}
