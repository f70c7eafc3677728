/*
 * Shows live progress for one download, identified by fileID, and lets the user hide the dialog,
 * stop the download, or open a finished file in the player. onCreate fills the views from the
 * DownloadDB row and registers a receiver for the download broadcasts. The receiver keeps only
 * intents whose fileID extra matches, copies their state, sizes and percent into the views, and
 * relabels the cancel button once the state is DOWNLOAD_FINISH. The shared state field decides
 * what that button does. Any dismissal unregisters the receiver through the listener set in the
 * constructor.
 */
package com.galtedor.sharedoffline.ddialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.galtedor.sharedoffline.uutils.SmartUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_FINISH;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_INITIALING;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_START;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_STOP;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_UPDATE;

public class DownloadProgress extends Dialog implements DialogInterface.OnDismissListener {

    private final Context context;
    private final String fileID;

    private final DownloadDB downloadDB;
    private final SmartUtils smartUtils;

    private Resources resources;
    private Button cancel;
    /**
     * Overwritten from the DB row in onCreate and by each matching broadcast; openCancel reads it
     * to choose between opening the file and stopping the download.
     */
    private String state = DOWNLOAD_INITIALING;

    private ProgressBar progress;
    private TextView textPercent, textSize, textFinished, textProgress;

    /**
     * The displayed state comes from the "state" extra, not from the intent action.
     * DownloadManager sends every state under DOWNLOAD_UPDATE.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // The comparison is null-safe; broadcasts for other downloads are ignored, so
                // several dialogs and downloads can run side by side.
                if (StringUtils.equals(intent.getStringExtra("fileID"), fileID)) {
                    state = intent.getStringExtra("state");
                    String msg = intent.getStringExtra("msg");

                    // Missing extras default to 0, so a broadcast without sizes shows the
                    // formatted value of zero bytes.
                    Long size = intent.getLongExtra("size", 0);
                    Long downloaded = intent.getLongExtra("downloaded", 0);

                    int percent = intent.getIntExtra("percent", 0);

                    progress.setProgress(percent);

                    textSize.setText(smartUtils.fileSize(size));
                    textFinished.setText(smartUtils.fileSize(downloaded));
                    textProgress.setText(state);
                    // For example, a percent extra of 42 shows as "42%".
                    textPercent.setText(percent+"%");

                    if(msg!=null && !msg.isEmpty()){
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                    // The label only ever changes to Open here; no branch switches it back.
                    if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
                        cancel.setText(resources.getString(R.string.pywy_open));
                    }
                }
            }
        }
    };

    /**
     * Setting the dismiss listener here pairs every dismissal with the unregister in onDismiss.
     */
    public DownloadProgress(@NonNull Context context, String fileID) {
        super(context);
        this.context = context;
        this.fileID = fileID;

        downloadDB = new DownloadDB(context);
        smartUtils = new SmartUtils(context);

        setOnDismissListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);

        // Registered before the views are looked up. onReceive runs on the main thread, so it
        // cannot run until onCreate has returned and the fields are set.
        initBroadcastReceiver();

        resources = context.getResources();

        progress = findViewById(R.id.progress);

        textFinished = findViewById(R.id.textFinished);
        textPercent = findViewById(R.id.textPercent);
        textSize = findViewById(R.id.textSize);
        textProgress = findViewById(R.id.textProgress);

        Button hide = findViewById(R.id.hide);
        cancel = findViewById(R.id.cancel);
        TextView title = findViewById(R.id.title);

        // The row must hold "fileName", "size" and "state"; Long.parseLong throws
        // NumberFormatException if "size" is missing or not numeric.
        HashMap<String, String> dlMap = downloadDB.data(fileID);

        String songTitle = dlMap.get("fileName");
        long size = Long.parseLong(dlMap.get("size"));

        state = dlMap.get("state");

        title.setText(songTitle);

        // An already finished download is shown complete at once, and the button reads Open
        // without waiting for a broadcast.
        if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
            String mSize = smartUtils.fileSize(size);
            progress.setProgress(100);
            textSize.setText(mSize);
            textFinished.setText(mSize);
            cancel.setText(resources.getString(R.string.pywy_open));
            textProgress.setText(DOWNLOAD_FINISH);

        } else {
            // Any unfinished stored state is shown as INITIALING with zero progress until the
            // first matching broadcast arrives.
            textSize.setText(smartUtils.fileSize(size));
            textPercent.setText("0%");
            textFinished.setText(smartUtils.fileSize(0));
            progress.setProgress(0);
            textProgress.setText(DOWNLOAD_INITIALING);
        }

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first unregisters the receiver, so openCancel acts on the state as it
                // was at the tap.
                dismiss();
                openCancel();
            }
        });
    }

    /**
     * Finished downloads open in the player; any other state asks the download service to stop
     * this fileID.
     */
    private void openCancel(){
        if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
            HashMap<String, String> dlMap = downloadDB.data(fileID);
            String songTitle = dlMap.get("fileName");
            String thumb = dlMap.get("thumb");

            Intent intent = new Intent(context, GZO6ai1b4MusicPlayer.class);
            // The player receives the id under "fileId", while the service intent below uses
            // "fileID".
            intent.putExtra("fileId", fileID);
            intent.putExtra("title", songTitle);
            intent.putExtra("thumbnailUrl", thumb);
            context.startActivity(intent);

        } else {
            Intent intent = new Intent(context, Q8wsDownloadServices.class);
            intent.setAction(DOWNLOAD_STOP);
            intent.putExtra("fileID", fileID);
            // The service handles the DOWNLOAD_STOP action for this fileID; the dialog is already
            // dismissed, so it shows no stop result.
            context.startService(intent);
        }
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DOWNLOAD_UPDATE);
        intentFilter.addAction(DOWNLOAD_STOP);
        intentFilter.addAction(DOWNLOAD_START);
        intentFilter.addAction(DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The receiver is registered in every onCreate, and this runs on every dismissal.
        context.unregisterReceiver(broadcastReceiver);
    }
}
