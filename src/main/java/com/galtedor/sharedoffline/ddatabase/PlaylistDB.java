/*
 * Keeps playlist membership in a SQLite table where each row links an integer playlistId to one
 * file's fileID, title and thumbnail. Rows are added one at a time with add, checked with exists
 * and counted with count. They are read back either in plain order (list) or sorted or shuffled
 * (playlist). delete takes a fileID out of every playlist at once, while deletePlaylist clears one
 * playlist.
 */
package com.galtedor.sharedoffline.ddatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistDB extends SQLiteOpenHelper {
    
    private static final int VERSION = 1;
    
    public PlaylistDB(Context ctx) {
        super(ctx, ctx.getApplicationContext().getPackageName() + "_playlistDB.db", null, VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        
        // The column is spelled fileID, with a capital ID, and every query and map key in this
        // class uses that spelling.
        sqLiteDatabase.execSQL("CREATE TABLE " +
                "playlist(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlistId INTEGER," +
                "fileID TEXT," +
                "title TEXT," +
                "thumb TEXT" +
                ")");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS playlist");
    }
    
    /**
     * No duplicate check is made, so exists must be called first if a file should appear only once
     * in a playlist.
     */
    public boolean add(int playlistId, String fileID, String title, String thumb) {
        
        try {
            SQLiteDatabase sql = this.getReadableDatabase();
            
            ContentValues values = new ContentValues();
            values.put("playlistId", playlistId);
            values.put("fileID", fileID);
            values.put("title", title);
            values.put("thumb", thumb);
            
            sql.insert("playlist", null, values);
            return true;
            
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean exists(String fileId, int playlist_id) {
        
        // The playlist number is written into the SQL as a quoted literal. The column's INTEGER
        // affinity converts '3' to 3 so it matches. Only the file ID is bound as a parameter.
        String query = "SELECT id FROM playlist WHERE playlistId = '" + playlist_id + "' AND fileID = ? " + "LIMIT 1";
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(fileId)});
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
            
        } finally {
            if (cursor != null) cursor.close();
        }
        
        return false;
    }
    
    /**
     * Counts members by selecting their ids and reading the cursor's row count; an unknown
     * playlist gives 0.
     */
    public int count(int playlist_id) {
        
        String query = "SELECT id FROM playlist WHERE playlistId = '" + playlist_id + "'";
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            if (cursor == null)
                return 0;
            else
                return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Removes the file from all playlists, not just one.
     */
    public void delete(String fileId) {
        this.getWritableDatabase().execSQL("DELETE FROM playlist WHERE fileID = ?", new Object[]{String.valueOf(fileId)});
    }

    /**
     * The ID arrives as a string and is bound as text; INTEGER affinity on playlistId still lets
     * "3" match 3.
     */
    public void deletePlaylist(String playlist) {
        this.getWritableDatabase().execSQL("DELETE FROM playlist WHERE playlistId = ?", new Object[]{String.valueOf(playlist)});
    }
    
    /**
     * Members of one playlist, each with its row id, fileID, title and thumb as strings. There is
     * no ORDER BY, so row order is whatever SQLite returns.
     */
    public ArrayList<HashMap<String, String>> list(int playlist_id) {
        
        String query = "SELECT * FROM playlist WHERE playlistId = '" + playlist_id + "'";
        
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                        hashMap.put("fileID", cursor.getString(cursor.getColumnIndex("fileID")));
                        hashMap.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        hashMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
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
    
    /**
     * Like list, but ordered by id for insertion order, or by random() for a new shuffle on each
     * call. For example, random true on a three-file playlist can return any of its six orders.
     */
    public ArrayList<HashMap<String, String>> playlist(int playlist_id, boolean random) {
        
        String order = random ? "random()" : "id ASC";
        
        String query = "SELECT * FROM playlist WHERE playlistId = '" + playlist_id + "'"
                + "ORDER BY " + order;
        
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                        hashMap.put("fileID", cursor.getString(cursor.getColumnIndex("fileID")));
                        hashMap.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        hashMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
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
}
