/*
 * Shows download progress, completion and error notifications, and hands files to the system
 * DownloadManager, all through static state that init sets. An in-app download calls startService,
 * then setProgress as it advances, then finishService or errorSerivce. Both end calls clear the
 * shared progress notification and post a separate result notification. On error, a file with a
 * link is queued with DownloadManager. Its local path is written back into the model, and the
 * audio or video is then saved to SQLDatabase on a background thread.
 */
package alex.app.mandv.Player;

import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.AndroidUtilities;
import alex.app.mandv.MainActivity;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

public class DownloadService {

    /**
     * Id of the single ongoing progress notification; each new download reuses it, so only one
     * progress bar shows at a time.
     */
    private static final int nid = 1;
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;
    private static Context context;
    private static DownloadManager downloadManager;
    private static PendingIntent contentIntent;

    /**
     * Must run before any other method, since each of them dereferences the managers, builder or
     * context set here.
     */
    public static void init(Context _c) {
        context = _c;

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Ongoing keeps the progress notification from being swiped away until it is cancelled.
        mBuilder.setOngoing(true).setSmallIcon(android.R.drawable.stat_sys_download);
    }

    /**
     * Progress is out of 100, so 40 fills 40 percent of the bar.
     */
    public static void setProgress(int progress, String text) {
        mBuilder.setProgress(100, progress, false).setContentText(text).setContentIntent(contentIntent);
        mNotifyManager.notify(nid, mBuilder.build());
    }

    public static void startService(final FileModel downloadModel) {

        // Shows an indeterminate bar with empty text until the first setProgress call.
        mBuilder.setContentTitle(downloadModel.getFileName()).setProgress(100, 0, true).setContentText("").setContentIntent(contentIntent);
        mNotifyManager.notify(nid, mBuilder.build());

    }

    public static void finishService(FileModel downloadModel) {
        mNotifyManager.cancel(nid);
        done(downloadModel);
    }

    public static void errorSerivce(String error, FileModel downloadModel) {
        mNotifyManager.cancel(nid);
        error(error, downloadModel);
    }

    private static void error(String error, FileModel downloadModel) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(context);
        dBuilder.setSmallIcon(android.R.drawable.stat_notify_error).setContentText("Ошибка загрузки (" + error + ")").setContentIntent(contentIntent);
        if (downloadModel != null) {
            dBuilder.setContentTitle(downloadModel.getFileName());
        } else {
            dBuilder.setContentTitle("Неизвестная ошибка");
        }
        // Result notifications are keyed by the hash of the file's id, so they do not replace the
        // progress notification. A repeat for the same file replaces its earlier result. Without a
        // model, an id from AndroidUtilities.random(43, 1111) is used.
        if (downloadModel == null) {
            mNotifyManager.notify(AndroidUtilities.random(43, 1111), dBuilder.build());
        } else {
            mNotifyManager.notify(downloadModel.id.hashCode(), dBuilder.build());
            // After an error, a file with a link is handed to the system DownloadManager.
            if (downloadModel.uri != null) {
                systemDownloader(downloadModel);
            }
        }
    }

    public static void systemDownloader(final FileModel downloadModel) {
        // Does nothing below Gingerbread, where DownloadManager is not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Kept because downloadModel.uri is overwritten with the local path before enqueue,
            // and the retry must use the remote link.
            final String link = downloadModel.uri;
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadModel.uri));
                request.setTitle(downloadModel.getFileName());
                // Media scanning and the completion notification need Honeycomb or later; older
                // versions skip them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                // The file goes to the public Downloads folder. That folder's absolute path plus
                // the file name becomes the model's uri, so later code sees the local file.
                String dir = toFileName(downloadModel.getFileName());
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dir);

                downloadModel.uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + dir;

                downloadManager.enqueue(request);
            } catch (IllegalArgumentException e) {
                // Tries the same request a second time, from the remote link. When this attempt
                // fails too, nothing is queued or saved.
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));

                    downloadModel.uri = "music" + AndroidUtilities.random(1, 9393);

                    request.setTitle(downloadModel.getFileName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    String dir = toFileName(downloadModel.getFileName());
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dir);

                    downloadModel.uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + dir;

                    downloadManager.enqueue(request);
                } catch (IllegalArgumentException again) {
                    return;
                }
            }
            // Runs once enqueue returns, not when the download finishes, so the saved uri may name
            // a file still being written. The database write happens off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (downloadModel.isAudio) {
                        downloadModel.audio.uri = downloadModel.uri;
                        SQLDatabase.addAudioSD(downloadModel.audio);
                    } else {
                        downloadModel.video.uri = downloadModel.uri;
                        SQLDatabase.addVideoSD(downloadModel.video);
                    }
                }
            }).start();
        }
    }

    private static void done(FileModel downloadModel) {
        if (downloadModel == null) {
            error("exception", null);
        } else {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadModel.uri));
            notificationIntent.setDataAndType(Uri.parse(downloadModel.uri), downloadModel.isAudio ? "audio/mp3" : "video/*");
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(context);
            dBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(downloadModel.getFileName()).setContentText("Загрузка завершена (" + downloadModel.uri + ")").setContentIntent(contentIntent);

            mNotifyManager.notify(downloadModel.id.hashCode(), dBuilder.build());
        }
    }

    /**
     * Cancels only the progress notification; result notifications stay.
     */
    public static void removeNotifi() {
        mNotifyManager.cancel(nid);
    }

    /**
     * Keeps slashes out of the name so it cannot create subfolders: "AC/DC - Song.mp3" becomes
     * "AC_DC - Song.mp3".
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }
}
