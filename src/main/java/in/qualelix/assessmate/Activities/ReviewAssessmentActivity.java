/*
 * Shows the stored questions of one assessment for review and lets the user submit it. The
 * assessment id comes from the "AssessmentId" extra, and questions are loaded from SQLiteHandler
 * into a list given to ReviewAssessmentAdapter. When a result with EDIT_QUESTION_RESPONSE and
 * RESULT_OK comes back, the list is refilled and the adapter notified. After the user confirms,
 * submitting marks the assessment complete, sets the rating prompt flag, restarts the upload
 * service, schedules an alarm and moves on to PendingUploadsActivity.
 */
package in.qualelix.assessmate.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import in.qualelix.assessmate.Adapters.ReviewAssessmentAdapter;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.AlarmHandler;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Questions;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Services.UploadService;
import in.qualelix.assessmate.Utilities.CommonMethods;

import java.util.ArrayList;

public class ReviewAssessmentActivity extends AppCompatActivity implements View.OnClickListener {
    ArrayList<Questions> list;
    RecyclerView recyclerView;
    ReviewAssessmentAdapter adapter;
    /**
     * Stays -1 when the extra is missing, and the database query still runs with that id.
     */
    int assessmentId = -1;
    CustomTextView tv_submit;
    SQLiteHandler dbHandler;
    /**
     * The request code onActivityResult checks before it reloads the list.
     */
    public static final int EDIT_QUESTION_RESPONSE = 401;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonMethods.setLanguage(this);
        setContentView(R.layout.activity_review_assessment);
        if (getIntent() != null)
            assessmentId = getIntent().getIntExtra("AssessmentId", -1);
        initialize();
    }

    private void initialize() {
        dbHandler = SQLiteHandler.getInstance(this);
        setSupportActionBar((Toolbar) findViewById(R.id.review_toolbar));
        getSupportActionBar().setTitle(getString(R.string.review_assessment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tv_submit = (CustomTextView) findViewById(R.id.review_submit);
        tv_submit.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_review_assessment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        list = new ArrayList<>();
        // onActivityResult clears and refills this same list object before notifying the adapter.
        list.addAll(dbHandler.getQuestionsOfAssessment(assessmentId));
        adapter = new ReviewAssessmentAdapter(this, list);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Only tv_submit registers this listener, so every click here means submit.
     */
    @Override
    public void onClick(View v) {
        showAlertDialog();
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.submit_assessment_text));
        // The dialog can't be dismissed by tapping outside; the user must choose proceed or
        // cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    // An exception in any of these steps is only logged, so the later steps are
                    // skipped and the screen stays open.
                    dbHandler.setAssessmentCompletion(assessmentId, true);
                    SharedPreferences.Editor editor = getSharedPreferences("av_pref", MODE_PRIVATE).edit();
                    editor.putBoolean("should_ask_for_rating", true);
                    // apply writes the preference asynchronously, unlike the commit calls on the
                    // other screens.
                    editor.apply();
                    startUploadService();
                    setAlarm();
                    Intent intent = new Intent(ReviewAssessmentActivity.this, PendingUploadsActivity.class);
                    startActivity(intent);
                    Toast.makeText(ReviewAssessmentActivity.this, getString(R.string.review_submitted), Toast.LENGTH_SHORT).show();
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void startUploadService() {
        // A running instance is stopped first, so the start below begins the service afresh.
        if (UploadService.isUploadServiceRunning)
            stopService(new Intent(this, UploadService.class));
        Intent intent = new Intent(this, UploadService.class);
        // On Android 8.0 and later a service started from here must go through
        // startForegroundService, which requires the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    private void setAlarm() {
        AlarmHandler alarmHandler = new AlarmHandler(this);
        // Schedules the alarm for the time CommonMethods.getAlarmDate returns.
        alarmHandler.scheduleAlarm(CommonMethods.getAlarmDate());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled edits leave the list unchanged.
        if (requestCode == EDIT_QUESTION_RESPONSE && resultCode == RESULT_OK) {
            list.clear();
            list.addAll(dbHandler.getQuestionsOfAssessment(assessmentId));
            adapter.notifyDataSetChanged();
            Toast.makeText(this, getString(R.string.response_changed_successfully), Toast.LENGTH_SHORT).show();
        }
    }
}
