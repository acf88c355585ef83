/*
 * Fetches a TV program list over HTTP with Volley, turns the JSON array reply into ProgrammaTV
 * records and keeps them for later filtering. search stores the query as the request tag and calls
 * requestPrograms. requestPrograms builds the URL from the query, the tab and the four exclusion
 * flags, calls showProgressDialog and queues a GET request. Both of its callbacks hide the dialog,
 * set or clear error and notify the listener, and the success path runs parsePrograms first when
 * the reply is a JSON array. The parsed list, the context and the channel database sit in static
 * fields, so all instances and the static helpers share the list from the most recent successful
 * parse. Callers should read getPrograms and getError only once onLoaded fires.
 */
package melronia.remote;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.cisana.melronia.AppController;
import com.cisana.melronia.biz.ResponseCleaner;
import com.cisana.melronia.entities.Canale;
import com.cisana.melronia.entities.ListaProgrammiTV;
import com.cisana.melronia.entities.ProgrammaTV;
import com.cisana.melronia.fs.R;
import melronia.config.AppSettings;
import melronia.network.VolleyQueue;
import melronia.request.TextGetRequest;
import melronia.util.DateTimeParts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ricerca della lista di programmi TV
 */
public class ProgramListLoader {

    /**
     * Static, so each new instance overwrites it for all others. It supplies the favorites tab
     * label, the context for FavoritesManager and the context for error display.
     */
    private static Context appContext;
    /**
     * Shared channel lookup by id. filterByChannel and parsePrograms both resolve channel ids
     * through it, so a constructor must have run before either is used.
     */
    private static ChannelDb channelDb;
    /**
     * Result of the last parse, static so filterByChannel can read it without an instance. It is
     * replaced by a new list at the start of each parse and stays null until the first reply that
     * parses as a JSON array.
     */
    private static ListaProgrammiTV programs;

    /**
     * Null after a reply that parsed. Otherwise it holds the Volley error, or a new VolleyError
     * when the cleaned body is null or is not a JSON array.
     */
    private VolleyError error;
    /**
     * Shown and dismissed only when non-null, so with no dialog set both show and hide do nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set from the query in search. It is the queue tag for the request and also the cache key
     * removed when the reply is not valid JSON.
     */
    private String requestTag;

    /**
     * Log tag for the debug output of the cleaned reply and of Volley errors.
     */
    private String TAG = ProgramListLoader.class.getSimpleName();

    /**
     * Callback fired once per request, after either success or failure. It carries no data, so the
     * receiver reads getPrograms and getError itself.
     */
    public interface LoadListener {
        void onLoaded();
    }

    /**
     * Set through setListener; while it is null, both callbacks finish without notifying anyone.
     */
    private LoadListener listener;

    /**
     * All four flags become "no" query parameters. Only excludeSky and excludePremium also drop
     * matching channel groups locally while parsing.
     */
    private boolean excludePremium;
    private boolean excludeSky;
    private boolean excludePrima;
    private boolean excludeRsi;

    /**
     * Writes the context and channel database into the shared static fields, so the most recently
     * built instance decides what the static helpers use.
     */
    public ProgramListLoader(Context context, boolean excludePremium, boolean excludeSky, boolean excludePrima, boolean excludeRsi) {
        appContext = context;
        channelDb = ChannelDb.getInstance(context);
        this.excludePremium = excludePremium;
        this.excludeSky = excludeSky;
        this.excludePrima = excludePrima;
        this.excludeRsi = excludeRsi;
    }

    /**
     * Builds a new list from the shared parsed programs and leaves the shared list unchanged. For
     * the favorites tab label it keeps programs whose channel id is a favorite. Otherwise it keeps
     * programs whose channel group equals channelName exactly, case included. A parse must have
     * run first, because programs is read directly.
     */
    public static ListaProgrammiTV filterByChannel(String channelName) {

        ListaProgrammiTV programTVList = new ListaProgrammiTV();

        // The label comes from a string resource, so the match follows the text of the current
        // locale.
        if (channelName.equals(AppController.getInstance().getString(R.string.preferiti))) {
            // è selezionato il tab preferiti

            FavoritesManager fm = FavoritesManager.getInstance(AppController.getInstance());

            for (ProgrammaTV p : programs) {
                if (fm.isFavorite(p.getChannelId())) {
                    programTVList.add(p);
                }
            }
        }
        else {
            for (ProgrammaTV programma : programs) {
                // Ids unknown to the database give null and are dropped. The group test here is
                // case-sensitive, unlike the case-insensitive group checks in parsePrograms.
                Canale c = channelDb.getChannel(programma.getChannelId());
                if (c != null && c.getGroup().equals(channelName)) {
                    programTVList.add(programma);
                }
            }
        }

        // The result keeps the order of the parsed list.
        return programTVList;

    }

