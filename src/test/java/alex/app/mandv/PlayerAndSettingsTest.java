package alex.app.mandv;

import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Player.MediaController;
import alex.app.mandv.Player.MusicPlayerService;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import vkserver.VKApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the audio rows, the player's notification controls, and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerAndSettingsTest {
    private VKApiServer vk;
    private MainActivity main;
    private ServiceController<MusicPlayerService> service;

    @Before
    public void setUp() throws Exception {
        vk = Host.startVK();
        Host.installPlugin();
        Host.account(1, "token-ivan");
        // Every track lasts 10 s in Robolectric's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // MediaController is a singleton shared by all tests, so its playback is finished here
        // before the next test.
        MediaController.getInstance().finish();
        if (service != null) service.destroy();
        vk.stop();
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.list);
    }

    /** List "which" of the picker, its row tapped, and the player service started by the host as asked. */
    private AudioAdapter play(int which, int row) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioAdapter rows = (AudioAdapter) Host.select(main, which);
        tap(row);
        // The app's startService is only recorded; the service runs once built from that same
        // intent.
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), started.getComponent().getClassName());
        // create() registers the service as MediaController's player; the first start command
        // carries no action and changes nothing.
        service = Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1);
        return rows;
    }

    private void tap(int row) {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.idle();
    }

    private String duration(int row) {
        return ((TextView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.duration)).getText().toString();
    }

    private Notification notification() {
        // 2 is the service's notification id; null once it is cancelled.
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    /** The host delivers a tap on the notification's action to the service. */
    private void action(int index) {
        // Actions are in the order show() adds them: 0 previous, 1 play/pause, 2 next.
        Intent intent = shadowOf(notification().actions[index].actionIntent).getSavedIntent();
        service.get().onStartCommand(intent, 0, 2);
        Host.idle();
    }

    private String playing() {
        return MediaController.getInstance().getActiveAudio().title;
    }

    @Test
    public void tappingARowPlaysPausesAndResumes() {
        AudioAdapter rows = play(0, 1);
        AudioModel audio = rows.getItems().get(1);
        assertTrue(MediaController.getInstance().isActive(audio.itemId));
        assertEquals(audio.title, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(audio.artist, notification().extras.getString(Notification.EXTRA_TEXT));
        // Waits until more than a second has played and row 1 shows the same whole seconds as the
        // controller, for example 1200 ms as "▶ 0:01"; row 0 keeps its length.
        Host.until(() -> MediaController.getInstance().getCurrent() > 1000
                && duration(1).equals("▶ " + AndroidUtilities.duration(MediaController.getInstance().getCurrent() / 1000)));
        assertEquals(AndroidUtilities.duration(rows.getItems().get(0).duration), duration(0));

        // A tap on the playing row toggles pause instead of restarting the track.
        tap(1);
        assertTrue(MediaController.getInstance().isPaused());
        assertTrue(duration(1).startsWith("❚❚ "));
        assertEquals("Играть", notification().actions[1].title.toString());
        tap(1);
        assertFalse(MediaController.getInstance().isPaused());
        assertEquals("Пауза", notification().actions[1].title.toString());
    }

    @Test
    public void notificationActionsAndTheQueue() {
        AudioAdapter rows = play(0, 0);
        // Previous from the first row wraps to the last one.
        action(0);
        assertEquals(rows.getItems().get(rows.getItemCount() - 1).title, playing());
        // Next from the last row wraps back to the first one.
        action(2);
        assertEquals(rows.getItems().get(0).title, playing());
        action(1);
        assertTrue(MediaController.getInstance().isPaused());
        action(1);

        Host.idle();
        // 11 s outlasts the 10 s track, so playback moves on to row 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(rows.getItems().get(1).title, playing());
        // With replay set, the ended track starts again, so row 1 is still playing 11 s later.
        MediaController.getInstance().replay = true;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(rows.getItems().get(1).title, playing());

        long start = SystemClock.uptimeMillis();
        MediaController.getInstance().setCurrent(5000);
        Host.idle();
        int current = MediaController.getInstance().getCurrent();
        // After the seek to 5000 ms, the position may have advanced only by the uptime elapsed
        // since.
        assertTrue(current >= 5000 && current <= 5000 + SystemClock.uptimeMillis() - start);

        ArrayList<AudioModel> shown = new ArrayList<>(rows.getItems());
        MediaController.getInstance().goRandom();
        assertTrue(MediaController.getInstance().random);
        // Shuffle leaves the shown rows in their order.
        assertEquals(shown, rows.getItems());
        MediaController.getInstance().next();
        int shuffled = rows.getItems().indexOf(MediaController.getInstance().getActiveAudio());
        MediaController.getInstance().removeRandom();
        MediaController.getInstance().next();
        // Once shuffle is off, next follows the shown order from wherever shuffle left off: from
        // row 3 of 5 it goes to row 4, and from row 4 wraps to 0.
        assertEquals(rows.getItems().get((shuffled + 1) % rows.getItemCount()).title, playing());

        MediaController.getInstance().finish();
        assertNull(MediaController.getInstance().getActiveAudio());
        // finish clears the active track, removes the notification and makes the service stop
        // itself.
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aOneTrackListPlaysItsTrackAgainWhenItEnds() throws Exception {
        SQLDatabase.addAudioSD(AudioModel.parse(new JSONObject("{\"id\":7,\"owner_id\":2,\"duration\":10,\"title\":\"Маяк\",\"artist\":\"Сонный кот\",\"url\":\"/saved.mp3\"}")));
        // The saved audio is stored before the screen opens; the picker's second list then holds
        // only it.
        assertEquals(1, play(1, 0).getItemCount());
        Host.until(() -> MediaController.getInstance().getCurrent() > 1000);
        // 10 s is the whole track, so the same track must start over, playing and not paused.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.until(() -> MediaController.getInstance().getCurrent() > 0);
        assertEquals("Маяк", playing());
        assertFalse(MediaController.getInstance().isPaused());
    }

    @Test
    public void settingsShowAndStoreSizeAndFolders() {
        // Index 1 of 240, 360, 480, 720 and 1080 is shown as "360"; picking index 3 below stores 3
        // and shows "720".
        AppSettings.setVideoSize(1);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("360", ((TextView) settings.findViewById(R.id.videosize)).getText().toString());
        assertEquals(AppSettings.getFolder(true), ((TextView) settings.findViewById(R.id.music_folder)).getText().toString());
        assertEquals(AppSettings.getFolder(false), ((TextView) settings.findViewById(R.id.video_folder)).getText().toString());

        settings.findViewById(R.id.video_size).performClick();
        Host.pick(Host.dialogAfter(null), 3);
        assertEquals(3, AppSettings.getVideoSize());
        assertEquals("720", ((TextView) settings.findViewById(R.id.videosize)).getText().toString());

        // Made under the storage root where the picker opens; mkdirs returns true only when it
        // creates the folder.
        File songs = new File(Environment.getExternalStorageDirectory(), "Песни");
        assertTrue(songs.mkdirs());
        settings.findViewById(R.id.open_music).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
        ListView folders = (ListView) picker.findViewById(R.id.folders);
        // The storage root has a parent, so ".." heads the list.
        assertEquals("..", folders.getAdapter().getItem(0));
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Песни".equals(folders.getAdapter().getItem(i))) folders.performItemClick(null, i, i);
        }
        assertEquals(songs.getAbsolutePath(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
        // ".." leads back up to the storage root.
        folders.performItemClick(null, 0, 0);
        assertEquals(songs.getParent(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
        // Cyrillic names sort after Latin ones, so here the last row is "Песни", which is entered
        // again before choosing.
        folders.performItemClick(null, folders.getAdapter().getCount() - 1, 0);
        picker.findViewById(R.id.choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed back to the settings screen by hand, as the host would.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(songs.getAbsolutePath(), AppSettings.getFolder(true));
        assertEquals(songs.getAbsolutePath(), ((TextView) settings.findViewById(R.id.music_folder)).getText().toString());
        assertEquals("Папка выбрана", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.open_video).performClick();
        pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A folder that cannot be written to is refused with a toast, and the shown video folder
        // stays as stored.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chosenDir", "/no/such/folder"));
        assertEquals("Выберите другую папку! В эту ничего записывать нельзя!", ShadowToast.getTextOfLatestToast());
        assertEquals(AppSettings.getFolder(false), ((TextView) settings.findViewById(R.id.video_folder)).getText().toString());

        // Both buttons confirm with their own toast.
        settings.findViewById(R.id.clear_history).performClick();
        assertEquals("История очищена", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.reset_pre).performClick();
        assertEquals("Предупреждения сброшены", ShadowToast.getTextOfLatestToast());
    }
}
