/*
 * Shows the app version and a tappable licenses entry that opens a dialog. onCreate applies the
 * language setting, sets up the toolbar with an Up arrow, fills in the version text and connects
 * the licenses click to showWebViewDialog, which shows a bundled HTML page inside an alert dialog.
 */
package in.qualelix.assessmate.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;

public class AppInfoActivity extends AppCompatActivity {
  CustomTextView tv_licenses;
  CustomTextView tv_version;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This runs before setContentView and getString, so any language it sets is already in place
    // when the layout and strings load.
    CommonMethods.setLanguage(this);
    setContentView(R.layout.activity_app_info);

    Toolbar myToolBar = (Toolbar) findViewById(R.id.app_info_toolbar);
    setSupportActionBar(myToolBar);
    getSupportActionBar().setTitle(getString(R.string.app_info));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    tv_licenses = (CustomTextView) findViewById(R.id.tv_licenses);
    tv_version = (CustomTextView) findViewById(R.id.tv_app_info_version);

    // Show the label followed by the app version
    final String strAppVersion = getString(R.string.app_version);
    // The label and version are joined by one space, so a label "Version" and a version "1.2" give
    // "Version 1.2".
    tv_version.setText(strAppVersion + " " + CommonMethods.getAppVersion(this));

    tv_licenses.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showWebViewDialog();
      }
    });
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    // Returning true reports the Up press as handled, after it has been turned into a back press.
    return true;
  }

  /**
   * To display licenses for the third party libs used in the application
   */
  private void showWebViewDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(AppInfoActivity.this);
    // The dialog is not cancelable, so back and outside taps do not close it; only the Close
    // button does.
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // Each tap makes a new WebView, clears its cache and loads licenses.html from the app's
    // assets.
    WebView wv = new WebView(AppInfoActivity.this);
    wv.clearCache(true);
    wv.loadUrl("file:///android_asset/licenses.html");
    builder.setView(wv);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }
}