    /**
     * Nasconde il progress dialog
     */
    private void hideProgressDialog() {
        // Checks both for a missing dialog and for one already dismissed. This lets either
        // callback and dismissLoading call it in any order.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns the index of the first program whose start-to-end range holds the current minute,
     * bounds included, or 0 when none does. A null list, an empty list or any unparsable date also
     * gives 0, so 0 means either the first program or no match.
     */
    public static int findCurrentProgramIndex(ListaProgrammiTV programList) {
        if (programList == null || programList.size() == 0) {
            return 0;
        }

        Calendar cal = Calendar.getInstance();
        // Each stored date and time, joined by one space, must fit this pattern or the whole scan
        // gives up.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            // Formatting now and parsing it back with the same pattern drops seconds, so 20:30:45
            // compares as 20:30.
            Date currentDate = sdfDate.parse(sdfDate.format(cal.getTime()));

            for (int i = 0; i < programList.size(); i++) {
                Date startDate = sdfDate.parse(programList.get(i).getStartDate() + " " + programList.get(i).getStartTime());
                Date endDate = sdfDate.parse(programList.get(i).getEndDate() + " " + programList.get(i).getEndTime());

                // Bounds count as inside. At 21:00 a program from 20:30 to 21:00 matches through
                // equality with its end, and at 20:59 it matches through after and before. When
                // one program ends as the next starts, the one earlier in the list wins.
                if ((currentDate.after(startDate) && currentDate.before(endDate)) || currentDate.equals(startDate) || currentDate.equals(endDate)) {
                    return i;
                }
            }

            return 0;
        }
        catch (ParseException e) {
            return 0;
        }

    }

