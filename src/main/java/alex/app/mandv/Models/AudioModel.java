/*
 * Turns a track's JSON into an AudioModel. Tracks whose title or artist HideArtists flags are
 * dropped, and a cached copy's uri and size are preferred over the remote url. toString writes the
 * parse keys back, so its output parses again, though the cache flag and size are not kept.
 */
package alex.app.mandv.Models;

import alex.app.mandv.ApplicationLoader;
import alex.app.mandv.HideArtists;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioModel {

    public String uri, itemId, title, artist;
    public long size;
    public int id, owner_id, duration, lyrics_id;
    public boolean cache;

    /**
     * Returns null for hidden tracks, so callers must check the result.
     */
    public static AudioModel parse(JSONObject item) throws JSONException {
        AudioModel audioModel = new AudioModel();

        audioModel.id = item.getInt("id");
        audioModel.owner_id = item.getInt("owner_id");
        audioModel.duration = item.getInt("duration");
        audioModel.title = item.getString("title");
        audioModel.artist = item.getString("artist");

        if (HideArtists.isHidden(audioModel.title) || HideArtists.isHidden(audioModel.artist)) {
            return null;
        }

        audioModel.lyrics_id = item.has("lyrics_id") ? item.getInt("lyrics_id") : 0;
        // This key is shared with the cache lookups; owner_id -5 and id 12 give "-5_12".
        audioModel.itemId = audioModel.owner_id + "_" + audioModel.id;

        audioModel.cache = ApplicationLoader.isCache(audioModel.itemId);

        // A cached track needs no "url" key. If the cache flag is set but no stored audio comes
        // back, the remote url is read instead.
        if (audioModel.cache) {
            AudioModel cachedAudio = ApplicationLoader.getAudio(audioModel.itemId);
            if (cachedAudio != null) {
                audioModel.uri = cachedAudio.uri;
                audioModel.size = cachedAudio.size;
                return audioModel;
            }
        }

        audioModel.uri = item.getString("url");
        audioModel.size = 0;

        return audioModel;
    }

    public String getFileName() {
        return artist + " - " + title + ".mp3";
    }

    public String toString() {
        JSONObject s = new JSONObject();
        try {
            s.put("id", id);
            s.put("owner_id", owner_id);
            s.put("duration", duration);
            s.put("title", title);
            s.put("artist", artist);
            s.put("url", uri);
            // 0 means absent, matching the default parse uses, so the key is written only for real
            // lyrics.
            if (lyrics_id != 0)
                s.put("lyrics_id", lyrics_id);
        } catch (JSONException e) {
        }
        return s.toString();
    }
}
