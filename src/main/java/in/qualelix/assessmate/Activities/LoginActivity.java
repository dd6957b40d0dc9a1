/*
 * Signs a user in and routes them to the home screen, keeping identity in the "av_pref"
 * preferences. A stored positive user_id skips the form entirely. A referrer string can also sign
 * the user in without a password: it arrives as a "Data" extra, is already stored when the screen
 * resumes, or is announced by a "BroadCastReferrer" local broadcast, and processReferral decrypts
 * it. Manual sign-in checks both fields, sends them through the shared Volley queue and, on a
 * positive UserId, stores user_id, name and optional extras before opening HomeActivity. Every
 * path that reaches home also sets Values.USER_ID.
 */
package in.qualelix.assessmate.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.qualelix.assessmate.Custom.CustomButton;
import in.qualelix.assessmate.Custom.CustomEditText;
import in.qualelix.assessmate.Custom.CustomTextView;
import in.qualelix.assessmate.Handlers.VolleyHandler;
import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.CommonMethods;
import in.qualelix.assessmate.Utilities.EncryptDecrypt;
import in.qualelix.assessmate.Utilities.Values;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    CustomEditText et_userId,et_password;
    CustomTextView tv_forgot,tv_show;
    CustomButton bt_login;
    /**
     * Assigned first in onCreate and shared by processReferral, goHome and the login response
     * handler.
     */
    SharedPreferences sp;
    ProgressDialog pd;
    /**
     * False means the password is masked; the show/hide toggle in onClick flips it.
     */
    boolean showingPassword;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("av_pref", MODE_PRIVATE);
        // The default of -1 means no stored login; only a positive id counts as signed in, so 0
        // falls through to the form.
        long user_id = sp.getLong("user_id",-1);
        if(user_id>0){
            Values.USER_ID = user_id;
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            startActivity(intent);
            // On this path initialize never runs and the view fields stay null, which is why
            // onDestroy checks pd before using it.
            finish();
        }
        else {
            if (getIntent() != null) {
                if (getIntent().hasExtra("Data")) {
                    String referer = getIntent().getStringExtra("Data");
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("referrer", referer);
                    // processReferral reads only from preferences, so the extra is saved first;
                    // commit writes synchronously, so the read that follows sees it.
                    ed.commit();
                    // If the referral is valid, this starts HomeActivity and finishes, yet the
                    // rest of onCreate still runs and inflates the layout.
                    processReferral();
                }
            }
            // Runs before initialize inflates the layout.
            CommonMethods.setLanguage(this);
            initialize();
        }
    }

    private void initialize() {
        setContentView(R.layout.activity_login);
        et_userId = (CustomEditText) findViewById(R.id.et_login_userid);
        et_password = (CustomEditText) findViewById(R.id.et_login_password);
        tv_forgot = (CustomTextView) findViewById(R.id.tv_login_forgot);
        tv_show = (CustomTextView) findViewById(R.id.tv_login_show);
        bt_login = (CustomButton) findViewById(R.id.bt_login);
        bt_login.setOnClickListener(this);
        tv_forgot.setOnClickListener(this);
        tv_show.setOnClickListener(this);
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);

        // Any editor action on the password field, such as the keyboard's done key, runs the same
        // checks and sign-in as tapping the button; returning false leaves the event unconsumed.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                onClick(bt_login);
                return false;
            }
        });
    }


    // Referral data is encrypted "userId&name[&profilePic]"
    private void processReferral() {
        SharedPreferences.Editor ed = sp.edit();
        // Reading from preferences rather than the intent lets onCreate, onResume and the
        // broadcast receiver share this method.
        String data = sp.getString("referrer", "");
        if (!data.isEmpty()) {
            try {
                // The key is derived from a fixed string, and toByte turns the stored text into
                // the bytes that are decrypted.
                SecretKey secretKey = EncryptDecrypt.generateKey("REFERRAL_KEY_PLACEHOLDER");
                String decryptedText = EncryptDecrypt.decryptMsg(EncryptDecrypt.toByte(data), secretKey);
                // Text with no '&' is ignored silently, and the referrer is still removed below.
                if (decryptedText.contains("&")) {
                    String params[] = decryptedText.split("&");
                    // A non-numeric first field throws and is caught below. For example,
                    // "42&Guest" gives user 42, name "Guest" and an empty picture path.
                    long user_id = Long.parseLong(params[0]);
                    String username = params[1];
                    String profile_pic = "";
                    if (params.length > 2)
                        profile_pic = params[2];
                    goHome(user_id, username, profile_pic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The referrer is removed whether decoding worked or failed, so a bad value is tried
            // only once instead of on every resume.
            ed.remove("referrer");
            ed.commit();
        }
    }

    /**
     * Writes the same keys as the login response, except that profile_pic is written even when
     * empty, then opens home and closes this screen.
     */
    private void goHome(long userId,String username,String profilePicPath) {
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("user_id", userId);
        ed.putString("name",username);
        ed.putString("profile_pic",profilePicPath);
        ed.commit();
        Values.USER_ID = userId;
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                // The && short-circuits, so the password is checked only when the user id is
                // non-empty, and at most one toast appears.
                if (isValid(et_userId, getString(R.string.enter_username)) && isValid(et_password, getString(R.string.enter_password))) {
                    getStatusOfSignIn(et_userId.getText().toString(),et_password.getText().toString());

                }
                break;
            case R.id.tv_login_forgot:
                showForgotDialog();
                break;
            case R.id.tv_login_show:
                if(showingPassword){
                    // Masking needs both the class and variation flags; setSelection keeps the
                    // cursor at the end after the input type changes.
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_password.setSelection(et_password.getText().length());
                    tv_show.setText(getString(R.string.show));
                    showingPassword = false;
                }
                else{
                    et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_password.setSelection(et_password.getText().length());
                    tv_show.setText(getString(R.string.hide));
                    showingPassword = true;
                }
                break;
        }
    }

    /**
     * Any non-empty text passes, whitespace included; otherwise msg is shown and false is
     * returned.
     */
    private boolean isValid(CustomEditText editText, String msg) {
        if (editText.getText().length() > 0)
            return true;
        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Shows the non-cancelable dialog, then sends the credentials as query parameters of a GET;
     * both listeners dismiss the dialog, so every outcome ends with it closed.
     */
    private void getStatusOfSignIn(String id, String password) {
        pd.show();
        // Uri.encode escapes characters such as '&' and spaces, so "a&b" stays one password value
        // instead of splitting into another parameter.
        String url = "http://api.university.example/api/AVAssessment/Login?username="+Uri.encode(id)+"&password="+Uri.encode(password);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success needs UserId to be present, non-null and positive; a null or
                    // non-positive value shows the contact-support message instead.
                    if (jsonObject.has("UserId")) {
                        if(!jsonObject.isNull("UserId")) {
                            long userId = jsonObject.getLong("UserId");
                            if(userId>0) {
                                SharedPreferences.Editor ed = sp.edit();
                                ed.putLong("user_id",userId);
                                // If FirstName or LastName is missing, getString throws and the
                                // catch shows the connection error; nothing is saved, because
                                // commit has not run.
                                String username = jsonObject.getString("FirstName") + " " + jsonObject.getString("LastName");
                                ed.putString("name", username);

                                // Optional values are written only when non-null, so an older
                                // value under the same key stays as it was.
                                if(!jsonObject.isNull("ProfilePicPath")) {
                                    String profilepicPath = jsonObject.getString("ProfilePicPath");
                                    ed.putString("profile_pic",profilepicPath);
                                }
                                if(!jsonObject.isNull("ProfilePiav_fcmidcPath")) {
                                    String fcmId = jsonObject.getString("ProfilePiav_fcmidcPath");
                                    ed.putString("fcm_id",fcmId);
                                }
                                ed.commit();

                                Values.USER_ID = userId;
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else{
                                Toast.makeText(LoginActivity.this, getString(R.string.contact_support), Toast.LENGTH_SHORT).show();
                            }
                        }

                        else {
                            Toast.makeText(LoginActivity.this, getString(R.string.contact_support), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Without UserId, a ServerMessage is shown word for word; any other reply
                        // counts as a connection failure.
                        if (jsonObject.has("ServerMessage")) {
                            String msg = jsonObject.getString("ServerMessage");
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(LoginActivity.this, getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                }
                pd.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(LoginActivity.this, getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
            }
        });
        // A 20-second timeout, zero retries and a backoff multiplier of 1, so the sign-in is sent
        // only once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1));
        // Volley sends the request off the main thread and delivers both callbacks back on the
        // main thread.
        VolleyHandler.getInstance(this).addToRequestQueue(stringRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver listens only while the screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver,
                new IntentFilter("BroadCastReferrer"));
        super.onResume();

        // Picks up a referrer stored while the screen was paused, when the broadcast could not
        // reach it.
        SharedPreferences sp = getSharedPreferences("av_pref", MODE_PRIVATE);
        String data = sp.getString("referrer", "");
        if (!data.isEmpty()) {
            processReferral();
        }
    }

    // A sign-in still running goes on after the screen is gone; only its dialog is closed.
    @Override
    protected void onDestroy() {
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }

    /**
     * Ignores the broadcast's own extras and processes whatever referrer is already stored.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processReferral();
        }
    };
    /**
     * Tries to open another installed app by package name; getLaunchIntentForPackage returns null
     * when that app is absent, the start then fails, and the catch opens its store listing
     * instead.
     */
    private void showForgotDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.forgot_button);
        builder.setMessage(R.string.forgot);
        builder.setPositiveButton(R.string.go_to_lurningo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try{
                    String packageName = "com.lurningo.android";
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e){
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.lurningo.android"));
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
