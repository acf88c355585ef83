/*
 * Gives the app one Volley RequestQueue per application context. getInstance keeps a single static
 * instance tied to the application context and replaces it when a different application context is
 * passed. getRequestQueue creates the queue lazily on first use, and addToRequestQueue tags each
 * request before adding it.
 */
package melronia.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Coda Volley dell'app, una per applicazione
 */
public class VolleyQueue {

    private static VolleyQueue instance;

    private final Context context;
    private RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        this.context = context;
    }

    public static synchronized VolleyQueue getInstance(Context context) {
        // The passed context is compared through getApplicationContext, so any Activity of the
        // same app gets the same instance and the same queue.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VolleyQueue(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

}
