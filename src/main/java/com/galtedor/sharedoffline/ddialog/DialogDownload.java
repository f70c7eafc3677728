/*
 * Shows a title-less dialog of actions for one entry of the download list, built from a map with
 * the keys produced by DownloadDB.downloadList. A finished download offers play and delete; any
 * other state offers only cancel, and the info row is always active. Play and info first offer an
 * interstitial through AdSakti and open their screen only when none was shown. Delete and cancel
 * report back through the DeleteListener set with onDelete.
 */
package com.galtedor.sharedoffline.ddialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.galtedor.sharedoffline.uutils.FileUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_FINISH;
import static com.galtedor.sharedoffline.sservices.Q8wsDownloadServices.DOWNLOAD_STOP;

public class DialogDownload extends Dialog {

    private final Context context;
    /**
     * Null when the dialog is built from a non-Activity context; screen transitions are then
     * skipped.
     */
    private Activity activity;
    private final HashMap<String, String> dlMap;
    private final AdSakti adSakti;
    private final FileUtils fileUtils;
    private final DownloadDB downloadDB;
    private DeleteListener deleteListener;

    public DialogDownload(@NonNull Context context, HashMap<String, String> dlMap, DownloadDB downloadDB, AdSakti adSakti, FileUtils fileUtils) {
        super(context);
        this.context = context;
        this.dlMap = dlMap;
        this.adSakti = adSakti;
        this.fileUtils = fileUtils;
        this.downloadDB = downloadDB;

        // A failed cast is only logged, leaving activity null.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the callback run after delete or cancel; it must be set before either is tapped,
     * or the tap throws a NullPointerException.
     */
    public void onDelete(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);

        TextView title = findViewById(R.id.title);
        LinearLayout info = findViewById(R.id.info);
        LinearLayout play = findViewById(R.id.play);
        LinearLayout deleteLayout = findViewById(R.id.delete);
        LinearLayout cancelLayout = findViewById(R.id.cancel);
        View linePlay = findViewById(R.id.linePlay);
        View lineDelete = findViewById(R.id.lineDelete);
        View lineCancel = findViewById(R.id.lineCancel);

        final String fileId = dlMap.get("fileId");
        final String fileName = dlMap.get("fileName");
        final String savePath = dlMap.get("savePath");
        // isUri arrives as "1" or "0" from DownloadDB; "1" routes file access through DocumentFile
        // instead of java.io.File. The map must contain isUri, or equals is called on null.
        final boolean isUri = dlMap.get("isUri").equals("1");
        final String thumb = dlMap.get("thumb");
        String state = dlMap.get("state");

        title.setText(fileName);

        // StringUtils.equals accepts null, so a row whose state was never set falls into the
        // cancel branch.
        if (StringUtils.equals(state, DOWNLOAD_FINISH)) {
            play.setVisibility(View.VISIBLE);
            linePlay.setVisibility(View.VISIBLE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When an ad appears the player is not opened and the dialog stays up, so the
                    // user has to tap again.
                    if (!adSakti.showInterstitial()) {
                        Intent intent = new Intent(context, GZO6ai1b4MusicPlayer.class);
                        intent.putExtra("fileId", fileId);
                        intent.putExtra("thumbnailUrl", thumb);
                        intent.putExtra("title", fileName);
                        context.startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                        dismiss();
                    }
                }
            });

            deleteLayout.setVisibility(View.VISIBLE);
            lineDelete.setVisibility(View.VISIBLE);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the stored file is removed here; the database row is not touched.
                    if (isUri) {
                        DocumentFile documentFile = fileUtils.getDocumentFile(savePath);
                        if (documentFile != null && fileUtils.exists(documentFile, fileName)) {
                            fileUtils.delete(documentFile, fileName);
                        }
                    } else {
                        File file = fileUtils.file(savePath, fileName);
                        if (file != null && fileUtils.exists(file)) {
                            file.delete();
                        }
                    }

                    // Runs even when the file was already gone, so the host is told either way.
                    deleteListener.onDelete();
                    dismiss();
                }
            });

        } else {
            cancelLayout.setVisibility(View.VISIBLE);
            lineCancel.setVisibility(View.VISIBLE);

            cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state is re-read from the database because the download may have
                    // finished after the dialog opened. A finished download is not stopped, and
                    // the listener is not called.
                    if (!StringUtils.equals(downloadDB.state(fileId), DOWNLOAD_FINISH)) {
                        Intent intent = new Intent(context, Q8wsDownloadServices.class);
                        intent.setAction(DOWNLOAD_STOP);
                        // Sent under the key "fileID", unlike the "fileId" key given to the
                        // player.
                        intent.putExtra("fileID", fileId);
                        context.startService(intent);

                        deleteListener.onDelete();
                    }

                    dismiss();
                }
            });
        }

        // Opens OymNMusicView behind the same interstitial gate as play, and is shown for every
        // state.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, OymNMusicView.class);
                    intent.putExtra("fileID", fileId);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                    dismiss();
                }
            }
        });
    }

    /**
     * Implemented by the host to react after a delete or a cancel that sent the stop request.
     */
    public interface DeleteListener {
        void onDelete();
    }
}
