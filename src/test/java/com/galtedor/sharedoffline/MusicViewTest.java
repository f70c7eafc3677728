/*
 * Robolectric tests for the OymNMusicView screen. The tests open it with a fileID extra, and it
 * loads that file's details, an ID3 table, a cover and a preview address from the test server. The
 * loaded helper reads the private previewUrl field by reflection and treats a non-null value as
 * the end of loading, so tests that press buttons wait on it first. Buttons are found in the
 * floating action menu by their label text, the rows of both tables are flattened to "label=value"
 * strings, and dialogs and toasts are read from Robolectric's shadows. Further tests cover the
 * playlist dialog, files that are not MP3 or do not exist, and the rating prompt.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.uutils.Preference;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MusicViewTest extends AppTest {

  /**
   * Sample file used by most tests here, looked up by name through idOf.
   */
  static final String TRACK = "Track 22 Sunrise.mp3";

  /**
   * The extra key here is fileID in capitals, while the player intent checked below carries
   * fileId.
   */
  OymNMusicView open(String fileId) throws Exception {
    signIn();
    return start(OymNMusicView.class, new Intent(app, OymNMusicView.class).putExtra("fileID", fileId));
  }

  /** Waits for the file info and the preview address. */
  static OymNMusicView loaded(OymNMusicView view) throws Exception {
    waitFor(() -> ReflectionHelpers.getField(view, "previewUrl") != null);
    return view;
  }

  /**
   * Each TableRow is read as its first two children cast to TextView, label then value, so a row
   * built any other way would throw ClassCastException.
   */
  static List<String> rows(TableLayout table) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < table.getChildCount(); i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
    }
    return rows;
  }

  /**
   * Compares each FloatingActionButton's label with the resolved string resource, skipping other
   * children, and throws AssertionError if none matches.
   */
  static FloatingActionButton button(OymNMusicView view, int label) {
    FloatingActionMenu menu = view.findViewById(R.id.optionMenu);
    String text = view.getString(label);
    for (int i = 0; i < menu.getChildCount(); i++) {
      View child = menu.getChildAt(i);
      if (child instanceof FloatingActionButton && text.equals(((FloatingActionButton) child).getLabelText())) {
        return (FloatingActionButton) child;
      }
    }
    throw new AssertionError("no button " + text);
  }

  @Test
  public void showsTheFileInfoAndItsId3Table() throws Exception {
    // The file's modified time is set to a fixed local time so the Date row has a known value, and
    // it is restored in finally so other tests see the file as it was.
    java.io.File track = new java.io.File(samples, TRACK);
    long modified = track.lastModified();
    track.setLastModified(java.time.LocalDateTime.of(2024, 5, 6, 14, 5, 6).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
    OymNMusicView view;
    try {
      view = loaded(open(idOf(TRACK)));
    } finally {
      track.setLastModified(modified);
    }
    assertEquals(TRACK, ((TextView) view.findViewById(R.id.txtTitle)).getText().toString());
    List<String> info = rows(view.findViewById(R.id.tableLayout));
    assertEquals("Name=" + TRACK, info.get(0));
    // The date is shown day first, then month and year, with a 24-hour time to the second.
    assertEquals("Date=06-05-2024 14:05:06", info.get(1));
    assertEquals("Type=audio/mpeg", info.get(2));
    List<String> id3 = rows(view.findViewById(R.id.tableLayoutid3));
    // containsAll leaves the row order open, and the size check below shows that no other rows
    // slipped in.
    assertTrue(id3.toString(), id3.containsAll(List.of("Title=Sunrise 22", "Artist=Stand-in Band",
        "Album=Samples", "Year=2024", "Bitrate=128 kbps", "Sample Rate=44100", "Length=00:02")));
    assertEquals(7, id3.size()); // the empty genre is left out
    android.widget.ImageView thumb = view.findViewById(R.id.imageThumb);
    waitFor(() -> thumb.getDrawable() != null); // the cover, through the sm redirect
  }

  @Test
  public void playButtonStartsThePlayer() throws Exception {
    OymNMusicView view = loaded(open(idOf(TRACK)));
    // The play intent must carry the id under fileId, the title, and a thumbnail address made of
    // the server root, /cover/ and the id.
    button(view, R.string.vie_view_music_play).performClick();
    Intent play = started(view);
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
    assertEquals(idOf(TRACK), play.getStringExtra("fileId"));
    assertEquals(TRACK, play.getStringExtra("title"));
    assertEquals(server.url() + "/cover/" + idOf(TRACK), play.getStringExtra("thumbnailUrl"));
  }

  @Test
  public void addsToAPlaylistCreatedInPlaceOnlyOnce() throws Exception {
    OymNMusicView view = loaded(open(idOf(TRACK)));
    // Two passes: the first pick of the playlist must show the success toast and the second the
    // already-in-playlist toast; the resource names are turned into ids with getIdentifier.
    for (String expected : new String[] {"vie_view_music_pls_success", "vie_view_music_exists_in_pls"}) {
      button(view, R.string.vie_view_music_add_pls).performClick();
      android.app.Dialog dialog = ShadowDialog.getLatestDialog();
      android.support.v7.widget.RecyclerView list = dialog.findViewById(R.id.recyclerView);
      // When the dialog's list is empty, a playlist named Morning is created in place first, which
      // must show its own success toast.
      if (list.getAdapter().getItemCount() == 0) {
        ((EditText) dialog.findViewById(R.id.editText)).setText("Morning");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(view.getString(R.string.diadialog_playlist_success), toast());
      }
      // Tapping the first playlist's card adds the track to it.
      row(list, 0).findViewById(R.id.cardView).performClick();
      assertEquals(view.getString(app.getResources().getIdentifier(expected, "string", app.getPackageName())), toast());
    }
  }

  @Test
  public void aFileThatIsNotMp3OrUnknownClosesWithAToast() throws Exception {
    // A text file must close the screen with its MIME type in the toast.
    OymNMusicView notes = open(idOf("Liner notes.txt"));
    waitFor(notes::isFinishing);
    assertEquals("Invalid file application/octet-stream", toast());
    // signIn already ran inside open above, so this second screen is started directly; an unknown
    // id must show the server's not-found message and its 404 code.
    OymNMusicView unknown = start(OymNMusicView.class, new Intent(app, OymNMusicView.class).putExtra("fileID", "nope"));
    waitFor(unknown::isFinishing);
    assertEquals("Invalid file File not found\nCode : 404", toast());
  }

  @Test
  public void asksForARatingOnlyOnceTheRateTimeHasPassed() throws Exception {
    signIn();
    Preference preference = new Preference(app);
    // Puts the stored rate time four days back, 4 × 24 × 3600 × 1000 = 345,600,000 ms, so the
    // screen counts it as passed and shows the rating dialog.
    preference.editor().putLong("ratetime", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).apply();
    loaded(start(OymNMusicView.class, new Intent(app, OymNMusicView.class).putExtra("fileID", idOf(TRACK))));
    TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(app.getString(R.string.rate_message), message.getText().toString());

    // Keeps the dialog shown so far; after updateRateTime a second screen must open no new one, so
    // the latest dialog must still be this same object.
    android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
    preference.updateRateTime();
    loaded(start(OymNMusicView.class, new Intent(app, OymNMusicView.class).putExtra("fileID", idOf(TRACK))));
    assertTrue(shown == ShadowAlertDialog.getLatestDialog());
  }
}
