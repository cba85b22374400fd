/*
 * Lists the files in the fly log directory and shows one file's text on the same screen when it is
 * tapped. onCreate collects the files, sorts them by name in reverse and feeds the names to a
 * simple list. logFiles keeps that same order, so a tapped position maps straight to its File.
 * showFile reads the whole file and swaps the list for the scrolling text. While the text is
 * visible, onBackPressed swaps back; otherwise it leaves the activity.
 */
package com.velnorel.drone.fly_log_file_activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.drone.Constants;
import com.velnorel.drone.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 航行日志文件列表，新的在前；点一个文件显示它的内容，返回键回到列表。
 */
public class FlyLogFileListActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the adapter's names; the click handler depends on this to index by
     * position.
     */
    private final List<File> logFiles = new ArrayList<>();
    private ListView mFileList;
    private View mContentScroll;
    private TextView mContentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_log_file_list);
        mFileList = findViewById(R.id.fly_log_file_list);
        mContentScroll = findViewById(R.id.fly_log_file_content_scroll);
        mContentText = findViewById(R.id.fly_log_file_content);

        File[] files = new File(Constants.getFlyLogFilePath(this)).listFiles();
        // listFiles returns null when the directory is missing or unreadable. In that case the
        // list simply stays empty.
        if (files != null) {
            logFiles.addAll(Arrays.asList(files));
        }
        // 文件名带启动时间，名字倒序即新的在前
        Collections.sort(logFiles, Collections.reverseOrder());
        List<String> names = new ArrayList<>();
        for (File file : logFiles) {
            names.add(file.getName());
        }
        mFileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFile(logFiles.get(position));
            }
        });
    }

    private void showFile(File file) {
        // The buffer is sized from the file length and filled completely by readFully. If the file
        // turns out shorter, readFully throws an EOFException, which is an IOException and is
        // caught below.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            mContentText.setText(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a read failure the exception text is shown in place of the content, and the view
            // still switches away from the list.
            mContentText.setText(e.toString());
        }
        mContentScroll.setVisibility(View.VISIBLE);
        mFileList.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the content view. Only a back press made from the list
        // finishes the activity.
        if (mContentScroll.getVisibility() == View.VISIBLE) {
            mContentScroll.setVisibility(View.GONE);
            mFileList.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }
}
