/*
 * Robolectric tests of ProgramListLoader over a real HTTP exchange. The server is either
 * ProgramsService serving a JSON records file, or a raw HttpServer on the host, port and path of
 * AppSettings.PROGRAMS_URL that answers every request with a fixed body and records the query
 * string. The static search helper starts a load and pumps the main looper until the listener
 * fires. The tests then check getPrograms and getError and the static filterByChannel and
 * findCurrentProgramIndex. @After stops whichever server was started, so the port is free for the
 * next test.
 */
package melronia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.NoConnectionError;
import com.cisana.melronia.AppController;
import com.cisana.melronia.entities.ListaProgrammiTV;
import com.cisana.melronia.entities.ProgrammaTV;
import com.cisana.melronia.fs.R;
import com.sun.net.httpserver.HttpServer;

import melronia.config.AppSettings;
import melronia.stubs.ProgramsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgramListLoaderTest {

    private ProgramsService service;
    private HttpServer rawServer;
    /**
     * Written on the HttpServer's thread when a request arrives, and read by the test after search
     * returns.
     */
    private String rawQuery;

    @After
    public void stopServers() {
        if (service != null) service.stop();
        if (rawServer != null) rawServer.stop(0);
    }

    /** Runs one search as a screen does and waits for onLoaded. */
    static void search(ProgramListLoader loader, String query, String tab) throws InterruptedException {
        // A one-element array lets the lambda set the flag, since a lambda can only capture
        // effectively final locals.
        boolean[] loaded = {false};
        loader.setListener(() -> loaded[0] = true);
        loader.search(query, tab);
        // Up to 200 rounds of 25 ms, about 5 seconds. Each idle runs the tasks that Volley's
        // delivery posted to the main looper, and each sleep gives the network thread time to
        // answer.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("onLoaded was not called", loaded[0]);
    }

    private ProgramListLoader loaderOn(String recordsFile, boolean excludePremium, boolean excludeSky) throws Exception {
        service = new ProgramsService(new File(recordsFile));
        service.start();
        // The two flags under test become the loader's exclusion settings; the other two stay off.
        return new ProgramListLoader(AppController.getInstance(), excludePremium, excludeSky, false, false);
    }

    private ProgramListLoader loaderOnRecords(String json) throws Exception {
        File file = File.createTempFile("programs", ".json");
        // The file is removed only when the JVM exits, not after the test.
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return loaderOn(file.getPath(), false, false);
    }

    /** A server on the programs address that answers every request with the given body. */
    private void serveRaw(String body) throws Exception {
        URI uri = URI.create(AppSettings.PROGRAMS_URL);
        // Binding to the host and port of PROGRAMS_URL makes the loader's requests reach this
        // server; only one server can hold the port at a time, which is why @After stops both
        // kinds.
        rawServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        rawServer.createContext(uri.getPath(), exchange -> {
            // Kept raw, still percent-encoded, so the tests can check the encoding, for example
            // %2C for a comma.
            rawQuery = exchange.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length, because a body can hold
            // characters such as à that take two bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        rawServer.start();
    }

    private static List<Integer> channelIds(ListaProgrammiTV programs) {
        List<Integer> ids = new ArrayList<>();
        for (ProgrammaTV p : programs) ids.add(p.getChannelId());
        return ids;
    }

    private static String record(int channelId, String name, String extraFields) {
        // "ora" carries seconds while "oraFine" does not, so every record built here also tests
        // that times come out as "HH:mm".
        return "{\"idCanale\": " + channelId + ", \"data\": \"2026-12-16\", \"ora\": \"20:00:00\", \"dataFine\": \"2026-12-16\","
                + " \"oraFine\": \"21:00\", \"nome\": \"" + name + "\", \"descrizione\": \"d\"" + extraFields + "}";
    }

    /**
     * Sets only the four date and time fields, which are the only ones findCurrentProgramIndex is
     * given to work with in these tests.
     */
    private static ProgrammaTV program(Calendar start, Calendar end) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        ProgrammaTV p = new ProgrammaTV();
        p.setStartDate(date.format(start.getTime()));
        p.setStartTime(time.format(start.getTime()));
        p.setEndDate(date.format(end.getTime()));
        p.setEndTime(time.format(end.getTime()));
        return p;
    }

    private static Calendar minutesFromNow(int minutes) {
        // Each call reads the clock again, so two calls made one after the other can fall in
        // different minutes.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    @Test
    public void searchLoadsTheProgramsOnKnownVisibleChannels() throws Exception {
        ProgramListLoader loader = loaderOn("stubs/programs.json", false, false);
        search(loader, "", "Rai");

        assertNull(loader.getError());
        // channel 7 is hidden and 999 is not in ChannelDb: their records are dropped
        assertEquals(Arrays.asList(1, 2, 3, 5, 6, 110, 201), channelIds(loader.getPrograms()));
        ProgrammaTV first = loader.getPrograms().get(0);
        assertEquals("Telegiornale", first.getName());
        assertEquals("2026-12-16", first.getStartDate());
        assertEquals("20:30", first.getEndTime());
    }

    @Test
    public void favouritesTabAsksForTheFavouriteChannelsAndKeepsThem() throws Exception {
        // 999 is not in ChannelDb, so getChannelsParam leaves it out, and its TreeSet sorts the
        // rest: {"6","1","999"} becomes "1,6", sent as 1%2C6.
        PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).edit()
                .putStringSet(FavoritesManager.KEY, new HashSet<>(Arrays.asList("6", "1", "999"))).commit();
        // a leading byte-order mark and white space, and UTF-8 text with no charset named
        serveRaw("\uFEFF [" + record(1, "Variet\u00e0", "") + "," + record(5, "b", "") + "," + record(6, "c", "") + "]\n");
        ProgramListLoader loader = new ProgramListLoader(AppController.getInstance(), false, false, false, false);
        // The favourites tab is found by its localized name, not by a fixed string.
        String favourites = AppController.getInstance().getString(R.string.preferiti);
        search(loader, "", favourites);

        assertTrue(rawQuery, rawQuery.endsWith("&tab=1%2C6"));
        // filterByChannel is static, so it works on what the last completed search loaded.
        ListaProgrammiTV kept = ProgramListLoader.filterByChannel(favourites);
        assertEquals(Arrays.asList(1, 6), channelIds(kept));
        assertEquals("Variet\u00e0", kept.get(0).getName());
    }

    @Test
    public void failedLoadsSetTheErrorAndStillCallOnLoaded() throws Exception {
        ProgramListLoader loader = new ProgramListLoader(AppController.getInstance(), false, false, false, false);
        // No server is listening, so the connection is refused; the test expects a
        // NoConnectionError and the errore_connessione toast.
        search(loader, "", "Rai");
        assertTrue(loader.getError() instanceof NoConnectionError);
        assertEquals(AppController.getInstance().getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());

        serveRaw("<html>non json</html>");
        // Reusing the same loader also shows that the new error replaces the old one.
        search(loader, "", "Rai");
        assertEquals("Errore decodifica json", loader.getError().getMessage());
    }

    @Test
    public void filterByChannelKeepsTheProgramsOfThatGroup() throws Exception {
        search(loaderOn("stubs/programs.json", false, false), "", "Mediaset");

        assertEquals(Arrays.asList(5, 6), channelIds(ProgramListLoader.filterByChannel("Mediaset")));
    }

    @Test
    public void findCurrentProgramIndexFindsTheLoadedProgramOnAirNow() throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        StringBuilder json = new StringBuilder("[");
        // Three 90-minute programs on channel 1 start 180 and 60 minutes ago and 60 minutes from
        // now. Only the second one, from -60 to +30, covers now, so the expected index is 1.
        for (int offset : new int[]{-180, -60, 60}) {
            Calendar start = minutesFromNow(offset);
            Calendar end = minutesFromNow(offset + 90);
            // Every record except the first is preceded by a comma.
            json.append(offset == -180 ? "" : ",").append("{\"idCanale\": 1, \"nome\": \"p\", \"descrizione\": \"d\", \"data\": \"")
                    .append(date.format(start.getTime())).append("\", \"ora\": \"").append(time.format(start.getTime()))
                    .append("\", \"dataFine\": \"").append(date.format(end.getTime())).append("\", \"oraFine\": \"")
                    .append(time.format(end.getTime())).append("\"}");
        }
        ProgramListLoader loader = loaderOnRecords(json.append("]").toString());
        search(loader, "", "Rai");

        assertEquals(1, ProgramListLoader.findCurrentProgramIndex(loader.getPrograms()));
    }

    @Test
    public void skyAndPremiumAreDroppedWhenExcludedInAnyCase() throws Exception {
        // Inserted with an uppercase group so that the Sky exclusion is tested on a case it must
        // match without regard to case.
        ContentValues shouted = new ContentValues();
        shouted.put("id", 120);
        shouted.put("grp", "SKY");
        shouted.put("hidden", 0);
        ChannelDb.getInstance(AppController.getInstance()).getWritableDatabase().insert("channels", null, shouted);
        ProgramListLoader loader = loaderOn("stubs/programs.json", true, true);
        // Renamed after the loader exists but before the search, giving channel 201 a mixed-case
        // group that the Premium exclusion must still catch.
        ChannelDb.getInstance(AppController.getInstance()).getWritableDatabase().execSQL(
                "UPDATE channels SET grp = 'mediaset PREMIUM' WHERE id = 201");
        search(loader, "", "Rai");

        // Channels 110 and 201, which the first test keeps, are now dropped.
        assertEquals(Arrays.asList(1, 2, 3, 5, 6), channelIds(loader.getPrograms()));
    }

    @Test
    public void urlCarriesEachExclusionTheCountryTheRegionAndTheTab() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).edit()
                .putString(RegionHelper.KEY, "lazio").commit();
        serveRaw("[]");
        // All four exclusion flags are on, and the query contains a space.
        search(new ProgramListLoader(AppController.getInstance(), true, true, true, true), "tg sera", "Mediaset Premium");

        // The space is form-encoded as +, each exclusion adds "=no", nazione is always fs, and the
        // tab is last.
        assertEquals("q=tg+sera&premium=no&sky=no&prima=no&rsi=no&nazione=fs&reg=lazio&tab=Mediaset+Premium", rawQuery);
    }

    @Test
    public void recordMissingARequiredFieldIsDroppedAndOptionalFieldsFallBack() throws Exception {
        // The first record has no "descrizione" and must be dropped. Record 3 sends "NULL", "null"
        // and "" where values are expected, and record 5 sends a JSON null and an empty rating;
        // all of these must fall back like missing fields.
        ProgramListLoader loader = loaderOnRecords("["
                + "{\"idCanale\": 1, \"data\": \"2026-12-16\", \"ora\": \"20:00\", \"dataFine\": \"2026-12-16\", \"oraFine\": \"21:00\", \"nome\": \"no desc\"},"
                + record(2, "bare", "") + ","
                + record(3, "nulls", ", \"s\": \"NULL\", \"semaforo\": \"\", \"imdbRating\": \"null\", \"genere\": \"Film\"") + ","
                + record(5, "bad ratings", ", \"rating\": null, \"imdbRating\": \"\"") + "]");
        search(loader, "", "Rai");

        ListaProgrammiTV programs = loader.getPrograms();
        assertEquals(Arrays.asList(2, 3, 5), channelIds(programs));
        for (ProgrammaTV p : programs) {
            assertEquals(' ', p.getSemaphore());
            assertEquals(-1f, p.getImdbRating(), 0f);
            assertNull(p.getSeason());
            assertEquals("20:00", p.getStartTime());
        }
        assertNull(programs.get(0).getGenre());
        assertEquals("Film", programs.get(1).getGenre());
    }

    @Test
    public void findCurrentProgramIndexIncludesBothBounds() {
        // Programs run from -120 to -60, -60 to 0 and 0 to 60 minutes. The second ends now and the
        // third starts now, and the earlier match, index 1, wins.
        ListaProgrammiTV endsNow = new ListaProgrammiTV();
        endsNow.add(program(minutesFromNow(-120), minutesFromNow(-60)));
        endsNow.add(program(minutesFromNow(-60), minutesFromNow(0)));
        endsNow.add(program(minutesFromNow(0), minutesFromNow(60)));
        assertEquals(1, ProgramListLoader.findCurrentProgramIndex(endsNow));

        // With the program that ends now removed, the one that starts now is at index 1, which
        // shows the start bound is included too.
        endsNow.remove(1);
        assertEquals(1, ProgramListLoader.findCurrentProgramIndex(endsNow));
    }

    @Test
    public void findCurrentProgramIndexGivesZeroWhenNothingIsOnAirOrADateDoesNotParse() {
        ListaProgrammiTV programs = new ListaProgrammiTV();
        programs.add(program(minutesFromNow(-120), minutesFromNow(-60)));
        programs.add(program(minutesFromNow(60), minutesFromNow(120)));
        // Nothing covers now, and the result is 0, the same as a match on the first program.
        assertEquals(0, ProgramListLoader.findCurrentProgramIndex(programs));

        ProgrammaTV broken = new ProgrammaTV();
        broken.setStartDate("16/12/2026");
        // A start date in another format goes first, and a program on air goes last; the result is
        // still 0, so the unparseable date settles the answer before the later program is reached.
        programs.add(0, broken);
        programs.add(program(minutesFromNow(-10), minutesFromNow(10)));
        assertEquals(0, ProgramListLoader.findCurrentProgramIndex(programs));
        assertEquals(0, ProgramListLoader.findCurrentProgramIndex(null));
    }

}
