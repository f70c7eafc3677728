package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;
import com.galtedor.sharedoffline.uutils.PoUPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartGateTest extends AppTest {

  private static String dialogText() {
    android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
    TextView message = d.findViewById(android.R.id.message);
    return message.getText().toString();
  }

  @Test
  public void deviceCheckRefusesWithTheUnauthorizedDialog() {
    Zpu9SplashScreen splash = start(Zpu9SplashScreen.class, new Intent(app, Zpu9SplashScreen.class));
    assertEquals("Shared Offline Music 1.4", ((TextView) splash.findViewById(R.id.version)).getText().toString());
    assertEquals(app.getString(R.string.una_unautorized), dialogText());
  }

  @Test
  public void behindTheCheckTheChainOpensTheMainPageWithTheToken() throws Exception {
    signIn();
    PoUPreference preference = new PoUPreference(app);
    assertFalse(preference.oauthToken().isEmpty());
    assertFalse(preference.oauthTokenSecret().isEmpty());
    assertEquals("standin-client", preference.getXclient());
  }
}
