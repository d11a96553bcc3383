// Stand-in for the SDK's back end: a small HTTP server on this machine (127.0.0.1, a free port)
// that answers the SDK from a config file (stubs/backend/config.json by default) and records what
// it receives, so that examples and tests can read it back.
//
//   POST /xmediator/init              -> a new session: the config's "init" object plus a fresh
//                                        "session_id"; the request is recorded (initRequests()).
//   POST /xmediator/waterfall         -> the config's "placements"[placement_id] instances of the
//                                        requested ad type, with an instance for each bid the
//                                        request carries (the bidding partner's class, the bid's
//                                        price and params), highest ecpm first; an instance with
//                                        "server_bidder" (a partner's name) is the back end's
//                                        auction's and only offered when that partner is among the
//                                        request's "server_bidders"; a placement's
//                                        "fast_impression_instances" come back as they are, and its
//                                        "pacing" (ms) comes back in the x3m-pacing header. An
//                                        unknown placement or another ad type gets 400, and so does
//                                        a request of a placement that names its "banner_size"
//                                        ({"width", "height"}, in dp) for another size.
//   POST /xmediator/waterfall/{event} -> a notification, recorded (notifications()).
//   POST /xmediator/errors            -> an error report, recorded (errorReports()).
//   POST /logs                        -> log lines (one a line), recorded (logLines()); point
//                                        HostSupplier.loggerHost at loggerUrl().
// Request bodies may be gzip-encoded. Anything else gets 404 and is recorded under its path.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;

public final class BackendStandIn implements AutoCloseable {
    public static final Path DEFAULT_CONFIG = Paths.get("stubs", "backend", "config.json");

    /** One request the stand-in received. */
    public static final class Received {
        public final String path;
        public final String body;

