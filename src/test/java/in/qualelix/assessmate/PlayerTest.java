/*
 * Opens ExoPlayerActivity on a local file and tracks the player's life. It does so by counting
 * live ExoPlayer:Playback threads before, during and after the activity.
 */
package in.qualelix.assessmate;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import in.qualelix.assessmate.Activities.ExoPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayerTest extends AppTest {

    /**
     * Counts live threads whose name starts with ExoPlayer:Playback; each created player adds one,
     * which ends after release.
     */
    private static int playbackThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("ExoPlayer:Playback") && thread.isAlive())
                count++;
        return count;
    }

    // A local video opens full screen in a player, which is released when the screen closes.
    @Test
    public void playsAFileFullScreenAndReleasesThePlayer() throws Exception {
        File video = new File(context.getFilesDir(), "answer.mp4");
        // An empty file is enough, since only the path must exist.
        new FileOutputStream(video).close();
        int before = playbackThreads();
        ActivityController<ExoPlayerActivity> player = Robolectric.buildActivity(ExoPlayerActivity.class,
                new Intent(context, ExoPlayerActivity.class).putExtra("VideoURL", video.getPath())).setup();
        assertTrue((player.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Exactly one more playback thread runs while the screen is open.
        assertEquals(before + 1, playbackThreads());
        player.pause().stop().destroy();
        // The thread ends asynchronously, so the count is polled back to the baseline.
        waitFor(() -> playbackThreads() == before);
    }
}
