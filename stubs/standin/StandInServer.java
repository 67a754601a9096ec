package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the app talks to, which can't be had here: the tracking API under
 * /api/ (API.baseURL) and the admin API (TISAdminAPI.BASE_URL: /token and
 * /api/androiddevice/app/version). It serves both from memory on a free port of this machine,
 * starting from a device list file, and prints each request it takes.
 */
public class StandInServer {
    public final JSONArray devices;
    public final List<JSONObject> locations = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> checkIns = Collections.synchronizedList(new ArrayList<>());
    /** The bytes of the bodies it has taken and given, which a phone's traffic counters would see. */
    public final AtomicLong bytesTaken = new AtomicLong();
    public final AtomicLong bytesGiven = new AtomicLong();
    private final Map<String, String> accounts;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final HttpServer server;

    /**
     * @param deviceListFile a JSON array of devices (Id, IMEI, MeterUpdates, OdometerMiles)
     * @param accounts       the admin API's user names and their passwords
     */
    public StandInServer(String deviceListFile, Map<String, String> accounts) throws IOException, JSONException {
        devices = new JSONArray(new String(Files.readAllBytes(Paths.get(deviceListFile)), StandardCharsets.UTF_8));
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::tracking);
        server.createContext("/token", this::token);
        server.createContext("/api/androiddevice/app/version", this::checkIn);
        server.start();
    }

    /** The server's root, such as http://127.0.0.1:40123, with no slash at the end. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void tracking(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = read(exchange);
        try {
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && path.equals("Device/Update/Odometer")) {
                JSONObject update = new JSONObject(body);
                JSONObject device = device("Id", update.getString("DeviceId"));
                if (device == null) {
                    answer(exchange, 404, "{\"error\":\"unknown device\"}");
                    return;
                }
                device.put("OdometerMiles", update.getDouble("Odometer"));
            } else if (!post && path.startsWith("Device/")) {
                JSONArray found = new JSONArray();
                JSONObject device = device("IMEI", path.substring("Device/".length()));
                if (device != null) {
                    found.put(device);
                }
                answer(exchange, 200, found.toString());
                return;
            } else if (post && path.equals("Location/Update/Current")) {
                locations.add(new JSONObject(body));
            } else if (post && path.equals("Event/Update/Current")) {
                events.add(new JSONObject(body));
            } else if (post && (path.equals("Location/Update/Batch") || path.equals("Event/Update/Batch"))) {
                JSONArray batch = new JSONArray(body);
                for (int i = 0; i < batch.length(); i++) {
                    (path.startsWith("Location") ? locations : events).add(batch.getJSONObject(i));
                }
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            answer(exchange, 200, "{\"Status\":\"OK\"}");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad JSON\"}");
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : read(exchange).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String password = accounts.get(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || password == null || !password.equals(form.get("password"))) {
            answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    private void checkIn(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring("Bearer ".length()))) {
            answer(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        try {
            JSONObject posted = new JSONObject(body);
            JSONObject checkIn = new JSONObject();
            for (String key : new String[]{"IMEI", "App", "Version", "Datetime"}) {
                checkIn.put(key, posted.getString(key));
            }
            checkIns.add(checkIn);
            answer(exchange, 200, "{\"Status\":\"OK\"}");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad JSON\"}");
        }
    }

    private JSONObject device(String key, String value) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString(key).equals(value)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private String read(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        bytesTaken.addAndGet(bytes.length);
        String body = new String(bytes, StandardCharsets.UTF_8);
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        return body;
    }

    private void answer(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        bytesGiven.addAndGet(bytes.length);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
