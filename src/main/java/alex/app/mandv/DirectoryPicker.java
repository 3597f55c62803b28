/*
 * Browses folders and returns the one chosen. open() is the only place that assigns dir, refills
 * names and redraws, and both the first screen and each tap go through it, so the path label, the
 * list and the returned "chosenDir" all follow the same folder.
 */
package alex.app.mandv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the folders of the current one, starting at the external storage. A tap on a folder
 * enters it, ".." goes up, and "Выбрать" returns the current folder as "chosenDir".
 */
public class DirectoryPicker extends AppCompatActivity {
    private File dir;
    private ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_picker);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView folders = (ListView) findViewById(R.id.folders);
        folders.setAdapter(adapter);
        folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // ".." is only listed when dir has a parent, so getParentFile is not null here.
                open(name.equals("..") ? dir.getParentFile() : new File(dir, name));
            }
        });
        findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("chosenDir", dir.getAbsolutePath()));
                finish();
            }
        });
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        dir = folder;
        ((TextView) findViewById(R.id.path)).setText(dir.getAbsolutePath());
        names.clear();
        // listFiles gives null for a folder that cannot be read; such a folder then lists only
        // "..", if it has a parent.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) names.add(file.getName());
            }
        }
        // Sorted before ".." is inserted, so ".." stays first; String order puts uppercase before
        // lowercase and Latin before Cyrillic.
        Collections.sort(names);
        // The filesystem root has no parent, so it gets no "..".
        if (dir.getParentFile() != null) names.add(0, "..");
        adapter.notifyDataSetChanged();
    }
}
