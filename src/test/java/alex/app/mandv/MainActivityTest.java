/*
 * Starts MainActivity with no account and checks its first screen: the "Музыка" toolbar title, all
 * seven menu items visible, a linear list, and the message view showing.
 */
package alex.app.mandv;

import alex.app.mandv.API.VK;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarMenuAndList() {
        // VK is a singleton that can keep another test's account; (0, null) puts the screen in its
        // signed-out state.
        VK.getInstance().setVKAccount(0, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Музыка", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        int[] items = {R.id.select, R.id.type, R.id.search, R.id.friends, R.id.groups, R.id.settings, R.id.exit};
        for (int id : items) assertTrue(menu.findItem(id).isVisible());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg).getVisibility());
    }
}
