/*
 * Walks the app's start path once and prints what it sees instead of asserting. It starts the
 * splash from the launcher intent and prints its gate dialog text. It then signs in and lists the
 * main page's rows.
 */
package com.galtedor.sharedoffline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galtedor.sharedoffline.aactivity.HaYMainPage;
import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): the stand-in server on a free local port with a sample folder, then the app
 * from its launcher intent. Run by name only: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTest {

  @Test
  public void start() throws Exception {
    System.out.println("Stand-in server " + server.url() + " serving " + samples);
    // Uses the package's launcher intent, so the splash is started as the launcher would start it.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    start(Zpu9SplashScreen.class, launcher);
    TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
    System.out.println("Start gate: " + message.getText());

    System.out.println("Behind the check: ping, storage permission, config, token ...");
    signIn();
    HaYMainPage main = start(HaYMainPage.class, new Intent(app, HaYMainPage.class));
    RecyclerView list = main.findViewById(R.id.recyclerView);
    waitFor(() -> list.getAdapter().getItemCount() > 0);
    RecyclerView.Adapter adapter = list.getAdapter();
    System.out.println("Main page lists " + adapter.getItemCount() + " rows:");
    for (int i = 0; i < adapter.getItemCount(); i++) {
      View row = row(list, i);
      TextView title = row.findViewById(R.id.title);
      TextView info = row.findViewById(R.id.info);
      // A row whose content view is hidden is printed as an ad slot. The info text's line breaks
      // are joined with commas.
      boolean ad = row.findViewById(R.id.content).getVisibility() != View.VISIBLE;
      System.out.println(ad ? "  [ad slot]" : "  " + title.getText() + " | " + info.getText().toString().replace("\n", ", "));
    }
  }
}
