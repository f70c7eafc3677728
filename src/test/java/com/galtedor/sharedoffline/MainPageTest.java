/*
 * Robolectric tests for the HaYMainPage screen. Every test but the offline one opens it through
 * openMain, which runs signIn before starting it, and then drives its views and checks what it
 * shows or which Intent or service it launches. The list tests wait on the RecyclerView adapter's
 * count, because the adapter starts empty and fills once the server answers. The drawer and search
 * tests read started intents with started(main) until one for another screen appears. State
 * changed on the shared server, such as the isGhost flag, is put back in a finally block so later
 * tests see the default.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.BL2Promote;
import com.galtedor.sharedoffline.aactivity.BwV7mhCMainPlaylist;
import com.galtedor.sharedoffline.aactivity.HaYMainPage;
import com.galtedor.sharedoffline.aactivity.KtoKSSearch;
import com.galtedor.sharedoffline.aactivity.S7XSetting;
import com.galtedor.sharedoffline.aactivity.XK7Download;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;

import java.time.Duration;

import org.junit.Test;

public class MainPageTest extends AppTest {

  /**
   * Runs signIn before the screen starts; the offline test calls start directly instead.
   */
  private HaYMainPage openMain() throws Exception {
    signIn();
    return start(HaYMainPage.class, new Intent(app, HaYMainPage.class));
  }

  /**
   * Positions are adapter positions and so count ad slots too: with an ad after each ten files,
   * positions 0 to 9 and 11 to 20 are files and 10 and 21 are ads.
   */
  static String titleAt(RecyclerView list, int position) {
    return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
  }

  @Test
  public void listsTheNewestTwentyThenTheNextPageOnScroll() throws Exception {
    HaYMainPage main = openMain();
    RecyclerView list = main.findViewById(R.id.recyclerView);
    // The adapter is empty until the first page lands, so counting before this wait would see
    // zero.
    waitFor(() -> list.getAdapter().getItemCount() > 0);
    assertEquals(22, list.getAdapter().getItemCount()); // 20 files and an ad slot after each 10
    // The first file of the first page sits at position 0, which here is track 22.
    assertEquals("Track 22 Sunrise.mp3", titleAt(list, 0));
    scrollToEnd(list);
    waitFor(() -> list.getAdapter().getItemCount() > 22);
    // The next page adds five adapter items, taking the count from 22 to 27, so index 26 is the
    // last row.
    assertEquals(27, list.getAdapter().getItemCount());
    assertEquals("Live Music Intro.mp3", titleAt(list, 26));
  }

  @Test
  public void ghostModeListsTheGhostQuery() throws Exception {
    // In ghost mode the screen lists another query, with three entries whose first title starts
    // with Live Music.
    server.set("isGhost", "true");
    try {
      HaYMainPage main = openMain();
      RecyclerView list = main.findViewById(R.id.recyclerView);
      waitFor(() -> list.getAdapter().getItemCount() > 0);
      assertEquals(3, list.getAdapter().getItemCount());
      assertTrue(titleAt(list, 0).startsWith("Live Music"));
    } finally {
      server.set("isGhost", "false");
    }
  }

  @Test
  public void drawerItemsOpenTheirScreens() throws Exception {
    HaYMainPage main = openMain();
    NavigationView nav = main.findViewById(R.id.navigationView);
    // Menu ids 0 to 3 map in order to these screens; id 4 is the exit item used by the exit test.
    Class<?>[] screens = {XK7Download.class, BwV7mhCMainPlaylist.class, S7XSetting.class, BL2Promote.class};
    for (int i = 0; i < screens.length; i++) {
      nav.getMenu().performIdentifierAction(i, 0);
      Intent intent;
      // Skips intents that restart the main screen itself and stops at null or at the first intent
      // for another class.
      do {
        intent = started(main);
      } while (intent != null && intent.getComponent().getClassName().equals(main.getClass().getName()));
      assertEquals(screens[i].getName(), intent.getComponent().getClassName());
    }
  }

  @Test
  public void exitStopsUnfinishedDownloads() throws Exception {
    HaYMainPage main = openMain();
    // One download is left running and one finished, so the exit has to tell them apart.
    DownloadDB db = new DownloadDB(app);
    db.add("running1", "a.mp3", "http://127.0.0.1/x", "/tmp", false, 0L, "", "audio/mpeg");
    db.updateState("running1", Q8wsDownloadServices.DOWNLOAD_RUNNING);
    db.add("done1", "b.mp3", "http://127.0.0.1/y", "/tmp", false, 0L, "", "audio/mpeg");
    db.updateState("done1", Q8wsDownloadServices.DOWNLOAD_FINISH);
    NavigationView nav = main.findViewById(R.id.navigationView);
    // Menu id 4 is the exit item.
    nav.getMenu().performIdentifierAction(4, 0);
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(Q8wsDownloadServices.DOWNLOAD_STOP, stop.getAction());
    assertEquals("running1", stop.getStringExtra("fileID"));
    // No second stop request is queued, so the finished download was passed over.
    assertNull(shadowOf(app).getNextStartedService());
    // Exit also finishes the activity after stopping the downloads.
    assertTrue(main.isFinishing());
  }

  @Test
  public void backTogglesTheDrawer() throws Exception {
    HaYMainPage main = openMain();
    DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
    // From a closed drawer the first back press opens it instead of leaving, and the second closes
    // it again.
    main.onBackPressed();
    settle(drawer);
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    main.onBackPressed();
    settle(drawer);
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
  }

  /** Lets the drawer's slide run to its end; nothing draws here, so its scroll is stepped by hand. */
  private static void settle(DrawerLayout drawer) {
    // Twenty steps of 100 ms give the slide two seconds of looper time, with computeScroll after
    // each so the drawer's position moves on.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      drawer.computeScroll();
    }
  }

  @Test
  public void offlineShowsTheNotice() {
    // Clearing the active network info makes the screen see no connection when it starts; no
    // signIn is needed for this check.
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
    HaYMainPage main = start(HaYMainPage.class, new Intent(app, HaYMainPage.class));
    // The connection notice view must be visible.
    assertEquals(View.VISIBLE, main.findViewById(R.id.connection).getVisibility());
  }

  @Test
  public void searchActionStartsTheSearchWithTheTypedText() throws Exception {
    HaYMainPage main = openMain();
    SearchView search = (SearchView) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar))
        .getMenu().findItem(R.id.search).getActionView();
    // Passing true submits the query, which fires the search action as a key press would.
    search.setQuery("sunrise", true);
    Intent intent;
    // Other started intents are passed over until one targets KtoKSSearch, whose query extra must
    // hold the typed text.
    do {
      intent = started(main);
    } while (intent != null && !intent.getComponent().getClassName().equals(KtoKSSearch.class.getName()));
    assertEquals("sunrise", intent.getStringExtra("query"));
  }
}
