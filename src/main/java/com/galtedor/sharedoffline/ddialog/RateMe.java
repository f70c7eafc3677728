package com.galtedor.sharedoffline.ddialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.uutils.Preference;

/**
 * Asks for a rating once three days have passed since the rate time, while rate show is on.
 * Later starts the three days again; Rate now opens the store page and turns rate show off.
 */
public class RateMe {

  private static final long INTERVAL = 3L * 24 * 60 * 60 * 1000;

  public RateMe(final Context context) {
    final Preference preference = new Preference(context);
    if (!preference.getRateShow()
        || System.currentTimeMillis() - preference.getRateTime() < INTERVAL) {
      return;
    }
    new AlertDialog.Builder(context)
        .setTitle(R.string.rate_title)
        .setMessage(R.string.rate_message)
        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            preference.updateRateShow(false);
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
          }
        })
        .setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            preference.updateRateTime();
          }
        })
        .show();
  }
}
