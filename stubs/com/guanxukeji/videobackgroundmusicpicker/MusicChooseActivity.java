// Stand-in for the background-music picker library's chooser
// (com.guanxukeji.videobackgroundmusicpicker.MusicChooseActivity): lists the phone's audio files
// (MediaStore.Audio) after a first entry "None"; a tap keeps the choice for BGMPicker and closes it.
package com.guanxukeji.videobackgroundmusicpicker;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MusicChooseActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> titles = new ArrayList<>();
        final List<String> uris = new ArrayList<>();
        titles.add("None");
        uris.add(null);
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                null, null, MediaStore.Audio.Media.TITLE)) {
            while (c != null && c.moveToNext()) {
                titles.add(c.getString(1));
                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)).toString());
            }
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        list.setItemChecked(Math.max(0, uris.indexOf(BGMPicker.prefs(this).getString(BGMPicker.KEY_TRACK, null))), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (uris.get(position) == null) {
                    BGMPicker.prefs(MusicChooseActivity.this).edit().remove(BGMPicker.KEY_TRACK).apply();
                } else {
                    BGMPicker.prefs(MusicChooseActivity.this).edit().putString(BGMPicker.KEY_TRACK, uris.get(position)).apply();
                }
                finish();
            }
        });
        setContentView(list);
    }
}
