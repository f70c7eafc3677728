/*
 * Keeps playlists in one SQLite table, where each row has an auto-numbered id, a title and a
 * thumbnail path. The helper's database file name starts with the app's package name. Callers add
 * rows, check titles, read or change a title or thumbnail by id, delete by id, count rows, and
 * list every row sorted by title. Each method opens the database through the helper when it needs
 * it and closes any cursor it opens in a finally block, so no state is kept between calls.
 */
package com.galtedor.sharedoffline.ddatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPlayListDB extends SQLiteOpenHelper {
    
    /**
     * Raising this number makes the helper call onUpgrade with the old and new numbers on devices
     * that already have the database file.
     */
    private static final int VERSION = 1;
    
    public MainPlayListDB(Context ctx) {
        super(ctx, ctx.getApplicationContext().getPackageName() + "_mainplaylistDB.db", null, VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // With AUTOINCREMENT, SQLite does not hand out the id of a deleted row again, so ids stay
        // unique for the life of the file.
        sqLiteDatabase.execSQL("CREATE TABLE " +
                "mainplaylist(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT," +
                "thumb TEXT" +
                ")");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mainplaylist");
    }
    
    public boolean add(String title, String thumb) {
        
        // The result only shows whether an SQLException reached this catch; the row id that insert
        // returns is not read.
        try {
            SQLiteDatabase sql = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("thumb", thumb);

            sql.insert("mainplaylist", null, values);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean exists(String name) {
        
        String query = "SELECT id FROM mainplaylist WHERE title = ? LIMIT 1";
        
        Cursor cursor = null;
        
        try {
            // String.valueOf turns a null name into the text "null", so a null argument looks for
            // a playlist with that literal title.
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(name)});
            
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


    public void delete(String id) {
        // The id is bound as text, and SQLite applies the column's INTEGER affinity, so "5"
        // matches the row with id 5.
        this.getWritableDatabase().execSQL("DELETE FROM mainplaylist WHERE id = ?", new Object[]{String.valueOf(id)});
    }

    public int count() {

        SQLiteDatabase db = this.getReadableDatabase();
        long count = 0;

        try {
            // The long count is cast to int, and the method returns 0 if the query throws.
            count = DatabaseUtils.queryNumEntries(db, "mainplaylist");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }

    public String getThumb(int playlist_id) {

        Cursor cursor = null;
        // The quoted id, such as '7', still matches the integer column through affinity, and an
        // unknown id returns null.
        String query = "SELECT thumb FROM mainplaylist WHERE id = '" + playlist_id + "' LIMIT 1";

        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("thumb"));
            } else
                return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void updateThumb(int id, String path) {
        // No row changes if the id is missing, and a null path is stored as the text "null".
        String query = "UPDATE mainplaylist SET thumb = ? WHERE id = '" + id + "'";
        this.getWritableDatabase().execSQL(query, new Object[]{String.valueOf(path)});
    }

    public String getTitle(int playlist_id) {

        Cursor cursor = null;
        // This works like getThumb but reads the title column, so an unknown id gives null.
        String query = "SELECT title FROM mainplaylist WHERE id = '" + playlist_id + "' LIMIT 1";

        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("title"));
            } else
                return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public void updateTitle(int id, String title) {
        String query = "UPDATE mainplaylist SET title = ? WHERE id = '" + id + "'";
        // As in updateThumb, String.valueOf saves a null title as the text "null".
        this.getWritableDatabase().execSQL(query, new Object[]{String.valueOf(title)});
    }

    public ArrayList<HashMap<String, String>> list() {
        // ORDER BY uses SQLite's default BINARY collation, so uppercase titles sort before
        // lowercase ones.
        String query = "SELECT * FROM mainplaylist ORDER BY title ASC";

        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        
        Cursor cursor = null;
        
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        
                        // Each map holds the keys id, title and thumb as strings, and an empty
                        // table gives an empty list.
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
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
