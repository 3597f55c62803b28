/*
 * Wraps either an audio or a video for download. After isAudio and the matching model are set,
 * init fills in the id used for notifications and the link to download.
 */
package alex.app.mandv.Player;

import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.VideoModel;

public class FileModel {

    public AudioModel audio;
    public VideoModel video;
    public String id;
    public long size = 0;

    public boolean isAudio = false; //false - video
    public String uri = null;

    public void init() {
        if (isAudio) {
            id = "audio" + audio.itemId;
            uri = audio.uri;
        } else {
            id = video.getItemId();
            // Needs video.files built by done(). Its sizes list runs from 240 to 1080, so the last
            // entry is the highest quality. An empty list, as with an external-only video, leaves
            // uri null.
            if (video.files.sizes.size() != 0)
                uri = video.files.sizes.get(video.files.sizes.size() - 1);
        }
    }

    public String getFileName() {
        return isAudio ? audio.getFileName() : video.title + ".mp4";
    }
}
