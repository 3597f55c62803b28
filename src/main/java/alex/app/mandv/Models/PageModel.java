/*
 * Builds a profile card for a user or a group, with name, avatars, domain and status text, either
 * from JSON or as a placeholder from an id alone. The JSON constructor accepts its own toString
 * output, marked by the "sql" key. It also accepts a raw user or group object, told apart by
 * "first_name" versus "name".
 */
package alex.app.mandv.Models;

import alex.app.mandv.AndroidUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageModel {

    public boolean isPhoto;
    public boolean isVerified;
    public String name, photo50, photo100, photo200, domain, text;
    public int id;
    public int sex = 2;

    /**
     * Placeholder until real data arrives; id 7 gives domain "id7".
     */
    public PageModel(int _id) {
        name = "...";
        isPhoto = false;
        isVerified = false;
        id = _id;
        domain = "id" + id;
        text = "...";
        sex = 1;
    }

    public static void parsePages(JSONArray arr) throws JSONException {

    }

    public PageModel(JSONObject data) throws JSONException {
        isVerified = false;
        // Own serialized form: every key toString writes is read back except is_photo, and every
        // key but sex is required.
        if (data.has("sql")) {

            isVerified = data.getInt("is_verified") == 1;

            name = data.getString("name");
            photo50 = data.getString("photo_50");
            photo100 = data.getString("photo_100");
            photo200 = data.getString("photo_200");
            id = data.getInt("id");
            domain = data.getString("domain");
            text = data.getString("text");

            sex = data.has("sex") ? data.getInt("sex") : 1;
        } else {

            // Raw user or group object: "verified" is optional, and any value but 1 counts as not
            // verified.
            isVerified = data.has("verified") && data.getInt("verified") == 1;

            if (data.has("first_name")) {
                name = data.getString("first_name") + " " + data.getString("last_name");

                // Missing avatar sizes fall back to fixed placeholder images.
                photo50 = data.has("photo_50") ? data.getString("photo_50") : "http://vk.com/images/camera_c.gif";
                photo100 = data.has("photo_100") ? data.getString("photo_100") : "http://vk.com/images/camera_b.gif";
                photo200 = data.has("photo_200") ? data.getString("photo_200") : "http://vk.com/images/camera_a.gif";

                id = data.getInt("id");

                domain = data.has("domain") ? data.getString("domain") : "id" + id;

                sex = data.has("sex") ? data.getInt("sex") : 1;

                // Status text is "Online" when online is 1. Otherwise it is a last-seen phrase
                // from AndroidUtilities.last_date, built from sex and the last_seen time, or
                // "Offline" when last_seen is absent.
                if (data.has("online") && data.getInt("online") == 1)
                    text = "Online";
                else {
                    if (data.has("last_seen")) {
                        text = AndroidUtilities.last_date(sex, data.getJSONObject("last_seen").getInt("time"));
                    } else {
                        text = "Offline";
                    }
                }
            } else {
                // With neither first_name nor name, only isVerified is set, and the other fields
                // stay null or zero. In this branch and the group branch, sex keeps its field
                // default of 2.
                if (data.has("name")) {
                    photo50 = data.has("photo_50") ? data.getString("photo_50") : "http://vk.com/images/camera_c.gif";
                    photo100 = data.has("photo_100") ? data.getString("photo_100") : "http://vk.com/images/camera_b.gif";
                    photo200 = data.has("photo_200") ? data.getString("photo_200") : "http://vk.com/images/camera_a.gif";
                    name = data.getString("name");
                    id = data.getInt("id");
                    // Groups are stored with negative ids: 42 becomes -42, and an id that is
                    // already negative is kept.
                    if (id > 0) id = -id;
                    domain = data.getString("screen_name");
                    if (data.has("members_count")) {
                        // The member count and three Russian noun forms go to declOfNum to build
                        // the status text.
                        text = AndroidUtilities.declOfNum(data.getInt("members_count"), "участник", "участника", "участников");
                    } else {
                        text = "Группа";
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        String out = "{}";
        try {
            JSONObject object = new JSONObject();

            // Marks this output so that the JSON constructor takes its first branch when reading
            // it back.
            object.put("sql", 1);
            object.put("is_photo", isPhoto ? 1 : 0);
            object.put("is_verified", isVerified ? 1 : 0);
            object.put("name", name);
            object.put("domain", domain);
            object.put("id", id);
            object.put("sex", sex);
            object.put("text", text);
            object.put("photo_50", photo50);
            object.put("photo_100", photo100);
            object.put("photo_200", photo200);

            out = object.toString();
        } catch (JSONException e) {
        }
        return out;
    }
}
