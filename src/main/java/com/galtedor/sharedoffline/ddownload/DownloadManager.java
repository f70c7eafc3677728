/*
 * Downloads one file over HTTP GET, either into a plain directory path or into a document created
 * in a Storage Access Framework tree, depending on the isUri flag in its DownloadDB row. The
 * constructor loads the row and reports INITIALING. start() then runs run() on the worker thread:
 * it connects, checks the response, writes the body in 8 KB chunks and broadcasts each time the
 * rounded percentage changes. The finally block decides the outcome. A stop reports STOP and
 * deletes the row; a complete transfer reports FINISH, starts a media scan and posts a
 * notification. Failures are reported where they occur. update() copies the size, downloaded, msg
 * and percent fields into every broadcast.
 */
package com.galtedor.sharedoffline.ddownload;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.Zpu9SplashScreen;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.uutils.SmartUtils;
import com.galtedor.sharedoffline.uutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_FAILED;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_FINISH;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_INITIALING;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_RUNNING;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_STOP;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_UPDATE;

/**
 * Runs one download on its own thread, named after fileID, and reports each state both as a
 * DOWNLOAD_UPDATE broadcast and in DownloadDB.
 */
public class DownloadManager implements Runnable {
    private final Context context;
    private final String fileID;
    private final String fileName;
    private final String savePath;
    private final boolean isUri;
    private final String mimeType;
    private final Thread thread;
    private final Bitmap logoBitmap;
    private final DownloadDB db;
    private final String downloadUrl;
    private final FileUtils fileUtils;
    private final SmartUtils smartUtils;

    /**
     * Kept as a field so the finally block can disconnect whatever connection was opened.
     */
    private HttpURLConnection conn;
    private long size = 0;
    /**
     * Updated only on the worker thread and sent with every broadcast.
     */
    private Long downloaded = 0L;
    private String msg = "";
    private int percent = 0;
    /**
     * Volatile because stop() writes it from the caller's thread while the transfer loop reads it
     * on the worker thread.
     */
    private volatile boolean interrupted = false;


    public DownloadManager(Context context, String fileID) {
        this.context = context;
        this.fileID = fileID;
        this.db = new DownloadDB(context);
        this.fileUtils = new FileUtils(context);
        this.smartUtils = new SmartUtils(context);

        HashMap<String, String> data = db.data(fileID);
        this.fileName = data.get("fileName");
        this.savePath = data.get("savePath");
        // Only the exact string "1" selects the document-tree branch; anything else is treated as
        // a directory path.
        this.isUri = data.get("isUri").equals("1");
        this.mimeType = data.get("mimeType");
        this.downloadUrl = data.get("downloadUrl");
        this.size = Long.parseLong(data.get("size"));

        // This first broadcast is sent on the constructing thread, before start() is called.
        update(DOWNLOAD_INITIALING);
        db.updateState(fileID, DOWNLOAD_INITIALING, msg);

        this.thread = new Thread(this, fileID);
        // Decoded once here and used as the large icon of the finish notification.
        this.logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        InputStream input = null;
        RandomAccessFile raf = null;
        OutputStream outputStream = null;
        boolean error = false;
        // Set once the connection is established and the transfer is about to begin
        boolean started = false;

        try {
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            // 50000 ms, so a connect attempt gives up after 50 seconds; this does not limit reads.
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            int response = conn.getResponseCode();
            String contentType = conn.getContentType();

            // Checks the decimal text of the code, so only 200 through 209 pass. For example, 206
            // continues, while 302 or 404 fail with the code and content type in msg.
            if (!StringUtils.startsWith(String.valueOf(response), "20")) {
                msg = "HTTP CODE : " + response + " Content Type : " + contentType;
                error = true;
                // Early returns still run the finally block; error is set, so FINISH is not
                // reported.
                update(DOWNLOAD_FAILED);
                db.updateState(fileID, DOWNLOAD_FAILED, msg);
                return;
            }

            input = conn.getInputStream();
            if (input == null) {
                msg = "inputStream null";
                error = true;
                update(DOWNLOAD_FAILED);
                db.updateState(fileID, DOWNLOAD_FAILED, msg);
                return;
            }

            // The server's length replaces the size read from the DB. getContentLength returns -1
            // when the server sends no length and is limited to int range, so files over about
            // 2 GB also report -1; the DB size is kept then.
            int contentLength = conn.getContentLength();
            if (contentLength >= 0) size = contentLength;

            // Saved before the RUNNING report so the DB row and the broadcasts show the same size.
            db.updateSize(fileID, size);

            update(DOWNLOAD_RUNNING);
            db.updateState(fileID, DOWNLOAD_RUNNING);

            byte[] buffer = new byte[8192];
            int byteCount;
            started = true;

            if (isUri) {
                Uri uri = Uri.parse(savePath);
                // Builds the children URI of the tree's root, and createDocument makes a new file
                // named fileName in it, typed application/octet-stream.
                Uri docUir = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                ContentResolver cr = context.getContentResolver();
                Uri newFile = DocumentsContract.createDocument(cr, docUir, "application/octet-stream", fileName);
                outputStream = cr.openOutputStream(newFile);

                // read returns -1 at end of stream. A stop ends the loop before the next read.
                while (!interrupted && (byteCount = input.read(buffer)) > 0) {
                    downloaded += byteCount;
                    outputStream.write(buffer, 0, byteCount);

                    // Rounds to the nearest percent. For example, 1,020,000 of 4,000,000 bytes
                    // gives 25.5 + 0.5 = 26.0, so 26. With a size of 0 the quotient is infinite,
                    // and the cast gives Integer.MAX_VALUE.
                    int percentCalc = (int) (downloaded * 100.0 / size + 0.5);

                    // Broadcasting only on a change limits RUNNING updates to one per percentage
                    // point instead of one per 8 KB chunk.
                    if (percent != percentCalc) {
                        percent = percentCalc;
                        update(DOWNLOAD_RUNNING);
                    }
                }
            } else {
                // The directory path and the name are joined with "/", so savePath is expected
                // without a trailing slash.
                File file = new File(savePath + "/" + fileName);
                // In "rwd" mode every write of file content goes to storage synchronously before
                // write returns.
                raf = new RandomAccessFile(file, "rwd");
                // An older, longer file of the same name would otherwise keep its trailing bytes.
                raf.setLength(0);
                while (!interrupted && (byteCount = input.read(buffer)) > 0) {
                    downloaded += byteCount;
                    raf.write(buffer, 0, byteCount);

                    int percentCalc = (int) (downloaded * 100.0 / size + 0.5);

                    if (percent != percentCalc) {
                        percent = percentCalc;
                        update(DOWNLOAD_RUNNING);
                    }
                }
            }

        } catch (IOException e) {
            error = true;
            msg = e.getMessage();
            update(DOWNLOAD_FAILED);
            db.updateState(fileID, DOWNLOAD_FAILED, e.getMessage());
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (raf != null)
                    raf.close();
                if (conn != null)
                    conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A stop is checked first, so it wins even if the transfer also threw. Its STOP state
            // is stored and broadcast just before the row is deleted.
            if (interrupted) {
                db.updateState(fileID, DOWNLOAD_STOP);
                update(DOWNLOAD_STOP);
                if (db.exists(fileID)) {
                    db.delete(fileID);
                }
            } else if (started && !error) {
                update(DOWNLOAD_FINISH);
                db.updateState(fileID, DOWNLOAD_FINISH);
                refreshMedia();
                setNotification();
            }
        }
    }

