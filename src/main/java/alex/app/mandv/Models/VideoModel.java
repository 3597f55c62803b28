/*
 * Parses a video's JSON into display fields, picking the largest thumbnail offered. When "files"
 * is present, it also builds a FilesModel of direct links. The raw JSON is kept in item and
 * returned by toString, so saving and re-parsing gives the same model. parse leaves cache, uri and
 * size at their defaults.
 */
package alex.app.mandv.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel {

    public String title, description, thumb, player, access_key, item;
    public int adding_date, date, id, owner_id, views, duration, comments, thumbHeight, thumbWidth;
    public boolean select, processing, live;
    public FilesModel files;
    public boolean cache = false;
    public String uri = null;
    public long size = 0;

    public VideoModel() {
        access_key = null;
    }

    /**
     * Throws JSONException when title, description, id, owner_id, date, views, comments, duration
     * or photo_130 is missing. access_key, player and files are optional.
     */
    public static VideoModel parse(JSONObject item) throws JSONException {
        VideoModel videoModel = new VideoModel();
        videoModel.item = item.toString();
        videoModel.select = false;

        videoModel.title = item.getString("title");
        videoModel.description = item.getString("description");
        if (item.has("access_key"))
            videoModel.access_key = item.getString("access_key");
        videoModel.id = item.getInt("id");
        videoModel.owner_id = item.getInt("owner_id");
        videoModel.date = item.getInt("date");
        videoModel.views = item.getInt("views");
        videoModel.comments = item.getInt("comments");
        videoModel.duration = item.getInt("duration");
        if (item.has("player")) videoModel.player = item.getString("player");

        // Each later check overwrites the thumbnail, so the biggest size wins. With only photo_130
        // and photo_320, the result is the 320 image at 320x240.
        videoModel.thumb = item.getString("photo_130");
        videoModel.thumbWidth = 130;
        videoModel.thumbHeight = 98;

        if (item.has("photo_320")) {
            videoModel.thumb = item.getString("photo_320");
            videoModel.thumbWidth = 320;
            videoModel.thumbHeight = 240;
        }

        if (item.has("photo_640")) {
            videoModel.thumb = item.getString("photo_640");
            videoModel.thumbWidth = 640;
            videoModel.thumbHeight = 480;
        }

        if (item.has("files")) {
            final JSONObject files = item.getJSONObject("files");
            FilesModel filesModel = new FilesModel();
            // The FilesModel gets this video's title and item id in place of its own defaults.
            filesModel.title = videoModel.title;
            filesModel.itemId = videoModel.getItemId();
            if (files.has("external")) {
                filesModel.external = files.getString("external");
            }
            if (files.has("mp4_240")) {
                filesModel.mp4_240 = files.getString("mp4_240");
            }
            if (files.has("mp4_360")) {
                filesModel.mp4_360 = files.getString("mp4_360");
            }
            if (files.has("mp4_480")) {
                filesModel.mp4_480 = files.getString("mp4_480");
            }
            if (files.has("mp4_720")) {
                filesModel.mp4_720 = files.getString("mp4_720");
            }
            if (files.has("mp4_1080")) {
                filesModel.mp4_1080 = files.getString("mp4_1080");
            }
            // Must follow all the link assignments, since done() copies only the links set at that
            // moment.
            filesModel.done();
            videoModel.files = filesModel;
        }

        return videoModel;
    }

    /**
     * owner_id -3 and id 5 give "video-3_5"; FileModel uses this as the download id.
     */
    public String getItemId() {
        return "video" + owner_id + "_" + id;
    }

    public String toString() {
        return item;
    }
}
