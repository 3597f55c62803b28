/*
 * Holds an album's id, owner and title. The JSON constructor reads those three keys and toString
 * writes them back, so toString output can be passed to the constructor again.
 */
package alex.app.mandv.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumModel {

    public int id, owner_id;
    public String title;

    /**
     * Throws JSONException when title, owner_id or id is missing.
     */
    public AlbumModel(JSONObject item) throws JSONException {
        title = item.getString("title");
        owner_id = item.getInt("owner_id");
        id = item.getInt("id");
    }

    public AlbumModel() {
    }

    @Override
    public String toString() {
        String out = "{}";

        try {
            JSONObject item = new JSONObject();
            item.put("title", title);
            item.put("owner_id", owner_id);
            item.put("id", id);
            out = item.toString();
        } catch (JSONException e) {
        }

        return out;
    }

}
