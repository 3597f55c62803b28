/*
 * Stores saved audio and video entries in a local SQLite database and rebuilds them as model
 * objects. Each static helper opens its own SQLDatabase on the application context, runs one
 * insert, query, update or delete, and closes the database when done. The data column holds the
 * model's toString() text, which the readers parse again as JSON, so that text must stay readable
 * by the model's parse method. The delete and the size update change ApplicationLoader's in-memory
 * store at once but change the table later, on a background thread.
 */
package alex.app.mandv.API;

import alex.app.mandv.ApplicationLoader;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.VideoModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLDatabase extends SQLiteOpenHelper{
    public SQLDatabase(Context context) {
        // Database file "vk_audio" at schema version 1; onCreate runs only when that file does not
        // exist yet.
        super(context, "vk_audio", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The path default is the four-letter text 'null', not SQL NULL, so a row inserted without
        // a path reads back as that string.
        db.execSQL("CREATE TABLE audios_sd (position INTEGER PRIMARY KEY AUTOINCREMENT, vk_id INTEGER, owner_id INTEGER, list TEXT, data BLOB, path TEXT DEFAULT 'null', size INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE videos_sd (position INTEGER PRIMARY KEY AUTOINCREMENT, vk_id INTEGER, owner_id INTEGER, list TEXT, data BLOB, path TEXT DEFAULT 'null', size INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE audios (position INTEGER PRIMARY KEY AUTOINCREMENT, vk_id INTEGER, owner_id INTEGER, list TEXT, data BLOB, album_id INTEGER);");
        db.execSQL("CREATE TABLE pages (position INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB);");
        db.execSQL("CREATE TABLE searchHistory (position INTEGER PRIMARY KEY AUTOINCREMENT, q TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts one saved video with list set to "save"; nothing checks for an existing row, so
     * adding the same video twice leaves two rows with the same ids.
     */
    public static void addVideoSD(VideoModel track){
        SQLiteDatabase database = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", track.toString());
        values.put("path", track.uri);
        values.put("size", track.size);
        values.put("vk_id", track.id);
        values.put("owner_id", track.owner_id);
        values.put("list", "save");
        database.insert("videos_sd", null, values);
        database.close();
    }

    /**
     * Each video is rebuilt from its stored JSON, then size and uri are overwritten from their own
     * columns and cache is set, so the columns win over any values inside the JSON.
     */
    public static ArrayList<VideoModel> getVideosSD(){
        ArrayList<VideoModel> items = new ArrayList<>();
        SQLiteDatabase database = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        Cursor cur = database.query("videos_sd", null, null, null, null, null,null);
        if (cur.moveToFirst()) {
            int dataColIndex = cur.getColumnIndex("data");
            int pathColIndex = cur.getColumnIndex("path");
            int sizeColIndex = cur.getColumnIndex("size");
            // The try wraps the whole loop: a row whose data is not valid JSON ends the reading
            // there, keeping the rows parsed before it and dropping every row after it.
            try {
                do {
                    VideoModel videoModel = VideoModel.parse(new JSONObject(cur.getString(dataColIndex)));
                    videoModel.size = cur.getInt(sizeColIndex);
                    videoModel.uri = cur.getString(pathColIndex);
                    videoModel.cache = true;
                    items.add(videoModel);
                } while (cur.moveToNext());
            }catch (JSONException e){
                Log.e("SQL.addAudioSD", String.valueOf(e));
            }
        }
        cur.close();
        database.close();
        // The query sets no ORDER BY; the list is returned in the reverse of the order the cursor
        // gave.
        Collections.reverse(items);
        return items;
    }

    /**
     * The key is removed from ApplicationLoader on the calling thread before the delete thread
     * starts, so a read of the table right after this call can still find the row. Key format is
     * owner_id + "_" + id, e.g. owner -5 and id 42 give "-5_42".
     */
    public static void deleteAudioSD(final int id, final int owner_id){
        ApplicationLoader.removeIds(owner_id + "_" + id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                database.delete("audios_sd", "vk_id = ? AND owner_id = ?", new String[]{String.valueOf(id), String.valueOf(owner_id)});
                database.close();
            }
        }).start();
    }

    /**
     * Only an entry that ApplicationLoader.isCache reports gets its size changed in memory and
     * stored back through addAudio; the table row is updated on a background thread in every case,
     * and a missing row simply matches nothing.
     */
    public static void updateAudioSize(final long size, final int id, final int owner_id){
        if(ApplicationLoader.isCache(owner_id + "_" + id)){
            AudioModel a = ApplicationLoader.getAudio(owner_id + "_" + id);
            a.size = size;
            ApplicationLoader.addAudio(a);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("size", size);
                database.update("audios_sd", values, "vk_id = ? AND owner_id = ?", new String[]{String.valueOf(id), String.valueOf(owner_id)});
                database.close();
            }
        }).start();
    }

    public static void addAudioSD(AudioModel track){
        SQLiteDatabase database = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", track.toString());
        values.put("path", track.uri);
        values.put("size", track.size);
        values.put("vk_id", track.id);
        values.put("owner_id", track.owner_id);
        values.put("list", "save");
        // The logged value is the new row id returned by insert, or -1 when the insert failed.
        Log.e("SQL.addAudioSD", String.valueOf(database.insert("audios_sd", null, values)));
        database.close();
    }

    /**
     * Mirrors getVideosSD for audios_sd: parse data as JSON, take size and uri from their columns,
     * mark cache, stop at the first unparsable row and return the list reversed.
     */
    public static ArrayList<AudioModel> getAudiosSD(){
        ArrayList<AudioModel> items = new ArrayList<>();
        SQLiteDatabase database = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        Cursor cur = database.query("audios_sd", null, null, null, null, null,null);
        if (cur.moveToFirst()) {
            int dataColIndex = cur.getColumnIndex("data");
            int pathColIndex = cur.getColumnIndex("path");
            int sizeColIndex = cur.getColumnIndex("size");
            try {
                do {
                    AudioModel audioModel = AudioModel.parse(new JSONObject(cur.getString(dataColIndex)));
                    audioModel.size = cur.getInt(sizeColIndex);
                    audioModel.uri = cur.getString(pathColIndex);
                    audioModel.cache = true;
                    items.add(audioModel);
                } while (cur.moveToNext());
            }catch (JSONException e){
                Log.e("SQL.addAudioSD", String.valueOf(e));
            }
        }
        cur.close();
        database.close();
        Collections.reverse(items);
        return items;
    }
}
