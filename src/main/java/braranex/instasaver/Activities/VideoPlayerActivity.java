/*
 * Plays a list of video files in a player view that can be swiped through, starting at a chosen
 * index, with a banner ad loaded into its own layout. Callers go through launch, which puts the
 * list and index in static fields before starting the activity. onCreate then reads those fields
 * in setupPlayer, so they must be set before the activity is created. Playback pauses whenever the
 * activity is paused.
 */
package braranex.instasaver.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.ads.AdManager;

public class VideoPlayerActivity extends AppCompatActivity {

    private BetterVideoPlayer player;
    public static List<File> videoList;
    public static int position;

    /**
     * Stores the videos and the start position, then starts the player activity.
     */
    public static void launch(Context context, List<File> source, int position_new) {
        // Static fields carry the data because the Intent holds no extras; a later launch replaces
        // them before its new activity reads them.
        videoList = source;
        position = position_new;

        if (context != null) {
            try {
                // Any exception from starting the activity is swallowed, so a failed start shows
                // nothing to the caller.
                context.startActivity(new Intent(context, VideoPlayerActivity.class));
            } catch (Exception e) {
            }
        }
    }

    private void setupPlayer() {
        AdManager adManager = new AdManager(this);
        RelativeLayout relativeLayout = findViewById(R.id.rl_ad_view);
        adManager.loadBanner(relativeLayout);
        player = findViewById(R.id.player);
        player.setVideosList(videoList);
        player.setVideosPosition(position);
        player.enableSwipeGestures(getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setupPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

}