    /**
     * Effettua il parsing della lista ottenuta
     *
     * @param records records di tipo programma TV
     */
    private void parsePrograms(JSONArray records) {

        // creo il contenitore della lista programmi
        programs = new ListaProgrammiTV();

        // debug velocità
        long startNanos = System.nanoTime();

        // One DateTimeParts is reused for every record and for both the start and the end. Each
        // getTime and getDate pair must be read right after its setDateTime, before the next call
        // overwrites it.
        DateTimeParts dateTimeParts = new DateTimeParts();

        // Records are kept in reply order. A record is skipped when it is not an object, lacks an
        // integer idCanale, has an unknown or hidden channel, or belongs to an excluded group. It
        // is also skipped when any of ora, oraFine, data, dataFine, nome or descrizione is
        // missing. The other fields fall back to defaults.
        for (int i = 0; i < records.length(); i++) {
            JSONObject programJsonObj = null;
            try {
                programJsonObj = records.getJSONObject(i);
            }
            catch (JSONException e) {
                if (AppSettings.DEBUG) {
                    e.printStackTrace();
                }
                continue;
            }

            if (programJsonObj != null) {

                // id canale
                int channelId;
                try {
                    channelId = programJsonObj.getInt("idCanale");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Looked up in the local channel database, so programs for channels not stored
                // there never reach the list.
                Canale channel = channelDb.getChannel(channelId);

                // Hidden channels are dropped here, so filterByChannel and findCurrentProgramIndex
                // never see their programs.
                if (channel == null || channel.isHidden()) {
                    // canale non recuperato/abilitato, passo al programma successivo
                    continue;
                }

                // The same group value that filterByChannel compares tab names against.
                String channelName = channel.getGroup();

                // Both group names are compared ignoring case. excludePrima and excludeRsi have no
                // local check and act only through the URL.
                if ((channelName.equalsIgnoreCase("sky") && excludeSky) ||
                        (channelName.equalsIgnoreCase("mediaset premium") && excludePremium)) {
                    continue;
                }

                // ora inizio
                String startTime;
                try {
                    startTime = programJsonObj.getString("ora");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // ora fine
                String endTime;
                try {
                    endTime = programJsonObj.getString("oraFine");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // data inizio
                String startDate;
                try {
                    startDate = programJsonObj.getString("data");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // data fine
                String endDate;
                try {
                    endDate = programJsonObj.getString("dataFine");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // titolo
                String programName;
                try {
                    programName = programJsonObj.getString("nome");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // descrizione
                String programDesc;
                try {
                    programDesc = programJsonObj.getString("descrizione");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // genere
                String programGenre;
                try {
                    programGenre = programJsonObj.getString("genere");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    // From here on, fields are optional: a missing key yields null, or a default
                    // for numeric fields, and the record is kept.
                    programGenre = null;
                }

                // macro-genere
                String programMacroGenre;
                try {
                    programMacroGenre = programJsonObj.getString("macroGenere");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    programMacroGenre = null;
                }

                // URL scheda web
                String webLink;
                try {
                    webLink = programJsonObj.getString("linkWeb");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    webLink = null;
                }

                // URL immagine
                String imageLink;
                try {
                    imageLink = programJsonObj.getString("linkImmagine");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    imageLink = null;
                }

                // semaforo
                char colorSemaphore;
                try {
                    // Only the first character is kept, so "verde" becomes 'v'. An empty text or a
                    // missing key gives a space.
                    if (!programJsonObj.getString("semaforo").isEmpty()) {
                        colorSemaphore = programJsonObj.getString("semaforo").charAt(0);
                    }
                    else {
                        colorSemaphore = ' ';
                    }
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    colorSemaphore = ' ';
                }

                // id puntata
                int episodeId = 0;
                try {
                    // A missing or non-integer id_puntate leaves 0. This is the one optional field
                    // that prints nothing in debug.
                    episodeId = programJsonObj.getInt("id_puntate");
                }
                catch (JSONException e) {
                    // id puntata = 0
                }

                // numero puntate
                int episodeCount;
                try {
                    episodeCount = programJsonObj.getInt("nPuntate");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    episodeCount = 0;
                }

                // link a mymovies
                String mymoviesLink;
                try {
                    mymoviesLink = programJsonObj.getString("linkMymovies");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    // Unlike the other optional links, a missing value here becomes an empty
                    // string rather than null.
                    mymoviesLink = "";
                }

                // rating
                float rating;
                try {
                    // The rating arrives as text. "7.5" gives 7.5f, while a missing key or text
                    // that is not a number gives 0.
                    rating = Float.parseFloat(programJsonObj.getString("rating"));
                }
                catch (JSONException | NumberFormatException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    rating = 0;
                }

                // episodio s
                String season = null;
                try {
                    // A JSON null can come back from getString as the text "null", so that text,
                    // in any case, is turned back into a real null. The same check repeats for e,
                    // nazione, regista, cast, linktrailer, linkLocandina and imdbKey.
                    season = programJsonObj.getString("s");
                    if (season.equalsIgnoreCase("null")) {
                        season = null;
                    }
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // episodio e
                String episode = null;
                try {
                    episode = programJsonObj.getString("e");
                    if (episode.equalsIgnoreCase("null")) {
                        episode = null;
                    }
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // anno
                int year;
                try {
                    // getInt also accepts numeric text such as "1999". Anything else leaves year
                    // at 0.
                    year = programJsonObj.getInt("anno");
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    year = 0;
                }

                // nazione
                String nation = null;
                try {
                    nation = programJsonObj.getString("nazione");
                    if (nation.equalsIgnoreCase("null")) nation = null;
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // regia
                String director = null;
                try {
                    director = programJsonObj.getString("regista");
                    if (director.equalsIgnoreCase("null")) director = null;
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // cast
                String cast = null;
                try {
                    cast = programJsonObj.getString("cast");
                    if (cast.equalsIgnoreCase("null")) cast = null;
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // trailer
                String trailer = null;
                try {
                    trailer = programJsonObj.getString("linktrailer");
                    if (trailer.equalsIgnoreCase("null")) trailer = null;
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // locandina
                String posterLink = null;
                try {
                    posterLink = programJsonObj.getString("linkLocandina");
                    if (posterLink.equalsIgnoreCase("null")) posterLink = null;
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // rating IMDB
                float imdbRating;
                try {
                    // The text "null" means no rating, and -1 stands for that, for a missing key
                    // and for any other text that is not a number. This comparison is
                    // case-sensitive, unlike the string fields.
                    imdbRating = (!programJsonObj.getString("imdbRating").equals("null")) ?
                            Float.parseFloat(programJsonObj.getString("imdbRating"))
                            :
                            -1f;
                }
                catch (JSONException | NumberFormatException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                    imdbRating = -1f;
                }

                // IMDB key
                String imdbKey = null;
                try {
                    imdbKey = programJsonObj.getString("imdbKey");
                    if (imdbKey.equalsIgnoreCase("null")) imdbKey = null;
                }
                catch (JSONException e) {
                    if (AppSettings.DEBUG) {
                        e.printStackTrace();
                    }
                }

                // assegno i valori al record
                ProgrammaTV programTv = new ProgrammaTV();
                // The start and end pass through DateTimeParts before being stored, so their
                // format is the one findCurrentProgramIndex later parses with "yyyy-MM-dd HH:mm".
                programTv.setChannelId(channelId);
                programTv.setName(programName);

                dateTimeParts.setDateTime(startDate, startTime);
                programTv.setStartTime(dateTimeParts.getTime());
                programTv.setStartDate(dateTimeParts.getDate());

                dateTimeParts.setDateTime(endDate, endTime);
                programTv.setEndTime(dateTimeParts.getTime());
                programTv.setEndDate(dateTimeParts.getDate());

                programTv.setDescription(programDesc);
                programTv.setGenre(programGenre);
                programTv.setMacroGenre(programMacroGenre);
                programTv.setWebLink(webLink);
                programTv.setImageLink(imageLink);
                programTv.setSemaphore(colorSemaphore);
                programTv.setEpisodeId(episodeId);
                programTv.setEpisodeCount(episodeCount);
                programTv.setMymoviesLink(mymoviesLink);
                programTv.setRating(rating);
                programTv.setSeason(season);
                programTv.setEpisode(episode);
                programTv.setYear(year);
                programTv.setCountry(nation);
                programTv.setDirector(director);
                programTv.setCast(cast);
                programTv.setTrailerLink(trailer);
                programTv.setPosterLink(posterLink);
                programTv.setImdbRating(imdbRating);
                programTv.setImdbKey(imdbKey);

                // aggiungo il record alla lista
                programs.add(programTv);

            }

        }

        // debug velocità
        if (AppSettings.DEBUG) {
            // The nanoTime difference divided by 1,000,000 gives whole milliseconds, so 12,400,000
            // ns logs "12 ms".
            long endTime = System.nanoTime();
            long duration = (endTime - startNanos);  // in nanosec
            Log.d("PTipologiaRestBiz", Long.toString(duration / 1000000) + " ms");
        }

    }

    /**
     * Ottiene la lista dei programmi tramite API REST
     */
    private void requestPrograms(String query, String channel) {

        // mostro il progress dialog
        showProgressDialog();

        // effettuo la chiamata REST
        String url = AppSettings.PROGRAMS_URL;

        // For an ordinary tab the tab name itself is sent. For the favorites label it is replaced
        // by the parameter FavoritesManager builds from the channel database, or by an empty
        // string.
        String canali = channel;
        boolean isPreferiti = channel.equals(appContext.getString(R.string.preferiti));

        if (isPreferiti) {
            FavoritesManager fm = FavoritesManager.getInstance(appContext);
            if (fm != null) canali = fm.getChannelsParam(channelDb);
            else canali = "";
        }

        String encodedQuery = "";
        try {
            // Spaces become '+', so "una casa" is sent as "una+casa". UTF-8 is a required Java
            // charset, so the catch is not expected to run; if it did, q would be empty and the
            // tab unencoded.
            encodedQuery = URLEncoder.encode(query, "utf-8");
            canali = URLEncoder.encode(canali, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // q comes first with '?', and every other parameter follows with '&'. q and the tab are
        // URL-encoded; the region code is appended as it is, so it must already be URL-safe.
        url += "?q=" + encodedQuery;

        // Each true flag adds one fixed parameter. With excludeSky and excludeRsi true the URL
        // reads "?q=film&sky=no&rsi=no&nazione=fs&reg=…&tab=…".
        if (excludePremium) {
            url += "&premium=no";
        }
        if (excludeSky) {
            url += "&sky=no";
        }
        if (excludePrima) {
            url += "&prima=no";
        }
        if (excludeRsi) {
            url += "&rsi=no";
        }

        url += "&nazione=fs";

        url += "&reg=" + RegionHelper.getRegion();

        // The tab is always the last parameter. An empty favorites parameter still sends "&tab="
        // with no value.
        url += "&tab=" + canali;

        // Volley's default delivery runs both callbacks on the main thread, which is why they
        // touch the dialog and the listener directly.
        Request<String> request = new TextGetRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Cleared first so that a good reply erases the error left by an earlier call on
                // this instance.
                error = null;

                // nasconde il progress dialog
                hideProgressDialog();

                // pulisce la stringa ricevuta
                String response_cleaned = ResponseCleaner.clean(response);

                if (AppSettings.DEBUG) Log.d(TAG, String.valueOf(response_cleaned));

                // spezzo la programmList e ne ricavo le parti
                JSONArray jsonArray = null;

                try {
                    // A null cleaned reply records an error but still reaches the listener, with
                    // the previous list left in place.
                    if (response_cleaned != null) {
                        jsonArray = new JSONArray(response_cleaned);
                    }
                    else {
                        error = new VolleyError("Errore dati ricevuti null");
                    }
                }
                catch (JSONException e) {

                    // Removes the cache entry keyed by the query text, then records a decoding
                    // error.
                    VolleyQueue.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(requestTag);

                    error = new VolleyError("Errore decodifica json");

                    if (AppSettings.DEBUG) e.printStackTrace();
                }

                // When the reply is not an array, parsePrograms is not called and the last good
                // list stays shared.
                if (jsonArray != null) {
                    parsePrograms(jsonArray);
                }

                // The listener fires even when error is set, so it must check getError before
                // trusting getPrograms.
                if (listener != null) {
                    listener.onLoaded();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Stored as received, so getError returns Volley's own error for network, timeout
                // or HTTP failures.
                error = volleyError;

                if (AppSettings.DEBUG) VolleyLog.d(TAG, "Error: " + volleyError.getMessage());

                // nasconde il progress dialog
                hideProgressDialog();

                // mostro il messaggio generazione dell'errore
                DateUtils.showVolleyError(appContext, volleyError);

                // Called on failure too, with programs unchanged from the last successful parse.
                if (listener != null) {
                    listener.onLoaded();
                }

            }

        });

        // imposto la richiesta con timeout="5sec" e 3 retry
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));

        // Adding request to request queue
        VolleyQueue.getInstance(AppController.getInstance()).addToRequestQueue(request, requestTag);

    }

    private void showProgressDialog() {
        // Skips show when the dialog is already visible, for example when search runs again before
        // the previous reply arrives.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Lets callers hide the dialog without waiting for a reply. When the reply does arrive, the
     * callbacks find it already hidden and skip dismiss.
     */
    public void dismissLoading() {
        hideProgressDialog();
    }

    /**
     * Ottiene la lista dei programmi TV tramite API REST
     */
    public void search(String query, String channel) {

        // The query doubles as the queue tag, so requests with the same query share one tag. It is
        // also the cache key cleared on bad JSON.
        requestTag = query;
        // effettuo la chiamata REST
        requestPrograms(query, channel);

    }

    /**
     * Null before any reply and after a reply that parsed.
     */
    public VolleyError getError() {
        return error;
    }

    /**
     * Returns the shared static list, which a later parse by any instance replaces.
     */
    public ListaProgrammiTV getPrograms() {
        return programs;
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null stops notifications.
     */
    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

}
