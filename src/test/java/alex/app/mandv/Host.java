package alex.app.mandv;

import alex.app.mandv.API.VK;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;

import vkserver.VKApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the VK API stand-in, the add-on's install, the account, and
 * waiting for the app's background threads while the main looper runs.
 */
public class Host {

    /** A fresh stand-in (its data as in the file) that the app is pointed at. */
    public static VKApiServer startVK() throws IOException, JSONException {
        VKApiServer server = new VKApiServer(VKApiServer.DATA, 0);
        ApplicationLoader.applicationContext.getSharedPreferences("vk", Context.MODE_PRIVATE).edit().putString("baseUrl", server.baseUrl()).commit();
        return server;
    }

    public static void installPlugin() {
        PackageInfo info = new PackageInfo();
        info.packageName = AndroidUtilities.PLUGIN_PACKAGE;
        shadowOf(ApplicationLoader.applicationContext.getPackageManager()).installPackage(info);
    }

    /** User 1 of the stand-in's data, or no one with (0, null). */
    public static void account(int userId, String token) {
        VK.getInstance().setVKAccount(userId, token);
    }

    /** Runs the main looper's tasks, with a frame's time for layouts to happen. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The sign-in page's part: the VKActivity that the activity started for result loads the
     * given redirect, and its result goes back to the activity. Returns the sign-in screen.
     */
    public static VKActivity signIn(Activity activity, String redirect) {
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        VKActivity page = Robolectric.buildActivity(VKActivity.class, signIn).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        shadowOf(activity).receiveResult(signIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return page;
    }

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits for a new dialog, shown after the one given (null for any), progress ones aside. */
    public static Dialog dialogAfter(final Dialog old) {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != old && d.isShowing() && !"Загрузка...".equals(message(d));
        });
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Picks item "which" of a list dialog. */
    public static void pick(Dialog dialog, int which) {
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(null, which, which);
        idle();
    }

    public static void menu(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Waits until the list shows an adapter other than the one given, laid out, and any page that
     * its layout asked for (a short list asks at once) loaded; returns it.
     */
    public static RecyclerView.Adapter rowsAfter(final RecyclerView list, final RecyclerView.Adapter old) {
        until(() -> list.getAdapter() != null && list.getAdapter() != old);
        until(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        return list.getAdapter();
    }

    /** Picks list "which" of MainActivity's list picker and waits for its rows. */
    public static RecyclerView.Adapter select(MainActivity main, int which) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        RecyclerView.Adapter old = list.getAdapter();
        menu((Toolbar) main.findViewById(R.id.toolbar), R.id.select);
        pick(dialogAfter(null), which);
        return rowsAfter(list, old);
    }

    /** Taps the row's "more" icon and picks the item of the popup menu with that title. */
    public static void more(RecyclerView list, int row, String title) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.more).performClick();
        idle();
        PopupWindow popup = shadowOf((android.app.Application) ApplicationLoader.applicationContext).getLatestPopupWindow();
        ListView items = find(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
