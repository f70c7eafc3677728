/*
 * Checks the settings screen's two ways of choosing a save folder, the promote list, and the ad
 * setup. Each test drives the activity and then reads Preference back. Folder choices come back
 * through receiveResult, so no picker actually runs. A fresh Preference is built after each result
 * to read what was stored. The two ad tests start the same screen with and without a stored ad
 * configuration.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.BL2Promote;
import com.galtedor.sharedoffline.aactivity.BwV7mhCMainPlaylist;
import com.galtedor.sharedoffline.aactivity.S7XSetting;
import com.galtedor.sharedoffline.uutils.Preference;

import java.io.File;
import java.nio.file.Files;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SettingPromoteAdsTest extends AppTest {

  @Test
  public void settingShowsTheFolderAndStoresAChosenDocumentTree() {
    S7XSetting setting = start(S7XSetting.class, new Intent(app, S7XSetting.class));
    Preference preference = new Preference(app);
    // The save folder label shows the stored save path.
    assertEquals(preference.getSavePath(), ((TextView) setting.findViewById(R.id.savefolder)).getText().toString());
    setting.findViewById(R.id.buttonChange).performClick();
    Intent ask = shadowOf(setting).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
    Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
    // A granted document tree is stored as its URI string, and the tree flag is set.
    shadowOf(setting).receiveResult(ask, Activity.RESULT_OK,
        new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    assertEquals(tree.toString(), preference.getSavePath());
    assertTrue(preference.getTreeUri());
  }

  @Test
  public void directoryChooserStoresAWritableFolderAndRefusesAnother() throws Exception {
    S7XSetting setting = start(S7XSetting.class, new Intent(app, S7XSetting.class));
    File writable = Files.createTempDirectory("music").toFile();
    File missing = new File(writable, "missing"); // no folder there, so nothing can be written
    // missing is tried first and writable last, so the path stored at the end must be writable's.
    for (File folder : new File[] {missing, writable}) {
      // selectFolder is invoked by reflection, so its name must stay in step with the activity.
      ReflectionHelpers.callInstanceMethod(setting, "selectFolder");
      Intent ask = shadowOf(setting).getNextStartedActivity();
      assertEquals(DirectoryChooserActivity.class.getName(), ask.getComponent().getClassName());
      shadowOf(setting).receiveResult(ask, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
          new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, folder.getPath()));
      if (folder == missing) {
        assertEquals(app.getString(R.string.setsetting_writable_failed, missing.getPath()), toast());
        // A folder that cannot be written raises a toast naming its path and is not stored.
        assertFalse(missing.getPath().equals(new Preference(app).getSavePath()));
      }
    }
    Preference preference = new Preference(app);
    assertEquals(writable.getPath(), preference.getSavePath());
    // A plain directory path leaves the tree flag false.
    assertFalse(preference.getTreeUri());
  }

  @Test
  public void promoteListsTheServedAppsAndOpensTheirLinks() {
    BL2Promote promote = start(BL2Promote.class, new Intent(app, BL2Promote.class));
    RecyclerView list = promote.findViewById(R.id.recyclerView);
    // The adapter is only set once the served list arrives, so the test waits for it to be
    // non-null.
    waitFor(() -> list.getAdapter() != null);
    assertEquals(1, list.getAdapter().getItemCount());
    android.view.View row = row(list, 0);
    assertEquals("Stand-in Radio", ((TextView) row.findViewById(R.id.title)).getText().toString());
    // Tapping the card opens the app's link with ACTION_VIEW.
    row.findViewById(R.id.cardView).performClick();
    Intent open = started(promote);
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("https://example.org/radio", open.getDataString());
  }

  @Test
  public void configuredAdsAddBannersAndNeverBlockNavigation() throws Exception {
    // Stores a configuration with ads active and banner and interstitial ids before the screen
    // starts.
    new Preference(app).configuration(new JSONObject("{\"admob\":{\"app_id\":\"app\",\"banner_id\":\"banner\","
        + "\"interstitial_id\":\"inter\",\"native_id\":\"\",\"video_id\":\"\"},\"ad_active\":1,"
        + "\"random_start\":1,\"random_finish\":1,\"random_selected\":1}"));
    BwV7mhCMainPlaylist screen = start(BwV7mhCMainPlaylist.class, new Intent(app, BwV7mhCMainPlaylist.class));
    LinearLayout banners = screen.findViewById(R.id.adView);
    // The banner container gets exactly one AdView.
    assertEquals(1, banners.getChildCount());
    assertTrue(banners.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    screen.onBackPressed(); // the draw always wins, but no interstitial is ever loaded
    assertTrue(screen.isFinishing());
  }

  @Test
  public void withoutAdIdsNoBannerIsAdded() {
    BwV7mhCMainPlaylist screen = start(BwV7mhCMainPlaylist.class, new Intent(app, BwV7mhCMainPlaylist.class));
    // With no stored configuration, the container stays empty.
    assertEquals(0, ((LinearLayout) screen.findViewById(R.id.adView)).getChildCount());
  }
}
