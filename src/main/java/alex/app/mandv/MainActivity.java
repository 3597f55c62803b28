/*
 * Shows paged VK audio or video lists in a RecyclerView, either the signed-in user's own or those
 * of a chosen friend or group, and shows banner and interstitial ads alongside them. Menu choices,
 * the album picker and the friend or group picker all set the shared fields type, typeList,
 * ownerId and albumId, then call loadList. loadList runs a VKLoader that builds one page in the
 * background and hands it to this activity's listener methods, mainly result and error. result
 * replaces the adapter, appends to it, or turns an album list into a picker that loads that album.
 * The loading flag is set in start and cleared in result and error, and the scroll listener asks
 * for the next page only while it is false.
 */
package alex.app.mandv;

import alex.app.mandv.API.Params;
import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.API.VK;
import alex.app.mandv.API.VKException;
import alex.app.mandv.API.VKListener;
import alex.app.mandv.API.VKLoader;
import alex.app.mandv.Models.AlbumModel;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.PageModel;
import alex.app.mandv.Models.VideoModel;
import alex.app.mandv.Player.DownloadService;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Passes itself to each VKLoader it creates (new VKLoader(this)), so load outcomes come back to
 * start, result and error here.
 */
public class MainActivity extends AppCompatActivity implements VKListener {
    private RecyclerView list;
    /**
     * Created in onCreate and reloaded after every close, so showAds() can usually find a loaded
     * ad.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Static and shared by all instances. Each background call to execute.ads sets it to whether
     * the returned ads value is 1, and any failure in that call sets it back to true. showAds()
     * does nothing while it is false.
     */
    public static boolean showAds = true;
    private SwipeRefreshLayout swipe;
    /**
     * type is 0 for audio and 1 for video. typeList is the index chosen in selectMenu and matches
     * the cases in loadList's background switch; -1 makes loadList return at once. ownerId is
     * whose lists are read, and 0 means no account has been stored yet.
     */
    private int type = 0, typeList = 0, ownerId;
    /**
     * Audio album filter, 0 meaning none; only audio.get with typeList 0 sends it.
     */
    private int albumId = 0;
    /**
     * isAdd tells result to append the next page rather than replace the adapter; loading is true
     * while a load is under way and blocks further scroll requests.
     */
    private boolean isAdd = false, loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DownloadService.init(this);

