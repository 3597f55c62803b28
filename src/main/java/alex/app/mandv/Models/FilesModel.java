/*
 * Collects a video's direct file links by quality. Once the links are set, done() builds two
 * index-aligned lists, links in sizes and quality labels in titles, ordered from 240 up to 1080.
 */
package alex.app.mandv.Models;

import java.util.ArrayList;

public class FilesModel {

    public String mp4_240, mp4_360, mp4_480, mp4_720, mp4_1080, external, title, itemId;
    public ArrayList<String> sizes;
    public ArrayList<String> titles;

    public FilesModel() {
        mp4_240 = null;
        mp4_360 = null;
        mp4_480 = null;
        mp4_720 = null;
        mp4_1080 = null;
        external = null;
        title = "Скачать видео";
        itemId = "r";
    }

    /**
     * Rebuilds both lists on each call. An external link leaves them empty even when mp4 links
     * exist. With only 360 and 720 set, sizes gets those two links and titles gets "360" and
     * "720".
     */
    public void done() {
        sizes = new ArrayList<>();
        titles = new ArrayList<>();

        if (external != null) return;

        if (mp4_240 != null) {
            sizes.add(mp4_240);
            titles.add("240");
        }

        if (mp4_360 != null) {
            sizes.add(mp4_360);
            titles.add("360");
        }

        if (mp4_480 != null) {
            sizes.add(mp4_480);
            titles.add("480");
        }

        if (mp4_720 != null) {
            sizes.add(mp4_720);
            titles.add("720");
        }

        if (mp4_1080 != null) {
            sizes.add(mp4_1080);
            titles.add("1080");
        }

    }

}