    /**
     * Call this once: Thread.start throws IllegalThreadStateException on a second call.
     */
    public void start() {
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * The transfer loop ends before its next read, and the finally block then reports STOP and
     * deletes the row.
     */
    public void stop() {
        thread.interrupt();
        // The loop tests this flag, not the thread's interrupt status, so this assignment is what
        // ends the transfer.
        interrupted = true;
    }

    private void update(String state) {
        // Each state goes out under the DOWNLOAD_UPDATE action; receivers match the download by
        // the fileID extra.
        Intent intent = new Intent(DOWNLOAD_UPDATE);
        intent.putExtra("fileID", fileID);
        intent.putExtra("state", state);
        intent.putExtra("msg", msg);
        intent.putExtra("size", size);
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("percent", percent);
        context.sendBroadcast(intent);
    }

    /**
     * Asks the media scanner to index the finished file so it appears in media apps.
     */
    private void refreshMedia() {
        if (isUri) {
            // FileUtils turns the tree location and the name into a path the scanner can use.
            Uri myUri = Uri.parse(fileUtils.getRealPath(savePath, fileName));
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(myUri);
            context.sendBroadcast(mediaScanIntent);
            MediaScannerConnection.scanFile(context, new String[]{myUri.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } else {
            Uri uri = Uri.parse("file://" + savePath + "/" + fileName);
            // KitKat and later get a scan-file broadcast plus a direct scanFile call; older
            // versions get ACTION_MEDIA_MOUNTED for the file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                context.sendBroadcast(mediaScanIntent);
                MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
                context.sendBroadcast(intent);
            }
        }
    }

    private void setNotification() {
        // The truncated timestamp serves as notification id, PendingIntent request code and
        // channel id, so each finished download gets its own channel and notification instead of
        // replacing an earlier one.
        int notifyId = (int) System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, Zpu9SplashScreen.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a channel with the same id must exist before notify, so it is created
        // here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(notifyId), "DOWNLOAD", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Built with the same channel id string, and posted only after the channel exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.valueOf(notifyId))
                .setShowWhen(false)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(logoBitmap)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(fileName)
                .setContentText(mimeType)
                .setContentInfo(smartUtils.fileSize(size) + " Finish")
                .setContentIntent(pendingIntent);
        if (notificationManager != null) {
            notificationManager.notify(notifyId, builder.build());
        }
    }
}
