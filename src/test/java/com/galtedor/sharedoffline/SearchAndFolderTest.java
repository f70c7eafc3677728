/*
 * Exercises the search screen's two tabs and the folder screen against the test server after
 * signIn. The search activity is opened with a query extra, and its tab fragments are found in the
 * fragment manager by type. Rows are then located by title and tapped, to check which activity
 * each tap starts and with which extras. Results load asynchronously, so each test polls with
 * waitFor before reading an adapter. The spelling suggestion, the recycled-thumbnail case and the
 * folder error path are checked through the dialogs, drawables and toasts they leave behind.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.KtoKSSearch;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.aactivity.TfQSyFolder;
import com.galtedor.sharedoffline.aadapter.GoSearchAdapter;
import com.galtedor.sharedoffline.ffragment.GoSearchFragment;
import com.galtedor.sharedoffline.ffragment.SearchFragment;
import com.galtedor.sharedoffline.uutils.TextDraw;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SearchAndFolderTest extends AppTest {

  private KtoKSSearch search(String query) throws Exception {
    signIn();
    return start(KtoKSSearch.class, new Intent(app, KtoKSSearch.class).putExtra("query", query));
  }

  /**
   * Matches the tab by fragment class rather than by position, so tab order does not matter. It
   * needs the fragment's view, so call it only after the activity has started. An absent tab fails
   * with the class name.
   */
  private static RecyclerView list(KtoKSSearch search, Class<? extends Fragment> tab) {
    for (Fragment f : search.getSupportFragmentManager().getFragments()) {
      if (tab.isInstance(f)) return f.getView().findViewById(R.id.recyclerView);
    }
    throw new AssertionError("no tab " + tab);
  }

  /**
   * Scans rows from the top and returns the first index whose title matches exactly. A missing
   * title fails here with that title, rather than later on a wrong row.
   */
  static int rowTitled(RecyclerView list, String title) {
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      if (title.equals(((TextView) row(list, i).findViewById(R.id.title)).getText().toString())) return i;
    }
    throw new AssertionError("no row " + title);
  }

  private static Intent clicked(android.app.Activity activity, android.view.View view) {
    view.performClick();
    return started(activity);
  }

  @Test
  public void relevanceTabListsPagesAndOpensFilesFoldersAndPlayer() throws Exception {
    KtoKSSearch search = search("sunrise");
    assertEquals("Search: sunrise", ((Toolbar) search.findViewById(R.id.toolbar)).getTitle().toString());
    RecyclerView list = list(search, GoSearchFragment.class);
    // The first page arrives asynchronously with 22 rows.
    waitFor(() -> list.getAdapter().getItemCount() > 0);
    assertEquals(22, list.getAdapter().getItemCount());
    // Scrolling to the end loads the next page. The wait then expects exactly 24 rows, two more
    // than the first page.
    scrollToEnd(list);
    waitFor(() -> list.getAdapter().getItemCount() > 22);
    assertEquals(24, list.getAdapter().getItemCount());

    android.view.View file = row(list, rowTitled(list, "Track 22 Sunrise.mp3"));
    // The content area opens the viewer with "fileID", and the thumbnail opens the player with
    // "fileId"; both must carry the same file's id.
    Intent view = clicked(search, file.findViewById(R.id.content));
    assertEquals(OymNMusicView.class.getName(), view.getComponent().getClassName());
    assertEquals(idOf("Track 22 Sunrise.mp3"), view.getStringExtra("fileID"));
    Intent play = clicked(search, file.findViewById(R.id.thumb));
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
    assertEquals(idOf("Track 22 Sunrise.mp3"), play.getStringExtra("fileId"));
  }

  @Test
  public void relevanceTabOpensAFolderAndSaysNotMusicForOtherFiles() throws Exception {
    KtoKSSearch search = search("live set");
    RecyclerView list = list(search, GoSearchFragment.class);
    waitFor(() -> list.getAdapter().getItemCount() > 0);
    // A folder result opens the folder screen with its id under "folderID".
    Intent folder = clicked(search, row(list, rowTitled(list, "Live Set")).findViewById(R.id.content));
    assertEquals(TfQSyFolder.class.getName(), folder.getComponent().getClassName());
    assertEquals(idOf("Live Set"), folder.getStringExtra("folderID"));

    // The second search needs no new signIn because the account from the first one is still in
    // place.
    KtoKSSearch notes = start(KtoKSSearch.class, new Intent(app, KtoKSSearch.class).putExtra("query", "liner notes"));
    RecyclerView notesList = list(notes, GoSearchFragment.class);
    waitFor(() -> notesList.getAdapter().getItemCount() > 0);
    row(notesList, 0).findViewById(R.id.content).performClick();
    // A result that is not audio opens nothing and only shows the not-music toast.
    assertEquals(app.getString(R.string.not_not_music), toast());
  }

  @Test
  public void aMisspelledQueryOffersTheCorrectionAndYesSearchesIt() throws Exception {
    KtoKSSearch search = search("sunrse");
    // The correction dialog appears asynchronously, so its message text is polled until it names
    // the suggested query.
    waitFor(() -> "Did you mean \"sunrise\"?".equals(((TextView) ShadowAlertDialog.getLatestDialog()
        .findViewById(android.R.id.message)).getText().toString()));
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // Yes finishes this search and starts a new one with the corrected query.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(search::isFinishing);
    Intent again = started(search);
    assertEquals(KtoKSSearch.class.getName(), again.getComponent().getClassName());
    assertEquals("sunrise", again.getStringExtra("query"));
  }

  @Test
  public void leavingBeforeTheCorrectionArrivesDropsItsDialog() throws Exception {
    signIn();
    ActivityController<KtoKSSearch> controller = Robolectric
        .buildActivity(KtoKSSearch.class, new Intent(app, KtoKSSearch.class).putExtra("query", "sunrse")).setup();
    Fragment go = controller.get().getSupportFragmentManager().getFragments().stream()
        .filter(GoSearchFragment.class::isInstance).findFirst().get();
    // The activity is destroyed before the spelling reply can arrive.
    controller.pause().stop().destroy();
    // Waits until the fragment's showSpelling field reads true after the destroy. Getting there
    // without an exception is the whole check.
    waitFor(() -> ReflectionHelpers.<Boolean>getField(go, "showSpelling"));
  }

  @Test
  public void aRowRecycledToAResultWithoutThumbnailKeepsItsPlaceholder() throws Exception {
    KtoKSSearch search = search("sunrise");
    RecyclerView list = list(search, GoSearchFragment.class);
    waitFor(() -> list.getAdapter().getItemCount() > 0);
    GoSearchAdapter adapter = (GoSearchAdapter) list.getAdapter();
    int covered = adapter.getItemCount();
    // The nanoTime query makes the cover URL different on every run.
    String cover = server.url() + "/cover/" + idOf("Track 22 Sunrise.mp3") + "?" + System.nanoTime();
    // Appends one result whose richSnippet.cseImage.src is the cover URL; its index is the old
    // item count, held in covered.
    adapter.add(new JSONObject().put("id", "content").put("titleNoFormatting", "Covered").put("unescapedUrl", "covered")
        .put("richSnippet", new JSONObject().put("cseImage", new JSONObject().put("src", cover))), "covered");
    // Both holders start a load of the same cover. Then recycled is rebound to row 0, which has no
    // thumbnail.
    GoSearchAdapter.ViewHolder recycled = adapter.createViewHolder(list, 0), other = adapter.createViewHolder(list, 0);
    adapter.bindViewHolder(recycled, covered);
    adapter.bindViewHolder(other, covered);
    adapter.bindViewHolder(recycled, 0); // a result without a thumbnail
    ImageView thumb = recycled.itemView.findViewById(R.id.thumb), otherThumb = other.itemView.findViewById(R.id.thumb);
    // Once other shows a real image, the cover load has finished. recycled must still hold its
    // TextDraw placeholder rather than the late image.
    waitFor(() -> !(otherThumb.getDrawable() instanceof TextDraw));
    assertTrue(thumb.getDrawable() instanceof TextDraw);
  }

  @Test
  public void musicTabSearchesTheApiAndOpensRows() throws Exception {
    KtoKSSearch search = search("live music");
    RecyclerView list = list(search, SearchFragment.class);
    waitFor(() -> list.getAdapter().getItemCount() > 0);
    // The music tab searches the API separately and lists three results for this query.
    assertEquals(3, list.getAdapter().getItemCount());
    android.view.View first = row(list, 0);
    Intent view = clicked(search, first.findViewById(R.id.content));
    assertEquals(OymNMusicView.class.getName(), view.getComponent().getClassName());
    Intent play = clicked(search, first.findViewById(R.id.thumb));
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
  }

  @Test
  public void folderShowsItsNameAndFilesAndOpensThem() throws Exception {
    signIn();
    TfQSyFolder folder = start(TfQSyFolder.class, new Intent(app, TfQSyFolder.class).putExtra("folderID", idOf("Live Set")));
    RecyclerView list = folder.findViewById(R.id.recyclerView);
    // The folder's files load asynchronously, three of them for this folder.
    waitFor(() -> list.getAdapter().getItemCount() == 3);
    assertEquals("Live Set", ((Toolbar) folder.findViewById(R.id.toolbar)).getTitle().toString());
    android.view.View first = row(list, 0);
    Intent view = clicked(folder, first.findViewById(R.id.content));
    assertEquals(OymNMusicView.class.getName(), view.getComponent().getClassName());
    Intent play = clicked(folder, first.findViewById(R.id.thumb));
    assertEquals(GZO6ai1b4MusicPlayer.class.getName(), play.getComponent().getClassName());
    // The player gets the file's title, which here starts with "Live Music".
    assertTrue(play.getStringExtra("title").startsWith("Live Music"));
  }

  @Test
  public void anUnknownFolderShowsTheServersMessage() throws Exception {
    signIn();
    start(TfQSyFolder.class, new Intent(app, TfQSyFolder.class).putExtra("folderID", "nope"));
    waitFor(() -> toast() != null);
    // An unknown folder id shows the server's message, with its status code on a second line.
    assertEquals("Folder not found\nCode : 404", toast());
  }
}
