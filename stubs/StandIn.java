/*
 * Stand-in, on this machine, for the two servers the MIDlet calls and that cannot be had here:
 * the geonames.org search web service and the vendor's update and registration service. It is an
 * HTTP proxy: the emulator's JVM is started with http.proxyHost=127.0.0.1 and http.proxyPort set to
 * its port, so every request arrives with its full URL and is answered by host and path. The
 * URLs in the MIDlet stay as they are.
 *
 * Run with the JDK alone: java stubs/StandIn.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandIn
{
    static final Path HERE = Path.of(System.getProperty("stubs.dir", "stubs"));

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", StandIn::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String where = host + uri.getPath();
        byte[] body;
        int status = 200;
        if (where.equals("ws.geonames.org/search"))
            body = search(form(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8);
        else if (where.equals("www.vendor.example/updates.php"))
            body = updates(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))).getBytes(StandardCharsets.ISO_8859_1);
        else if (where.equals("www.vendor.example/doreg.php"))
            body = register().getBytes(StandardCharsets.ISO_8859_1);
        else
        {
            status = 404;
            body = ("No stand-in for " + where).getBytes(StandardCharsets.ISO_8859_1);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static Map<String, String> form(String encoded)
    {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        return fields;
    }

    /*
     * ws.geonames.org/search: q is matched against the names of the gazetteer in
     * stubs/gazetteer.txt (name, country code, latitude, longitude a line), country restricts the
     * search to one country, maxRows bounds the list and style MEDIUM adds the country code.
     */
    static String search(Map<String, String> query) throws IOException
    {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String country = query.get("country");
        int maxRows = Integer.parseInt(query.getOrDefault("maxRows", "100"));
        boolean medium = "MEDIUM".equals(query.get("style"));
        StringBuilder entries = new StringBuilder();
        int total = 0;
        for (String line : Files.readAllLines(HERE.resolve("gazetteer.txt"), StandardCharsets.UTF_8))
        {
            String[] place = line.split("\t");
            if (place.length < 4 || !place[0].toLowerCase(Locale.ROOT).contains(q)
                || (country != null && !country.equals(place[1])))
                continue;
            if (total++ >= maxRows) continue;
            entries.append("<geoname><name>").append(place[0]).append("</name><lat>").append(place[2])
                .append("</lat><lng>").append(place[3]).append("</lng>");
            if (medium) entries.append("<countryCode>").append(place[1]).append("</countryCode>");
            entries.append("</geoname>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames style=\"" + query.getOrDefault("style", "SHORT")
            + "\">\n<totalResultsCount>" + total + "</totalResultsCount>\n" + entries + "</geonames>\n";
    }

    /*
     * www.vendor.example/updates.php: the posted application code (a) and version (v) against the
     * table in stubs/updates.txt (application code, newest version, where to get it, a line).
     */
    static String updates(Map<String, String> posted) throws IOException
    {
        String version = posted.getOrDefault("v", "");
        for (String line : Files.readAllLines(HERE.resolve("updates.txt"), StandardCharsets.UTF_8))
        {
            String[] entry = line.split("\t");
            if (entry.length < 3 || !entry[0].equals(posted.get("a"))) continue;
            if (newer(entry[1], version))
                return "Version " + entry[1] + " is available (you have " + version + ").\nGet it from " + entry[2];
            return "You have the latest version (" + version + ").";
        }
        return "No updates are listed for this application.";
    }

    static boolean newer(String listed, String installed)
    {
        String[] a = listed.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++)
        {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /*
     * www.vendor.example/doreg.php: a licence server, so it always refuses. The answer starts with
     * a character other than '0' and a line break, then the refusal that the form shows.
     */
    static String register()
    {
        return "1\nRegistration refused: this service cannot register copies.";
    }
}
