package com.galtedor.sharedoffline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galtedor.sharedoffline.aactivity.HaYMainPage;
import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, which serves a sample folder made
 * once per run: 22 tagged mp3 files (the newest with a cover), a text file, and the sub-folder
 * "Live Set" with 3 more mp3 files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected static StandInServer server;
  protected static File samples;

  protected Application app;

  @Before
  public void startServer() throws Exception {
    if (server == null) {
      samples = Files.createTempDirectory("samples").toFile();
      makeSamples(samples);
      server = new StandInServer(samples, 0);
    }
    System.setProperty("sharedoffline.server", server.url());
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  public static void makeSamples(File root) throws Exception {
    long now = System.currentTimeMillis();
    for (int i = 1; i <= 22; i++) {
      File f = mp3(root, String.format("Track %02d Sunrise.mp3", i), "Sunrise " + i, i == 22);
      f.setLastModified(now - (100 - i) * 60_000L);
    }
    File live = new File(root, "Live Set");
    live.mkdir();
    for (String name : new String[] {"Live Music Intro", "Live Music Encore", "Live Music Finale"}) {
      mp3(live, name + ".mp3", name, false).setLastModified(now - 200 * 60_000L);
    }
    File notes = new File(root, "Liner notes.txt");
    Files.write(notes.toPath(), "Notes".getBytes());
    notes.setLastModified(now - 300 * 60_000L);
    Files.write(new File(root, "promote.json").toPath(),
        "[{\"name\":\"Stand-in Radio\",\"description\":\"Radio of the samples\",\"icon\":\"\",\"link\":\"https://example.org/radio\"}]".getBytes());
  }

  /** About two seconds of silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz, mono) with a tag. */
  private static File mp3(File dir, String name, String title, boolean cover) throws Exception {
    File raw = new File(dir, name + ".raw");
    byte[] frame = new byte[417];
    frame[0] = (byte) 0xFF;
    frame[1] = (byte) 0xFB;
    frame[2] = (byte) 0x90;
    frame[3] = (byte) 0xC0;
    try (FileOutputStream out = new FileOutputStream(raw)) {
      for (int i = 0; i < 80; i++) out.write(frame);
    }
    Mp3File mp3 = new Mp3File(raw);
    ID3v24Tag tag = new ID3v24Tag();
    tag.setTitle(title);
    tag.setArtist("Stand-in Band");
    tag.setAlbum("Samples");
    tag.setYear("2024");
    if (cover) tag.setAlbumImage(Files.readAllBytes(new File("src/main/res/drawable/music_icon.png").toPath()), "image/png");
    mp3.setId3v2Tag(tag);
    File file = new File(dir, name);
    mp3.save(file.getPath());
    raw.delete();
    return file;
  }

  /** Idles the main looper until the condition holds, for 10 s at most. */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The id the stand-in gives a file or folder: its relative path's CRC32 in base 36. */
  protected static String idOf(String relativePath) {
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(relativePath.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    return Long.toString(crc.getValue(), 36);
  }

  /** Scrolls the list to its end and tells its scroll listeners that it came to rest there. */
  protected static void scrollToEnd(android.support.v7.widget.RecyclerView list) throws Exception {
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrollStateChanged",
        ReflectionHelpers.ClassParameter.from(int.class, android.support.v7.widget.RecyclerView.SCROLL_STATE_IDLE));
  }

  /** Binds the row at position and returns its view. */
  protected static android.view.View row(android.support.v7.widget.RecyclerView list, int position) {
    android.support.v7.widget.RecyclerView.Adapter adapter = list.getAdapter();
    android.support.v7.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
    adapter.bindViewHolder(holder, position);
    return holder.itemView;
  }

  /** The latest toast's text. */
  protected static String toast() {
    return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
  }

  protected static <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /** The next activity the given one started, or null. */
  protected static Intent started(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Opens the start gate, whose device check refuses here, and begins behind the check: the gate's
   * own chain (ping, permission, config, token) runs until it opens the main page.
   */
  protected Zpu9SplashScreen behindTheCheck() throws Exception {
    Zpu9SplashScreen splash = start(Zpu9SplashScreen.class, new Intent(app, Zpu9SplashScreen.class));
    ReflectionHelpers.callInstanceMethod(splash, "checkServer");
    return splash;
  }

  /** Runs the start gate behind the check until the main page is started; the token is stored. */
  protected void signIn() throws Exception {
    Zpu9SplashScreen splash = behindTheCheck();
    waitFor(() -> splash.isFinishing());
    Intent main = started(splash);
    if (main == null || !HaYMainPage.class.getName().equals(main.getComponent().getClassName())) {
      throw new AssertionError("main page not started: " + main);
    }
  }
}
