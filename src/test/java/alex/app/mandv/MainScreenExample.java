package alex.app.mandv;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the launcher screen in Robolectric, its host here, and
 * prints what it shows. Not a test; surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
        TextView msg = (TextView) activity.findViewById(R.id.msg);
        if (msg.getVisibility() == View.VISIBLE) System.out.println("Message: " + msg.getText());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        System.out.println("Rows: " + (list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()));
    }
}
