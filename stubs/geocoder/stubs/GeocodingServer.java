/*
 * STAND-IN for the geocoding web service (GET /maps/api/geocode/json), which can't be reached
 * here. See README.md, "Stand-ins".
 *
 * Its answers are computed from a places file (places.tsv beside this folder): address=TEXT gives
 * the places whose Korean or English address contains TEXT, ignoring case; latlng=LAT,LNG gives
 * all places, the nearest first; language=ko... gives the Korean addresses, others the English
 * ones. The client and signature parameters are ignored. The app is pointed at it with the system
 * property lbs.server (see LbsHttpRequest).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeocodingServer {
    private static class Place {
        double lat;
        double lng;
        String ko;
        String en;
    }

    private final List<Place> places = new ArrayList<Place>();
    private final HttpServer server;

    /** Serves on 127.0.0.1:port (0 picks a free port) from the places file. */
    public GeocodingServer(int port, String placesFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Place p = new Place();
            p.lat = Double.parseDouble(f[0]);
            p.lng = Double.parseDouble(f[1]);
            p.ko = f[2];
            p.en = f[3];
            places.add(p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/geocode/json", this::handle);
        server.start();
    }

    /** The value for the lbs.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = answer(params).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private String answer(Map<String, String> params) {
        List<Place> found = new ArrayList<Place>();
        String address = params.get("address");
        String latlng = params.get("latlng");
        if (address != null && !address.isEmpty()) {
            String needle = address.toLowerCase(Locale.ROOT);
            for (Place p : places) {
                if (p.ko.toLowerCase(Locale.ROOT).contains(needle) || p.en.toLowerCase(Locale.ROOT).contains(needle)) {
                    found.add(p);
                }
            }
        } else if (latlng != null) {
            String[] ll = latlng.split(",");
            final double lat;
            final double lng;
            try {
                lat = Double.parseDouble(ll[0]);
                lng = Double.parseDouble(ll[1]);
            } catch (RuntimeException e) {
                return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
            }
            found.addAll(places);
            found.sort(Comparator.comparingDouble(p -> distance(lat, lng, p)));
        } else {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        if (found.isEmpty()) {
            return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        }
        String language = params.get("language");
        boolean korean = language != null && language.startsWith("ko");
        StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"results\":[");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            json.append(i == 0 ? "" : ",")
                .append("{\"formatted_address\":\"").append(korean ? p.ko : p.en)
                .append("\",\"geometry\":{\"location\":{\"lat\":").append(p.lat)
                .append(",\"lng\":").append(p.lng).append("}}}");
        }
        return json.append("]}").toString();
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat, double lng, Place p) {
        double dLat = Math.toRadians(p.lat - lat);
        double dLng = Math.toRadians(p.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    /** Runs on its own: java stubs.GeocodingServer PORT [PLACES_FILE] */
    public static void main(String[] args) throws IOException {
        GeocodingServer s = new GeocodingServer(Integer.parseInt(args[0]),
            args.length > 1 ? args[1] : "stubs/geocoder/places.tsv");
        System.out.println("geocoding stand-in on " + s.url());
    }
}
