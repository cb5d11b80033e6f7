/*
 * Stand-in for the station's weather service, which can't be had here: a small HTTP server on
 * this machine. GET /?lat=..&lon=.. answers the audio addresses of the report for the area of
 * that location (a grid of whole degrees) as JSON {"lead", "forecast", "preroll"}, or
 * {"error": "LOCATION_NOT_COVERED"} for a location outside the area it covers, and
 * {"error": "BAD_LOCATION"} when lat or lon is missing or no number.
 * Run: java com.mirabex.weatherservice.WeatherService [port] [audio base address]
 */
package com.mirabex.weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherService {
    /** The covered area: the contiguous United States. */
    static final double MIN_LAT = 24, MAX_LAT = 50, MIN_LON = -125, MAX_LON = -66;

    private final HttpServer server;
    private final String audioBase;

    public WeatherService(int port, String audioBase) throws IOException {
        this.audioBase = audioBase;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    String answer(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            return "{\"error\":\"BAD_LOCATION\"}";
        }
        if (lat < MIN_LAT || lat > MAX_LAT || lon < MIN_LON || lon > MAX_LON) {
            return "{\"error\":\"LOCATION_NOT_COVERED\"}";
        }
        String area = String.format(Locale.US, "%d_%d", (int) Math.floor(lat), (int) Math.floor(lon));
        return String.format("{\"lead\":\"%1$s/lead/%2$s.mp3\",\"forecast\":\"%1$s/forecast/%2$s.mp3\","
                + "\"preroll\":\"%1$s/preroll/%2$s.mp3\"}", audioBase, area);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String audioBase = args.length > 1 ? args[1] : "http://127.0.0.1:" + port + "/audio";
        WeatherService service = new WeatherService(port, audioBase);
        System.out.println("Weather service at " + service.getAddress());
    }
}
