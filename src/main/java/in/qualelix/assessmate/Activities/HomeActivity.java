/*
 * Home screen: it applies the saved language before inflating, greets the user by the stored name,
 * sends each of the four buttons to a screen class looked up through Screens, and asks for camera
 * and microphone access up front. On each resume it shows the rating dialog once if a submit set
 * the flag and the user has not rated yet. The preferences in sp are read in onCreate and onResume
 * and written only to clear that flag.
 */
package in.qualelix.assessmate.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.RatingHandler;
import in.qualelix.assessmate.Model.Screens;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.Utils;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code sent with the camera and microphone request; it tags the system's answer to
     * that request.
     */
    private static final int REQUEST_PERMISSIONS = 301;
    SharedPreferences sp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the layout's strings load in the chosen language.
        CommonMethods.setLanguage(this);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.home_toolbar));
        getSupportActionBar().setTitle(getString(R.string.app_name));
        sp = getSharedPreferences(Utils.SHARED_PREF, MODE_PRIVATE);
        CustomTextView tv_name = (CustomTextView) findViewById(R.id.tv_home_name);
        // A missing stored name gives an empty string, so the greeting still formats.
        tv_name.setText(getString(R.string.welcome_user, sp.getString(Utils.SP_NAME, "")));
        findViewById(R.id.bt_home_assessments).setOnClickListener(this);
        findViewById(R.id.bt_home_pending).setOnClickListener(this);
        findViewById(R.id.bt_home_results).setOnClickListener(this);
        findViewById(R.id.bt_home_settings).setOnClickListener(this);
        askRecordingPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ReviewAssessmentActivity sets the flag on submit; the dialog is offered once per submit.
        if (sp.getBoolean(Utils.PREF_SHOULD_ASK_FOR_RATING, false) && !sp.getBoolean(Utils.PREF_RATED_APP, false)) {
            // The flag is cleared before the dialog shows, so a rotation or a later resume does
            // not offer it again.
            sp.edit().putBoolean(Utils.PREF_SHOULD_ASK_FOR_RATING, false).apply();
            new RatingHandler(this).showRatingDialog();
        }
    }

    private void askRecordingPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String permission : permissions) {
            // One missing permission is enough to ask for both at once; the return keeps a single
            // request dialog. Example: camera granted, audio not, so the second pass requests
            // both.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int screen;
        switch (v.getId()) {
            case R.id.bt_home_assessments:
                screen = Screens.ASSESSMENT_LIST;
                break;
            case R.id.bt_home_pending:
                screen = Screens.PENDING_ASSESSMENTS;
                break;
            case R.id.bt_home_results:
                screen = Screens.EVALUATED_ASSESSMENTS;
                break;
            // Any other id, which here is the settings button, lands on Settings.
            default:
                screen = Screens.SETTINGS;
        }
        startActivity(new Intent(this, Screens.getScreenClass(screen)));
        // SettingsActivity opens a new HomeActivity on back, so that a changed language shows.
        if (screen == Screens.SETTINGS)
            finish();
    }
}
