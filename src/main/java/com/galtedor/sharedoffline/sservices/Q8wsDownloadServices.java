/*
 * Keeps one DownloadManager per file ID, driven by start intents whose action is DOWNLOAD_START or
 * DOWNLOAD_STOP and whose "fileID" extra names the download. Starting an ID that already has a
 * manager stops and replaces that manager. Stopping an ID with no live manager instead deletes its
 * DownloadDB record, if one exists. The map and the database helper are created in onCreate, which
 * runs before any onStartCommand.
 */
package com.galtedor.sharedoffline.sservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.ddownload.DownloadManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class Q8wsDownloadServices extends Service {
    private Q8wsDownloadServices context;
    /**
     * Live managers keyed by file ID. This class removes an entry only in start and stop, not when
     * a download ends by itself.
     */
    private HashMap<String, DownloadManager> listDownload;

    private DownloadDB downloadDB;

    public static String DOWNLOAD_START="DOWNLOAD_START";
    public static String DOWNLOAD_STOP ="DOWNLOAD_STOP";

    public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";

    public static String DOWNLOAD_INITIALING= "DOWNLOAD_INITIALING";
    public static String DOWNLOAD_RUNNING = "DOWNLOAD_RUNNING";
    public static String DOWNLOAD_FAILED ="DOWNLOAD_FAILED";
    public static String DOWNLOAD_FINISH ="DOWNLOAD_FINISH";

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadDB = new DownloadDB(context);
        listDownload = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            String fileID = intent.getStringExtra("fileID");
            // Intents without a non-empty fileID are ignored entirely.
            if (fileID != null && !fileID.isEmpty()) {
                if (StringUtils.equals(action,DOWNLOAD_START)) {
                    start(fileID);
                }

                if (StringUtils.equals(action, DOWNLOAD_STOP)) {
                    stop(fileID);
                }
            }
        }

        return START_NOT_STICKY;
    }

    private void start(String fileID) {

        // Restarting an ID stops the old manager first, so the map never holds two managers for
        // one file.
        if (listDownload.get(fileID) != null) {
            DownloadManager dlm = listDownload.get(fileID);
            if (dlm != null) {
                dlm.stop();
            }
            listDownload.remove(fileID);
        }

        DownloadManager downloadManager = new DownloadManager(context, fileID);
        downloadManager.start();
        listDownload.put(fileID, downloadManager);
    }

    private void stop(String fileID) {

        DownloadManager dlManager = listDownload.get(fileID);

        if (dlManager != null) {
            dlManager.stop();
            listDownload.remove(fileID);
        } else {
            // With no live manager, for example after the service was recreated and the map
            // emptied, stop clears the stored record instead.
            if (downloadDB.exists(fileID)) {
                downloadDB.delete(fileID);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
