/*
 * Switches MainActivity into video mode, opens videos and downloads audio and video, checking the
 * started intents, written files, notifications, the system DownloadManager and the SQLDatabase
 * saved tables. setUp starts the server, installs the add-on and logs in user 1, then builds one
 * MainActivity that the helpers and tests share. tearDown stops the server. Downloaded files are
 * compared byte for byte with what fetch reads from the same URL.
 */
package alex.app.mandv;

import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.VideoModel;
import alex.app.mandv.Player.MediaController;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import vkserver.VKApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video mode, opening videos, downloads and the saved lists, against the VK API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAndDownloadTest {
    private VKApiServer vk;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        vk = Host.startVK();
        Host.installPlugin();
        Host.account(1, "token-ivan");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        vk.stop();
    }

    private Toolbar toolbar() {
        return (Toolbar) main.findViewById(R.id.toolbar);
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.list);
    }

    private VideoAdapter videoMode() {
        // The current adapter is kept so rowsAfter returns the one the type toggle installs. The
        // toolbar title confirms the switch.
        RecyclerView.Adapter old = list().getAdapter();
        Host.menu(toolbar(), R.id.type);
        assertEquals("Видео", toolbar().getTitle().toString());
        return (VideoAdapter) Host.rowsAfter(list(), old);
    }

    private RecyclerView.Adapter select(int which) {
        return Host.select(main, which);
    }

    /**
     * Reads the whole response in 8192-byte chunks until read returns -1, giving the server's
     * bytes to compare with a downloaded file.
     */
    private static byte[] fetch(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Matches EXTRA_TEXT exactly and returns null when no notification has that text,
            // which the until conditions rely on.
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    @Test
    public void videoListsMineSavedAndWithMe() throws Exception {
        VideoAdapter mine = videoMode();
        // Video pages hold 26 rows; scrolling to index 25 loads the rest, up to 30.
        assertEquals(26, mine.getItemCount());
        list().scrollToPosition(25);
        Host.until(() -> mine.getItemCount() == 30);

        // Two videos are written straight into the database so the Saved list (index 1) has
        // exactly 2 rows.
        SQLDatabase.addVideoSD(((VideoModel) mine.getItems().get(0)));
        SQLDatabase.addVideoSD(((VideoModel) mine.getItems().get(1)));
        RecyclerView.Adapter saved = select(1);
        list().scrollToPosition(1);
        Host.rowsAfter(list(), null);
        assertEquals(2, saved.getItemCount());
        VideoAdapter withMe = (VideoAdapter) select(2);
        assertEquals(3, withMe.getItemCount());
        assertEquals(2, ((VideoModel) withMe.getItems().get(0)).owner_id);

        // Toggling the type again returns to music, with the title Музыка and an AudioAdapter.
        Host.menu(toolbar(), R.id.type);
        assertEquals("Музыка", toolbar().getTitle().toString());
        assertTrue(Host.rowsAfter(list(), withMe) instanceof AudioAdapter);
    }

    @Test
    public void searchVideo() {
        SearhActivity search = Robolectric.buildActivity(SearhActivity.class, new Intent().putExtra("type", 1)).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("закат", true);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.list);
        VideoAdapter rows = (VideoAdapter) Host.rowsAfter(results, null);
        assertEquals(5, rows.getItemCount());
        assertEquals("Закат над морем 1", ((VideoModel) rows.getItems().get(0)).title);
        assertTrue(search.mInterstitialAd.isLoaded());
    }

    /** Taps a video row and returns the viewer it starts. */
    private Intent open(int row) {
        // Scrolling first makes the row's view holder exist. peekNextStartedActivity only waits,
        // while getNextStartedActivity pops the intent, so the next open sees only its own.
        list().scrollToPosition(row);
        Host.idle();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void openingAVideoPicksTheSizeFromSettings() {
        videoMode();
        // With size setting 4, video 508 opens at 1080 and video 501 at 360; setting 0 gives 240.
        // Video 504 opens through a video_ext page rather than an mp4 file.
        AppSettings.setVideoSize(4);
        Intent hd = open(7);
        assertEquals(Intent.ACTION_VIEW, hd.getAction());
        assertEquals("video/mp4", hd.getType());
        assertTrue(hd.getDataString().endsWith("/files/video/1_508_1080.mp4"));
        assertTrue(open(0).getDataString().endsWith("/files/video/1_501_360.mp4"));
        AppSettings.setVideoSize(0);
        assertTrue(open(7).getDataString().endsWith("/files/video/1_508_240.mp4"));
        assertTrue(open(3).getDataString().contains("/video_ext?oid=1&id=504"));

        // With the server stopped, tapping row 3 must show error0 and leave no Загрузка... dialog
        // showing.
        vk.stop();
        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(main.getString(R.string.error0), Host.message(Host.dialogAfter(null)));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing() && "Загрузка...".equals(Host.message(dialog)));
    }

    @Test
    public void downloadsLandInTheFoldersAndTheSavedLists() throws Exception {
        // getFolder(true) is the music folder and getFolder(false) the video folder; both are
        // created before any download.
        File music = new File(AppSettings.getFolder(true)), movies = new File(AppSettings.getFolder(false));
        music.mkdirs();
        movies.mkdirs();
        AudioAdapter audios = (AudioAdapter) select(0);
        AudioModel audio = audios.getItems().get(0);
        Host.more(list(), 0, "Загрузить");
        File song = new File(music, "Северный ветер - Дорога домой.mp3");
        // The file is named artist - title.mp3, and the completion notification quotes its
        // absolute path.
        Host.until(() -> notification("Загрузка завершена (" + song.getAbsolutePath() + ")") != null);
        assertArrayEquals(fetch(audio.uri), Files.readAllBytes(song.toPath()));
        // No notification is left under id 1 once the download is done.
        assertNull(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        assertEquals(song.getAbsolutePath(), SQLDatabase.getAudiosSD().get(0).uri);
        AudioAdapter again = (AudioAdapter) select(0);
        // Reloading My audio marks the downloaded row as cached, gives it the local path and
        // starts its artist line with Сохранено.
        assertTrue(again.getItems().get(0).cache);
        assertEquals(song.getAbsolutePath(), again.getItems().get(0).uri);
        assertTrue(((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.artist)).getText().toString().startsWith("Сохранено"));

        VideoAdapter videos = videoMode();
        // Row 3, the video that opened through video_ext above, cannot be downloaded and gives a
        // toast. Row 1 is saved as title.mp4 from its sizes entry at index 2.
        MediaController.getInstance().addDownload(videos.getItems().get(3));
        MediaController.getInstance().addDownload(videos.getItems().get(1));
        Host.until(() -> "Это видео нельзя скачать".equals(ShadowToast.getTextOfLatestToast()));
        File clip = new File(movies, "Горный поход 2.mp4");
        Host.until(() -> notification("Загрузка завершена (" + clip.getAbsolutePath() + ")") != null);
        assertArrayEquals(fetch(((VideoModel) videos.getItems().get(1)).files.sizes.get(2)), Files.readAllBytes(clip.toPath()));
        assertEquals(clip.getAbsolutePath(), SQLDatabase.getVideosSD().get(0).uri);
    }

    @Test
    public void aFailedDownloadGoesToTheSystemDownloaderAsAllDoWhenSetSo() throws Exception {
        AudioAdapter audios = (AudioAdapter) select(0);
        String remote = audios.getItems().get(1).uri;
        // With the server stopped, the in-app download of row 2 fails with error0 in its
        // notification and is no longer tracked. The job then goes to the system DownloadManager,
        // and one audio ends up saved.
        vk.stop();
        Host.more(list(), 2, "Загрузить");
        Host.until(() -> notification("Ошибка загрузки (" + main.getString(R.string.error0) + ")") != null);
        assertFalse(MediaController.getInstance().checkDownload("audio" + audios.getItems().get(2).itemId));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        Host.until(() -> SQLDatabase.getAudiosSD().size() == 1);

        // With systemDownloader set, row 1 goes straight to DownloadManager with its remote uri,
        // and the saved path ends in the Download folder as artist - title.mp3.
        main.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("systemDownloader", true).commit();
        Host.more(list(), 1, "Загрузить");
        assertEquals(2, downloads.getRequestCount());
        assertEquals(remote, shadowOf(downloads.getRequest(1)).getUri().toString());
        Host.until(() -> SQLDatabase.getAudiosSD().size() == 2);
        assertTrue(SQLDatabase.getAudiosSD().stream().anyMatch(saved -> saved.uri.endsWith("/Download/Тихий океан - Утро.mp3")));

        // A saved audio's link is a local file, which the system downloader does not take.
        select(1);
        Host.more(list(), 0, "Загрузить");
        assertEquals(2, downloads.getRequestCount());
    }
}
