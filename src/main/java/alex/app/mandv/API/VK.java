/*
 * Sends VK API calls over HTTP and turns each JSON reply into one JSONObject or a VKException.
 * getInstance hands out a single VK that reads the saved token and user id from the "vk"
 * preferences at construction; setVKAccount replaces both in memory and in preferences. api adds
 * token, version and language to a Params object, posts it through go, and unwraps "response" or
 * maps "error" to an exception code. getFiles runs video.get on a VKLoader thread and opens the
 * chosen video file in another app, with a dialog shown while it waits.
 */
package alex.app.mandv.API;

import alex.app.mandv.AppSettings;
import alex.app.mandv.ApplicationLoader;
import alex.app.mandv.MainActivity;
import alex.app.mandv.Models.VideoModel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VK {
    // The default address. The "vk" preferences' "baseUrl" key, when set, takes its place.
    private final String baseUrl = "https://api.vk.com/method/";
    private final String apiVersion = "5.44";
    private String accessToken = null;
    public int userId = 0;
    private String lang;

    /**
     * True only when both a token and a non-zero user id are held; api sends nothing otherwise.
     */
    public boolean checkLogin(){
        return (accessToken != null && userId != 0);
    }

    /**
     * Double-checked locking: the volatile field is read once without the lock and again inside
     * it, so concurrent first calls create at most one VK.
     */
    public static VK getInstance() {
        VK localInstance = VK.Instance;
        if (localInstance == null) {
            synchronized (VK.class) {
                localInstance = VK.Instance;
                if (localInstance == null) {
                    VK.Instance = localInstance = new VK();
                }
            }
        }
        return localInstance;
    }

    private static volatile VK Instance = null;

    /**
     * Only the language codes listed pass through as the API "lang"; any other device language,
     * for example "fr", falls back to "en".
     */
    VK(){
        SharedPreferences shP = ApplicationLoader.applicationContext.getSharedPreferences("vk", Context.MODE_PRIVATE);
        accessToken = shP.getString("accessToken", null);
        userId = shP.getInt("userId", 0);
        String lang = Locale.getDefault().getLanguage();
        switch (lang) {
            case "be":
            case "es":
            case "en":
            case "fi":
            case "de":
            case "it":
            case "ru":
            case "ua": this.lang = lang; break;
            default:   this.lang = "en"; break;
        }
    }

    public void setVKAccount(int userId, String accessToken){
        Log.e("onActivityResult", String.valueOf(ApplicationLoader.applicationContext.getSharedPreferences("vk", Context.MODE_PRIVATE).edit().putString("accessToken", accessToken).putInt("userId", userId).commit()));
        this.accessToken = accessToken;
        this.userId = userId;
    }

    /**
     * Without a login the call fails with code 5 before any network use. An access_token already
     * in params is replaced, while v and lang are filled in only when missing.
     */
    public JSONObject api(Params params) throws VKException {
        if(checkLogin()) {
            params.put("access_token", accessToken);
            if (!params.contains("v")) params.put("v", apiVersion);
            if(!params.contains("lang")) params.put("lang", lang);
            JSONObject json = null;
            String s = null;
            // A "baseUrl" saved in the "vk" preferences replaces the default, and the method name
            // is appended directly, so a base must end with a slash as the default does.
            String url = ApplicationLoader.applicationContext.getSharedPreferences("vk", Context.MODE_PRIVATE).getString("baseUrl", baseUrl) + params.method;
            String param = params.getParamsString();
            try {
                s = go(url, param);
            } catch (IOException e) {
                throw new VKException(0);
            }
            // go returns null when it catches ExceptionInInitializerError; that case and any
            // IOException both surface as code 0.
            if (s == null) {
                throw new VKException(0);
            }
            try {
                json = new JSONObject(s);
                // A "response" object is used as is; an integer n becomes {"id": n} and an array
                // becomes {"items": [...]}. Any other response type leaves json as the whole
                // reply.
                if (json.has("response")) {
                    Object response = json.get("response");
                    if(response instanceof JSONObject){
                        json = (JSONObject) response;
                    }else
                    if (response instanceof Integer) {
                        json = new JSONObject();
                        json.put("id", response);
                    }else
                    if (response instanceof JSONArray) {
                        json = new JSONObject();
                        json.put("items", response);
                    }
                    // isNull is also true for a missing key, so profiles and groups are removed
                    // only when present with a non-null value.
                    if (!json.isNull("profiles")) json.remove("profiles");
                    if (!json.isNull("groups")) json.remove("groups");
                } else
                if (json.has("error")) {
                    // VKException is a Throwable, not a JSONException, so this throw passes the
                    // catch below and reaches the caller with the API's own error_code, e.g. 5 or
                    // 15.
                    throw new VKException(json.getJSONObject("error").getInt("error_code"));
                }
            } catch (JSONException e) {
                json = null;
            }
            // json is null here only after a JSON failure above; a reply with neither response nor
            // error is returned unchanged.
            if (json == null) throw new VKException(0);
            return json;
        }else {
            throw new VKException(5);
        }
    }

    /**
     * Posts the already encoded parameter string as the UTF-8 request body and returns the
     * response text; connect and read each time out after 30 seconds.
     */
    public String go(String url, String params) throws IOException {
        Log.e("ErrorGetVK", "go: " + url);
        HttpURLConnection con = null;
        String s = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.getOutputStream().write(params.getBytes("UTF-8"));
            // getResponseCode gives -1 when the reply is not valid HTTP; turning that into an
            // IOException makes api report code 0.
            if (con.getResponseCode() == -1) throw new IOException("Network error");
            InputStream is = new BufferedInputStream(con.getInputStream(), 8192);
            String enc = con.getHeaderField("Content-Encoding");
            if (enc != null && enc.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            s = convertStreamToString(is);
            Log.e("ErrorGetVK", "response: " + s);
        } catch (ExceptionInInitializerError e1) {
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return s;
    }

    /**
     * Reads in 1024-char chunks with the platform default charset and closes the stream in
     * finally, only printing a failure to close.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        InputStreamReader r = new InputStreamReader(is);
        StringWriter sw = new StringWriter();
        char[] buffer = new char[1024];
        try {
            for (int n; (n = r.read(buffer)) != -1; ) sw.write(buffer, 0, n);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sw.toString();
    }

    /**
     * Must be called on the UI thread: the VKLoader constructor calls start() at once on the
     * caller's thread, and start() builds and shows the dialog.
     */
    public void getFiles(final VideoModel video, final Context context){
        new VKLoader(new VKListener() {
            AlertDialog.Builder progress;
            AlertDialog alert;
            @Override
            public void start() {
                 progress = new AlertDialog.Builder(context);
                 progress.setMessage("Загрузка...").setCancelable(false);
                 alert = progress.create();
                 alert.show();
            }

            @Override
            public void result(Object vk) {
                alert.dismiss();
                if(vk != null) {
                    VideoModel v = (VideoModel) vk;
                    Intent videoIntent = null;
                    // With no file sizes the player address is opened; Uri.parse throws
                    // NullPointerException when it is null, which leaves no intent and shows ads
                    // instead when the context is a MainActivity.
                    if(v.files.sizes.size() == 0) {
                        try {
                            videoIntent = new Intent(Intent.ACTION_VIEW);
                            videoIntent.setData(Uri.parse(v.player));
                        }catch (NullPointerException e){
                            videoIntent = null;
                        }
                    } else {
                        // Index comes from the video size setting, capped to the last entry only
                        // when the setting exceeds the count. Example with 3 sizes: setting 5
                        // gives index 2, setting 1 gives index 1, and setting 3 is not capped, so
                        // get(3) throws and the catch falls back to the last entry, index 2.
                        int size = (AppSettings.getVideoSize() > v.files.sizes.size()) ? (v.files.sizes.size() - 1) : (AppSettings.getVideoSize());
                        videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.files.sizes.get(v.files.sizes.size() - 1)));
                        try {
                            videoIntent.setDataAndType(Uri.parse(v.files.sizes.get(size)), "video/mp4");
                        }catch (IndexOutOfBoundsException e){
                            videoIntent.setDataAndType(Uri.parse(v.files.sizes.get(v.files.sizes.size() - 1)), "video/mp4");
                        }
                    }
                    if(videoIntent != null){
                        context.startActivity(videoIntent);
                    }else {
                        if(context instanceof MainActivity) ((MainActivity)context).showAds();
                    }
                }
            }

            @Override
            public void error(VKException e) {
                alert.dismiss();
                AlertDialog.Builder loginAlert = new AlertDialog.Builder(context);
                loginAlert
                        .setMessage(e.getMessage())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }) {
            @Override
            protected Object background() throws VKException, JSONException {
                Params params = new Params("video.get");
                params.put("videos", video.owner_id + "_" + video.id);
                JSONObject r = VK.getInstance().api(params);
                return VideoModel.parse(r.getJSONArray("items").getJSONObject(0));
            }
        }.execute();
    }
}
