/*
 * Settings screen for the music and video download folders and the preferred video size, read from
 * and written to AppSettings. A folder is chosen through DirectoryPicker. The click handler first
 * records in music which folder is being chosen and then launches the picker. onActivityResult
 * reads that flag to decide where to save the returned path, which it keeps only if the folder is
 * writable. The video size is stored as an index into a five-entry list of labels. Most actions
 * end with showAds, which shows a loaded interstitial when MainActivity.showAds is set.
 */
package alex.app.mandv;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

public class SettingActivity extends AppCompatActivity {
    InterstitialAd mInterstitialAd;
    private TextView music_folder, video_folder;
    /**
     * Labels indexed by the stored video-size setting; their order must match the choices offered
     * in the size dialog.
     */
    private ArrayList<String> videosSize;
    /**
     * True while the music folder is being chosen and false for the video folder; onActivityResult
     * reads it to decide which setting to update.
     */
    private boolean music = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        videosSize = new ArrayList<>();
        videosSize.add("240");
        videosSize.add("360");
        videosSize.add("480");
        videosSize.add("720");
        videosSize.add("1080");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        final TextView videosize = (TextView) findViewById(R.id.videosize);
        // getVideoSize is used directly as an index, so it must lie between 0 and 4; for example,
        // 2 shows "480".
        videosize.setText(videosSize.get(AppSettings.getVideoSize()));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle("Настройки");
        music_folder = (TextView) findViewById(R.id.music_folder);
        music_folder.setText(AppSettings.getFolder(true));
        video_folder = (TextView) findViewById(R.id.video_folder);
        video_folder.setText(AppSettings.getFolder(false));
        findViewById(R.id.open_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                music = false;
                // Request code 33 is how onActivityResult recognises the picker's reply for both
                // folder buttons.
                startActivityForResult(new Intent(SettingActivity.this, DirectoryPicker.class), 33);
            }
        });
        findViewById(R.id.open_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                music = true;
                startActivityForResult(new Intent(SettingActivity.this, DirectoryPicker.class), 33);
            }
        });
        findViewById(R.id.clear_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "История очищена", Toast.LENGTH_LONG).show();
                showAds();
            }
        });
        findViewById(R.id.reset_pre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "Предупреждения сброшены", Toast.LENGTH_LONG).show();
                showAds();
            }
        });
        findViewById(R.id.video_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder listAlert = new AlertDialog.Builder(v.getContext());
                // which is the tapped row's position, so storing it keeps the saved index and the
                // videosSize label in step; tapping "720" stores 3.
                listAlert.setItems(new String[]{"240", "360", "480", "720", "1080"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.setVideoSize(which);
                        videosize.setText(videosSize.get(which));
                        showAds();
                    }
                });
                listAlert.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen path in the "chosenDir" extra.
                String path = (String) data.getExtras().get("chosenDir");
                File f = new File(path);
                // Only a writable folder is saved. Otherwise the user is told to pick another and
                // the previous setting stays.
                if (f.canWrite()) {
                    AppSettings.setFolder(music, path);
                    Toast.makeText(this, "Папка выбрана", Toast.LENGTH_LONG).show();
                    if (music) {
                        music_folder.setText(f.getAbsolutePath());
                    } else {
                        video_folder.setText(f.getAbsolutePath());
                    }
                } else {
                    Toast.makeText(this, "Выберите другую папку! В эту ничего записывать нельзя!", Toast.LENGTH_LONG).show();
                }
            }
        }
        // This runs after every activity result, whatever the request or result code.
        showAds();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only when the global flag is set and an ad has finished loading.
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
