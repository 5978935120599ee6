/*
 * Plays one video full screen: the uri string from the launching intent's "videoUri" extra is
 * parsed and set on the VideoView, a MediaController gives play, pause and seek, and playback
 * begins on its own once the video is prepared.
 */
package com.pelvovel.goldcamera.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvovel.goldcamera.root.R;

/**
 * Plays the video whose content uri comes in the "videoUri" extra, with play, pause and seek
 * controls.
 */
public class ActivityVideoPlayer extends AbstractAppPauseActivity {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        videoView = findViewById(R.id.videoview_video_player);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Playback starts as soon as preparation ends, so the user never has to tap play.
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUri")));
    }
}
