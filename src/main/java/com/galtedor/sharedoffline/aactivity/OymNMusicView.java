/*
 * Shows details of one remote audio file, whose ID arrives in the "fileID" intent extra, and
 * offers to add it to a playlist, play it or download it. onCreate builds the views and calls
 * getFileInfo only when netUtils reports a connection. getFileInfo hands the JSON reply to
 * parseInfo; any failure ends in invalidFile, which shows a toast and closes the screen. parseInfo
 * fills the info tables, derives filename, starts setUpThumb for artwork and, when the reply lacks
 * previewUrl, starts getPreview. The menu buttons read fields that these asynchronous replies
 * fill, so a tap before previewUrl is known only shows a toast.
 */
package com.galtedor.sharedoffline.aactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.ddialog.DownloadProgress;
import com.galtedor.sharedoffline.ddialog.RateMe;
import com.galtedor.sharedoffline.ddialog.DialogSelectPlaylist;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.galtedor.sharedoffline.uutils.DownloadUtils;
import com.galtedor.sharedoffline.uutils.JsonUtil;
import com.galtedor.sharedoffline.uutils.Vector;
import com.galtedor.sharedoffline.uutils.Preference;
import com.galtedor.sharedoffline.uutils.SmartUtils;
import com.galtedor.sharedoffline.uutils.TabRow;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OymNMusicView extends ActivityHeader {
  /**
   * Zone that smartUtils supplies in onCreate; parseInfo uses it to parse the "modified" string,
   * which formatter then prints.
   */
  private DateTimeZone timeZone;
  private DateTimeFormatter formatter;

  private Context context;
  private Activity activity;
  private NetUtils netUtils;
  private Preference preference;
  private JsonUtil jUtil;

  private CoordinatorLayout coordinatorLayout;
  private CollapsingToolbarLayout collapsingToolbarLayout;
  private Toolbar toolbar;
  private AppBarLayout appbarLayout;

  private LinearLayout adtop;
  private LinearLayout adbottom;
  private TabRow tabRow;
  private TableLayout tableLayout;
  private TableLayout tableLayoutid3;

  private NestedScrollView nestedScroll;
  private TextView txtTitle;
  private TextView id3;
  private ImageView imageThumb;
  private CircularProgressBar progressBar;
  private FloatingActionMenu optionMenu;

  private DownloadDB downloadDB;
  private DownloadUtils downloadUtils;
  private PlaylistDB playlistDB;
  private MainPlayListDB mainPlayListDB;

  private Resources resources;

  private String mimeType;
  private String filename;
  /**
   * Starts as "" rather than null, so the play intent and the playlist row get an empty title when
   * the reply has no "name".
   */
  private String title = "";
  /**
   * Null until parseInfo reads it from the reply or getPreview takes it from a redirect; every
   * menu action checks it before doing anything.
   */
  private String previewUrl;
  private String fileID;
  /**
   * Starts as "", so the play intent and savePlaylist never receive null when the reply has no
   * thumbnail.
   */
  private String thumbnailUrl = "";
  /**
   * Screen size read once in onCreate; setThumb uses its height to pre-scroll the app bar.
   */
  private DisplayMetrics metrics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_music);

    context = this;
    activity = this;

    resources = getResources();

    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(resources.getString(R.string.vie_view_music_title));
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    netUtils = new NetUtils(this);
    preference = new Preference(this);
    jUtil = new JsonUtil();
    SmartUtils smartUtils = new SmartUtils(this);
    downloadUtils = new DownloadUtils(this);
    downloadDB = new DownloadDB(this);
    playlistDB = new PlaylistDB(this);
    mainPlayListDB = new MainPlayListDB(this);

    coordinatorLayout = findViewById(R.id.coordinatorLayout);
    appbarLayout = findViewById(R.id.appbarLayout);
    // The app bar stays collapsed, without animation, until a thumbnail arrives; setThumb expands
    // it.
    appbarLayout.setExpanded(false, false);
    collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
    // The collapsing title is enabled only in setThumb, so with no artwork the plain toolbar title
    // set in parseInfo is the one shown.
    collapsingToolbarLayout.setTitleEnabled(false);

    View connection = findViewById(R.id.connection);
    imageThumb = findViewById(R.id.imageThumb);
    nestedScroll = findViewById(R.id.nestedScroll);
    LinearLayout adLayout = findViewById(R.id.adView);
    progressBar = findViewById(R.id.progressBar);
    txtTitle = findViewById(R.id.txtTitle);

    adtop = findViewById(R.id.adtop);
    adbottom = findViewById(R.id.adbottom);

    tableLayout = findViewById(R.id.tableLayout);
    tableLayoutid3 = findViewById(R.id.tableLayoutid3);

    id3 = findViewById(R.id.id3);
    ViewGroup cardZoom = findViewById(R.id.cardViewInfo);

    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    optionMenu = findViewById(R.id.optionMenu);
    optionMenu.setAnimated(false);
    optionMenu.setClosedOnTouchOutside(true);
    // The default menu icon is replaced by the option_menu vector drawable.
    Drawable drawable = new Vector().getDrawable(this, resources, R.drawable.option_menu);
    optionMenu.getMenuIconView().setImageDrawable(drawable);

    timeZone = smartUtils.timeZone();
    formatter = smartUtils.formatter(timeZone);

    // tabRow.add(label, value) returns the row views that parseInfo appends to both tables.
    tabRow = new TabRow(layoutInflater, cardZoom);
    // When offline, the connection view replaces the content, no request is made and fileID stays
    // null.
    if (!netUtils.isOnline()) {
      connection.setVisibility(View.VISIBLE);
      nestedScroll.setVisibility(View.GONE);
    } else {
      adSakti.smartBanner(adLayout);
      adSakti.getInterstitial();
      Intent dataIntent = getIntent();
      fileID = dataIntent.getStringExtra("fileID");
      // getFileInfo is called only after fileID has been read, because the request URL is built
      // from it.
      getFileInfo();
    }
  }

  private void getFileInfo() {
    progressBar.setVisibility(View.VISIBLE);
    // For fileID "abc" the request is serverUrl +
    // "/v1_1/files/abc?addFields=exif,id3&locale=en-US"; the added fields ask for the id3 block
    // that parseInfo lists.
    String url = netUtils.serverUrl() + "/v1_1/files/" + fileID + "?addFields=exif,id3&locale=en-US";
    // The Authorization value is computed from this exact URL, so it must be rebuilt whenever the
    // URL changes, as each request method here does.
    String oauth = netUtils.oauth(url);
    TreeMap<String, String> header = netUtils.params();
    header.put("X-Client-Version", preference.getXclient());
    header.put("Authorization", oauth);
    OkHttpClient.Builder builder = netUtils.builder();
    builder.addInterceptor(new NetInterceptor(header));
    // With redirects off, a 3xx reply reaches onResponse unchanged.
    builder.followRedirects(false);
    netUtils.retrofit(netUtils.serverUrl(), builder).create(NetInterface.class).fourApi(url)
        .enqueue(new Callback<String>() {

          @Override
          public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
            progressBar.setVisibility(View.GONE);
            // Stays true unless the reply has an "id", so a missing body, unparsable JSON or an
            // error object all close the screen.
            boolean isError = true;
            String message = "";
            String responseStr = netUtils.getBody(response);
            if (responseStr != null) {
              try {
                JSONObject object = new JSONObject(responseStr);
                if (jUtil.has(object, "id")) {
                  isError = false;
                  parseInfo(object);
                } else {
                  if (jUtil.has(object, "message")) {
                    // For a reply {"message":"Not found","code":"404"} the text becomes "Not
                    // found\nCode : 404", which invalidFile puts into the invalid-file string.
                    message += "" + object.getString("message");
                  }
                  if (jUtil.has(object, "code")) {
                    message += "\nCode : " + object.getString("code");
                  }
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            if (isError)
              invalidFile(message);
          }

          @Override
          public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
            // A network failure closes the screen with an empty detail message.
            progressBar.setVisibility(View.GONE);
            invalidFile("");
          }
        });
  }

  private void parseInfo(JSONObject object) {
    try {
      if (jUtil.has(object, "mimeType")) {
        mimeType = object.getString("mimeType");
        // Only "audio/mpeg" is accepted, in any letter case; any other type closes the screen with
        // that type as the message.
        if (StringUtils.equalsIgnoreCase(mimeType, "audio/mpeg")) {
          nestedScroll.setVisibility(View.VISIBLE);
          optionMenu.setVisibility(View.VISIBLE);
          adSakti.fbBanner50(adtop);
          if (jUtil.has(object, "name")) {
            title = object.getString("name");
            toolbar.setTitle(title);
            txtTitle.setText(title);
            // Rows go into tableLayout in this order: name, then date when present, then type.
            tableLayout.addView(tabRow.add(resources.getString(R.string.vie_view_music_name), title));
            // Name "My Song (live).mp3" with fileID "X1" becomes "X1_My_Song__live_.mp3": every
            // character outside letters, digits, dot and dash turns into "_".
            String ext = FilenameUtils.getExtension(title);
            filename = FilenameUtils.getBaseName(title);
            filename = filename.replaceAll("[|?*<\":>+\\[\\]/']", "_");
            filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");

            // The fileID prefix keeps same-named files from different IDs apart.
            filename = fileID + "_" + filename;
            // The cut to 100 characters happens before the extension is added, so the extension is
            // always kept.
            if (filename.length() > 100) {
              filename = filename.substring(0, 100);
            }
            filename += "." + ext;
          }
          if (jUtil.has(object, "thumbnailUrl")) {
            // Stored before setUpThumb is called, because its fallbacks and getThumbSecond load
            // this field.
            thumbnailUrl = object.getString("thumbnailUrl");
            setUpThumb();
          }
          if (jUtil.has(object, "modified")) {
            String sModified = object.getString("modified");
            DateTime modified = new DateTime(sModified, timeZone);
            tableLayout.addView(tabRow.add(resources.getString(R.string.vie_view_music_date), formatter.print(modified)));
          }
          tableLayout.addView(tabRow.add(resources.getString(R.string.vie_view_music_type), mimeType));
          // Set when the reply has an id3 block; the bottom slot then gets fbBanner50 instead of
          // fbBanner250.
          boolean showAd = false;
          if (jUtil.has(object, "id3")) {
            showAd = true;
            id3.setVisibility(View.VISIBLE);
            id3.setText(resources.getString(R.string.vie_view_music_id3));
            tableLayoutid3.setVisibility(View.VISIBLE);
            JSONObject o2 = object.getJSONObject("id3");
            // Rows appear in the order the JSONObject iterator gives the keys.
            Iterator<String> keys = o2.keys();
            while (keys.hasNext()) {
              String key = keys.next();
              String value = o2.getString(key);
              // Empty values and "0" are treated as absent and get no row.
              if (value.length() == 0 || StringUtils.equals(value, "0")) {
                continue;
              }
              // A key such as "artist" is shown as "Artist".
              String label = StringUtils.capitalize(key);

              if ("bitrate".equals(key)) {
                // "320" is shown as "320 kbps".
                value = value + " kbps";
              }

              if ("year".equals(key)) {
                // Values shorter than four characters, such as "98", are blanked, so the check at
                // the end of the loop drops the row.
                if (value.length() < 4)
                  value = "";
              }

              if ("samplerate".equals(key)) {
                label = "Sample Rate";
              }

              if ("length".equals(key)) {
                // Length arrives in milliseconds: "245000" is divided to 245 seconds and formatted
                // as "4:05".
                value = DateUtils.formatElapsedTime(Long.parseLong(value) / 1000);
              }

              if (!TextUtils.isEmpty(value))
                tableLayoutid3.addView(tabRow.add(label, value));
            }
          }
          if (!showAd) {
            adbottom.setVisibility(View.VISIBLE);
            adSakti.fbBanner250(adbottom);
          } else {
            adbottom.setVisibility(View.VISIBLE);
            adSakti.fbBanner50(adbottom);
          }
          // When the reply has no previewUrl, getPreview fetches it in the background, and the
          // menu keeps refusing actions until it arrives.
          if (jUtil.has(object, "previewUrl")) {
            previewUrl = object.getString("previewUrl");
          } else {
            getPreview();
          }
          // Menu buttons are added in this order: add to playlist, play, download.
          FloatingActionButton node = new FloatingActionButton(this);
          node.setImageDrawable(new Vector().getDrawable(this, resources, R.drawable.playlist_add));
          node.setButtonSize(FloatingActionButton.SIZE_MINI);
          node.setColorNormal(ContextCompat.getColor(this, R.color.fab));
          node.setLabelText(resources.getString(R.string.vie_view_music_add_pls));
          node.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Each action runs only when adSakti.showInterstitial() returns false; otherwise the
              // tap does nothing more.
              boolean stateAd = adSakti.showInterstitial();
              if (!stateAd) {
                optionMenu.close(true);
                // The preview URL is not passed on here, but the action still requires it;
                // savePlaylist stores fileID, title and thumbnailUrl.
                if (previewUrl != null && !previewUrl.isEmpty()) {
                  DialogSelectPlaylist dialog = new DialogSelectPlaylist(context);
                  dialog.SelectListener(new DialogSelectPlaylist.SelectListener() {
                    @Override
                    public void onSelect(int selected) {
                      savePlaylist(selected);
                    }
                  });
                  dialog.show();
                } else {
                  showInfo(resources.getString(R.string.vie_view_music_download_url_not_found));
                }
              }
            }
          });
          optionMenu.addMenuButton(node);

          FloatingActionButton play = new FloatingActionButton(this);
          play.setImageDrawable(new Vector().getDrawable(this, resources, R.drawable.play));
          play.setButtonSize(FloatingActionButton.SIZE_MINI);
          play.setColorNormal(ContextCompat.getColor(this, R.color.fab));
          play.setLabelText(resources.getString(R.string.vie_view_music_play));
          play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              boolean stateAd = adSakti.showInterstitial();
              if (!stateAd) {
                optionMenu.close(true);
                if (previewUrl != null && !previewUrl.isEmpty()) {
                  // The player gets the ID under "fileId", spelled differently from the "fileID"
                  // extra this screen reads.
                  Intent intent = new Intent(context, GZO6ai1b4MusicPlayer.class);
                  intent.putExtra("fileId", fileID);
                  intent.putExtra("title", title);
                  intent.putExtra("thumbnailUrl", thumbnailUrl);
                  startActivity(intent);
                  overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                  showInfo(resources.getString(R.string.vie_view_music_download_url_not_found));
                }
              }
            }
          });
          optionMenu.addMenuButton(play);

          // download
          FloatingActionButton download = new FloatingActionButton(this);
          download.setImageDrawable(new Vector().getDrawable(this, resources, R.drawable.download_white));
          download.setButtonSize(FloatingActionButton.SIZE_MINI);
          download.setColorNormal(ContextCompat.getColor(this, R.color.fab));
          download.setLabelText(resources.getString(R.string.vie_view_music_download));
          optionMenu.addMenuButton(download);

          download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              boolean stateAd = adSakti.showInterstitial();
              if (!stateAd) {
                optionMenu.close(true);
                setDownload();
              }
            }
          });
          // The menu opens by itself once the file is shown as valid.
          optionMenu.open(true);
          new RateMe(this);
        } else {
          // For a non-MP3 file the detail shown is its MIME type.
          invalidFile(mimeType);
        }
      } else {
        invalidFile("");
      }

    } catch (JSONException e) {
      invalidFile("");
    }
  }

  /**
   * id is the playlist picked in DialogSelectPlaylist.
   */
  private void savePlaylist(int id) {
    // A file already in that playlist is not added twice; only a toast is shown.
    if(playlistDB.exists(fileID, id)){
      showInfo(resources.getString(R.string.vie_view_music_exists_in_pls));
    }else {
      if (playlistDB.add(id, fileID, title, thumbnailUrl)) {
        showInfo(resources.getString(R.string.vie_view_music_pls_success));
        // A playlist with no cover yet takes this file's thumbnailUrl, so the first such file sets
        // it and later ones leave it alone.
        String image = mainPlayListDB.getThumb(id);
        if(image == null || image.isEmpty()) {
          mainPlayListDB.updateThumb(id, thumbnailUrl);
        }
      } else {
        showInfo(resources.getString(R.string.vie_view_music_pls_failed));
      }
    }
  }

  /**
   * A file already known to downloadUtils just reopens its progress dialog and is not added again.
   * A new file is recorded first, and the service is started and its progress dialog opened only
   * if validator accepts it; a refused download may have lost its row, which the dialog reads.
   */
  private void setDownload() {
    if (downloadUtils.exists(fileID)) {
      new DownloadProgress(this, fileID).show();
    } else {
      if (previewUrl != null && !previewUrl.isEmpty()) {
        downloadDB.add(fileID, filename, previewUrl, preference.getSavePath(), preference.getTreeUri(), 0L,
            thumbnailUrl, mimeType);
        if (downloadUtils.validator(fileID)) {
          // The service is told to start by the DOWNLOAD_START action and finds the download
          // record through the "fileID" extra.
          Intent mIntent = new Intent(context, Q8wsDownloadServices.class);
          mIntent.setAction(Q8wsDownloadServices.DOWNLOAD_START);
          mIntent.putExtra("fileID", fileID);
          startService(mIntent);
          new DownloadProgress(this, fileID).show();
        }
      } else {
        showInfo(resources.getString(R.string.vie_view_music_download_url_not_found));
      }
    }
  }

  private void getPreview() {
    progressBar.setVisibility(View.VISIBLE);
    // Asks for the preview of the file; the address comes back in the Location header, not in the
    // body.
    String url = netUtils.serverUrl() + "/v1_2/files/" + fileID + "/preview?locale=en-US";
    String oauth = netUtils.oauth(url);
    TreeMap<String, String> header = netUtils.params();
    header.put("X-Client-Version", preference.getXclient());
    header.put("Authorization", oauth);
    OkHttpClient.Builder builder = netUtils.builder();
    builder.addInterceptor(new NetInterceptor(header));

    // Redirects must stay off here; if OkHttp followed them, the Location header would never reach
    // onResponse.
    builder.followRedirects(false);
    netUtils.retrofit(netUtils.serverUrl(), builder).create(NetInterface.class).fourApi(url)
        .enqueue(new Callback<String>() {
          @Override
          public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
            progressBar.setVisibility(View.GONE);
            String location = response.headers().get("Location");
            // Only locations starting with "http" (https included) are taken; otherwise previewUrl
            // stays null and the menu actions show the not-found toast.
            if (location != null && !location.isEmpty() && StringUtils.startsWith(location, "http")) {
              previewUrl = location;
            }
          }

          @Override
          public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
            // On failure previewUrl stays null and no message is shown.
            progressBar.setVisibility(View.GONE);
          }
        });
  }

  private void setUpThumb() {
    progressBar.setVisibility(View.VISIBLE);
    // Asks for the small thumbnail; as with the preview, the image address is read from the
    // Location header.
    String url = netUtils.serverUrl() + "/v1_2/files/" + fileID + "/thumbnails/sm";
    String oauth = netUtils.oauth(url);
    TreeMap<String, String> header = netUtils.params();
    header.put("X-Client-Version", preference.getXclient());
    header.put("Authorization", oauth);
    OkHttpClient.Builder builder = netUtils.builder();
    builder.addInterceptor(new NetInterceptor(header));

    builder.followRedirects(false);
    netUtils.retrofit(netUtils.serverUrl(), builder).create(NetInterface.class).fourApi(url)
        .enqueue(new Callback<String>() {
          @Override
          public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
            progressBar.setVisibility(View.GONE);
            String location = response.headers().get("Location");
            // Uses the redirect target when it looks like a URL, otherwise the thumbnailUrl from
            // the file reply.
            if (location != null && !location.isEmpty() && StringUtils.startsWith(location, "http")) {
              getThumb(location);
            } else {
              getThumb(thumbnailUrl);
            }
          }

          @Override
          public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
            progressBar.setVisibility(View.GONE);
            // A failed request still tries thumbnailUrl, so artwork can appear even when this call
            // fails.
            getThumb(thumbnailUrl);
          }
        });
  }

  public void getThumb(String image) {
    try {
      // DiskCacheStrategy.ALL keeps both the source and the decoded image on disk, so reopening
      // the same file can skip the download.
      RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
      Glide.with(this).asBitmap().load(image).apply(requestOptions).listener(new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
            boolean isFirstResource) {
          // On failure the image is fetched once more through getThumbSecond, which always uses
          // the thumbnailUrl field and not the image argument.
          getThumbSecond();
          return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
            boolean isFirstResource) {
          // Returning false lets Glide go on to deliver the bitmap to the SimpleTarget below.
          return false;
        }
      }).into(new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
          setThumb(bitmap);
        }
      });
    } catch (IllegalArgumentException ignore) {
      ignore.printStackTrace();
    }
  }

  private void getThumbSecond() {
    Uri uri = Uri.parse(thumbnailUrl);
    String baseUrl = uri.getScheme() + "://" + uri.getHost();
    // This client gets no NetInterceptor, so no Authorization or client headers are sent to the
    // image host.
    OkHttpClient.Builder builder = netUtils.builder();
    netUtils.retrofit(baseUrl, builder).create(NetInterface.class).image(thumbnailUrl)
        .enqueue(new Callback<ResponseBody>() {
          @Override
          public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            if (response.isSuccessful() && response.body() != null) {
              InputStream inputStream = response.body().byteStream();
              if (inputStream != null) {
                // decodeStream returns null for data that is not an image, which the null check
                // below handles.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // The body is closed right after decoding, whether or not a bitmap came out.
                response.body().close();
                if (bitmap != null) {
                  setThumb(bitmap);
                }
              }
            }
          }

          @Override
          public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
          }
        });
  }

  private void setThumb(Bitmap resource) {
    imageThumb.setImageBitmap(resource);

    collapsingToolbarLayout.setTitleEnabled(true);
    // For a square or portrait image, once layout is done, the app bar is pushed up by a third of
    // the screen height (640 px on a 1920 px screen) through the behavior's nested pre-scroll, so
    // the tall image starts partly collapsed.
    if (resource.getWidth() <= resource.getHeight()) {
      appbarLayout.post(new Runnable() {
        @Override
        public void run() {
          int pixelsOffset = metrics.heightPixels / 3;
          CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
          AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
          if (behavior != null) {
            behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, null, 0, pixelsOffset, new int[] { 0, 0 }, 0);
          }
        }
      });
    }
    // Expands the bar that onCreate collapsed, this time animated.
    appbarLayout.setExpanded(true, true);
    Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
      @Override
      public void onGenerated(Palette palette) {
        int defaultColor = ContextCompat.getColor(activity, android.R.color.black);
        // The muted colour from the artwork tints the system bars; black is used when the palette
        // finds no muted swatch.
        final int darkmuted = palette.getMutedColor(defaultColor);
        // setStatusBarColor and setNavigationBarColor exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
          getWindow().setStatusBarColor(darkmuted);
          getWindow().setNavigationBarColor(darkmuted);
        }
        // A single space is used so that no visible title shows while the bar is expanded.
        collapsingToolbarLayout.setTitle(" ");

        appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
          // Measured on the first callback and then cached, since the total scroll range is fixed
          // once laid out.
          int scrollRange = -1;

          @Override
          public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (scrollRange == -1) {
              scrollRange = appBarLayout.getTotalScrollRange();
            }
            // The bar counts as collapsed when less than 160 px of its range remains: with a range
            // of 600 and an offset of -450, 150 remains, so the title and colorPrimaryDark bars
            // are shown.
            if (scrollRange + verticalOffset < 160) {
              collapsingToolbarLayout.setTitle(title);
              if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
              }
            } else {
              collapsingToolbarLayout.setTitle(" ");
              if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(darkmuted);
                getWindow().setNavigationBarColor(darkmuted);
              }
            }
          }
        });
      }
    });
  }

  private void invalidFile(String message) {
    // The detail message is formatted into the invalid-file string, and it may be empty.
    showInfo(resources.getString(R.string.vie_view_music_invalid, message));
    finish();
    // Slides out to the right, the reverse of the opening animation that the play action uses.
    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
  }

  private void showInfo(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onBackPressed() {
    // The screen closes only when adSakti.showInterstitial() returns false; otherwise it stays
    // open.
    boolean stateAd = adSakti.showInterstitial();
    if (!stateAd) {
      finish();
      overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // The toolbar Up button follows the same rule as the back key.
    case android.R.id.home:
      boolean stateAd = adSakti.showInterstitial();
      if (!stateAd) {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
      }
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }
}