        // Can be 0 when no account is stored; selectMenu then shows the login prompt, and loadList
        // reads the id again before each load.
        ownerId = VK.getInstance().userId;

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setTitle("Музыка");
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returned to the toolbar as handled; search with the add-on present and unknown
                // ids return false.
                boolean select = true;
                switch (item.getItemId()) {
                    case R.id.select:
                        selectMenu();
                        break;
                    case R.id.type:
                        // Switches between music (0) and video (1) and loads the first page of
                        // the new kind's own list.
                        type = type == 0 ? 1 : 0;
                        toolbar.setTitle(type == 0 ? "Музыка" : "Видео");
                        typeList = 0;
                        albumId = 0;
                        loadList(0);
                        break;
                    case R.id.search:
                        // Search, friends, groups and settings all check
                        // AndroidUtilities.isPlugin() first; when it is false, the download prompt
                        // from plugin() is shown instead.
                        if (!AndroidUtilities.isPlugin()) {
                            plugin();
                        } else {
                            startActivity(new Intent(MainActivity.this, SearhActivity.class).putExtra("type", type));
                            select = false;
                        }
                        break;
                    case R.id.friends:
                    case R.id.groups:
                        if (!AndroidUtilities.isPlugin()) {
                            plugin();
                        } else {
                            openPage(item.getItemId() == R.id.groups);
                        }
                        break;
                    case R.id.settings:
                        if (!AndroidUtilities.isPlugin()) {
                            plugin();
                        } else {
                            startActivity(new Intent(MainActivity.this, SettingActivity.class));
                        }
                        break;
                    case R.id.exit:
                        // Clears the stored account with id 0 and a null token, then shows the msg
                        // view over an empty audio adapter.
                        VK.getInstance().setVKAccount(0, null);
                        findViewById(R.id.msg).setVisibility(View.VISIBLE);
                        list.setAdapter(new AudioAdapter(new ArrayList<AudioModel>()));
                        break;
                    default:
                        select = false;
                        break;
                }
                return select;
            }
        });
        list = (RecyclerView) findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // Infinite scroll: once the last visible row is within the final five rows and no load
            // is running, the current row count becomes the next offset. For example, with 32 rows
            // loaded, seeing row 28 (28 > 27) requests offset 32.
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int count = recyclerView.getAdapter().getItemCount();
                // Position 0 or -1 (nothing laid out) never triggers a load.
                if (lastVisiblePosition > 0) {
                    if (lastVisiblePosition > count - 5 && !loading) {
                        // Must be set before loadList so that result appends the page instead of
                        // replacing the list.
                        isAdd = true;
                        swipe.setRefreshing(true);
                        loadList(count);
                    }
                }
            }
        });
        // Without the add-on the loader returns an empty list, so the prompt is shown straight
        // away instead of waiting for a load.
        if (!AndroidUtilities.isPlugin()) {
            plugin();
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The listener requests a new ad after each close, so a later showAds() call can find one
        // ready.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    /**
     * Fetches one page for the current type and typeList at the given offset; the outcome goes to
     * result or error. When AndroidUtilities.random(1, 10) returns 6, an interstitial is tried
     * before the load starts.
     */
    private void loadList(final int offset) {
        if (typeList == -1) return;
        // Picks up an account stored after onCreate, for example one returned by login.
        if (ownerId == 0) {
            ownerId = VK.getInstance().userId;
        }
        findViewById(R.id.msg).setVisibility(View.GONE);
        if (AndroidUtilities.random(1, 10) == 6) {
            showAds();
        }
        new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {
                // A raw list because audio, album and video models all pass through it; result
                // casts its entries according to type and typeList. It stays empty when the add-on
                // is missing, and result answers that with the plugin prompt.
                ArrayList items = new ArrayList();
                if (!AndroidUtilities.isPlugin()) return items;
                JSONArray array;
                // Audio pages hold 32 rows and video pages 26. The offset sent is the number of
                // rows already in the adapter, so each new page continues where the last one
                // ended.
                if (type == 0) {
                    switch (typeList) {
                        case 0:
                            Params params = new Params("audio.get");
                            params.put("owner_id", ownerId);
                            params.put("count", 32);
                            params.put("offset", offset);
                            if (albumId != 0) {
                                params.put("album_id", albumId);
                            }
                            array = VK.getInstance().api(params).getJSONArray("items");
                            for (int i = 0; i != array.length(); ++i) items.add(AudioModel.parse(array.getJSONObject(i)));
                            break;
                        case 1:
                            // Saved items come from the local database in a single batch. Any
                            // later offset returns an empty list, which result treats as the end
                            // of paging and shows no dialog because isAdd is set.
                            if (offset == 0) {
                                items = SQLDatabase.getAudiosSD();
                            }
                            break;
                        case 2:
                            Params params1 = new Params("audio.getRecommendations");
                            // user_id is sent only for a positive ownerId; otherwise the request
                            // goes out without it.
                            if (ownerId > 0) {
                                params1.put("user_id", ownerId);
                            }
                            params1.put("count", 32);
                            params1.put("offset", offset);
                            array = VK.getInstance().api(params1).getJSONArray("items");
                            for (int i = 0; i != array.length(); ++i) items.add(AudioModel.parse(array.getJSONObject(i)));
                            break;
                        case 3:
                            Params params2 = new Params("audio.getPopular");
                            params2.put("count", 32);
                            params2.put("offset", offset);
                            array = VK.getInstance().api(params2).getJSONArray("items");
                            for (int i = 0; i != array.length(); ++i) items.add(AudioModel.parse(array.getJSONObject(i)));
                            break;
                        // Up to 75 albums in one request with no offset; result turns them into a
                        // picker rather than rows.
                        case 4:
                            Params params3 = new Params("audio.getAlbums");
                            params3.put("count", 75);
                            params3.put("owner_id", ownerId);
                            array = VK.getInstance().api(params3).getJSONArray("items");
                            for (int i = 0; i != array.length(); ++i) items.add(new AlbumModel(array.getJSONObject(i)));
                            break;
                    }
                } else {
                    switch (typeList) {
                        case 0:
                            Params params = new Params("video.get");
                            params.put("owner_id", ownerId);
                            params.put("offset", offset);
                            params.put("count", 26);
                            array = VK.getInstance().api(params).getJSONArray("items");
                            for (int i = 0; i != array.length(); ++i) items.add(VideoModel.parse(array.getJSONObject(i)));
                            break;
                        case 1:
                            if (offset == 0) {
                                items = SQLDatabase.getVideosSD();
                            }
                            break;
                        case 2:
                            Params params1 = new Params("video.getUserVideos");
                            params1.put("user_id", ownerId);
                            params1.put("offset", offset);
                            params1.put("count", 26);
                            array = VK.getInstance().api(params1).getJSONArray("items");
                            for (int i = 0; i != array.length(); ++i) items.add(VideoModel.parse(array.getJSONObject(i)));
                            break;
                    }
                }
                // Removes any null entries from the parsed models before result casts them.
                items.removeAll(Collections.singleton(null));
                // Each load also refreshes the static showAds flag from execute.ads. Any error,
                // including a missing ads field, leaves ads enabled.
                try {
                    Params params = new Params("execute.ads");
                    int ads = VK.getInstance().api(params).getInt("ads");
                    showAds = ads == 1;
                } catch (Throwable e) {
                    showAds = true;
                }
                return items;
            }
        }.execute();
    }

    /**
     * Offers the list kinds for the current type: five for audio and three for video. The chosen
     * index becomes typeList. Without an account the choice is kept and the login prompt is shown.
     * Otherwise ownerId goes back to the signed-in user, the album filter is cleared and the first
     * page is loaded.
     */
    private void selectMenu() {
        String[] arrayList;
        if (type == 0) {
            arrayList = new String[]{"Все аудиозаписи", "Сохранённые", "Рекомендации", "Популярное", "Альбомы"};
        } else {
            arrayList = new String[]{"Все видеозаписи", "Сохранённые", "Видео со мной"};
        }
        AlertDialog.Builder listAlert = new AlertDialog.Builder(this);
        listAlert.setItems(arrayList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                typeList = which;
                if (ownerId == 0) {
                    login();
                } else {
                    albumId = 0;
                    // Leaves any friend's or group's page picked in openPage and returns to the
                    // user's own lists.
                    ownerId = VK.getInstance().userId;
                    loadList(0);
                }
            }
        });
        listAlert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("access_token")) {
            String vkToken = data.getStringExtra("access_token");
            int vkId = data.getIntExtra("user_id", 0);
            if (ownerId == 0) {
                ownerId = vkId;
            }
            VK.getInstance().setVKAccount(vkId, vkToken);
            if (typeList != -1) {
                albumId = 0;
                loadList(0);
            }
        }
    }

    /**
     * Asks the user to sign in. Confirming starts VKActivity with request code 1, whose reply
     * arrives in onActivityResult; cancelling only tries an interstitial.
     */
    private void login() {
        new AlertDialog.Builder(this).setMessage("Войдите, чтобы увидеть музыку вашу, друзей и групп")
                .setPositiveButton("Войти", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(MainActivity.this, VKActivity.class), 1);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAds();
                    }
                })
                .show();
    }

    @Override
    public void start() {
        loading = true;
        swipe.setRefreshing(true);
    }

    @Override
    public void result(Object vk) {
        swipe.setRefreshing(false);
        loading = false;
        if (!AndroidUtilities.isPlugin()) {
            plugin();
        } else {
            if (vk == null) {
                isAdd = false;
            } else {
                final ArrayList items = (ArrayList) vk;
                if (items.size() == 0) {
                    if (!isAdd) {
                        new AlertDialog.Builder(this).setMessage("Нет данных")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showAds();
                                    }
                                })
                                .show();
                    }
                    isAdd = false;
                } else {
                    // Album picker: choosing an album stores its id in albumId and reloads
                    // audio.get for it. If building the dialog or reading the choice throws, the
                    // code falls back to the unfiltered audio list.
                    if (type == 0 && typeList == 4) {
                        final ArrayList<String> stringArrayList = new ArrayList<>();
                        for (int i = 0; i < items.size(); ++i) {
                            stringArrayList.add(((AlbumModel) items.get(i)).title);
                        }
                        if (stringArrayList.size() == 0) {
                            albumId = 0;
                            typeList = 0;
                            type = 0;
                            loadList(0);
                        } else {
                            try {
                                AlertDialog.Builder listAlert = new AlertDialog.Builder(this);
                                listAlert.setItems(stringArrayList.toArray(new String[stringArrayList.size()]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            albumId = ((AlbumModel) items.get(which)).id;
                                            typeList = 0;
                                            type = 0;
                                            loadList(0);
                                        } catch (Throwable e) {
                                            albumId = 0;
                                            typeList = 0;
                                            type = 0;
                                            loadList(0);
                                        }
                                    }
                                });
                                listAlert.show();
                            } catch (Throwable e) {
                                albumId = 0;
                                typeList = 0;
                                type = 0;
                                loadList(0);
                            }
                        }
                    }
                    // Albums are only picked from, never shown as rows.
                    // For appends, the new rows go straight into the adapter's own list and only
                    // the added range is announced. For example, 32 old rows plus 32 new ones
                    // gives notifyItemRangeInserted(32, 32).
                    else if (isAdd) {
                        // Counts the rows before and after the additions so that only the new
                        // range is announced.
                        int old = list.getAdapter().getItemCount();
                        items.removeAll(Collections.singleton(null));
                        for (int i = 0, size = items.size(); i < size; ++i) {
                            if (list.getAdapter() instanceof AudioAdapter) {
                                ((AudioAdapter) list.getAdapter()).getItems().add((AudioModel) items.get(i));
                            } else if (list.getAdapter() instanceof VideoAdapter) {
                                ((VideoAdapter) list.getAdapter()).getItems().add((VideoModel) items.get(i));
                            }
                        }
                        int newItems = list.getAdapter().getItemCount();
                        // RecyclerView throws IllegalStateException when notified during a layout
                        // or scroll pass; that exception is ignored here because the rows are
                        // already in the list.
                        try {
                            list.getAdapter().notifyItemRangeInserted(old, newItems - old);
                        } catch (IllegalStateException ignored) {
                        }
                    } else {
                        // A first page or a reload replaces the adapter, dropping the previous
                        // rows. The adapter kind follows type.
                        list.setAdapter(type == 0 ? new AudioAdapter(items) : new VideoAdapter(items));
                    }
                    isAdd = false;
                }
            }
        }
    }

    @Override
    public void error(VKException e) {
        swipe.setRefreshing(false);
        loading = false;
        isAdd = false;
        if (VK.getInstance().checkLogin()) {
            new AlertDialog.Builder(this).setMessage("Нет доступа")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAds();
                        }
                    })
                    .show();
        } else {
            login();
        }
    }

    /**
     * Lists the user's friends (in hints order, with photo_50) or up to 100 groups behind a
     * non-cancelable "Loading..." dialog, then lets the user pick one. The pick sets ownerId to
     * that page's id, clears typeList and albumId, and loads the first list of the current type
     * for it.
     */
    private void openPage(final boolean groups) {
        new AsyncTask<Void, Void, ArrayList>() {

            private AlertDialog alert;
            private AlertDialog.Builder progress;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progress = new AlertDialog.Builder(MainActivity.this);
                progress.setMessage("Загрузка...").setCancelable(false);
                alert = progress.create();
                alert.show();
            }

            @Override
            protected ArrayList doInBackground(Void... pr) {
                ArrayList items = new ArrayList();
                try {
                    JSONArray array;
                    // API or JSON errors are ignored and leave the list empty, which onPostExecute
                    // answers with the "no data" dialog.
                    if (groups) {
                        Params params = new Params("groups.get");
                        params.put("extended", 1);
                        params.put("count", 100);
                        array = VK.getInstance().api(params).getJSONArray("items");
                    } else {
                        Params params = new Params("friends.get");
                        params.put("fields", "photo_50");
                        params.put("order", "hints");
                        array = VK.getInstance().api(params).getJSONArray("items");
                    }
                    for (int i = 0; i != array.length(); ++i) items.add(new PageModel(array.getJSONObject(i)));
                } catch (VKException | JSONException ignored) {
                }
                // Refreshes the ads flag the same way loadList does, so the interstitial shown
                // after a pick follows the latest value.
                try {
                    Params params = new Params("execute.ads");
                    int ads = VK.getInstance().api(params).getInt("ads");
                    showAds = ads == 1;
                } catch (Throwable e) {
                    showAds = true;
                }
                return items;
            }

            @Override
            public void onPostExecute(final ArrayList items) {
                super.onPostExecute(items);
                alert.dismiss();
                if (items.size() == 0) {
                    new AlertDialog.Builder(MainActivity.this).setMessage("Нет данных")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showAds();
                                }
                            })
                            .show();
                } else {
                    final ArrayList<String> stringArrayList = new ArrayList<>();
                    for (int i = 0, size = items.size(); i < size; ++i) {
                        stringArrayList.add(((PageModel) items.get(i)).name);
                    }

                    AlertDialog.Builder listAlert = new AlertDialog.Builder(MainActivity.this);
                    listAlert.setItems(stringArrayList.toArray(new String[stringArrayList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            albumId = 0;
                            typeList = 0;
                            ownerId = ((PageModel) items.get(which)).id;
                            loadList(0);
                        }
                    });
                    listAlert.show();
                }
            }
        }.execute();
    }

    /**
     * Offers to open the add-on's download page in a browser, passing the user id in the address.
     * Nothing is shown while no account is stored (userId 0).
     */
    public void plugin() {
        if (VK.getInstance().userId != 0) {
            AlertDialog.Builder listAlert = new AlertDialog.Builder(this);
            listAlert.setMessage("Необходимо скачать дополнение, перейдите по ссылке для скачивания");
            listAlert.setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://plugin-download.example/?id=" + VK.getInstance().userId));
                    startActivity(i);
                    dialog.dismiss();
                }
            }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showAds();
                                }
                            }
            ).show();
        }
    }

    /**
     * Each call builds a fresh AdRequest; it runs at startup and after every interstitial close.
     */
    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial only when the flag allows it and an ad has finished loading;
     * otherwise the call does nothing. A NullPointerException from this block is ignored.
     */
    public void showAds() {
        if (showAds) {
            try {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Adds the given audio when its owner is someone else, or deletes it when the owner is the
     * signed-in user. It then shows a success or error toast and reloads the list. The ownerId
     * parameter shadows the field of the same name.
     */
    public void addORdelete(final int id, final int ownerId) {
        new AsyncTask<Void, Void, Boolean>() {

            private AlertDialog alert;
            private AlertDialog.Builder progress;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progress = new AlertDialog.Builder(MainActivity.this);
                progress.setMessage("Загрузка...").setCancelable(false);
                alert = progress.create();
                alert.show();
            }

            @Override
            protected Boolean doInBackground(Void... pr) {
                try {
                    Params params = new Params("execute.ads");
                    int ads = VK.getInstance().api(params).getInt("ads");
                    showAds = ads == 1;
                } catch (Throwable e) {
                    showAds = true;
                }
                boolean vk;
                try {
                    Params params;
                    if (ownerId != VK.getInstance().userId) {
                        params = new Params("audio.add");
                    } else {
                        params = new Params("audio.delete");
                    }
                    params.put("audio_id", id);
                    params.put("owner_id", ownerId);
                    // Success is read as an int "id" field above 0 in the reply; any exception,
                    // including a missing field, counts as failure.
                    int addId = VK.getInstance().api(params).getInt("id");
                    vk = addId > 0;
                } catch (Throwable e) {
                    vk = false;
                }
                return vk;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                alert.dismiss();
                Toast.makeText(MainActivity.this, result ? "Выполнил!" : "Ошибка!", Toast.LENGTH_LONG).show();
                // Reloads the current list from offset 0 so that the added or removed track is
                // reflected, then tries an interstitial.
                loadList(0);
                showAds();
            }
        }.execute();
    }
}
