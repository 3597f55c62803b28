package alex.app.mandv;

import alex.app.mandv.Models.AudioModel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vkserver.VKApiServer;

/**
 * The README's start command: starts the VK API stand-in and points the app at it, installs the
 * add-on, starts the launcher screen in Robolectric, its host here, and prints what it shows; then
 * picks the first list, signs in as the stand-in's user 1 (the sign-in page's part: handing the
 * app its redirect) and prints the rows. Not a test; surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    @Test
    public void start() throws Exception {
        VKApiServer vk = Host.startVK();
        Host.installPlugin();
        Host.account(0, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
        TextView msg = (TextView) main.findViewById(R.id.msg);
        if (msg.getVisibility() == View.VISIBLE) System.out.println("Message: " + msg.getText());

        Host.menu(toolbar, R.id.select);
        Dialog lists = Host.dialogAfter(null);
        System.out.println("Picked: " + ((AlertDialog) lists).getListView().getAdapter().getItem(0));
        Host.pick(lists, 0);
        Dialog login = Host.dialogAfter(lists);
        System.out.println("Dialog: " + Host.message(login));
        ((AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.signIn(main, "https://oauth.vk.com/blank.html#access_token=token-ivan&expires_in=0&user_id=1");

        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        AudioAdapter rows = (AudioAdapter) Host.rowsAfter(list, null);
        System.out.println("Rows: " + rows.getItemCount());
        for (AudioModel audio : rows.getItems().subList(0, 5)) {
            System.out.println("  " + audio.artist + " - " + audio.title + " " + AndroidUtilities.duration(audio.duration));
        }
        vk.stop();
    }
}
