package alex.app.mandv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The user's settings, kept in the "settings" preferences file.
 */
public class AppSettings {

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * An index into 240, 360, 480, 720 and 1080.
     */
    public static int getVideoSize() {
        return preferences().getInt("videoSize", 2);
    }

    public static void setVideoSize(int index) {
        preferences().edit().putInt("videoSize", index).apply();
    }

    /**
     * Where downloads go: the public Music folder for audio and Movies for video, unless chosen.
     */
    public static String getFolder(boolean music) {
        String folder = Environment.getExternalStoragePublicDirectory(music ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES).getAbsolutePath();
        return preferences().getString(music ? "musicFolder" : "videoFolder", folder);
    }

    public static void setFolder(boolean music, String path) {
        preferences().edit().putString(music ? "musicFolder" : "videoFolder", path).apply();
    }

    /**
     * Whether downloads are handed to the system DownloadManager.
     */
    public static boolean systemDownloader() {
        return preferences().getBoolean("systemDownloader", false);
    }
}
