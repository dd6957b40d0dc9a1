/*
 * Introduces one assessment before it is taken. The assessment id, the description text and an
 * optional video URL are read from the launching intent, and the description is shown. The screen
 * offers a continue action and, only when a video URL is present, a watch-video action. Each
 * action starts the next screen with the single value it needs.
 */
package in.qualelix.assessmate.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;

public class AssessmentIntroActivity extends AppCompatActivity implements View.OnClickListener {
  int assessmentId;

  CustomTextView tv_details;
  CustomTextView tv_continue;
  LinearLayout layout_watch_video;
  String description, videoURL;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonMethods.setLanguage(this);
    setContentView(R.layout.activity_introduction);

    Toolbar myToolBar = (Toolbar) findViewById(R.id.assessment_intro_toolbar);
    setSupportActionBar(myToolBar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.introduction));

    Intent i = getIntent();
    // The value is -1 when the extra is absent, and it is passed on unchanged to the questions
    // screen.
    assessmentId = i.getIntExtra("AssessmentId", -1);
    description = i.getStringExtra("Description");
    videoURL = i.getStringExtra("FileURL");

    initialize();
  }

  /**
   * Method to initialize the layout components
   */
  private void initialize() {
    tv_details = (CustomTextView) findViewById(R.id.intro_tv_details);
    tv_details.setText(description);

    tv_continue = (CustomTextView) findViewById(R.id.intro_tv_continue);
    layout_watch_video = (LinearLayout) findViewById(R.id.intro_watch_video);

    tv_continue.setOnClickListener(this);

    // The video row is shown and made clickable only for a non-null, non-empty URL. Otherwise it
    // is removed from the layout and has no listener, so its clicks never reach onClick.
    if (videoURL != null && !videoURL.isEmpty()) {
      layout_watch_video.setVisibility(View.VISIBLE);
      layout_watch_video.setOnClickListener(this);
    } else {
      layout_watch_video.setVisibility(View.GONE);
    }
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Method triggered whenever a view is clicked
   * @param v View which is clicked
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.intro_tv_continue: {
        Intent i = new Intent(AssessmentIntroActivity.this, AssessmentQuestionsActivity.class);
        // The id is passed on under the same "AssessmentId" key this screen read it from.
        i.putExtra("AssessmentId", assessmentId);
        startActivity(i);
        break;

      }

      case R.id.intro_watch_video: {
        Intent i = new Intent(AssessmentIntroActivity.this, ExoPlayerActivity.class);
        // This case is reachable only when videoURL is non-empty, because the listener is attached
        // only then.
        i.putExtra("VideoURL", videoURL);
        startActivity(i);
      }
    }
  }
}
