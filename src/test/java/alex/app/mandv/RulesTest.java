/*
 * Checks rules that need no server. VKException maps API error codes, and wraps JSON failures,
 * into string resources. Params builds a URL-encoded form body. PageModel builds the subtitle line
 * for groups and friends, and AndroidUtilities.duration formats seconds. Robolectric supplies the
 * resources that AndroidUtilities.getString reads.
 */
package alex.app.mandv;

import alex.app.mandv.API.Params;
import alex.app.mandv.API.VKException;
import alex.app.mandv.Models.PageModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on: error texts, the request body, and the words the lists show.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void errorCodesMapToTheirOwnTexts() {
        assertEquals(AndroidUtilities.getString(R.string.error5), new VKException(5).getMessage());
        assertEquals(AndroidUtilities.getString(R.string.error201), new VKException(201).getMessage());
        // Code 100 is expected to show error8 rather than a text of its own, and -1 falls back to
        // error0.
        assertEquals(AndroidUtilities.getString(R.string.error8), new VKException(100).getMessage());
        assertEquals(AndroidUtilities.getString(R.string.error0), new VKException(-1).getMessage());
        // A wrapped JSONException keeps its own message in the text.
        assertTrue(new VKException(new JSONException("No value for items")).getMessage().contains("No value for items"));
    }

    @Test
    public void paramsAreAFormBodyInUtf8() {
        Params params = new Params("audio.search");
        params.put("q", "Утро & ночь");
        params.put("count", 26);
        // Putting count twice keeps one key with the later value 32, after q. The Cyrillic letters
        // become UTF-8 percent escapes, the space becomes + and the ampersand becomes %26.
        params.put("count", 32);
        assertTrue(params.contains("count"));
        assertEquals("q=%D0%A3%D1%82%D1%80%D0%BE+%26+%D0%BD%D0%BE%D1%87%D1%8C&count=32", params.getParamsString());
    }

    @Test
    public void groupMembersTakeTheRussianPluralForm() throws JSONException {
        // Russian plural rule traced: 1 and 21 end in 1 and take the singular. 3 ends in 2 to 4
        // and takes the few form. 5, 11 and 112 (a teen by its last two digits) take the many
        // form.
        String[] expected = {"1 участник", "3 участника", "5 участников", "11 участников", "21 участник", "112 участников"};
        int[] counts = {1, 3, 5, 11, 21, 112};
        for (int i = 0; i < counts.length; i++) {
            JSONObject group = new JSONObject().put("id", 10).put("name", "Клуб").put("screen_name", "club").put("members_count", counts[i]);
            assertEquals(expected[i], new PageModel(group).text);
        }
    }

    @Test
    public void friendsLastSeenLineFollowsSexAndLengthsShowAsMinutes() throws JSONException {
        JSONObject friend = new JSONObject().put("id", 2).put("first_name", "Мария").put("last_name", "Соколова").put("sex", 1)
                .put("last_seen", new JSONObject().put("time", 1765000000));
        assertTrue(new PageModel(friend).text.startsWith("была в сети "));
        // JSONObject.put changes and returns the same object, so each later PageModel sees every
        // earlier change. With online set, Online wins over the last-seen line.
        assertTrue(new PageModel(friend.put("sex", 2)).text.startsWith("был в сети "));
        assertEquals("Online", new PageModel(friend.put("online", 1)).text);
        assertEquals("1:05", AndroidUtilities.duration(65));
        assertEquals("0:00", AndroidUtilities.duration(0));
    }
}
