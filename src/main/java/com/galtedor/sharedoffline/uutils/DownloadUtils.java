/*
 * Manages download rows in DownloadDB, each keyed by a file id. exists decides whether a row
 * blocks a new download, and removes rows that ended failed or stopped. validator prepares the
 * row's recorded save folder, which the row's isUri flag marks as a plain path or a document tree
 * URI, and removes any earlier file of the same name. path turns a finished row into a URI string.
 * Problems are shown as long toasts, and a lost folder also drops the row and resets the
 * preference save path.
 */
package com.galtedor.sharedoffline.uutils;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadUtils {
    private final Context context;
    private final DownloadDB downloadDB;
    private final Preference preference;
    private final FileUtils fileUtils;

    public DownloadUtils(Context c) {
        context = c;
        downloadDB = new DownloadDB(context);
        preference = new Preference(context);
        fileUtils = new FileUtils(context);
    }

    /**
     * Returns true for a finished row and for any other non-empty state except failed or stop, so
     * a row still in progress also counts. Failed, stopped or stateless rows are deleted and
     * return false, which frees the id for a new download.
     */
    public boolean exists(String fileid) {
        boolean isExists = false;

        if (downloadDB.exists(fileid)) {

            String state = downloadDB.state(fileid);

            if (state != null && !state.isEmpty()) {

                if (StringUtils.equals(state, Q8wsDownloadServices.DOWNLOAD_FAILED) || StringUtils.equals(state, Q8wsDownloadServices.DOWNLOAD_STOP)) {
                    downloadDB.delete(fileid);
                } else if (StringUtils.equals(state, Q8wsDownloadServices.DOWNLOAD_FINISH)) {
                    isExists = true;
                } else {
                    isExists = true;
                }
            } else {
                downloadDB.delete(fileid);
            }
        }

        return isExists;
    }

    /**
     * Returns false after a toast when the row is missing, the folder is gone or the old file
     * cannot be deleted. True means the folder exists and now holds no file of that name.
     */
    public boolean validator(String fileid) {

        if (!downloadDB.exists(fileid)) {
            showInfo(context.getResources().getString(R.string.dl_dl_dlid_not_found, fileid));
            return false;
        }

        HashMap<String, String> dlData = downloadDB.data(fileid);
        String fileName = dlData.get("fileName");
        String savePath = dlData.get("savePath");
        // The row stores isUri as the string "1" for a tree URI; any other value means a plain
        // folder path.
        boolean isUri = dlData.get("isUri").equals("1");

        if (isUri) {
            DocumentFile df = fileUtils.getDocumentFile(savePath);
            if (df != null && df.isDirectory()) {
                if (fileUtils.exists(df, fileName)) {
                    if (!fileUtils.delete(df, fileName)) {
                        showInfo(context.getResources().getString(R.string.dldl_file_exists_del_failed, fileName, savePath));
                        return false;
                    }
                }
            } else {
                // A missing folder also drops the row and resets the preference to the Downloads
                // default, so the next attempt goes to a plain folder.
                downloadDB.delete(fileid);
                preference.resetSavePath();

                showInfo(context.getResources().getString(R.string.dldl_folder_not_found, savePath));
                return false;
            }
        } else {
            File SaveFolder = new File(savePath);
            if (SaveFolder.exists() && SaveFolder.isDirectory()) {
                File targetFile = fileUtils.file(savePath, fileName);
                if (targetFile.exists()) {
                    if (!targetFile.delete()) {
                        showInfo(context.getResources().getString(R.string.dldl_file_exists_del_failed, fileName, savePath));
                        return false;
                    }
                }
            } else {
                downloadDB.delete(fileid);
                preference.resetSavePath();

                showInfo(context.getResources().getString(R.string.dldl_folder_not_found, savePath));
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null unless the row exists and its state is finished.
     */
    public String path(String fileid) {
        String uri = null;
        if (downloadDB.exists(fileid)) {
            HashMap<String, String> dlData = downloadDB.data(fileid);
            String fileName = dlData.get("fileName");
            long size = Long.parseLong(dlData.get("size"));
            String state = dlData.get("state");
            String savePath = dlData.get("savePath");
            boolean isUri = dlData.get("isUri").equals("1");

            if (StringUtils.equals(state, Q8wsDownloadServices.DOWNLOAD_FINISH)) {
                if (!isUri) {
                    // A plain folder gives a file URI built from the path, without checking that
                    // the file is still there.
                    uri = "file://" + savePath + "/" + fileName;
                } else {
                    DocumentFile df = fileUtils.getDocumentFile(savePath);
                    if (fileUtils.exists(df, fileName)) {

                        long docsize = fileUtils.size(df, fileName);
                        // A tree document is returned only when its length equals the recorded
                        // size: a size of 2000 and a 1500-byte document give null.
                        if (docsize == size) {
                            uri = fileUtils.getRealUri(df, fileName).toString();
                        }
                    }
                }
            }
        }
        return uri;
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

}
