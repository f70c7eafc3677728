package com.galtedor.sharedoffline.uutils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Files in a plain folder path or in a document tree URI.
 */
public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    public boolean writable(String folder) {
        File file = new File(folder);
        return file.isDirectory() && file.canWrite();
    }

    public File file(String folder, String fileName) {
        return new File(folder, fileName);
    }

    public boolean exists(File file) {
        return file.exists();
    }

    public DocumentFile getDocumentFile(String treeUri) {
        return DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
    }

    public boolean exists(DocumentFile folder, String fileName) {
        return folder != null && folder.findFile(fileName) != null;
    }

    public boolean delete(DocumentFile folder, String fileName) {
        DocumentFile file = folder.findFile(fileName);
        return file != null && file.delete();
    }

    public long size(DocumentFile folder, String fileName) {
        return folder.findFile(fileName).length();
    }

    public Uri getRealUri(DocumentFile folder, String fileName) {
        return folder.findFile(fileName).getUri();
    }

    /**
     * The file path behind a tree URI: "primary:Music" is the Music folder of the main external
     * storage, "ABCD-1234:Music" the one on the volume of that id.
     */
    public String getRealPath(String treeUri, String fileName) {
        String[] id = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)).split(":", 2);
        String root = "primary".equalsIgnoreCase(id[0])
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + id[0];
        String folder = id.length > 1 && !id[1].isEmpty() ? root + "/" + id[1] : root;
        return folder + "/" + fileName;
    }
}
