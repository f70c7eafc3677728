/*
 * Drives the playlist screens under Robolectric against the two local databases. openLists seeds
 * two playlists and two tracks, then launches the list screen. Each test works the screen through
 * taps on row views, dialogs and popup menus. Assertions then read both the screen (adapter
 * counts, row text, started intents, toasts) and the databases, so they check that UI actions
 * reach storage. The lists and tracks fields are set only by openLists, so a test must call it
 * before touching them.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.BwV7mhCMainPlaylist;
import com.galtedor.sharedoffline.aactivity.F3p3HPlaylist;
import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PlaylistTest extends AppTest {

  private MainPlayListDB lists;
  private PlaylistDB tracks;

  /**
   * beta is inserted first and both tracks go to playlist 1. The tests treat beta as id 1: its
   * intents carry "1" and it is deleted along with tracks.count(1). The screen's sort still puts
   * Alpha at row 0 and beta at row 1.
   */
  private BwV7mhCMainPlaylist openLists() {
    lists = new MainPlayListDB(app);
    tracks = new PlaylistDB(app);
    lists.add("beta", "");
    lists.add("Alpha", "");
    tracks.add(1, "f1", "One", "");
    tracks.add(1, "f2", "Two", "");
    return start(BwV7mhCMainPlaylist.class, new Intent(app, BwV7mhCMainPlaylist.class));
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Works for both the create and the rename dialog, since both use editTextTitle. The dialog can
   * stay the latest one after a refused title, so one dialog can be saved several times in a row.
   */
  private static void save(String title) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.editTextTitle)).setText(title);
    dialog.findViewById(R.id.save).performClick();
  }

  /** Picks an item of a row's popup menu, as a tap on it would. */
  private static void popup(View row, int item) throws Exception {
    // Takes the listener set on the row's more button and the PopupMenu it captured as popupMenu.
    // performIdentifierAction runs the chosen item's handler without the menu ever being shown.
    View.OnClickListener more = shadowOf((View) row.findViewById(R.id.more)).getOnClickListener();
    ReflectionHelpers.<PopupMenu>getField(more, "val$popupMenu").getMenu().performIdentifierAction(item, 0);
  }

  @Test
  public void listsSortedWithCountsAndCreatesOnlyNewNonEmptyTitles() {
    BwV7mhCMainPlaylist screen = openLists();
    RecyclerView list = screen.findViewById(R.id.recyclerView);
    // Alpha sorts first with no tracks; beta at row 1 holds the two seeded tracks.
    assertEquals("Alpha", text(row(list, 0), R.id.title));
    assertEquals("0 tracks", text(row(list, 0), R.id.count));
    assertEquals("2 tracks", text(row(list, 1), R.id.count));

    screen.findViewById(R.id.addPlaylist).performClick();
    // An empty title inserts nothing, so the count stays at 2.
    save("");
    assertEquals(2, lists.count());
    // A title that already exists only raises the exists toast.
    save("Alpha");
    assertEquals(app.getString(R.string.diadialog_playlist_exists), toast());
    save("Gamma");
    assertEquals(app.getString(R.string.diadialog_playlist_success), toast());
    // The adapter grows to 3 without a restart, so a save must refresh the list.
    assertEquals(3, list.getAdapter().getItemCount());
  }

  @Test
  public void rowMenuRenamesAndDeletesWithTracks() throws Exception {
    BwV7mhCMainPlaylist screen = openLists();
    RecyclerView list = screen.findViewById(R.id.recyclerView);
    popup(row(list, 1), R.id.edit);
    // The rename dialog opens filled with the current title of row 1, beta.
    assertEquals("beta", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextTitle)).getText().toString());
    save("Beta");
    assertEquals("Beta", text(row(list, 1), R.id.title));
    popup(row(list, 1), R.id.delete);
    assertEquals(1, list.getAdapter().getItemCount());
    // Deleting the playlist also removes its tracks from the track table.
    assertEquals(0, tracks.count(1));
  }

  @Test
  public void rowOpensThePlaylistAndItsThumbnailPlaysIt() {
    BwV7mhCMainPlaylist screen = openLists();
    RecyclerView list = screen.findViewById(R.id.recyclerView);
    View row = row(list, 1);
    // The card opens the playlist and the thumbnail plays it; both send the id as the string "1".
    row.findViewById(R.id.cardView).performClick();
    Intent open = started(screen);
    assertEquals(F3p3HPlaylist.class.getName(), open.getComponent().getClassName());
    assertEquals("1", open.getStringExtra("playlistId"));
    row.findViewById(R.id.thumb).performClick();
    Intent play = started(screen);
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
    assertEquals("1", play.getStringExtra("playlistId"));
    row(list, 0).findViewById(R.id.thumb).performClick(); // empty: nothing to play
    assertEquals(null, started(screen));
  }

  @Test
  public void onePlaylistListsPlaysOpensAndDeletesTracks() {
    openLists();
    // Opens playlist 1 directly; its toolbar title must be the stored name.
    F3p3HPlaylist screen = start(F3p3HPlaylist.class, new Intent(app, F3p3HPlaylist.class).putExtra("playlistId", "1"));
    assertEquals("beta", ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    RecyclerView list = screen.findViewById(R.id.recyclerView);
    assertEquals(2, list.getAdapter().getItemCount());
    View first = row(list, 0);
    assertEquals("One", text(first, R.id.title));
    // The card sends the file as "fileID", while the thumbnail sends it as "fileId"; the keys
    // differ only in case, so each is asserted exactly.
    first.findViewById(R.id.cardView).performClick();
    Intent view = started(screen);
    assertEquals(OymNMusicView.class.getName(), view.getComponent().getClassName());
    assertEquals("f1", view.getStringExtra("fileID"));
    first.findViewById(R.id.thumb).performClick();
    assertEquals("f1", started(screen).getStringExtra("fileId"));
    ((android.view.ViewGroup) list.getParent()).getChildAt(1).performClick(); // the play button

    // The play button, second child of the list's parent, starts the player for the whole
    // playlist.
    assertEquals("1", started(screen).getStringExtra("playlistId"));
    // The row's delete removes both the row and the database entry for f1 in playlist 1.
    first.findViewById(R.id.delete).performClick();
    assertEquals(1, list.getAdapter().getItemCount());
    assertTrue(!tracks.exists("f1", 1));
  }
}
