/*
 * A lazily created singleton holding one Volley request queue for the whole app. getInstance is
 * synchronized, so simultaneous first calls still create only one instance, and the queue itself
 * is built on the first request added.
 */
package in.qualelix.assessmate.Handlers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, kept on the application context.
 */
public class VolleyHandler {

    private static VolleyHandler instance;
    private final Context mContext;
    private RequestQueue requestQueue;

    private VolleyHandler(Context context) {
        // The application context outlives any activity, so the static instance does not hold on
        // to a finished activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized VolleyHandler getInstance(Context context) {
        if (instance == null)
            instance = new VolleyHandler(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Volley.newRequestQueue also starts the queue's dispatch threads, so this happens only
        // once, on first use.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
