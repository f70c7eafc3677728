/*
 * Backs a document tree with the files of the static folder root for tests that use document URIs.
 * query describes one document or lists the folder's children, call creates or deletes files, and
 * openFile opens them. Each of these methods maps a document id to a file through file(), so a
 * test must set root before the first request.
 */
package com.galtedor.sharedoffline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A document tree for the tests, answering the document URIs and calls a documents provider gets
 * (Robolectric can't query a DocumentsProvider): document "root" is a folder, "root/NAME" its files.
 */
public class TreeProvider extends ContentProvider {

  static File root;

  private static File file(String id) {
    // Strips the five-character prefix "root/", so id "root/a.mp3" maps to the file a.mp3 inside
    // root; every id other than "root" is taken to carry that prefix.
    return id.equals("root") ? root : new File(root, id.substring(5));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    String id = DocumentsContract.getDocumentId(uri);
    String[] ids = {id};
    // A children URI always lists the files of root, whatever parent id it names; any other URI
    // gives one row for its own document.
    if (uri.getPath().endsWith("/children")) {
      String[] names = root.list();
      ids = new String[names.length];
      for (int i = 0; i < names.length; i++) ids[i] = "root/" + names[i];
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    for (String child : ids) {
      File f = file(child);
      // Every entry that is not a folder is reported as audio/mpeg, and every row allows both
      // delete and write.
      cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, f.getName())
          .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg")
          .add(Document.COLUMN_SIZE, f.length())
          .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE);
    }
    return cursor;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable("uri");
    Bundle out = new Bundle();
    if (method.equals("android:createDocument")) {
      String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
      try {
        new File(root, name).createNewFile();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      // The file is always created directly in root, and its URI is built under the incoming tree;
      // if the file already exists, createNewFile just returns false and the same URI comes back.
      out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "root/" + name));
    } else if (method.equals("android:deleteDocument")) {
      file(DocumentsContract.getDocumentId(uri)).delete();
    }
    return out;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseMode turns a mode string such as "r" or "rw" into open flags; opening a missing file
    // for reading throws FileNotFoundException.
    return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
