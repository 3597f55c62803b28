package alex.app.mandv;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AndroidUtilities {
    /**
     * The add-on app that the lists, search and settings need; MainActivity.plugin() links to it.
     */
    public static final String PLUGIN_PACKAGE = "alex.app.mandv.plugin";
    private static final Random rnd = new Random();

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A number from min to max, both included.
     */
    public static int random(int min, int max) {
        return min + rnd.nextInt(max - min + 1);
    }

    /**
     * 65 seconds give "1:05".
     */
    public static String duration(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 1536 bytes give "1.5 КБ" (the decimal mark follows the default locale).
     */
    public static String size(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return String.format("%.1f КБ", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f МБ", bytes / (1024.0 * 1024));
        return String.format("%.1f ГБ", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * The number with the Russian plural form for it: 1 участник, 3 участника, 5 участников,
     * 21 участник, 11 участников.
     */
    public static String declOfNum(int number, String one, String few, String many) {
        int n = Math.abs(number) % 100;
        String form = many;
        if (n < 11 || n > 14) {
            if (n % 10 == 1) form = one;
            else if (n % 10 >= 2 && n % 10 <= 4) form = few;
        }
        return number + " " + form;
    }

    /**
     * The "last seen" line: sex 1 is the female form, any other the male one.
     */
    public static String last_date(int sex, int time) {
        String date = new SimpleDateFormat("dd.MM.yyyy в HH:mm").format(new Date(time * 1000L));
        return (sex == 1 ? "была в сети " : "был в сети ") + date;
    }

    /**
     * True when the add-on app is installed.
     */
    public static boolean isPlugin() {
        try {
            ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
