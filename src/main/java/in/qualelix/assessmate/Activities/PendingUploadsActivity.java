/*
 * Lists assessments that are completed but still stored on the device, and lets the user start an
 * upload at once. The list object is shared with the adapter and refilled in place by loadList,
 * both from onResume and from each "UPLOAD_PROGRESS" local broadcast. The receiver is registered
 * only between onResume and onPause, so updates sent while the screen is hidden are not received,
 * but the list reloads on return.
 */
package in.qualelix.assessmate.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import in.qualelix.assessmate.Adapters.PendingAssessmentAdapter;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.SQLiteHandler;
import in.qualelix.assessmate.Model.Assessment;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Services.UploadService;
import in.qualelix.assessmate.Utilities.CommonMethods;

import java.util.ArrayList;

public class PendingUploadsActivity extends AppCompatActivity implements View.OnClickListener {
    ArrayList<Assessment> list;
    PendingAssessmentAdapter adapter;
    SQLiteHandler dbHandler;
    CustomTextView tv_empty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonMethods.setLanguage(this);
        setContentView(R.layout.activity_pending_uploads);
        setSupportActionBar((Toolbar) findViewById(R.id.pending_toolbar));
        getSupportActionBar().setTitle(getString(R.string.pending_uploads));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        dbHandler = SQLiteHandler.getInstance(this);
        tv_empty = (CustomTextView) findViewById(R.id.tv_pending_empty);
        findViewById(R.id.bt_pending_upload_now).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_pending_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this same list; loadList changes its contents rather than replacing
        // it, so notifyDataSetChanged shows the new rows.
        list = new ArrayList<>();
        adapter = new PendingAssessmentAdapter(this, list);
        recyclerView.setAdapter(adapter);
    }

    private void loadList() {
        list.clear();
        list.addAll(dbHandler.getCompletedAssessments());
        adapter.notifyDataSetChanged();
        // The empty-state text shows only when no completed assessment is stored.
        tv_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only local broadcasts with the action "UPLOAD_PROGRESS" reach this receiver, and each
        // one reloads the whole list from the database.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadReceiver, new IntentFilter("UPLOAD_PROGRESS"));
        loadList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadReceiver);
    }

    private final BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadList();
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back, returning to the previous screen without creating a new
        // one.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        // A running service is stopped first and then started again with the ForcedUpload extra.
        if (UploadService.isUploadServiceRunning)
            stopService(new Intent(this, UploadService.class));
        Intent intent = new Intent(this, UploadService.class);
        intent.putExtra("ForcedUpload", true);
        // From Android 8.0 (API 26) the service must be started as a foreground service, which
        // then has to call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }
}
