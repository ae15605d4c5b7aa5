/*
 * STAND-IN for the outside web services that the app calls (a local replacement, not the real
 * services): nominatim /reverse and /search, open-meteo /v1/elevation, and the IP location
 * services ipapi.co /json/ and get.geojs.io /v1/ip/geo.json. It answers from the small gazetteer
 * places.csv beside it. The app is pointed at it with -Dagnihotra.http.base=http://127.0.0.1:PORT.
 *
 * Start: java stubs/GeoStub.java PORT [IP-PLACE]
 *   PORT      the local port to listen on
 *   IP-PLACE  the place that the IP services name as this machine's location (default Pune)
 * A query that it cannot answer gets status 404 or 400, which the app treats as a failed lookup.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeoStub {

    record Place(String name, String region, String country, String code, double lat, double lon, double height) {}

    static final List<Place> PLACES = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String ipPlace = args.length > 1 ? args[1] : "Pune";
        // places.csv lies beside this file: run from the project root or from stubs/.
        Path csv = Path.of("stubs", "places.csv");
        if (!Files.exists(csv)) csv = Path.of("places.csv");
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            if (f.length < 7) continue;
            PLACES.add(new Place(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]),
                    Double.parseDouble(f[5]), Double.parseDouble(f[6])));
        }
        Place me = PLACES.stream().filter(p -> p.name.equalsIgnoreCase(ipPlace)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown place " + ipPlace));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, me);
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\":\"bad request\"}");
            }
        });
        server.start();
        System.out.println("GeoStub listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex, Place me) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/reverse" -> send(ex, 200, nominatim(nearest(num(q, "lat"), num(q, "lon"))));
            case "/search" -> {
                String name = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
                if (name.isEmpty()) { send(ex, 400, "{\"error\":\"no query\"}"); return; }
                StringBuilder sb = new StringBuilder("[");
                int n = 0;
                for (Place p : PLACES) {
                    if (n < 8 && p.name.toLowerCase(Locale.ROOT).contains(name)) {
                        sb.append(n++ == 0 ? "" : ",").append(nominatim(p));
                    }
                }
                send(ex, 200, sb.append("]").toString());
            }
            case "/v1/elevation" -> send(ex, 200, String.format(Locale.US, "{\"elevation\":[%.1f]}",
                    nearest(num(q, "latitude"), num(q, "longitude")).height));
            case "/json/" -> send(ex, 200, String.format(Locale.US,
                    "{\"city\":\"%s\",\"region\":\"%s\",\"country_name\":\"%s\",\"country_code\":\"%s\","
                    + "\"latitude\":%.4f,\"longitude\":%.4f}",
                    me.name, me.region, me.country, me.code.toUpperCase(Locale.ROOT), me.lat, me.lon));
            case "/v1/ip/geo.json" -> send(ex, 200, String.format(Locale.US,
                    "{\"city\":\"%s\",\"region\":\"%s\",\"country\":\"%s\",\"country_code\":\"%s\","
                    + "\"latitude\":\"%.4f\",\"longitude\":\"%.4f\"}",
                    me.name, me.region, me.country, me.code.toUpperCase(Locale.ROOT), me.lat, me.lon));
            default -> send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    static String nominatim(Place p) {
        return String.format(Locale.US, "{\"lat\":\"%.4f\",\"lon\":\"%.4f\",\"display_name\":\"%s, %s, %s\","
                + "\"address\":{\"city\":\"%s\",\"state\":\"%s\",\"country\":\"%s\",\"country_code\":\"%s\"}}",
                p.lat, p.lon, p.name, p.region, p.country, p.name, p.region, p.country, p.code);
    }

    /** The place with the smallest great-circle distance to lat, lon. */
    static Place nearest(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double f1 = Math.toRadians(lat), f2 = Math.toRadians(p.lat), dl = Math.toRadians(p.lon - lon);
            double d = Math.acos(Math.max(-1, Math.min(1,
                    Math.sin(f1) * Math.sin(f2) + Math.cos(f1) * Math.cos(f2) * Math.cos(dl))));
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    static double num(Map<String, String> q, String key) {
        double v = Double.parseDouble(q.get(key));
        if (Double.isNaN(v)) throw new IllegalArgumentException(key);
        return v;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
