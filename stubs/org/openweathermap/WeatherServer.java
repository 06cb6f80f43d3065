// Stand-in for the OpenWeatherMap current-weather service (api.openweathermap.org), which can't be
// reached here: a plain HTTP server on loopback (an ephemeral port) that answers
// GET /data/2.5/weather?appid=..&lat=..&lon=.. with {"coord":..,"wind":{"speed":..,"deg":..}},
// the wind worked out from lat/lon by a smooth function (speed in m/s, deg where it blows from).
package org.openweathermap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {
    private static HttpServer server;

    private WeatherServer() {}

    /** Starts the server once; returns its host:port. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/data/2.5/weather", exchange -> {
                Map<String, String> q = new HashMap<>();
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : (query == null ? "" : query).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                int code;
                String body;
                try {
                    double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                    code = 200;
                    body = String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},\"wind\":{\"speed\":%.2f,\"deg\":%.1f}}",
                            lon, lat, speed(lat, lon), deg(lat, lon));
                } catch (RuntimeException e) {
                    code = 400;
                    body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Wind speed in m/s at lat/lon: between 3 and 5. */
    public static double speed(double lat, double lon) {
        return Math.round((4 + Math.sin(Math.toRadians(lat * 40 + lon * 25))) * 100) / 100.0;
    }

    /** Degrees the wind blows from at lat/lon, in [0, 360). */
    public static double deg(double lat, double lon) {
        double d = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(lat * 30)), Math.cos(Math.toRadians(lon * 20))));
        return Math.round((d + 360) % 360 * 10) / 10.0;
    }
}
