package alex.app.mandv;

import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.VideoModel;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application context for the static helpers, and an in-memory copy of the saved items
 * keyed by their item id ("owner_id_id" for audio, "videoowner_id_id" for video). Lists are
 * parsed on background threads, so the map is a concurrent one.
 */
public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    private static ConcurrentHashMap<String, Object> saved = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        saved.clear();
        for (AudioModel audio : SQLDatabase.getAudiosSD()) {
            addAudio(audio);
        }
    }

    public static boolean isCache(String itemId) {
        return saved.containsKey(itemId);
    }

    public static AudioModel getAudio(String itemId) {
        Object item = saved.get(itemId);
        return item instanceof AudioModel ? (AudioModel) item : null;
    }

    public static void addAudio(AudioModel audio) {
        saved.put(audio.itemId, audio);
    }

    public static void addVideo(VideoModel video) {
        saved.put(video.getItemId(), video);
    }

    public static void removeIds(String itemId) {
        saved.remove(itemId);
    }
}
