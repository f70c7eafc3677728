/*
 * Robolectric tests for the GZO6ai1b4MusicPlayer screen and its ExoPlayer. The screen is started
 * either for one file, with a fileId and an optional title and previewUrl, or for a playlist id
 * stored through MainPlayListDB and PlaylistDB. The play helper advances the main looper in 2 ms
 * steps and sleeps between them, so the player's own thread can move on. The player helper reads
 * the activity's private player field by reflection. openPausingWhenReady adds a listener before
 * the screen starts, so each STATE_READY pauses the track and bumps the readies counter, and the
 * tests wait on that counter to know a track has loaded. Other tests cover which source is chosen,
 * what destroy leaves behind, the missing-source error, and moving through a playlist by the
 * controls, the music service and track ends.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.sservices.F8ooMusicServices;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTest {

  /**
   * The field must already be set after create(), because openPausingWhenReady reads it before
   * start.
   */
  static SimpleExoPlayer player(GZO6ai1b4MusicPlayer activity) {
    return ReflectionHelpers.getField(activity, "player");
  }

  /** Lets the clock run, so the player's own thread moves on, until the condition holds. */
  static void play(BooleanSupplier condition) {
    // At most 4000 rounds of 2 ms looper time and 1 ms real sleep: about 8 s of looper time and at
    // least 4 s of wall time before giving up.
    for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // Checked again after the loop, so a condition first met on the last round still passes.
    assertTrue("timed out", condition.getAsBoolean());
  }

  static String text(GZO6ai1b4MusicPlayer activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Counts STATE_READY events within one test; JUnit builds a new test object for each test
   * method, so the count starts at zero each time.
   */
  private final AtomicInteger readies = new AtomicInteger();

  /** Opens the player and presses pause each time a track is ready, so that none runs out. */
  private ActivityController<GZO6ai1b4MusicPlayer> openPausingWhenReady(Intent intent) throws Exception {
    // Only create() runs here, so the listener is in place before start, resume and any looper
    // run.
    ActivityController<GZO6ai1b4MusicPlayer> controller = Robolectric.buildActivity(GZO6ai1b4MusicPlayer.class, intent).create();
    GZO6ai1b4MusicPlayer activity = controller.get();
    player(activity).addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int state) {
        // The pause control toggles playback; clicking it at each ready state keeps the short
        // sample from running out before the test reads it.
        if (state == Player.STATE_READY) {
          activity.findViewById(R.id.pause).performClick();
          readies.incrementAndGet();
        }
      }
    });
    return controller.start().resume().visible();
  }

  /**
   * Runs signIn and starts a one-file player; previewUrl may be null, in which case the screen
   * must find the source itself.
   */
  private GZO6ai1b4MusicPlayer single(String fileId, String previewUrl) throws Exception {
    signIn();
    Intent intent = new Intent(app, GZO6ai1b4MusicPlayer.class).putExtra("fileId", fileId)
        .putExtra("title", "Sunrise").putExtra("previewUrl", previewUrl);
    return start(GZO6ai1b4MusicPlayer.class, intent);
  }

  /**
   * The URI of the current media item, which shows the source the screen chose.
   */
  private static String source(SimpleExoPlayer player) {
    return player.getCurrentMediaItem().localConfiguration.uri.toString();
  }

  @Test
  public void playsAFileFromThePreviewRedirectWithItsTimesAndControls() throws Exception {
    signIn();
    GZO6ai1b4MusicPlayer activity = openPausingWhenReady(new Intent(app, GZO6ai1b4MusicPlayer.class)
        .putExtra("fileId", idOf("Track 01 Sunrise.mp3")).putExtra("title", "Sunrise")).get();
    SimpleExoPlayer player = player(activity);
    play(() -> readies.get() == 1);
    // With no previewUrl, the source is the server's download path ending in the file name
    // URL-encoded, with spaces as %20.
    assertEquals(server.url() + "/download/" + idOf("Track 01 Sunrise.mp3") + "/Track%2001%20Sunrise.mp3", source(player));
    assertEquals("Sunrise", text(activity, R.id.nameTrack));
    // The sample lasts two seconds, shown as 00:02.
    assertEquals("00:02", text(activity, R.id.time));
    // The listener paused playback when the track became ready, and each click on the pause
    // control below flips playWhenReady.
    assertFalse(player.getPlayWhenReady());
    activity.findViewById(R.id.pause).performClick();
    assertTrue(player.getPlayWhenReady());
    activity.findViewById(R.id.pause).performClick();
    assertFalse(player.getPlayWhenReady());
    activity.findViewById(R.id.ffwd).performClick();
    assertEquals(2000, player.getCurrentPosition(), 100); // 15 s on, held at the end of the track
    activity.findViewById(R.id.rew).performClick();
    // Rewinding from the held end lands back at the start, within 100 ms.
    assertEquals(0, player.getCurrentPosition(), 100);
    // A single file has no next track, so the next control is disabled.
    assertFalse(activity.findViewById(R.id.next).isEnabled());

    // Minimize starts a home-category intent and leaves the activity running instead of finishing
    // it.
    activity.findViewById(R.id.minimize).performClick();
    Intent home = started(activity);
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void aSingleFileClosesAtItsEnd() throws Exception {
    GZO6ai1b4MusicPlayer activity = single(idOf("Track 02 Sunrise.mp3"), null);
    // Without the pausing listener the two-second track plays through, and the screen must then
    // finish by itself.
    play(activity::isFinishing);
  }

  @Test
  public void prefersTheDownloadedCopyThenThePassedPreviewUrl() throws Exception {
    String id = idOf("Track 03 Sunrise.mp3");
    File copy = new File(samples, "Track 03 Sunrise.mp3");
    DownloadDB db = new DownloadDB(app);
    db.add(id, copy.getName(), "unused", samples.getPath(), false, copy.length(), "", "audio/mpeg");
    db.updateState(id, Q8wsDownloadServices.DOWNLOAD_FINISH);
    GZO6ai1b4MusicPlayer local = single(id, "http://127.0.0.1:1/never");
    assertEquals("file://" + copy.getPath(), source(player(local)));

    // Track 04 has no finished download, so the passed previewUrl must be used as given.
    String passed = server.url() + "/download/" + idOf("Track 04 Sunrise.mp3") + "/x.mp3";
    // signIn already ran inside single above, so this screen is started directly.
    GZO6ai1b4MusicPlayer remote = start(GZO6ai1b4MusicPlayer.class, new Intent(app, GZO6ai1b4MusicPlayer.class)
        .putExtra("fileId", idOf("Track 04 Sunrise.mp3")).putExtra("previewUrl", passed));
    assertEquals(passed, source(player(remote)));
  }

  @Test
  public void destroyingTheScreenReleasesItsPlayer() throws Exception {
    signIn();
    ActivityController<GZO6ai1b4MusicPlayer> controller = openPausingWhenReady(new Intent(app, GZO6ai1b4MusicPlayer.class)
        .putExtra("fileId", idOf("Track 09 Sunrise.mp3")));
    play(() -> readies.get() == 1);
    SimpleExoPlayer player = player(controller.get());
    controller.pause().stop().destroy(); // as on a rotation
    // After destroy the player must be back in STATE_IDLE.
    assertEquals(Player.STATE_IDLE, player.getPlaybackState());
  }

  @Test
  public void aMissingSourceClosesWithTheErrorToast() throws Exception {
    // An unknown id with no previewUrl gives no source, so the screen must show the source error
    // toast and finish.
    GZO6ai1b4MusicPlayer activity = single("nope", null);
    waitFor(activity::isFinishing);
    assertEquals(app.getString(R.string.mus_music_player_source_url_error), toast());
  }

  @Test
  public void playsAPlaylistInOrderWithNextPreviousShuffleAndNotificationActions() throws Exception {
    signIn();
    // The tracks and the playlistId extra both use 1, the id the first stored playlist must get.
    MainPlayListDB lists = new MainPlayListDB(app);
    lists.add("Morning", "");
    PlaylistDB tracks = new PlaylistDB(app);
    tracks.add(1, idOf("Track 05 Sunrise.mp3"), "First", "");
    tracks.add(1, idOf("Track 06 Sunrise.mp3"), "Second", "");
    GZO6ai1b4MusicPlayer activity = openPausingWhenReady(
        new Intent(app, GZO6ai1b4MusicPlayer.class).putExtra("playlistId", "1")).get();
    play(() -> readies.get() == 1);
    assertEquals("First", text(activity, R.id.nameTrack));
    // On the first track only next is enabled; on the last only previous.
    assertTrue(activity.findViewById(R.id.next).isEnabled());
    assertFalse(activity.findViewById(R.id.prev).isEnabled());

    // Each move is awaited through the next readies count, since loading the new track is what
    // triggers it.
    activity.findViewById(R.id.next).performClick();
    play(() -> readies.get() == 2);
    assertEquals("Second", text(activity, R.id.nameTrack));
    assertFalse(activity.findViewById(R.id.next).isEnabled());
    assertTrue(activity.findViewById(R.id.prev).isEnabled());

    // The music service's ACTION_PREVIOUS must reach this screen's player and bring back the first
    // track.
    F8ooMusicServices service = Robolectric.buildService(F8ooMusicServices.class).create().get();
    service.onStartCommand(new Intent(F8ooMusicServices.ACTION_PREVIOUS), 0, 1);
    play(() -> readies.get() == 3);
    assertEquals("First", text(activity, R.id.nameTrack));

    // Turning shuffle on must lead to another ready state and set the private hasShuffle flag.
    activity.findViewById(R.id.shuffle).performClick();
    play(() -> readies.get() == 4);
    assertTrue(ReflectionHelpers.<Boolean>getField(activity, "hasShuffle"));

    SimpleExoPlayer player = player(activity);
    assertFalse(player.getPlayWhenReady());
    // The short track may end, and the next one start and pause, before the clock is read again.
    AtomicBoolean resumed = new AtomicBoolean();
    player.addListener(new Player.Listener() {
      @Override
      public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // compareAndSet records only the first change to true, so a later automatic pause cannot
        // clear it.
        resumed.compareAndSet(false, playWhenReady);
      }
    });
    // ACTION_PLAY from the service must set playWhenReady back to true.
    service.onStartCommand(new Intent(F8ooMusicServices.ACTION_PLAY), 0, 2);
    play(resumed::get);
  }

  @Test
  public void aPlaylistMovesOnAtEachTrackEndAndClosesAfterTheLast() throws Exception {
    signIn();
    new MainPlayListDB(app).add("Evening", "");
    PlaylistDB tracks = new PlaylistDB(app);
    tracks.add(1, idOf("Track 07 Sunrise.mp3"), "One", "");
    tracks.add(1, idOf("Track 08 Sunrise.mp3"), "Two", "");
    GZO6ai1b4MusicPlayer activity = start(GZO6ai1b4MusicPlayer.class,
        new Intent(app, GZO6ai1b4MusicPlayer.class).putExtra("playlistId", "1"));
    // No pausing listener here: the first track plays to its end, the second one's title appears,
    // and the screen must finish after it.
    play(() -> "Two".equals(text(activity, R.id.nameTrack)));
    play(activity::isFinishing);
  }
}
