/*
 * Volley request whose result is the whole response body as a String. parseNetworkResponse runs on
 * a Volley worker thread: it decodes the bytes and attaches cache entries taken from the headers.
 * deliverResponse then hands the text to the listener on Volley's delivery thread.
 */
package melronia.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Richiesta che consegna il corpo della risposta come testo, nel charset indicato dalla risposta
 * (UTF-8 se non ne indica)
 */
public class TextGetRequest extends Request<String> {

    private final Response.Listener<String> listener;

    public TextGetRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // parseCharset reads the charset from Content-Type and gives UTF-8 when none is named;
            // the favourites test sends "Varietà" this way.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // A charset name the JVM does not support falls back to the platform default charset.
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

}
