/*
 * Builds the rating dialog from dialog_rating, and on Submit sends a GET with the user id, the
 * star count and the comment through the shared Volley queue. A reply without "ServerMessage"
 * counts as success and stores PREF_RATED_APP, which HomeActivity checks before offering the
 * dialog again. Any other reply, a parse failure or a network error shows the same connection
 * toast.
 */
package in.qualelix.assessmate.Handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import in.qualelix.assessmate.R;
import in.qualelix.assessmate.Utilities.API;
import in.qualelix.assessmate.Utilities.Utils;
import in.qualelix.assessmate.Utilities.Values;

/**
 * Asks the user to rate the app and sends the stars and an optional comment with the user id.
 */
public class RatingHandler {

    private Context mContext;

    public RatingHandler(Context context) {
        mContext = context;
    }

    public void showRatingDialog() {
        // The root is null because AlertDialog supplies the parent the view is placed in.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_rating, null);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.dialog_rating_bar);
        final EditText et_comment = (EditText) view.findViewById(R.id.dialog_rating_comment);

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.rating_title)
                .setView(view)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fractional ratings are truncated, so 3.5 stars are sent as 3. Cancel
                        // sends nothing.
                        sendRating((int) ratingBar.getRating(), et_comment.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void sendRating(int stars, String comment) {
        // Only the comment is URL-encoded, so "good app" becomes "good%20app"; the user id and
        // star count are inserted as they are.
        String url = API.SEND_USER_RATING_FEEDBACK + "?userid=" + Values.getUserId(mContext)
                + "&rating=" + stars + "&comment=" + Uri.encode(comment);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Success depends only on the absence of a "ServerMessage" key; any JSON
                    // object without it, even {}, counts.
                    if (!new JSONObject(response).has("ServerMessage")) {
                        mContext.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE).edit()
                                .putBoolean(Utils.PREF_RATED_APP, true).commit();
                        Toast.makeText(mContext, R.string.rating_thanks, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the reply contains "ServerMessage" or is not a JSON object.
                Toast.makeText(mContext, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyHandler.getInstance(mContext).addToRequestQueue(request);
    }
}
