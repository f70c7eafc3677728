/*
 * Plays either one audio file or a stored playlist through ExoPlayer, and mirrors playback on the
 * screen controls and in a media-style notification. onCreate reads the intent extras. A file id
 * is turned into a source from a downloaded path, a given preview URL or a redirect Location
 * header fetched from the server. A playlist id loads rows from PlaylistDB, and playPosition plays
 * them one by one. Player listener events call updatePausePlay and updateProgress, which refresh
 * buttons, seek bar, times and the notification; updateProgress keeps rescheduling itself through
 * the handler while playing. Notification buttons send intents to F8ooMusicServices, and a
 * receiver for its update action applies play, pause, next and previous.
 */
package com.galtedor.sharedoffline.aactivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.sservices.F8ooMusicServices;
import com.galtedor.sharedoffline.uutils.DownloadUtils;
import com.galtedor.sharedoffline.uutils.Vector;
import com.galtedor.sharedoffline.uutils.Preference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GZO6ai1b4MusicPlayer extends AppCompatActivity {

    /**
     * Used as the notification id, as the channel id (in string form) and as the request code of
     * the notification's content intent, so these must stay in agreement.
     */
    private int NOTIFICATION_ID =  9595;
    /**
     * Step sizes in milliseconds that the rewind and fast-forward buttons wired in RewFfwd add to
     * or subtract from the current position.
     */
    public static final int DEFAULT_REWIND_MS = 5000;
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    /**
     * hasPlaylist and hasFileId record which start mode onCreate chose; hasShuffle records whether
     * playArray currently holds the shuffled order; hasFinish gates updatePausePlay,
     * updateProgress and the receiver's play branch.
     */
    private boolean hasFinish = false, hasPlaylist = false, hasFileId = false, hasShuffle;
    private CircularProgressBar progressBar;
    private RotateAnimation animation;
    private SimpleExoPlayer player;
    private NotificationManager notificationManager;
    private Handler handler;
    private SeekBar mProgress;
    private TextView mEndTime, mCurrentTime, nameTrack;
    private ImageView imageTrack, shuffle;
    private ImageView mPauseButton, mFfwdButton,
            mRewButton, mNextButton, mPrevButton;
    private Bitmap iconBitmap;
    private Drawable playIcon, pauseIcon;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private PlaylistDB playlistDB;
    /**
     * Rows read from PlaylistDB, each keyed by "fileID", "title" and "thumb"; position indexes the
     * row that is playing.
     */
    private ArrayList<HashMap<String, String>> playArray;
    private int position = 0;
    /**
     * Built once and then changed in place by later calls, each of which reposts it through
     * setNotif; its second action is the play/pause toggle.
     */
    private NotificationCompat.Builder notificationBuilder;
    private MediaSessionCompat mediaSession;
    private AdSakti adSakti;
    private Resources resources;
    private DownloadUtils downloadUtils;
    private Preference preference;
    private Context context;
    private NetUtils netUtils;

    static {
        // Lets vector drawables be inflated from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: iconBitmap must exist before notificationBuilder() puts it into
        // the session metadata, and the builder must exist before setTitle, setThumb or any
        // listener event touches it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);
        context = this;
        resources = getResources();
        netUtils = new NetUtils(this);
        preference = new Preference(this);
        downloadUtils = new DownloadUtils(this);
        playlistDB = new PlaylistDB(this);
        animation = rotateAnimation();

        mPauseButton = findViewById(R.id.pause);
        mFfwdButton = findViewById(R.id.ffwd);
        mRewButton = findViewById(R.id.rew);
        mNextButton = findViewById(R.id.next);
        mPrevButton = findViewById(R.id.prev);
        mProgress = findViewById(R.id.mediacontroller_progress);
        // The seek bar works in thousandths of the track; updateProgress and onProgressChanged
        // both convert with this 1000 scale.
        mProgress.setMax(1000);
        mEndTime = findViewById(R.id.time);
        mCurrentTime = findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        // The Formatter appends into mFormatBuilder, which stringForTime clears before each use.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        LinearLayout layout = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        nameTrack = findViewById(R.id.nameTrack);
        imageTrack = findViewById(R.id.imageTrack);
        shuffle = findViewById(R.id.shuffle);
        ImageView minimize = findViewById(R.id.minimize);
        adSakti = new AdSakti(this);

        adSakti.smartBanner(layout);
        adSakti.getInterstitial();
        // Registered here for the life of the activity and unregistered in onDestroy.
        initBroadcastReceiver();
        // Default artwork, used as the notification's large icon and as album art whenever no
        // thumbnail bitmap is available.
        iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.music_icon);
        playIcon = new Vector().getDrawable(this, resources, R.drawable.play);
        pauseIcon = new Vector().getDrawable(this, resources, R.drawable.pause);
        handler = new Handler();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
        // A single player instance serves every track; new sources are prepared on it rather than
        // building a new player.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // From Android O on, a notification needs a channel; its id string matches the one the
        // builder is created with, and low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID),"MUSIC_PLAYER", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Must run before playerListener and before setTitle/setThumb below, since all of them
        // change or post this builder.
        notificationBuilder = notificationBuilder();
        playerListener();

        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the home screen without finishing, so playback and the
                // notification carry on.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });
        Intent intent = getIntent();
        String fileID = intent.getStringExtra("fileId");
        String thumb = intent.getStringExtra("thumbnailUrl");
        String title = intent.getStringExtra("title");
        String previewUrl = intent.getStringExtra("previewUrl");
        final String playlistId = intent.getStringExtra("playlistId");
        // A file id takes precedence over a playlist id; when neither extra is present nothing is
        // prepared and the screen stays idle.
        if (fileID != null && !fileID.isEmpty()) {
            hasFileId = true;
            setTitle(title);
            setThumb(thumb);
            getLocalSource(fileID, previewUrl);
        } else if (playlistId != null && !playlistId.isEmpty()) {
            hasPlaylist = true;
            // false asks for the stored order; setShuffle reloads with true for the shuffled
            // order.
            playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
            position = 0;
            playPosition();
        }

        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffle is only accepted in playlist mode; setShuffle shows a message otherwise.
                setShuffle(playlistId);
            }
        });
    }

    /**
     * Chooses the source in a fixed order: a downloaded file path first, then a given preview URL,
     * and only when both are missing a server lookup. Playlist tracks always pass null, so an
     * undownloaded track always goes to the server.
     */
    private void getLocalSource(String fileId, String previewUrl) {
        String path = downloadUtils.path(fileId);
        if (path != null) {
            setPlayer(path);
        } else if (previewUrl == null || previewUrl.isEmpty()) {
            getSources(fileId);
        } else {
            setPlayer(previewUrl);
        }
    }

    private void getSources(final String fileId) {
        progressBar.setVisibility(View.VISIBLE);
        // The full URL, query string included, is built first because the authorization header is
        // computed from it.
        String url = netUtils.serverUrl() + "/v1_2/files/" + fileId + "/preview?locale=en-US";
        // The signed value and client version go into the params map, which NetInterceptor
        // attaches to the request as headers.
        String authorization = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", authorization);
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        // Redirects are turned off so the response keeps its Location header; that header, not the
        // body, is the playable URL.
        builder.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
        retrofit.create(NetInterface.class)
                .fourApi(url).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String getHeader = response.headers().get("Location");
                // A missing or empty Location counts as failure. Only single-file mode closes the
                // activity; a playlist stays open with no new track prepared.
                if (getHeader != null && !getHeader.isEmpty()) {
                    setPlayer(getHeader);
                } else {
                    if (hasFileId) {
                        showInfo(resources.getString(R.string.mus_music_player_source_url_error));
                        // Stops the refresh loop and removes the notification before releasing the
                        // player, so no callback reads a released player.
                        handler.removeCallbacks(updateData);
                        notificationManager.cancel(NOTIFICATION_ID);
                        finishPlaying();
                        finish();
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Network failure is handled the same way as a response without a Location header.
                if (hasFileId) {
                    showInfo(resources.getString(R.string.mus_music_player_source_url_error));
                    handler.removeCallbacks(updateData);
                    notificationManager.cancel(NOTIFICATION_ID);
                    finishPlaying();
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
            }
        });
    }

    /**
     * Toggles between stored and shuffled order; either way the list is reloaded and playback
     * restarts from its first track. The icon tint (white for on, off colour for off) shows the
     * current state.
     */
    private void setShuffle(String playlistId) {
        if (playlistId != null) {
            if (hasPlaylist) {
                if (hasShuffle) {
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
                    playPosition();
                    hasShuffle = false;
                    shuffle.setColorFilter(ContextCompat.getColor(context,R.color.off),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), true);
                    playPosition();
                    hasShuffle = true;
                    shuffle.setColorFilter(ContextCompat.getColor(context,R.color.white),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                }
            } else {
                showInfo(resources.getString(R.string.mus_music_player_shuffle_invalid));
            }
        } else {
            showInfo(resources.getString(R.string.mus_music_player_shuffle_invalid));
        }
    }

    private void setPlayer(String url) {
        setNextPref();
        MediaSource mediaSource = null;
        boolean isLocal = url.startsWith("file://")
                || url.startsWith("content://");
        Uri uri = Uri.parse(url);
        if (isLocal) {
            try {
                final DataSpec dataSpec = new DataSpec(uri);
                final FileDataSource fileDataSource = new FileDataSource();
                // The source is opened here, before it goes to the player, and closed again for the
                // player to open. If the file cannot be opened, the exception leaves mediaSource
                // null and initPlayer does nothing.
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                // The factory returns the same FileDataSource instance each time the player asks
                // for a data source.
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                mediaSource = new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                showInfo(resources.getString(R.string.mus_music_player_source_url_error));
            }
        } else {
            // HTTP source with 50-second connect and read timeouts; cross-protocol redirects let
            // an http URL redirect to https and the other way round.
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Util.getUserAgent(this, "Android"))
                    .setTransferListener(bandwidthMeter.getTransferListener())
                    .setConnectTimeoutMs(50000).setReadTimeoutMs(50000).setAllowCrossProtocolRedirects(true);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
        }
        initPlayer(mediaSource);
    }

    /**
     * Prepares the new source, starts it at once, wires the rewind, fast-forward and seek
     * controls, and refreshes the play/pause toggle; a null source does nothing.
     */
    private void initPlayer(MediaSource mediaSource) {
        if (mediaSource != null) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
            RewFfwd();
            updatePausePlay();
        }
    }

    /**
     * Only URLs starting with "http" are loaded, as a circle-cropped bitmap cached on disk; any
     * other value shows the disc image and the default icon. Each branch reposts the notification
     * so it carries the new artwork.
     */
    private void setThumb(String thumbnailUrl) {
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty() &&
                StringUtils.startsWith(thumbnailUrl, "http")) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).asBitmap().load(thumbnailUrl)
                        .apply(requestOptions).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            imageTrack.setImageBitmap(resource);
                            notificationBuilder.setLargeIcon(resource);
                        } else {
                            imageTrack.setImageResource(R.drawable.disc);
                            notificationBuilder.setLargeIcon(iconBitmap);
                        }
                        setNotif(notificationBuilder);
                    }
                });
            } catch (IllegalArgumentException e) {
                imageTrack.setImageResource(R.drawable.disc);
                notificationBuilder.setLargeIcon(iconBitmap);
                setNotif(notificationBuilder);
            }
        } else {
            imageTrack.setImageResource(R.drawable.disc);
            notificationBuilder.setLargeIcon(iconBitmap);
            setNotif(notificationBuilder);
        }
    }

    /**
     * Enables next and previous from position and playlist size. With three tracks: position 0
     * allows only next, 2 allows only previous, and 1 allows both. A single track, or single-file
     * mode, disables both. The click listeners are set again on every call and move position by
     * one before calling playPosition.
     */
    private void setNextPref() {
        if (hasPlaylist) {
            if (playArray.size() > 1) {
                if (position == 0) {
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(false);
                    mPrevButton.setEnabled(false);
                }  else if (position == playArray.size() - 1) {
                    mNextButton.setClickable(false);
                    mNextButton.setEnabled(false);
                    mPrevButton.setClickable(true);
                    mPrevButton.setEnabled(true);
                } else {
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(true);
                    mPrevButton.setEnabled(true);
                }
            } else {
                mNextButton.setClickable(false);
                mNextButton.setEnabled(false);
                mPrevButton.setClickable(false);
                mPrevButton.setEnabled(false);
            }
        } else {
            mNextButton.setClickable(false);
            mNextButton.setEnabled(false);
            mPrevButton.setClickable(false);
            mPrevButton.setEnabled(false);
        }
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                position = position + 1;
                playPosition();
            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                position = position - 1;
                playPosition();
            }
        });
    }

    private void playerListener() {
        // Player events are the only drivers of UI refresh besides the handler loop and the seek
        // controls.
        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                updateProgress();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
            }

            @Override
            public void onLoadingChanged(boolean b) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                updatePausePlay();
                updateProgress();
                if (playWhenReady) {
                    // Starts the spin only if none is running, so repeated state events do not
                    // restart it from 0 degrees.
                    if (imageTrack.getAnimation() == null) {
                        imageTrack.startAnimation(animation);
                    }
                } else {
                    imageTrack.clearAnimation();
                }
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        imageTrack.clearAnimation();
                        break;
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        progressBar.setVisibility(View.GONE);
                        break;
                    // In playlist mode the next row is played; once position passes the last row,
                    // playPosition closes or shows an ad. A single file closes unless an
                    // interstitial is shown.
                    case Player.STATE_ENDED:
                        imageTrack.clearAnimation();
                        if (hasPlaylist) {
                            position = position+1;
                            playPosition();
                        } else {
                            // When an ad is shown, showAds has already paused the player and the
                            // activity stays open behind the ad.
                            if (!showAds()) {
                                finishPlaying();
                                finish();
                                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                            }
                        }
                        break;
                 }
            }

            @Override
            public void onRepeatModeChanged(int i) {
            }

            @Override
            public void onPlayerError(PlaybackException e) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                updateProgress();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });
    }

    /**
     * Sets the screen button's icon and click handler to the opposite of the current
     * playWhenReady. The notification's middle action is changed in place: while playing it shows
     * pause and sends request 1, while paused it shows play and sends request 0.
     */
    private void updatePausePlay() {
        if (player != null && !hasFinish) {
            boolean isPlaying = player.getPlayWhenReady();
            // Index 1 is the play action added second in notificationBuilder(), between prev and
            // next.
            NotificationCompat.Action action = notificationBuilder.mActions.get(1);
            if (isPlaying) {
                mPauseButton.setImageDrawable(pauseIcon);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        player.setPlayWhenReady(false);
                    }
                });
                action.icon = R.drawable.pause_nofication;
                action.actionIntent = playbackAction(1);
                action.title = "pause";
            } else {
                mPauseButton.setImageDrawable(playIcon);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        player.setPlayWhenReady(true);
                    }
                });
                action.icon = R.drawable.play_nofication;
                action.actionIntent = playbackAction(0);
                action.title = "play";
            }
            setNotif(notificationBuilder);
        }
    }

    /**
     * Each press seeks relative to the current position. Example: at 12,000 ms, rewind seeks to
     * 7,000 and fast-forward to 27,000.
     */
    private void RewFfwd() {
        if (player != null) {
            mRewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) player.getCurrentPosition() - DEFAULT_REWIND_MS;
                    player.seekTo(pos);
                    updateProgress();
                }
            });
            mFfwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) player.getCurrentPosition() + DEFAULT_FAST_FORWARD_MS;
                    player.seekTo(pos);
                    updateProgress();
                }
            });
            if (mProgress instanceof SeekBar) {
                mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        // Programmatic setProgress calls from updateProgress also trigger this
                        // callback; they return here so they do not seek.
                        if (!fromuser) {
                            return;
                        }
                        // The seek bar spans 0..1000 over the track duration
                        long newposition = ((player.getDuration() * progress) / 1000L);
                        // Example: a 240,000 ms track with progress 250 gives 240,000 × 250 / 1000
                        // = 60,000 ms.
                        player.seekTo(newposition);
                        // The time label updates at once, without waiting for the next
                        // updateProgress pass.
                        mCurrentTime.setText(stringForTime((int) newposition));
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
            }
        }
    }

    /**
     * An empty or null title falls back to the app name; the screen label and the notification
     * title always match.
     */
    private void setTitle(String title) {
        if (title == null || title.isEmpty()) {
            title = resources.getString(R.string.ia3u_app_name);
        }
        nameTrack.setText(title);
        notificationBuilder.setContentTitle(title);
        setNotif(notificationBuilder);
    }

    /**
     * Plays the row at position if it exists. Otherwise the end of the list is reached, and the
     * activity closes unless an interstitial is shown. hasFinish is cleared so updates run again
     * for the new track.
     */
    private void playPosition() {
        if (playArray.size() > position) {
            hasFinish = false;
            HashMap<String, String> hashMap = playArray.get(position);
            String fileId = hashMap.get("fileID");
            String title = hashMap.get("title");
            String thumb = hashMap.get("thumb");
            setTitle(title);
            setThumb(thumb);
            // A null preview URL sends an undownloaded track to the server lookup in
            // getLocalSource.
            getLocalSource(fileId, null);
        } else {
            if (!showAds()) {
                finishPlaying();
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    /**
     * Posted through handler by updateProgress to keep the progress display refreshing.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Reads duration, buffer, position and state, updates the labels, seek bar and notification,
     * then schedules its next run.
     */
    private void updateProgress() {
        if (player != null && !hasFinish) {
            int state = player.getPlaybackState();
            int duration = (int) player.getDuration();
            int buffered = player.getBufferedPercentage();
            int position = (int) player.getCurrentPosition();

            mEndTime.setText(stringForTime(duration));
            // getBufferedPercentage is 0..100, so it is multiplied by 10 to match the seek bar's
            // 0..1000 scale; 45% becomes 450.
            mProgress.setSecondaryProgress(buffered * 10);
            // An unknown or zero duration is skipped, which also prevents division by zero.
            // Example: 90,000 ms into a 240,000 ms track gives 1000 × 90,000 / 240,000 = 375.
            if (duration > 0) {
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            mCurrentTime.setText(stringForTime(position));
            notificationBuilder.setContentInfo(stringForTime(duration));
            notificationBuilder.setContentText(stringForTime(position));
            // This method is also called from listener events, so any pending run is removed first
            // to keep only one refresh queued.
            handler.removeCallbacks(updateData);

            long delayMs;
            // When idle or ended nothing is rescheduled, which ends the loop, and the notification
            // can be swiped away.
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                notificationBuilder.setOngoing(false);
            } else {
                if (player.getPlayWhenReady() && state == Player.STATE_READY) {
                    notificationBuilder.setOngoing(true);
                    // Align the next refresh with the next full second of playback
                    delayMs = 1000 - (position % 1000);
                    // Avoids a second update right after the first. Example: at 12,950 ms the
                    // delay would be 50, so it becomes 1,050; at 12,300 ms it stays 700.
                    if (delayMs < 200)
                        delayMs += 1000;
                } else {
                    notificationBuilder.setOngoing(false);
                    // While paused or buffering the notification can be dismissed, and the display
                    // is polled once a second.
                    delayMs = 1000;
                }
                handler.postDelayed(updateData, delayMs);
            }
            setNotif(notificationBuilder);
        }
    }

    /**
     * Sets up an active media session holding default album art and the app name, then a
     * MediaStyle builder that shows all three actions in compact view. Tapping the notification
     * opens Zpu9SplashScreen as a launcher intent. The action order prev, play, next fixes the
     * index updatePausePlay edits.
     */
    private NotificationCompat.Builder notificationBuilder() {
        mediaSession = new MediaSessionCompat(this, "F8ooMusicServices");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder().
                putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconBitmap).
                putString(MediaMetadataCompat.METADATA_KEY_TITLE, resources.getString(R.string.ia3u_app_name)).
                build();
        mediaSession.setMetadata(mediaMetadata);
        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSession.getSessionToken());
        Intent intent = new Intent(this, Zpu9SplashScreen.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID));
        builder.setShowWhen(false);
        builder.setStyle(mediaStyle);
        builder.setLargeIcon(iconBitmap);
        builder.setSmallIcon(R.drawable.music_notif);
        builder.setContentTitle(resources.getString(R.string.ia3u_app_name));
        builder.setContentText(stringForTime(0));
        builder.setContentInfo(stringForTime(0));
        builder.setContentIntent(pendingIntent);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.addAction(R.drawable.prev_notification, "prev", playbackAction(3));
        builder.addAction(R.drawable.play_nofication, "play", playbackAction(0));
        builder.addAction(R.drawable.next_notification, "next", playbackAction(2));
        return builder;
    }

    /**
     * Posting with the same id replaces the notification already shown, rather than adding
     * another.
     */
    private void setNotif(NotificationCompat.Builder builder) {
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Maps 0 to play, 1 to pause, 2 to next and 3 to previous; any other number returns null. The
     * number is also the request code, so the four PendingIntents stay distinct and do not replace
     * one another.
     */
    private PendingIntent playbackAction(int number) {
        Intent playbackAction = new Intent(this, F8ooMusicServices.class);
        switch (number) {
            case 0:
                playbackAction.setAction(F8ooMusicServices.ACTION_PLAY);
                return PendingIntent.getService(this, number, playbackAction, 0);
            case 1:
                playbackAction.setAction(F8ooMusicServices.ACTION_PAUSE);
                return PendingIntent.getService(this, number, playbackAction, 0);
            case 2:
                playbackAction.setAction(F8ooMusicServices.ACTION_NEXT);
                return PendingIntent.getService(this, number, playbackAction, 0);
            case 3:
                playbackAction.setAction(F8ooMusicServices.ACTION_PREVIOUS);
                return PendingIntent.getService(this, number, playbackAction, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * Handles only ACTION_UPDATE broadcasts and reads the command from the "action" extra.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(F8ooMusicServices.ACTION_UPDATE)) {
                String action = intent.getStringExtra("action");
                if (player != null) {
                    if (action.equals(F8ooMusicServices.ACTION_PAUSE)) {
                        player.setPlayWhenReady(false);
                    } else if (action.equals(F8ooMusicServices.ACTION_PLAY)) {
                        // When hasFinish is set, single-file mode resumes the player while
                        // playlist mode replays the row at position through playPosition.
                        if (hasFinish) {
                            if (hasFileId) {
                                player.setPlayWhenReady(true);
                            } else {
                                playPosition();
                            }
                        } else {
                            player.setPlayWhenReady(true);
                        }
                    } else if (action.equals(F8ooMusicServices.ACTION_NEXT)) {
                        // Next needs playlist mode; previous also needs position above 0, so it
                        // never moves before the first row.
                        if (hasPlaylist) {
                            position = position + 1;
                            playPosition();
                        }
                    } else if (action.equals(F8ooMusicServices.ACTION_PREVIOUS)) {
                        if (hasPlaylist && position > 0) {
                            position = position - 1;
                            playPosition();
                        }
                    }
                }
            }
        }
    };

    /**
     * The filter accepts only the update action sent on behalf of F8ooMusicServices.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(F8ooMusicServices.ACTION_UPDATE);
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Hours appear only when non-zero. Example: 3,725,000 ms gives 3,725 s, that is 1 h 2 min 5 s,
     * shown as "1:02:05"; 65,000 ms shows as "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Clears text left by the previous call, because the Formatter appends to this builder.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * One full turn about the view's centre every 10 seconds at constant speed, repeated with no
     * end.
     */
    private RotateAnimation rotateAnimation() {
        RotateAnimation rotate;
        rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(10000);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    private void showInfo(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * After release the player cannot be prepared again, so callers finish the activity straight
     * after.
     */
    private void finishPlaying() {
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }

    /**
     * Returns true only when an interstitial was shown; the player is then paused and callers skip
     * closing the activity.
     */
    private boolean showAds() {
        if (adSakti.showInterstitial()) {
            player.setPlayWhenReady(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Undoes what onCreate set up: receiver, refresh loop, notification, player, media session and
     * ads.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        player.release();
        mediaSession.release();
        adSakti.onDestroy();
        super.onDestroy();
    }

    /**
     * The refresh loop stops and the notification is removed before the ad check, whichever way
     * the check goes.
     */
    @Override
    public void onBackPressed() {
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        if (!showAds()) {
            finishPlaying();
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
