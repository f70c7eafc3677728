/*
 * Robolectric tests of downloading. A download button on the track screen records a start request
 * for Q8wsDownloadServices, and the tests run the service by hand with that request. They then
 * check the DownloadDB rows, the DOWNLOAD_UPDATE broadcasts, the progress dialog and the downloads
 * screen. Some tests add rows straight to DownloadDB and point them at a local ServerSocket that
 * answers by hand, to control lengths, timing and stops. One receiver gathers the states and
 * percents of update broadcasts for the tests that register it, and every wait goes through
 * waitFor.
 */
package com.galtedor.sharedoffline;

import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_FAILED;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_FINISH;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_INITIALING;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_RUNNING;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_START;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_STOP;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.aactivity.XK7Download;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.ddialog.DownloadProgress;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.galtedor.sharedoffline.uutils.Preference;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DownloadTest extends AppTest {

  private final List<String> states = new ArrayList<>();
  private final List<Integer> percents = new ArrayList<>();
  /**
   * Entries are kept in arrival order, so states.get(0) is the first broadcast; an update with no
   * percent extra adds -1.
   */
  private final BroadcastReceiver updates = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      states.add(intent.getStringExtra("state"));
      percents.add(intent.getIntExtra("percent", -1));
    }
  };

  /** Runs the download service for the next start request the app made. */
  private void runStartedService() {
    // Robolectric records startService calls instead of running them. This takes the oldest unread
    // request and runs the service with it as start id 1.
    Intent request = shadowOf(app).getNextStartedService();
    Robolectric.buildService(Q8wsDownloadServices.class, request).create().startCommand(0, 1);
  }

  private OymNMusicView openTrack() throws Exception {
    // Signs in through the start gate first, then opens the track screen for MusicViewTest.TRACK
    // by its id.
    signIn();
    return MusicViewTest.loaded(start(OymNMusicView.class,
        new Intent(app, OymNMusicView.class).putExtra("fileID", idOf(MusicViewTest.TRACK))));
  }

  @Test
  public void theDownloadButtonSavesTheFileWithLiveProgress() throws Exception {
    // Registered before the click, so the first broadcast, DOWNLOAD_INITIALING, is caught and
    // lands at index 0.
    app.registerReceiver(updates, new IntentFilter(DOWNLOAD_UPDATE));
    IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    // An intent with data matches only a filter that lists its scheme, so file is added to catch
    // scan requests for the saved file's path.
    scan.addDataScheme("file");
    List<String> scanned = new ArrayList<>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        scanned.add(intent.getData().getPath());
      }
    }, scan);
    OymNMusicView view = openTrack();
    String id = idOf(MusicViewTest.TRACK);
    MusicViewTest.button(view, R.string.vie_view_music_download).performClick();
    // The click only records the start request; nothing downloads until the service is built and
    // started on the next line.
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals(DOWNLOAD_START, request.getAction());
    Robolectric.buildService(Q8wsDownloadServices.class, request).create().startCommand(0, 1);
    Dialog progress = ShadowDialog.getLatestDialog();
    DownloadDB db = new DownloadDB(app);
    // Waits for both the row state and the broadcast, because the test then reads the row and the
    // last broadcast percent.
    waitFor(() -> DOWNLOAD_FINISH.equals(db.state(id)) && states.contains(DOWNLOAD_FINISH));

    // The file is saved under the row's fileName in the preference save folder, and its length
    // must equal the sample's.
    File saved = new File(new Preference(app).getSavePath(), db.data(id).get("fileName"));
    assertEquals(new File(samples, MusicViewTest.TRACK).length(), saved.length());
    assertEquals(DOWNLOAD_INITIALING, states.get(0));
    assertEquals(DOWNLOAD_RUNNING, states.get(1));
    assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
    // After finishing, the dialog shows the state name as its text and 100% as its percent.
    assertEquals("DOWNLOAD_FINISH", ((TextView) progress.findViewById(R.id.textProgress)).getText().toString());
    assertEquals("100%", ((TextView) progress.findViewById(R.id.textPercent)).getText().toString());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The finish notification is found by its title extra equal to the saved file's name.
    waitFor(() -> shadowOf(nm).getAllNotifications().stream()
        .anyMatch(n -> saved.getName().equals(String.valueOf(n.extras.getCharSequence("android.title")))));
    waitFor(() -> scanned.contains(saved.getPath()));

    // Once finished, the dialog's cancel button reads as Open and starts the music player for this
    // file id.
    Button open = progress.findViewById(R.id.cancel);
    assertEquals(app.getString(R.string.pywy_open), open.getText().toString());
    open.performClick();
    Intent play = shadowOf(app).getNextStartedActivity();
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
    assertEquals(id, play.getStringExtra("fileId"));
  }

  @Test
  public void aDocumentTreeFolderGetsTheFileThroughItsProvider() throws Exception {
    // The document provider's files live in this temp folder, so the test can check the result on
    // disk directly.
    TreeProvider.root = Files.createTempDirectory("tree").toFile();
    Robolectric.setupContentProvider(TreeProvider.class, "standin.documents");
    File old = new File(TreeProvider.root, idOf(MusicViewTest.TRACK) + "_Track_22_Sunrise.mp3");
    Files.write(old.toPath(), new byte[3]); // an earlier copy, replaced

    OymNMusicView view = openTrack();
    // Set after sign-in, so the download click reads this tree URI, flagged true, as the save
    // path.
    new Preference(app).updateSavePath("content://standin.documents/tree/root", true);
    MusicViewTest.button(view, R.string.vie_view_music_download).performClick();
    runStartedService();
    DownloadDB db = new DownloadDB(app);
    waitFor(() -> DOWNLOAD_FINISH.equals(db.state(idOf(MusicViewTest.TRACK))));
    // The earlier 3-byte copy now has the sample's full length, so the file at that name was
    // replaced by the download.
    assertEquals(new File(samples, MusicViewTest.TRACK).length(), old.length());
  }

  @Test
  public void progressDialogCancelStopsARunningDownload() {
    DownloadDB db = new DownloadDB(app);
    // The row is inserted and set to running directly, with no service, so only the dialog's
    // broadcast handling and its cancel button are exercised.
    db.add("running", "running.mp3", "unused", "/tmp", false, 100L, "", "audio/mpeg");
    db.updateState("running", DOWNLOAD_RUNNING);
    DownloadProgress dialog = new DownloadProgress(app, "running");
    dialog.show();
    // A hand-made update for this file id at 37 percent; the dialog text is expected to follow it.
    app.sendBroadcast(new Intent(DOWNLOAD_UPDATE).putExtra("fileID", "running")
        .putExtra("state", DOWNLOAD_RUNNING).putExtra("percent", 37).putExtra("size", 100L).putExtra("downloaded", 37L));
    waitFor(() -> "37%".equals(((TextView) dialog.findViewById(R.id.textPercent)).getText().toString()));
    dialog.findViewById(R.id.cancel).performClick();
    // Cancel on a running row asks for a stop with a start request carrying DOWNLOAD_STOP and the
    // file id.
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(DOWNLOAD_STOP, stop.getAction());
    assertEquals("running", stop.getStringExtra("fileID"));
  }

  @Test
  public void aFailingAddressEndsFailedWithItsMessage() throws Exception {
    DownloadDB db = new DownloadDB(app);
    File folder = Files.createTempDirectory("saves").toFile();
    // Size 0 and a path the local server does not have; the service should end the row as failed,
    // with a message that starts with the HTTP code 404.
    db.add("bad", "bad.mp3", server.url() + "/download/nope/bad.mp3", folder.getPath(), false, 0L, "", "audio/mpeg");
    Robolectric.buildService(Q8wsDownloadServices.class,
        new Intent(DOWNLOAD_START).putExtra("fileID", "bad")).create().startCommand(0, 1);
    waitFor(() -> DOWNLOAD_FAILED.equals(db.state("bad")));
    // The only row added in this test, so index 0 is this row.
    assertTrue(db.downloadList().get(0).get("msg").startsWith("HTTP CODE : 404"));
  }

  @Test
  public void stopEndsARunningDownloadAndRemovesItsRow() throws Exception {
    // A bare server socket on a free port lets the test send the response in pieces and send the
    // stop in between.
    try (ServerSocket slow = new ServerSocket(0)) {
      DownloadDB db = new DownloadDB(app);
      File folder = Files.createTempDirectory("saves").toFile();
      db.add("slow", "slow.mp3", "http://127.0.0.1:" + slow.getLocalPort() + "/slow.mp3", folder.getPath(), false, 0L, "", "audio/mpeg");
      app.registerReceiver(updates, new IntentFilter(DOWNLOAD_UPDATE));
      Q8wsDownloadServices service = Robolectric.buildService(Q8wsDownloadServices.class,
          new Intent(DOWNLOAD_START).putExtra("fileID", "slow")).create().startCommand(0, 1).get();
      try (Socket client = slow.accept()) {
        OutputStream out = client.getOutputStream();
        // Declares 100000 bytes but sends only 1000 at first, so the download is still running
        // when the stop arrives.
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
        out.write(new byte[1000]);
        out.flush();
        waitFor(() -> DOWNLOAD_RUNNING.equals(db.state("slow")));
        // The stop goes to the same service instance as a second start command, id 2, while the
        // first transfer is still running.
        service.onStartCommand(new Intent(DOWNLOAD_STOP).putExtra("fileID", "slow"), 0, 2);
        out.write(new byte[99000]); // the rest still comes after the stop
        out.flush();
        // A stopped download ends with its row removed, whereas the failed one above stays with a
        // failed state.
        waitFor(() -> !db.exists("slow"));
      }
      waitFor(() -> states.contains(DOWNLOAD_STOP));
      // Fewer than the declared 100000 bytes on disk shows that the rest, sent after the stop, was
      // not all written.
      assertTrue(new File(folder, "slow.mp3").length() < 100000);
    }
  }

  @Test
  public void withoutALengthFromTheServerTheRowsSizeCountsAndAnOlderLongerCopyIsReplaced() throws Exception {
    try (ServerSocket plain = new ServerSocket(0)) {
      DownloadDB db = new DownloadDB(app);
      File folder = Files.createTempDirectory("saves").toFile();
      File old = new File(folder, "plain.mp3");
      // An older 5000-byte copy, longer than the 2000 bytes about to arrive, checks that the new
      // file ends at the download's length instead of keeping the old tail.
      Files.write(old.toPath(), new byte[5000]);
      // The row's size of 2000 is the only length known, because the response below has no
      // Content-Length.
      db.add("plain", "plain.mp3", "http://127.0.0.1:" + plain.getLocalPort() + "/plain.mp3", folder.getPath(), false, 2000L, "", "audio/mpeg");
      app.registerReceiver(updates, new IntentFilter(DOWNLOAD_UPDATE));
      Robolectric.buildService(Q8wsDownloadServices.class,
          new Intent(DOWNLOAD_START).putExtra("fileID", "plain")).create().startCommand(0, 1);
      try (Socket client = plain.accept()) {
        java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
        // The request's header lines end at the first empty line; they are all read before
        // answering.
        while (!request.readLine().isEmpty()) {
          // the request's header lines
        }
        // An HTTP/1.0 response with no Content-Length: the body ends when the socket closes at the
        // end of this try block.
        client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
        client.getOutputStream().write(new byte[2000]);
      }
      waitFor(() -> DOWNLOAD_FINISH.equals(db.state("plain")));
      assertEquals(2000, old.length());
      assertEquals("2000", db.data("plain").get("size"));
      // With no length from the server, every broadcast percent must stay within 0 to 100.
      assertTrue(percents.toString(), percents.stream().allMatch(p -> p >= 0 && p <= 100));
    }
  }

  @Test
  public void aMissingSaveFolderIsResetAndSaid() throws Exception {
    OymNMusicView view = openTrack();
    // A plain path that does not exist: the row is dropped, the save path reset and a toast shown
    // before any service start is recorded.
    new Preference(app).updateSavePath("/no/such/folder", false);
    MusicViewTest.button(view, R.string.vie_view_music_download).performClick();
    assertEquals(app.getString(R.string.dldl_folder_not_found, "/no/such/folder"), toast());
    assertFalse(new DownloadDB(app).exists(idOf(MusicViewTest.TRACK)));
    assertFalse("/no/such/folder".equals(new Preference(app).getSavePath()));
    assertNull(shadowOf(app).getNextStartedService());

    // A tree URI with no provider behind it is not a directory, so it takes the same branch and
    // the save path is reset to a plain folder.
    new Preference(app).updateSavePath("content://no.such.documents/tree/gone", true);
    MusicViewTest.button(view, R.string.vie_view_music_download).performClick();
    assertEquals(app.getString(R.string.dldl_folder_not_found, "content://no.such.documents/tree/gone"), toast());
    MusicViewTest.button(view, R.string.vie_view_music_download).performClick(); // into the plain folder it was reset to
    // This time the start request is recorded, because the reset folder exists.
    assertEquals(DOWNLOAD_START, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void deletingTwoRowsInTurnRemovesEachFromTheListAndTheDatabase() throws Exception {
    DownloadDB db = new DownloadDB(app);
    File folder = Files.createTempDirectory("saves").toFile();
    // Three finished rows, each with a 10-byte file, so every row has a file for its delete to
    // remove.
    for (String name : new String[] {"a", "b", "c"}) {
      Files.write(new File(folder, name + ".mp3").toPath(), new byte[10]);
      db.add(name, name + ".mp3", "unused", folder.getPath(), false, 10L, "", "audio/mpeg");
      db.updateState(name, DOWNLOAD_FINISH);
    }
    RecyclerView list = Robolectric.buildActivity(XK7Download.class).setup().get().findViewById(R.id.recyclerView);
    android.view.View middle = row(list, 1), last = row(list, 2); // newest first: c, b, a
    // Deleting row b first shifts a up to position 1 in the adapter.
    middle.findViewById(R.id.cardView).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
    last.findViewById(R.id.cardView).performClick(); // not rebound since the row above it went
    ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
    // Only c remains, so each delete removed its own row even though a's view was bound at
    // position 2 before b went.
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("c.mp3", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
    assertFalse(db.exists("a") || db.exists("b"));
  }

  @Test
  public void downloadsScreenListsLiveRowsAndItsDialogPlaysDeletesCancelsAndInforms() throws Exception {
    DownloadDB db = new DownloadDB(app);
    File folder = Files.createTempDirectory("saves").toFile();
    File done = new File(folder, "done.mp3");
    Files.write(done.toPath(), new byte[10]);
    db.add("done", "done.mp3", "unused", folder.getPath(), false, 10L, "", "audio/mpeg");
    db.updateState("done", DOWNLOAD_FINISH);
    db.add("running", "running.mp3", "unused", folder.getPath(), false, 100L, "", "audio/mpeg");
    // One finished row and one running row; the running one is listed first, at position 0.
    db.updateState("running", DOWNLOAD_RUNNING);

    ActivityController<XK7Download> controller = Robolectric.buildActivity(XK7Download.class).setup();
    XK7Download screen = controller.get();
    RecyclerView list = screen.findViewById(R.id.recyclerView);
    assertEquals(2, list.getAdapter().getItemCount());
    // An update broadcast for the running id changes its percent text in the list.
    app.sendBroadcast(new Intent(DOWNLOAD_UPDATE).putExtra("fileID", "running")
        .putExtra("state", DOWNLOAD_RUNNING).putExtra("percent", 42));
    waitFor(() -> "42%".equals(((TextView) row(list, 0).findViewById(R.id.percent)).getText().toString()));

    // The finished row's dialog is opened again before each of play, info and delete.
    row(list, 1).findViewById(R.id.cardView).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.play).performClick();
    Intent play = shadowOf(screen).getNextStartedActivity();
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
    assertEquals("done.mp3", play.getStringExtra("title"));

    row(list, 1).findViewById(R.id.cardView).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.info).performClick();
    assertEquals(OymNMusicView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

    row(list, 1).findViewById(R.id.cardView).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
    // Delete removes both the file on disk and the database row.
    assertFalse(done.exists());
    assertFalse(db.exists("done"));

    row(list, 0).findViewById(R.id.cardView).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(DOWNLOAD_STOP, stop.getAction());
    assertEquals("running", stop.getStringExtra("fileID"));
    // Cancel on the running row also removes it from the list, leaving none.
    assertEquals(0, list.getAdapter().getItemCount());

    // Destroying the screen must lower the count of registered receivers by exactly one.
    int receivers = shadowOf(app).getRegisteredReceivers().size();
    controller.pause().stop().destroy();
    assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
  }
}
