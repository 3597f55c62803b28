/*
 * Drives MainActivity, VKActivity and SearhActivity through their menus, dialogs and lists while a
 * local VK API server started by Host answers the requests. The tests then check rows, dialogs,
 * toasts and stored state. Each test gets a fresh server in setUp and stops it in tearDown. Most
 * tests call Host.installPlugin and Host.account before building the activity, so its start
 * already sees the add-on and the stored login. The VK singleton, SharedPreferences and direct API
 * calls are read back to confirm logins, logouts and server-side counts.
 */
package alex.app.mandv;

import alex.app.mandv.API.Params;
import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.API.VK;
import alex.app.mandv.Models.AudioModel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vkserver.VKApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every job that talks to VK, run from its screen against the VK API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VKJobsTest {
    /**
     * Fresh for every test; its calls counter lets the add-on test prove that nothing was sent.
     */
    private VKApiServer vk;

    @Before
    public void setUp() throws Exception {
        vk = Host.startVK();
    }

    @After
    public void tearDown() {
        vk.stop();
    }

    private static MainActivity main() {
        // setup() runs create, start and resume, so the toolbar menu and views exist before the
        // test touches them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    /** Picks list "which" of the main menu's list picker and waits for its rows. */
    private static AudioAdapter select(MainActivity main, int which) {
        return (AudioAdapter) Host.select(main, which);
    }

    /** Picks list "which" of the main menu's list picker and waits for the dialog that follows. */
    private static Dialog answerTo(MainActivity main, int which) {
        // The newest dialog before the menu opens is passed to dialogAfter, so the list picker is
        // told apart from a dialog already on screen.
        Dialog before = ShadowDialog.getLatestDialog();
        Host.menu(toolbar(main), R.id.select);
        Dialog lists = Host.dialogAfter(before);
        Host.pick(lists, which);
        // The second dialogAfter is given the picker itself, so the result is the dialog the pick
        // produced, such as a login prompt, an error or the album chooser.
        return Host.dialogAfter(lists);
    }

    private static int myAudioCount() throws Throwable {
        // Requests a single audio only to read the total count field, which shows additions and
        // deletions made through the UI.
        Params params = new Params("audio.get");
        params.put("count", 1);
        return VK.getInstance().api(params).getInt("count");
    }

    @Test
    public void logInFromTheListPickerThenTheListLoads() {
        Host.installPlugin();
        // Account with no token: picking the first list must bring up the login prompt, whose
        // positive button starts sign-in.
        Host.account(0, null);
        MainActivity main = main();
        Dialog login = answerTo(main, 0);
        assertEquals("Войдите, чтобы увидеть музыку вашу, друзей и групп", Host.message(login));
        ((AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Feeding VKActivity a redirect with access_token and user_id must finish it with
        // RESULT_OK, store the token under accessToken in the vk preferences and set VK.userId.
        // The list then loads a first page of 32 rows.
        VKActivity page = Host.signIn(main, "https://oauth.vk.com/blank.html#access_token=token-ivan&expires_in=0&user_id=1");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        assertEquals("token-ivan", main.getSharedPreferences("vk", Context.MODE_PRIVATE).getString("accessToken", null));
        assertEquals(1, VK.getInstance().userId);
        assertEquals(32, Host.rowsAfter(list(main), null).getItemCount());
    }

    @Test
    public void signInRefusedCancels() {
        VKActivity page = Robolectric.buildActivity(VKActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The sign-in page's encoded redirect_uri names the blank page, whose fragment VKActivity
        // reads.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html"));
        // Calling onPageStarted directly stands for the browser reaching the redirect. An error
        // fragment must finish the page with RESULT_CANCELED.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void myAudioPagesOnAtOffset32() {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        MainActivity main = main();
        AudioAdapter rows = select(main, 0);
        assertEquals(32, rows.getItemCount());
        assertEquals("Дорога домой", rows.getItems().get(0).title);

        // Scrolling to the last loaded row, index 31, fetches the page at offset 32. The user has
        // 40 audios here, so the count grows to exactly 40, and the adapter stays the same object,
        // so pages are appended rather than replacing the list.
        list(main).scrollToPosition(31);
        Host.until(() -> rows.getItemCount() == 40);
        assertEquals("Берег (live)", rows.getItems().get(39).title);
        assertTrue(list(main).getAdapter() == rows);
    }

    @Test
    public void recommendationsPopularAndAlbums() {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        MainActivity main = main();
        // Recommendations (index 2) must hold no audio owned by the user, id 1. The popular list
        // (index 3) starts with an audio of owner 2.
        for (AudioModel audio : select(main, 2).getItems()) assertTrue(audio.owner_id != 1);
        AudioAdapter popular = select(main, 3);
        assertEquals(32, popular.getItemCount());
        assertEquals(2, popular.getItems().get(0).owner_id);

        Dialog albums = answerTo(main, 4);
        assertEquals("В дорогу", ((AlertDialog) albums).getListView().getAdapter().getItem(0));
        Host.pick(albums, 0);
        // Given the popular adapter, rowsAfter returns the one that replaced it: the album's 8
        // rows.
        AudioAdapter album = (AudioAdapter) Host.rowsAfter(list(main), popular);
        assertEquals(8, album.getItemCount());
    }

    @Test
    public void friendsAndGroupsOpenTheirOwnersAudio() {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        MainActivity main = main();
        Host.menu(toolbar(main), R.id.friends);
        Dialog friends = Host.dialogAfter(null);
        // Friends are listed by first and last name in the server's order.
        assertEquals("Мария Соколова", ((AlertDialog) friends).getListView().getAdapter().getItem(0));
        assertEquals("Олег Смирнов", ((AlertDialog) friends).getListView().getAdapter().getItem(1));
        Host.pick(friends, 0);
        AudioAdapter maria = (AudioAdapter) Host.rowsAfter(list(main), null);
        assertEquals(6, maria.getItemCount());
        // Every row of the friend's list belongs to her id 2. Group audios carry negative owner
        // ids, so club 10 shows as -10.
        for (AudioModel audio : maria.getItems()) assertEquals(2, audio.owner_id);

        Host.menu(toolbar(main), R.id.groups);
        Dialog groups = Host.dialogAfter(friends);
        assertEquals("Клуб любителей музыки", ((AlertDialog) groups).getListView().getAdapter().getItem(0));
        Host.pick(groups, 0);
        AudioAdapter club = (AudioAdapter) Host.rowsAfter(list(main), maria);
        assertEquals(5, club.getItemCount());
        assertEquals(-10, club.getItems().get(0).owner_id);
    }

    @Test
    public void addAnotherOwnersAudioThenDeleteMine() throws Throwable {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        MainActivity main = main();
        Host.menu(toolbar(main), R.id.friends);
        Host.pick(Host.dialogAfter(null), 0);
        RecyclerView.Adapter maria = Host.rowsAfter(list(main), null);
        // Adding the friend's first audio raises the user's own count from 40 to 41, and success
        // shows the toast Выполнил!.
        Host.more(list(main), 0, "Добавить");
        Host.until(() -> "Выполнил!".equals(ShadowToast.getTextOfLatestToast()));
        Host.rowsAfter(list(main), maria);
        assertEquals(41, myAudioCount());

        AudioAdapter mine = select(main, 0);
        // Deleting the first row of My audio brings the count back to 40, and the list reloads
        // into a new adapter.
        Host.more(list(main), 0, "Удалить");
        Host.until(() -> list(main).getAdapter() != mine);
        assertEquals(40, myAudioCount());
    }

    @Test
    public void deletingASavedAudioTakesItOffTheSavedList() throws Exception {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        // The key 2_7 joins owner_id and id. The audio goes into both the SQL saved table and
        // ApplicationLoader's cache, so the Saved list (index 1) shows it.
        AudioModel audio = AudioModel.parse(new JSONObject("{\"id\":7,\"owner_id\":2,\"duration\":60,\"title\":\"Маяк\",\"artist\":\"Сонный кот\",\"url\":\"/saved.mp3\"}"));
        SQLDatabase.addAudioSD(audio);
        ApplicationLoader.addAudio(audio);
        MainActivity main = main();
        AudioAdapter saved = select(main, 1);
        assertEquals(1, saved.getItemCount());
        Host.more(list(main), 0, "Удалить");
        // The cache entry is gone at once, while the database row is removed later, hence the
        // wait.
        assertFalse(ApplicationLoader.isCache("2_7"));
        Host.until(() -> SQLDatabase.getAudiosSD().isEmpty());
    }

    @Test
    public void searchAudioPagesSkipsHiddenArtistsAndSaysWhenNothingIsFound() {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        // Extra type 0 opens audio search; the video test uses 1.
        SearhActivity search = Robolectric.buildActivity(SearhActivity.class, new Intent().putExtra("type", 0)).setup().get();
        SearchView query = (SearchView) search.findViewById(R.id.search_view);
        query.setQuery("о", true);
        AudioAdapter rows = (AudioAdapter) Host.rowsAfter(list(search), null);
        // Search pages hold 26 rows. Scrolling to index 25 fetches the next page, and 51 rather
        // than 52 means one row of that page was skipped.
        assertEquals(26, rows.getItemCount());
        list(search).scrollToPosition(25);
        Host.until(() -> rows.getItemCount() == 51);

        query.setQuery("Muse", true);
        // The Muse query must leave the swipe spinner stopped.
        assertFalse(((SwipeRefreshLayout) search.findViewById(R.id.swipe)).isRefreshing());

        query.setQuery("нет такой песни", true);
        // A query with no results shows a Нет данных dialog instead of an empty list.
        assertEquals("Нет данных", Host.message(Host.dialogAfter(null)));
    }

    @Test
    public void logOutClearsTheAccountAndTheList() {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        MainActivity main = main();
        select(main, 0);
        Host.menu(toolbar(main), R.id.exit);
        // Logging out must clear VK's login and the stored token, show the msg view and empty the
        // list adapter.
        assertFalse(VK.getInstance().checkLogin());
        assertNull(main.getSharedPreferences("vk", Context.MODE_PRIVATE).getString("accessToken", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg).getVisibility());
        assertEquals(0, list(main).getAdapter().getItemCount());
    }

    @Test
    public void listErrorsAskToLogInOrSayNoAccess() {
        Host.installPlugin();
        Host.account(1, null);
        MainActivity main = main();
        assertEquals("Войдите, чтобы увидеть музыку вашу, друзей и групп", Host.message(answerTo(main, 0)));

        // An unknown token is sent and refused, which gives Нет доступа rather than the login
        // prompt. A new activity is built so the changed account is read.
        Host.account(1, "unknown-token");
        main = main();
        assertEquals("Нет доступа", Host.message(answerTo(main, 0)));
    }

    @Test
    public void aPageThatFailsLeavesTheNextLoadToReplaceTheList() {
        Host.installPlugin();
        Host.account(1, "token-ivan");
        MainActivity main = main();
        select(main, 0);
        // Swapping the token after the first page makes the next-page request fail. The popular
        // list loaded afterwards must replace the rows, since its first owner is 2, not 1.
        Host.account(1, "unknown-token");
        list(main).scrollToPosition(31);
        assertEquals("Нет доступа", Host.message(Host.dialogAfter(null)));
        Host.account(1, "token-ivan");
        assertEquals(2, select(main, 3).getItems().get(0).owner_id);

        SearhActivity search = Robolectric.buildActivity(SearhActivity.class).setup().get();
        SearchView query = (SearchView) search.findViewById(R.id.search_view);
        query.setQuery("о", true);
        RecyclerView.Adapter rows = Host.rowsAfter(list(search), null);
        Host.account(1, "unknown-token");
        Dialog before = ShadowDialog.getLatestDialog();
        list(search).scrollToPosition(25);
        // The failed search page shows the error5 text, the same text RulesTest maps from code 5.
        assertEquals(search.getString(R.string.error5), Host.message(Host.dialogAfter(before)));
        Host.account(1, "token-ivan");
        query.setQuery("Утро", true);
        // A new query after the failure replaces the old rows with its own results.
        assertEquals("Утро", ((AudioAdapter) Host.rowsAfter(list(search), rows)).getItems().get(0).title);
    }

    @Test
    public void searchShowsTheErrorsOwnText() {
        Host.installPlugin();
        Host.account(1, "unknown-token");
        SearhActivity search = Robolectric.buildActivity(SearhActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Утро", true);
        assertEquals(search.getString(R.string.error5), Host.message(Host.dialogAfter(null)));
    }

    @Test
    public void withoutTheAddOnALoggedInStartAsksForItAndSendsNothing() {
        // No installPlugin here: the start and the list picker both show the add-on prompt, and
        // the server sees zero calls.
        Host.account(1, "token-ivan");
        MainActivity main = main();
        Dialog prompt = Host.dialogAfter(null);
        assertEquals("Необходимо скачать дополнение, перейдите по ссылке для скачивания", Host.message(prompt));
        assertEquals("Необходимо скачать дополнение, перейдите по ссылке для скачивания", Host.message(answerTo(main, 0)));
        assertEquals(0, vk.calls);
    }
}
