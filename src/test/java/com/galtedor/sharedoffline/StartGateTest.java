/*
 * Covers each outcome of the splash screen's start gate: the unauthorized dialog, no network, a
 * blocked ping, denied storage, a refused config with retry, and the signed-in chain. Tests that
 * change the server's responses restore them in finally blocks, so a failed assertion does not
 * leave the server altered. Dialog text is always read from the latest alert dialog.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;
import com.galtedor.sharedoffline.uutils.Preference;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.galtedor.sharedoffline.aactivity.HaYMainPage;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartGateTest extends AppTest {

  /**
   * Returns an empty string when no dialog exists yet, so it can be polled in waitFor before one
   * appears.
   */
  private static String dialogText() {
    android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
    if (d == null) return "";
    TextView message = d.findViewById(android.R.id.message);
    return message.getText().toString();
  }

  @Test
  public void deviceCheckRefusesWithTheUnauthorizedDialog() {
    Zpu9SplashScreen splash = start(Zpu9SplashScreen.class, new Intent(app, Zpu9SplashScreen.class));
    assertEquals("Shared Offline Music 1.4", ((TextView) splash.findViewById(R.id.version)).getText().toString());
    assertEquals(app.getString(R.string.una_unautorized), dialogText());
  }

  private static String positiveButton() {
    return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
  }

  @Test
  public void offlineShowsTheNoInternetDialog() {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the splash show the no-internet dialog.
    shadowOf(cm).setActiveNetworkInfo(null);
    start(Zpu9SplashScreen.class, new Intent(app, Zpu9SplashScreen.class));
    assertEquals(app.getString(R.string.noi_noinet), dialogText());
  }

  @Test
  public void aPingOtherThanPongShowsTheBlockedDialog() throws Exception {
    // The reply "pong" differs from "PONG" only in case and still counts as blocked.
    server.set("ping", "pong");
    try {
      Zpu9SplashScreen splash = behindTheCheck();
      waitFor(() -> dialogText().equals(app.getString(R.string.ser_server_blocked)));
      // A blocked ping starts no activity.
      assertNull(started(splash));
    } finally {
      server.set("ping", "PONG");
    }
  }

  @Test
  public void deniedStorageShowsTheDialogWithTryAgain() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    Zpu9SplashScreen splash = behindTheCheck();
    waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
    // The splash requests storage with code 112, and the simulated denial must use the same code.
    assertEquals(112, shadowOf(splash).getLastRequestedPermission().requestCode);
    splash.onRequestPermissionsResult(112, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(app.getString(R.string.per_permission_rejected), dialogText());
    // The denial dialog offers Try again as its positive button.
    assertEquals(app.getString(R.string.tr_tryagain), positiveButton());
  }

  @Test
  public void aRefusedConfigShowsTheDialogAndTryAgainGoesOn() throws Exception {
    Properties settings = ReflectionHelpers.getField(server, "settings");
    // The server's settings are reached by reflection; dropping pwd makes the config request fail.
    String pwd = (String) settings.remove("pwd"); // a config without its account
    try {
      behindTheCheck();
      waitFor(() -> app.getString(R.string.con_config_failed).equals(dialogText()));
    } finally {
      settings.setProperty("pwd", pwd);
    }

    // A different app_key also makes the config fail.
    server.set("app_key", "another key");
    Zpu9SplashScreen splash;
    try {
      splash = behindTheCheck();
      waitFor(() -> app.getString(R.string.con_config_failed).equals(dialogText()));
    } finally {
      server.set("app_key", "");
    }
    assertEquals(app.getString(R.string.tr_tryagain), positiveButton());
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Try again on the config failure does not retry. It finishes the splash and goes on to the
    // main page.
    waitFor(() -> splash.isFinishing());
    assertEquals(HaYMainPage.class.getName(), started(splash).getComponent().getClassName());
  }

  @Test
  public void behindTheCheckTheChainOpensTheMainPageWithTheToken() throws Exception {
    signIn();
    Preference preference = new Preference(app);
    // After signIn, the token, its secret and the client id are all stored in Preference.
    assertFalse(preference.oauthToken().isEmpty());
    assertFalse(preference.oauthTokenSecret().isEmpty());
    assertEquals("standin-client", preference.getXclient());
  }
}
