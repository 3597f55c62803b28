/*
 * Lets the user search audio or video, chosen by the intent's "type" extra, and shows the results
 * in a RecyclerView that loads further pages as it is scrolled. A submitted query is stored in q,
 * and loadList runs a VKLoader whose background step calls audio.search or video.search. This
 * activity is passed to the loader as its VKListener, and its start, result and error methods
 * update the list and the refresh spinner. The flags loading and isAdd are shared between the
 * scroll listener and those callbacks. Banner and interstitial ads are set up in onCreate, and an
 * interstitial may be shown on each accepted search.
 */
package alex.app.mandv;

import alex.app.mandv.API.Params;
import alex.app.mandv.API.VK;
import alex.app.mandv.API.VKException;
import alex.app.mandv.API.VKListener;
import alex.app.mandv.API.VKLoader;
import alex.app.mandv.Models.AudioModel;
import alex.app.mandv.Models.VideoModel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class SearhActivity extends AppCompatActivity implements VKListener {
    InterstitialAd mInterstitialAd;
    private RecyclerView list;
    private SwipeRefreshLayout swipe;
    /**
     * isAdd marks the pending load as a next page to append rather than a fresh search. loading is
     * true from start until result or error and keeps the scroll listener from asking for another
     * page meanwhile.
     */
    private boolean isAdd = false, loading = false;
    /**
     * 0 selects audio search and AudioAdapter; any other value selects video search and
     * VideoAdapter.
     */
    private int type = 0;
    /**
     * The last accepted query, reused for every later page. While it is still null, loadList
     * returns an empty list without calling the API.
     */
    private String q = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        type = getIntent().getIntExtra("type", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SearchView search_view = (SearchView) findViewById(R.id.search_view);
        // Opening the SearchView expanded puts the user straight into the query field; closing it
        // ends the activity.
        search_view.setIconified(false);
        search_view.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                finish();
                return true;
            }
        });
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                boolean b = false;
                // Queries matched by HideArtists.isHidden are never sent. Returning false then
                // hands the submit back to the SearchView's default handling.
                if (!HideArtists.isHidden(query)) {
                    q = query;
                    // A new search starts at offset 0 with isAdd normally false, so result
                    // replaces the adapter instead of appending to it.
                    loadList(0);
                    showAds();
                    b = true;
                }
                return b;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        list = (RecyclerView) findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int size = recyclerView.getAdapter().getItemCount();
                // load the next page when the end of the list comes into view
                if (lastVisiblePosition > 0 && lastVisiblePosition > (size - 5) && !loading) {
                    // With 26 items loaded, reaching position 22 (greater than 21) requests offset
                    // 26, the next page. The lastVisiblePosition > 0 check stops an empty list,
                    // where RecyclerView reports -1, from firing.
                    isAdd = true;
                    swipe.setRefreshing(true);
                    // The offset is the number of items already shown, so each page picks up where
                    // the last one ended.
                    loadList(size);
                }
            }
        });
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // After each close a new interstitial is requested, so one can be ready for the next
        // showAds call.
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
     * Builds the request for the current type and parses each returned item into an AudioModel or
     * VideoModel. The resulting ArrayList is what result receives. The list is empty when
     * AndroidUtilities.isPlugin() is false or no query has been accepted yet.
     */
    private void loadList(final int offset) {
        new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {
                ArrayList items = new ArrayList();
                if (AndroidUtilities.isPlugin()) {
                    if (q != null) {
                        JSONArray array;
                        if (type == 0) {
                            Params params = new Params("audio.search");
                            params.put("q", q);
                            params.put("offset", offset);
                            // 26 items per page, which matches the page step the scroll listener
                            // relies on.
                            params.put("count", 26);
                            params.put("auto_complete", 1);
                            array = VK.getInstance().api(params).getJSONArray("items");
                            for (int i = 0; i < array.length(); i++)
                                items.add(AudioModel.parse(array.getJSONObject(i)));
                        } else {
                            Params params = new Params("video.search");
                            params.put("q", q);
                            params.put("offset", offset);
                            params.put("count", 26);
                            params.put("filters", "mp4");
                            array = VK.getInstance().api(params).getJSONArray("items");
                            for (int i = 0; i < array.length(); i++)
                                items.add(VideoModel.parse(array.getJSONObject(i)));
                        }
                        // Drops any null the parsers returned, so only real models reach the
                        // adapters.
                        items.removeAll(Collections.singleton(null));
                    }
                }
                return items;
            }
        }.execute();
    }

    /**
     * Marks a load as running and shows the spinner; loading stays set until result or error
     * clears it.
     */
    @Override
    public void start() {
        loading = true;
        swipe.setRefreshing(true);
    }

    /**
     * A null result only clears isAdd. An empty list shows a "no data" dialog only for a fresh
     * search, since an empty next page just means the results have run out. A non-empty list is
     * appended when isAdd is set; otherwise a new adapter of the current type replaces the old
     * one.
     */
    @Override
    public void result(Object vk) {
        swipe.setRefreshing(false);
        loading = false;
        if (vk == null) {
            isAdd = false;
        } else {
            ArrayList items = (ArrayList) vk;
            if (items.size() == 0) {
                if (!isAdd) {
                    new AlertDialog.Builder(this).setMessage("Нет данных").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
                isAdd = false;
            } else {
                if (isAdd) {
                    // The count taken before the append and the count taken after it give the
                    // inserted range. For example, 26 items growing to 52 notifies 26 items
                    // starting at position 26.
                    int size = list.getAdapter().getItemCount();
                    items.removeAll(Collections.singleton(null));
                    for (int i = 0; i < items.size(); i++) {
                        // Items go straight into the adapter's own list through getItems, cast to
                        // the model type that matches the adapter class.
                        if (list.getAdapter() instanceof AudioAdapter) ((AudioAdapter) list.getAdapter()).getItems().add((AudioModel) items.get(i));
                        else if (list.getAdapter() instanceof VideoAdapter) ((VideoAdapter) list.getAdapter()).getItems().add((VideoModel) items.get(i));
                    }
                    int size2 = list.getAdapter().getItemCount();
                    try {
                        list.getAdapter().notifyItemRangeInserted(size, size2 - size);
                    } catch (IllegalStateException e) {
                    }
                } else list.setAdapter(type == 0 ? new AudioAdapter(items) : new VideoAdapter(items));
                isAdd = false;
            }
        }
    }

    /**
     * Resets the same state as result, so scrolling can ask for the page again, then shows the
     * error's message in a dialog.
     */
    @Override
    public void error(VKException e) {
        swipe.setRefreshing(false);
        loading = false;
        isAdd = false;
        AlertDialog.Builder loginAlert = new AlertDialog.Builder(this);
        loginAlert.setMessage(e.getMessage()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only when MainActivity.showAds is set and an ad has finished loading;
     * otherwise the call does nothing.
     */
    private void showAds() {
        if (MainActivity.showAds) {
            try {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            } catch (NullPointerException e) {
            }
        }
    }
}
