/*
 * Keeps the player's notification in step with MediaController. onCreate registers the service
 * through setMusicPlayer and onDestroy clears it; in between MediaController pushes the track,
 * paused state and position through the MusicPlayer methods, each of which redraws through show().
 * The notification's buttons are PendingIntents back to this service, and onStartCommand turns
 * their actions into prev, play or next calls. playerClose removes the notification and stops the
 * service.
 */
package alex.app.mandv.Player;

import alex.app.mandv.AndroidUtilities;
import alex.app.mandv.MainActivity;
import alex.app.mandv.Models.AudioModel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * The player's ongoing notification: the track, its elapsed time, and previous, play/pause and
 * next actions that come back here as start commands. MediaController starts and stops it.
 */
public class MusicPlayerService extends Service implements MediaController.MusicPlayer {
    /**
     * The same id is used by notify and both cancel calls, so each show() replaces the one
     * notification.
     */
    private static final int nid = 2;
    public static final String PREV = "alex.app.mandv.PREV", PLAY = "alex.app.mandv.PLAY", NEXT = "alex.app.mandv.NEXT";
    private NotificationManager mNotifyManager;
    private AudioModel audio;
    private boolean isPaused = false;
    private int seconds = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        MediaController.getInstance().setMusicPlayer(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no known action, such as the first start, does nothing but
        // return.
        String action = intent == null ? null : intent.getAction();
        if (PREV.equals(action)) {
            MediaController.getInstance().prev();
        } else if (PLAY.equals(action)) {
            MediaController.getInstance().play();
        } else if (NEXT.equals(action)) {
            MediaController.getInstance().next();
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MediaController.getInstance().setMusicPlayer(null);
        mNotifyManager.cancel(nid);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent action(String action) {
        // All three share request code 0, but their intents differ in action, so each button keeps
        // its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getService(this, 0, new Intent(this, MusicPlayerService.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void show() {
        // Nothing is shown before the first setAudio.
        if (audio == null) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The small icon shows the current state, while the middle action offers the opposite one.
        builder.setSmallIcon(isPaused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentTitle(audio.title)
                .setContentText(audio.artist)
                .setSubText(AndroidUtilities.duration(seconds) + " / " + AndroidUtilities.duration(audio.duration))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_previous, "Назад", action(PREV))
                .addAction(isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, isPaused ? "Играть" : "Пауза", action(PLAY))
                .addAction(android.R.drawable.ic_media_next, "Вперёд", action(NEXT));
        mNotifyManager.notify(nid, builder.build());
    }

    @Override
    public void playerClose() {
        mNotifyManager.cancel(nid);
        stopSelf();
    }

    @Override
    public void setAudio(AudioModel activeAudio) {
        audio = activeAudio;
        // Starts the new track at "0:00"; the next redraw then comes from updateDuration once 1000
        // ms is reached.
        seconds = 0;
        show();
    }

    /**
     * Called many times a second; the notification changes only when the whole second does.
     */
    @Override
    public void updateDuration(int current) {
        // With seconds at 1, a position of 1999 changes nothing, 2000 sets 2 and redraws, and 2500
        // changes nothing.
        if (current / 1000 != seconds) {
            seconds = current / 1000;
            show();
        }
    }

    @Override
    public void setStatus(boolean isPaused) {
        this.isPaused = isPaused;
        show();
    }
}
