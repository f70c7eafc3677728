/*
 * Stores one row per download in a SQLite table named download. Rows are looked up by fileId, the
 * string the rest of the app passes around; the integer id only orders the list. A row is created
 * by add with no state. Callers then set its state, message and size with updateState and
 * updateSize. It is read back with data, state or downloadList and removed with delete. stopList
 * returns the IDs of rows whose state is set to something other than finished.
 */
package com.galtedor.sharedoffline.ddatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadDB extends SQLiteOpenHelper {
    
    /**
     * Schema version given to SQLiteOpenHelper; raising it makes onUpgrade run on existing
     * databases.
     */
    private static final int VERSION = 1;
    
    public DownloadDB(Context ctx) {
        // The database is opened lazily: the file is created, and onCreate runs, on the first
        // getReadableDatabase or getWritableDatabase call.
        super(ctx, ctx.getApplicationContext().getPackageName() + "_downloadDB.db", null, VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        
        // fileId has no UNIQUE constraint, so exists is the way to check before add. isUri holds 0
        // or 1, and state and msg start as NULL.
        sqLiteDatabase.execSQL("CREATE TABLE " +
                "download(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fileId TEXT," +
                "fileName TEXT," +
                "downloadUrl TEXT," +
                "savePath TEXT," +
                "isUri INTEGER DEFAULT 0," +
                "size INTEGER," +
                "thumb TEXT," +
                "mimeType TEXT," +
                "state TEXT," +
                "msg TEXT" +
                ")");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS download");
    }
    
    /**
     * Inserts a new row whose state and msg stay NULL until updateState is called; a null size is
     * stored as NULL. Returns false only when an SQLException reaches this method.
     */
    public boolean add(String fileId, String fileName, String url, String path, boolean isUri, Long size, String thumb, String mimeType) {
        
        try {
            SQLiteDatabase sql = this.getReadableDatabase();
            
            ContentValues values = new ContentValues();
            values.put("fileId", fileId);
            values.put("fileName", fileName);
            values.put("downloadUrl", url);
            values.put("savePath", path);
            // Booleans are stored as 1 or 0, so readers get the string "1" or "0" back.
            values.put("isUri", isUri ? 1 : 0);
            values.put("size", size);
            values.put("thumb", thumb);
            values.put("mimeType", mimeType);

            sql.insert("download", null, values);

            return true;
            
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * True when at least one row has this fileId; the finally block closes the cursor even on the
     * early return.
     */
    public boolean exists(String fileId) {

        String query = "SELECT id FROM download WHERE fileId = ? LIMIT 1";
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(fileId)});
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return false;
    }
    
    /**
     * Returns the columns of the first row matching fileId as strings, or an empty map when none
     * matches, so callers must test for missing keys. fileId and msg are not copied into the map.
     */
    public HashMap<String, String> data(String fileId) {
        
        HashMap<String, String> hashMap = new HashMap<>();
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery("SELECT * FROM download WHERE fileId= ?", new String[]{String.valueOf(fileId)});
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    
                    hashMap.put("downloadUrl", cursor.getString(cursor.getColumnIndex("downloadUrl")));
                    hashMap.put("fileName", cursor.getString(cursor.getColumnIndex("fileName")));
                    hashMap.put("savePath", cursor.getString(cursor.getColumnIndex("savePath")));
                    hashMap.put("isUri", cursor.getString(cursor.getColumnIndex("isUri")));
                    hashMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                    hashMap.put("mimeType", cursor.getString(cursor.getColumnIndex("mimeType")));
                    hashMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                    hashMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));

                }
            }
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return hashMap;
    }

    /**
     * size is a long, so joining it into the SQL text always yields a numeric literal; fileId is
     * still bound as a parameter.
     */
    public void updateSize(String fileId, long size) {

        String query = "UPDATE download SET size = '" + size + "' WHERE fileId = ?";
        this.getWritableDatabase().execSQL(query, new Object[]{String.valueOf(fileId)});
    }

    public void updateState(String fileId, String state) {
        
        String query = "UPDATE download SET state = ? WHERE fileId = ?";
        this.getWritableDatabase().execSQL(query, new Object[]{String.valueOf(state), String.valueOf(fileId)});
    }
    
    /**
     * Sets state and msg together; String.valueOf turns a null argument into the text "null".
     */
    public void updateState(String fileId, String state, String msg) {
        
        String query = "UPDATE download SET state = ?, msg = ? WHERE fileId = ?";
        this.getWritableDatabase().execSQL(query, new Object[]{String.valueOf(state), String.valueOf(msg), String.valueOf(fileId)});
    }
    
    /**
     * The exists check means no write happens for an unknown fileId; for a known one, every row
     * with that fileId is removed.
     */
    public void delete(String fileId) {
        
        if (exists(fileId)) {
            this.getWritableDatabase().execSQL("DELETE FROM download WHERE fileId = ?", new Object[]{String.valueOf(fileId)});
        }
    }
    
    /**
     * Returns null both when no row matches and when the row's state was never set.
     */
    public String state(String fileId) {
        
        Cursor cursor = null;
        String query = "SELECT state FROM download WHERE fileId = ? LIMIT 1";
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(fileId)});
            
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("state"));
            } else
                return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All rows, newest first by id, each as a string map that also carries fileId and msg.
     * DialogDownload reads fileId, fileName, savePath, isUri, thumb and state from these maps.
     */
    public ArrayList<HashMap<String, String>> downloadList() {
        
        String query = "SELECT * FROM download ORDER BY id DESC";
        
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
                        hashMap.put("fileName", cursor.getString(cursor.getColumnIndex("fileName")));
                        hashMap.put("savePath", cursor.getString(cursor.getColumnIndex("savePath")));
                        hashMap.put("isUri", cursor.getString(cursor.getColumnIndex("isUri")));
                        hashMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                        hashMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                        hashMap.put("mimeType", cursor.getString(cursor.getColumnIndex("mimeType")));
                        hashMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                        hashMap.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
                        arrayList.add(hashMap);

                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return arrayList;
    }
    
    public ArrayList<String> stopList() {
        
        // SQL != is never true against NULL, so rows whose state was never set are left out; only
        // rows holding a state other than DOWNLOAD_FINISH are returned.
        String query = "SELECT fileId FROM download WHERE state != '" + Q8wsDownloadServices.DOWNLOAD_FINISH + "'";
        
        ArrayList<String> arrayList = new ArrayList<>();
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        arrayList.add(cursor.getString(cursor.getColumnIndex("fileId")));
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Returns 0 when the count query throws; the long from queryNumEntries is narrowed to int.
     */
    public int count() {

        SQLiteDatabase db = this.getReadableDatabase();
        long count = 0;

        try {
            count = DatabaseUtils.queryNumEntries(db, "download");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }
}
