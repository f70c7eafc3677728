/*
 * Small helpers bound to a context: a Joda zone for the device's default time zone and a formatter
 * bound to it, a byte count rendered with binary units, and hiding the soft keyboard from a view's
 * window.
 */
package com.galtedor.sharedoffline.uutils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SmartUtils {

    private final Context context;

    public SmartUtils(Context c) {
        context = c;
    }

    public DateTimeZone timeZone() {
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    public DateTimeFormatter formatter(DateTimeZone zone) {
        return DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(zone);
    }

    /**
     * Convert ukuran number ke B/KB/MB and Ect
     *
     * @param size Long
     * @return String
     */
    public String fileSize(long size) {
        // Zero and negative sizes return early, which also keeps log10 away from 0.
        if (size <= 0) return "0 B";
        final String[] units = new String[]{
                "B",
                "KB",
                "MB",
                "GB",
                "TB"
        };
        // The floor of log base 1024 picks the unit. 1536 gives 1.06, so index 1 and 1536/1024
        // formats as "1.5 KB"; 1023 gives index 0 and "1,023 B". The pattern keeps at most one
        // decimal.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#")
                .format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public void hideKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
