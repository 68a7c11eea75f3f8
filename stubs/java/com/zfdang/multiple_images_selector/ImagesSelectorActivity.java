/*
 * Stand-in for the multiple-images-selector library, which no registry here serves: written
 * from this project's callers. Lists the image files in the device's Pictures folder; each tap
 * picks one, and once selector_max_image_number are picked it returns RESULT_OK with their paths
 * in selector_results. It has no camera.
 */
package com.zfdang.multiple_images_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class ImagesSelectorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int max = getIntent().getIntExtra("selector_max_image_number", 9);
        final ArrayList<String> images = new ArrayList<String>();
        final ArrayList<String> chosen = new ArrayList<String>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().matches("(?i).*\\.(jpe?g|png|gif|bmp|webp)")) {
                    images.add(file.getAbsolutePath());
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, images));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!chosen.contains(images.get(position))) {
                    chosen.add(images.get(position));
                }
                // Nothing returns until max images are picked, while the library also lets the
                // user confirm a smaller selection.
                if (chosen.size() >= max) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("selector_results", chosen));
                    finish();
                }
            }
        });
        setContentView(list);
    }
}
