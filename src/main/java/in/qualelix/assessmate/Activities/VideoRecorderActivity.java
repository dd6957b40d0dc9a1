/*
 * Camera screen that records one video answer. onCreate fixes the output file and the time limit,
 * onResume opens the camera and onPause stops any recording and frees the camera, surfaceCreated
 * starts the preview, and the record button toggles between startRecording and stopRecording.
 * These callbacks share the camera, the recorder and the recording flag. Once recording has
 * started, stopRecording is the only way out, whether reached by the button, the time limit, a
 * pause or back, and it always finishes the activity.
 */
package in.qualelix.assessmate.Activities;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import in.qualelix.assessmate.Custom.CustomButton;
import in.qualelix.assessmate.Handlers.StorageHandler;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;

import java.io.File;

/**
 * Records one video answer of at most "Time" ms into the assessment's folder as
 * "<QuestionId>.mp4", or "<QuestionId>_temp.mp4" while an answer is edited, and returns its path
 * as "FilePath". The preview and the recording are portrait.
 */
public class VideoRecorderActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, MediaRecorder.OnInfoListener {
    SurfaceView surfaceView;
    CustomButton bt_record;
    Camera camera;
    MediaRecorder mRecorder;
    File videoFile;
    int recordingTime;
    boolean recording = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonMethods.setLanguage(this);
        setContentView(R.layout.activity_video_recorder);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // -1 when the extra is absent, which makes the folder name "-1".
        int assessmentId = intent.getIntExtra("AssessmentId", -1);
        int questionId = intent.getIntExtra("QuestionId", -1);
        // Defaults to 60000 ms (one minute) when no limit is passed; the value is handed to
        // setMaxDuration.
        recordingTime = intent.getIntExtra("Time", 60000);
        // Example: QuestionId 7 gives "7.mp4", or "7_temp.mp4" when edit_response is true, so an
        // edit is written beside the existing answer rather than over it.
        String name = questionId + (intent.getBooleanExtra("edit_response", false) ? "_temp.mp4" : ".mp4");
        // getRespectiveFolder creates the assessment's folder if it is missing, so the recorder
        // can write into it.
        videoFile = new File(new StorageHandler().getRespectiveFolder(this, assessmentId + ""), name);
        surfaceView = (SurfaceView) findViewById(R.id.video_recorder_surface);
        surfaceView.getHolder().addCallback(this);
        bt_record = (CustomButton) findViewById(R.id.bt_video_record);
        bt_record.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If opening fails, camera stays null; the preview and startRecording then fail inside
            // their catch blocks, and startRecording shows the error toast.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the recording and keeps what was recorded.
        if (recording)
            stopRecording(true);
        // The camera is freed whenever the screen leaves the foreground; onResume opens it again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview needs the surface, so it starts here rather than in onResume.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onClick(View v) {
        if (recording)
            stopRecording(true);
        else
            startRecording();
    }

    private void startRecording() {
        try {
            mRecorder = new MediaRecorder();
            // The camera must be unlocked before MediaRecorder can take it over. The steps that
            // follow keep the order MediaRecorder requires: sources, then output format, then size
            // and encoders, then output file, then prepare.
            camera.unlock();
            mRecorder.setCamera(camera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The frames are 640x480 landscape; the orientation hint below marks the file for
            // portrait playback.
            mRecorder.setVideoSize(640, 480);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOrientationHint(90);
            mRecorder.setOutputFile(videoFile.getAbsolutePath());
            mRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            // When this many ms have passed, the recorder stops itself and reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo.
            mRecorder.setMaxDuration(recordingTime);
            mRecorder.setOnInfoListener(this);
            mRecorder.prepare();
            mRecorder.start();
            recording = true;
            bt_record.setText(R.string.stop_recording);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            Toast.makeText(this, getString(R.string.unable_to_record_video), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the recording and finishes: with RESULT_OK and "FilePath" when keep is true, else the
     * file is deleted and RESULT_CANCELED returned.
     */
    private void stopRecording(boolean keep) {
        // Cleared first, so the onPause that follows finish() does not stop the recording a second
        // time.
        recording = false;
        try {
            // stop() throws a RuntimeException when almost nothing was recorded, such as a stop
            // right after start; it is logged and the result is still set.
            mRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        releaseRecorder();
        if (keep) {
            Intent data = new Intent();
            data.putExtra("FilePath", videoFile.getAbsolutePath());
            setResult(RESULT_OK, data);
        } else {
            // Discarded take: the partial file is removed and the caller gets no path.
            videoFile.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The recording check ignores an info event that arrives after a manual stop.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording)
            stopRecording(true);
    }

    @Override
    public void onBackPressed() {
        // Back while recording discards the take instead of keeping it.
        if (recording)
            stopRecording(false);
        else
            super.onBackPressed();
    }
}
