/*
 * Lets the user change the app language and the text-to-speech speed, open app info, rate the app,
 * view the version and send feedback by email. Choices are kept in the "av_pref" preferences:
 * "lang" holds "en", "hi" or "mr", and "speech_speed" holds one of five rates tied to seek bar
 * steps 0 to 4. Picking a language saves it and calls initialize again, which reapplies the
 * language and rebuilds the whole layout with fresh listeners. Back always reopens HomeActivity.
 */
package in.qualelix.assessmate.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.RatingHandler;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.Values;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    AppCompatSpinner sp_language;
    AppCompatSeekBar seekBar;
    CustomTextView tv_app_info, tv_rate_us, tv_app_version;
    LinearLayout versionLayout, feedback_layout;
    SharedPreferences sp;
    /**
     * Set just before setSelection so the listener ignores the callback that selection causes; the
     * listener then clears it.
     */
    boolean changingProgrammatically;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * Also runs after each language change, so it must rebuild every view and listener from
     * scratch; setLanguage runs before the layout is inflated.
     */
    private void initialize() {
        CommonMethods.setLanguage(this);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        sp = getSharedPreferences("av_pref", MODE_PRIVATE);
        setUpSpeedSeekBar();
        setUpLanguage();
        tv_app_info = (CustomTextView) findViewById(R.id.settings_tv_app_info);
        tv_rate_us = (CustomTextView) findViewById(R.id.settings_tv_rate_us);
        tv_app_version = (CustomTextView) findViewById(R.id.tv_app_version);
        versionLayout = (LinearLayout) findViewById(R.id.settings_app_version_layout);
        versionLayout.setOnClickListener(this);
        tv_app_version.setText(CommonMethods.getAppVersion(this));
        tv_app_version.setOnClickListener(this);
        tv_app_info.setOnClickListener(this);
        tv_rate_us.setOnClickListener(this);
        feedback_layout = (LinearLayout) findViewById(R.id.settings_feedback_layout);
        feedback_layout.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen and HomeActivity is then started again, so both Back and the
        // toolbar's up arrow land on home.
        super.onBackPressed();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    private void setUpLanguage() {
        sp_language = (AppCompatSpinner) findViewById(R.id.settings_sp_lang);
        // An empty or unknown value selects position 1, the same as "en"; this code never selects
        // position 0.
        String currentLanguage = sp.getString("lang", "");
        changingProgrammatically = true;
        switch (currentLanguage) {
            case "en":
                sp_language.setSelection(1);
                break;
            case "hi":
                sp_language.setSelection(2);
                break;
            case "mr":
                sp_language.setSelection(3);
                break;
            default:
                sp_language.setSelection(1);
        }

        sp_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor ed = sp.edit();

                // The first call comes from the programmatic selection above and is skipped
                if (!changingProgrammatically) {
                    // For example, position 2 saves "hi", commits and calls initialize; position 0
                    // matches no case and saves nothing.
                    switch (position) {
                        case 1:
                            ed.putString("lang", "en");
                            ed.commit();
                            Toast.makeText(SettingsActivity.this, getString(R.string.english_selected), Toast.LENGTH_LONG).show();
                            // Rebuilding calls setUpLanguage again, which selects the saved
                            // language and sets changingProgrammatically once more.
                            initialize();
                            break;

                        case 2:
                            ed.putString("lang", "hi");
                            ed.commit();
                            Toast.makeText(SettingsActivity.this, getString(R.string.hindi_selected), Toast.LENGTH_LONG).show();
                            initialize();
                            break;

                        case 3:
                            ed.putString("lang", "mr");
                            ed.commit();
                            Toast.makeText(SettingsActivity.this, getString(R.string.marathi_selected), Toast.LENGTH_LONG).show();
                            initialize();
                            break;
                    }
                } else {
                    changingProgrammatically = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setUpSpeedSeekBar() {
        seekBar = (AppCompatSeekBar) findViewById(R.id.settings_tts_speed);
        float defSpeed = sp.getFloat("speech_speed", 1.0f);
        // Step 2 (1.0) is used for any stored speed that matches none of the five literals the
        // listener below writes.
        int progress = 2;
        if (defSpeed == 0.5f)
            progress = 0;
        else if (defSpeed == 0.7f)
            progress = 1;
        else if (defSpeed == 1.0f)
            progress = 2;
        else if (defSpeed == 1.5f)
            progress = 3;
        else if (defSpeed == 2.0f)
            progress = 4;
        // The listener is attached only after the starting position is set, so showing the screen
        // doesn't rewrite the stored speed.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps a step to a rate, so progress 3 gives 1.5f; fromUser is ignored, so each
                // change, including those during a drag, is committed at once.
                float speed = 1.0f;
                switch (progress) {
                    case 0:
                        speed = 0.5f;
                        break;
                    case 1:
                        speed = 0.7f;
                        break;
                    case 2:
                        speed = 1.0f;
                        break;
                    case 3:
                        speed = 1.5f;
                        break;
                    case 4:
                        speed = 2.0f;
                        break;
                }
                SharedPreferences.Editor ed = sp.edit();
                ed.putFloat("speech_speed", speed);
                ed.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_tv_app_info:
                startActivity(new Intent(this, AppInfoActivity.class));
                break;
            case R.id.settings_tv_rate_us:
                new RatingHandler(this).showRatingDialog();
                break;
            case R.id.tv_app_version:
            case R.id.settings_app_version_layout:
                // The version text and its row share this case and show the same toast.
                Toast.makeText(this, "Version : " + tv_app_version.getText().toString(), Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_feedback_layout:
                sendFeedback();
                break;
        }
    }

    /**
     * Puts a user and device summary below blank lines so the user can type above it, then opens a
     * chooser of apps that handle message/rfc822.
     */
    public void sendFeedback() {
        String appVersion = CommonMethods.getAppVersion(this);

        String data = "\n\n\n\n\n-----------------------------\nPlease don't remove this information\n " +
                "User ID : " + Values.getUserId(this) +
                "\n Device OS: Android " +
                "\n Device OS version: " +
                Build.VERSION.RELEASE +
                "\n App Version: " + appVersion +
                "\n Device Brand: " + Build.BRAND +
                "\n Device Model: " + Build.MODEL +
                "\n Device Manufacturer: " + Build.MANUFACTURER
                ;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        send.putExtra(Intent.EXTRA_SUBJECT, "Feedback for AssessMate app");
        send.putExtra(Intent.EXTRA_TEXT, data);
        startActivity(Intent.createChooser(send, "Choose Email App"));
    }


}
