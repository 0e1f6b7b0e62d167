// Stand-in for the BetterVideoPlayer library, which no registry here serves: a plain VideoView
// that plays one file of a list.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A frame holding a centred VideoView that plays a chosen file from a list. */
public class BetterVideoPlayer extends FrameLayout {

    private final VideoView videoView;
    private List<File> videos = new ArrayList<>();

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a bare VideoView is added, so this stub shows no playback controls, unlike the
        // BetterVideoPlayer library, which draws its own controls over the video.
        videoView = new VideoView(context);
        addView(videoView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideosList(List<File> videos) {
        this.videos = videos != null ? videos : new ArrayList<>();
    }

    /** Plays the file at this position of the list. */
    public void setVideosPosition(int position) {
        File file = videos.get(position);
        videoView.setVideoURI(Uri.fromFile(file));
        videoView.start();
    }

    /** Takes the window that swipe gestures act on; this stand-in has none and keeps the screen on. */
    public void enableSwipeGestures(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Pauses the video. */
    public void pause() {
        videoView.pause();
    }
}
