// Stand-in for the programs service, a server that can't be had here. It listens on the host and
// port of AppSettings.PROGRAMS_URL and answers each GET with the JSON array of the records, read
// from the file it is given, whose nome contains q (ignoring case; all when q is empty) and, when
// tab is a comma list of channel ids, that are on those channels. The other parameters are
// accepted, and each request's query string is printed.
package melronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import melronia.config.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProgramsService {

    private final JSONArray records;
    private HttpServer server;

    public ProgramsService(File recordsFile) throws IOException, JSONException {
        records = new JSONArray(new String(Files.readAllBytes(recordsFile.toPath()), StandardCharsets.UTF_8));
    }

    public void start() throws IOException {
        URI uri = URI.create(AppSettings.PROGRAMS_URL);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("programs service: " + query);

        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String tab = params.getOrDefault("tab", "");
        List<String> channels = tab.matches("\\d+(,\\d+)*") ? Arrays.asList(tab.split(",")) : null;

        JSONArray found = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record.optString("nome").toLowerCase(Locale.ROOT).contains(q)
                    && (channels == null || channels.contains(record.optString("idCanale")))) {
                found.put(record);
            }
        }

        byte[] body = found.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
