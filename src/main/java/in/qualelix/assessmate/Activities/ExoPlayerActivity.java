/*
 * Full-screen playback screen: onCreate turns the "VideoURL" extra into a Uri, builds one player
 * bound to the layout's SurfaceView and starts playing once the media is prepared, and onDestroy
 * releases that same player, so the player lives exactly as long as the activity.
 */
package in.qualelix.assessmate.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import in.qualelix.assessmate.R;

import java.io.File;

/**
 * Plays the video named by the extra "VideoURL", an http(s) URL or a local file path, full screen.
 */
public class ExoPlayerActivity extends AppCompatActivity {
    SimpleExoPlayer player;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exo_player);
        String url = getIntent().getStringExtra("VideoURL");
        Uri uri = url.startsWith("http") ? Uri.parse(url) : Uri.fromFile(new File(url));
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.exo_player_surface));
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        // With play-when-ready set, playback begins on its own as soon as prepare() has buffered
        // enough, so no play button is needed.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // Frees the decoder and surface; the player must not be used after this call.
        player.release();
        super.onDestroy();
    }
}
