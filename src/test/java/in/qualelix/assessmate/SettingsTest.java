package in.qualelix.assessmate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import in.qualelix.assessmate.Activities.AppInfoActivity;
import in.qualelix.assessmate.Activities.HomeActivity;
import in.qualelix.assessmate.Activities.SettingsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    private String in(String language, int id) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config).getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Choosing Hindi, Marathi, then English shows Settings and then Home in that language.
    @Test
    public void languageSwitchesSettingsAndHome() {
        signIn();
        SharedPreferences sp = context.getSharedPreferences("av_pref", 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] languages = {"hi", "mr", "en"};
        for (int i = 0; i < languages.length; i++) {
            String lang = languages[i];
            if (!lang.equals("en"))
                assertNotEquals(in("en", R.string.rate_us), in(lang, R.string.rate_us));
            ((Spinner) settings.findViewById(R.id.settings_sp_lang)).setSelection(new int[]{2, 3, 1}[i]);
            shadowOf(getMainLooper()).idle();
            assertEquals(lang, sp.getString("lang", null));
            assertEquals(in(lang, R.string.settings), settings.getSupportActionBar().getTitle().toString());
            assertEquals(in(lang, R.string.rate_us), text(settings, R.id.settings_tv_rate_us));

            settings.onBackPressed();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            assertEquals(in(lang, R.string.assessment_list), text(home, R.id.bt_home_assessments));
            assertEquals(in(lang, R.string.result_feedback), text(home, R.id.bt_home_results));
            home.findViewById(R.id.bt_home_settings).performClick();
            settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
        }
    }

    // Speech speed saved by the seek bar and shown again; version toast; feedback mail; app info.
    @Test
    public void speedVersionFeedbackAndAppInfo() {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.settings_tts_speed)).setProgress(0);
        assertEquals(0.5f, context.getSharedPreferences("av_pref", 0).getFloat("speech_speed", 0), 0);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(0, ((SeekBar) settings.findViewById(R.id.settings_tts_speed)).getProgress());

        settings.findViewById(R.id.settings_app_version_layout).performClick();
        assertEquals("Version : 1.0", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.settings_feedback_layout).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User ID : " + USER));

        settings.findViewById(R.id.settings_tv_app_info).performClick();
        assertEquals(AppInfoActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    // Rate us sends the stars and comment to the portal and saves rated_app.
    @Test
    public void rateUsSendsTheRating() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_tv_rate_us).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_bar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.dialog_rating_comment)).setText("Very useful");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final SharedPreferences sp = context.getSharedPreferences("av_pref", 0);
        waitFor(() -> sp.getBoolean("rated_app", false));
        assertEquals("4|Very useful", portal.rating(USER));
        assertEquals(context.getString(R.string.rating_thanks), ShadowToast.getTextOfLatestToast());
    }

    // App info shows the version; the licences dialog loads the page from the app's assets.
    @Test
    public void appInfoShowsVersionAndLicences() throws Exception {
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        assertEquals(info.getString(R.string.app_version) + " 1.0", text(info, R.id.tv_app_info_version));
        info.findViewById(R.id.tv_licenses).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(context.getAssets().open("licenses.html").available() > 0);
    }
}