        Received(String path, String body) {
            this.path = path;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private final JsonObject config;
    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sessions = Collections.synchronizedList(new ArrayList<>());

    private BackendStandIn(JsonObject config, int port) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in that answers from the given config, on a free port. */
    public static BackendStandIn start(JsonObject config) throws IOException {
        return new BackendStandIn(config, 0);
    }

    /** Starts it again, with the same config, on the same port and with the sessions it created, after stop(). */
    public BackendStandIn restart() throws IOException {
        BackendStandIn restarted = new BackendStandIn(config, server.getAddress().getPort());
        restarted.sessions.addAll(sessions);
        return restarted;
    }

    /** Starts a stand-in that answers from a config file. */
    public static BackendStandIn start(Path configFile) throws IOException {
        return start(JsonParser.parseString(Files.readString(configFile)).getAsJsonObject());
    }

    /** Reads the default config file, for a caller that changes it before starting. */
    public static JsonObject readDefaultConfig() throws IOException {
        return JsonParser.parseString(Files.readString(DEFAULT_CONFIG)).getAsJsonObject();
    }

    /** The value for HostSupplier.host. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for HostSupplier.loggerHost. */
    public String loggerUrl() {
        return url() + "/logs";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    public List<String> sessions() {
        return copy(sessions);
    }

    public List<Received> received(String path) {
        synchronized (received) {
            return received.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
        }
    }

    public List<JsonObject> initRequests() {
        return received("/xmediator/init").stream().map(Received::json).collect(Collectors.toList());
    }

    public List<JsonObject> errorReports() {
        return received("/xmediator/errors").stream().map(Received::json).collect(Collectors.toList());
    }

    /** Notifications, as received: their path ends with the event name. */
    public List<Received> notifications() {
        synchronized (received) {
            return received.stream().filter(r -> r.path.startsWith("/xmediator/waterfall/")).collect(Collectors.toList());
        }
    }

    public List<String> logLines() {
        return received("/logs").stream()
                .flatMap(r -> r.body.lines())
                .filter(line -> !line.isEmpty())
                .collect(Collectors.toList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange);
        received.add(new Received(path, body));
        try {
            if (path.equals("/xmediator/init")) {
                respond(exchange, 200, newSession().toString());
            } else if (path.equals("/xmediator/waterfall")) {
                respond(exchange, 200, waterfall(JsonParser.parseString(body).getAsJsonObject(), exchange.getResponseHeaders()).toString());
            } else if (path.startsWith("/xmediator/waterfall/") || path.equals("/xmediator/errors") || path.equals("/logs")) {
                respond(exchange, 200, "");
            } else {
                respond(exchange, 404, "{\"error\":\"unknown path " + path + "\"}");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"error\":" + new Gson().toJson(String.valueOf(e.getMessage())) + "}");
        }
    }

    private JsonObject newSession() {
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        JsonObject answer = config.getAsJsonObject("init").deepCopy();
        answer.addProperty("session_id", sessionId);
        return answer;
    }

    private JsonObject waterfall(JsonObject request, Headers headers) {
        String placementId = request.get("placement_id").getAsString();
        JsonObject placements = config.has("placements") ? config.getAsJsonObject("placements") : new JsonObject();
        if (!placements.has(placementId)) {
            throw new IllegalArgumentException("unknown placement " + placementId);
        }
        JsonObject placement = placements.getAsJsonObject(placementId);
        if (request.has("type") && !request.get("type").getAsString().equals(placement.get("ad_type").getAsString())) {
            throw new IllegalArgumentException("placement " + placementId + " is no " + request.get("type").getAsString());
        }
        JsonObject serverBidders = request.has("server_bidders") ? request.getAsJsonObject("server_bidders") : new JsonObject();
        if (placement.has("banner_size") && !placement.get("banner_size").equals(request.get("banner_size"))) {
            throw new IllegalArgumentException("placement " + placementId + " serves banners of " + placement.get("banner_size"));
        }
        List<JsonObject> offered = StreamSupport.stream(placement.getAsJsonArray("instances").spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .filter(i -> !i.has("server_bidder") || serverBidders.has(i.get("server_bidder").getAsString()))
                .collect(Collectors.toList());
        if (request.has("bids")) {
            for (JsonElement element : request.getAsJsonArray("bids")) {
                offered.add(bidInstance(element.getAsJsonObject()));
            }
        }
        JsonArray instances = new JsonArray();
        offered.stream()
                .sorted((a, b) -> Float.compare(b.get("ecpm").getAsFloat(), a.get("ecpm").getAsFloat()))
                .forEach(instances::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("waterfall_id", UUID.randomUUID().toString());
        answer.addProperty("request_id", UUID.randomUUID().toString());
        answer.addProperty("lifecycle_id", UUID.randomUUID().toString());
        answer.addProperty("auto_refresh", placement.has("auto_refresh") ? placement.get("auto_refresh").getAsLong() : 0L);
        if (placement.has("confidence")) {
            answer.add("confidence", placement.get("confidence"));
        }
        answer.add("instances", instances);
        if (placement.has("fast_impression_instances")) {
            answer.add("fast_impression_instances", placement.get("fast_impression_instances"));
        }
        answer.add("notify_params", new JsonObject());
        if (placement.has("pacing")) {
            headers.add("x3m-pacing", placement.get("pacing").getAsString());
            headers.add("x3m-placement-id", placementId);
        }
        return answer;
    }

    /** The instance a bid made on the device takes in the waterfall: the bidding partner's. */
    private JsonObject bidInstance(JsonObject bid) {
        String network = bid.get("network").getAsString();
        JsonObject partner = StreamSupport.stream(config.getAsJsonObject("init").getAsJsonArray("partners").spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .filter(p -> p.get("name").getAsString().equals(network))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("bid of unknown partner " + network));
        JsonObject instance = new JsonObject();
        instance.addProperty("id", "bid-" + network + "-" + bid.get("bid_type").getAsString());
        instance.addProperty("name", network);
        instance.add("classname", partner.get("classname"));
        instance.add("ecpm", bid.get("price"));
        instance.add("params", bid.get("params"));
        return instance;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
