/*
 * Lists the files of the photo and video folders in one grid, newest modification time first, and
 * shows a tapped item in a full-screen preview. A file counts as a video only when it came from
 * the video folder, which decides both the grid label and whether the preview plays it or loads it
 * as an image through Glide. Tapping the preview, or Back while it is visible, stops playback and
 * hides it; Back otherwise leaves the screen.
 */
package com.velnorel.drone.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.velnorel.drone.Constants;
import com.velnorel.drone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相册：拍的照片和录的视频，新的在前。点照片全屏显示，点视频播放；点预览或返回键回到相册。
 */
public class MediaSelectActivity extends AppCompatActivity {

    /**
     * Indexed by adapter position; filled once in onCreate.
     */
    private final List<File> mediaFiles = new ArrayList<>();
    /**
     * Used only to tell videos apart; contains compares File paths.
     */
    private final List<File> videoFiles = new ArrayList<>();
    private View mPreview;
    private ImageView mPreviewImage;
    private VideoView mPreviewVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);
        mPreview = findViewById(R.id.media_preview);
        mPreviewImage = findViewById(R.id.media_preview_image);
        mPreviewVideo = findViewById(R.id.media_preview_video);
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePreview();
            }
        });

        addFiles(mediaFiles, Constants.getPhotoPath(this));
        addFiles(videoFiles, Constants.getVideoPath(this));
        // Videos are appended after the photos, so both lists hold the same File objects.
        mediaFiles.addAll(videoFiles);
        Collections.sort(mediaFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Arguments are reversed for descending order, e.g. a time of 200 sorts before
                // 100; equal times keep their order because the sort is stable.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        GridView grid = findViewById(R.id.media_grid);
        grid.setAdapter(new MediaAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the sorted list that the adapter shows.
                File file = mediaFiles.get(position);
                mPreview.setVisibility(View.VISIBLE);
                if (videoFiles.contains(file)) {
                    mPreviewImage.setVisibility(View.GONE);
                    mPreviewVideo.setVisibility(View.VISIBLE);
                    mPreviewVideo.setVideoPath(file.getAbsolutePath());
                    mPreviewVideo.start();
                } else {
                    mPreviewVideo.setVisibility(View.GONE);
                    mPreviewImage.setVisibility(View.VISIBLE);
                    Glide.with(MediaSelectActivity.this).load(file).into(mPreviewImage);
                }
            }
        });
    }

    private static void addFiles(List<File> list, String path) {
        // Null when the folder is missing or unreadable, so nothing is added; subfolders are
        // skipped.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file);
                }
            }
        }
    }

    private void closePreview() {
        // Called whether a video or an image was shown.
        mPreviewVideo.stopPlayback();
        mPreview.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open preview instead of leaving.
        if (mPreview.getVisibility() == View.VISIBLE) {
            closePreview();
        } else {
            super.onBackPressed();
        }
    }

    private class MediaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mediaFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_media_select, parent, false);
            }
            File file = mediaFiles.get(position);
            Glide.with(MediaSelectActivity.this).load(file).into((ImageView) convertView.findViewById(R.id.media_item_thumbnail));
            // Set on every bind because a recycled view keeps the previous item's label.
            convertView.findViewById(R.id.media_item_video_label).setVisibility(videoFiles.contains(file) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
