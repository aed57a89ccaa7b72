/*
 * Stands in for every outside server the app and its SDK call: the print backend's JSON:API
 * (api.printicular.com, capi..., stagingapi..., staging-temp...), the S3 photo upload and the
 * files it serves back, template fonts and images, the IP-to-country lookup, Google address
 * geocoding and the Google Photos picker API. One loopback HTTP server; state in memory;
 * catalogue read from the data files in stubs/backend/data/backend/ (class path "backend/").
 *
 * The app's Cronet stand-in rewrites https://HOST/PATH to <base>/HOST/PATH, so the first path
 * segment is the original host. Endpoints (API ones answer application/vnd.api+json; errors are
 * {"errors":[{code,status,title,detail}]}; all of /HOST/api/2.0 need X-Client-Key, those marked
 * [user] also Authorization: Bearer <loginToken>; maintenance on = 503 with code 999901):
 *
 *   GET   /HOST/api/2.0/client                  client; ?country= selects the region, ?slug=, ?productTags=,
 *                                              ?serviceFee=sf turns on the pickup service fee
 *   GET   /HOST/api/2.0/product-lists           ?country=: the region's product lists (sections)
 *   GET   /HOST/api/2.0/product-templates       filter[groupType|category|templateType|ratio|ratioTolerance|tags|
 *                                              variant|printServiceIds|id], page[limit], page[offset]; links.next/prev
 *   GET   /HOST/api/2.0/product-template-group-tags  filter[tags|templateType|groupType]
 *                                              (in both, groupType and templateType take a comma-separated list)
 *   GET   /HOST/api/2.0/stores                  filter[location]=lat,lng (required), filter[printService],
 *                                              filter[retailerCodes], filter[productCodes]; nearest first
 *   GET   /HOST/api/2.0/version                 version blacklist
 *   GET   /HOST/api/2.0/contents[/{id}]         content by id, or filter[contentType]
 *   GET   /HOST/api/2.0/image-transform-types   remote filter types
 *   POST  /HOST/api/2.0/image-transforms        start a transform job (ImageTransformUpload)
 *   POST  /HOST/api/2.0/image-transforms/status poll a job (ImageTransformUploadResult): pending -> processing ->
 *                                              completed with outputUrl (a real filtered image under /files)
 *   POST  /HOST/api/2.0/push-notification-tokens  store a device's FCM token
 *   POST  /HOST/api/2.0/orders[/dry-run]        price (dry run) or place an order; ?serviceFee=sf
 *   GET   /HOST/api/2.0/orders/{id}             an order of the caller's device or account
 *   POST  /HOST/api/2.0/account/register|verify-code|confirm|login|forgot-password|reset-password|resume
 *   GET   /HOST/api/2.0/account  [user]         the account with its orders;  PATCH: update name/e-mail/phone
 *   POST  /HOST/api/2.0/account/change-password|anonymize  [user]
 *   POST  /<bucket>.s3-accelerate.amazonaws.com  multipart photo upload (key, Content-Type, content-md5, file)
 *   GET   /<bucket>.s3.amazonaws.com/<key>      the uploaded file
 *   GET   /files/...                            fonts, generated placeholder images, transform outputs,
 *                                              placed line items' processed images
 *   GET   /HOST/.../json                        IP-to-country {countryName, countryCode} (any other host)
 *   GET   /maps.googleapis.com/maps/api/geocode/json  ?address= or ?components=postal_code:..|country:..; &key=
 *   POST  /photospicker.googleapis.com/v1/sessions, GET .../sessions/{id}, GET .../mediaItems?sessionId=
 *   GET   /photospicker.googleapis.com/picker/{id}  the picker page (opening it picks the sample photos)
 *   GET   /photoslibrary.googleapis.com/v1/mediaItems/{id}
 *
 * Start: BackendStub.start() (free port) or start(port); run alone: java stub.backend.BackendStub [port].
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendStub {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String JSONAPI = "application/vnd.api+json";

    private final HttpServer server;
    private final String baseUrl;
    final JsonApi store;
    final Catalogue catalogue;
    final Accounts accounts;
    final Orders orders;
    final Media media;
    final OutsideApis outside;
    private volatile boolean maintenance;
    private final List<JsonNode> dryRuns = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** One request: host = first path segment, path = the rest (starting with '/'). */
    static class Req {
        String method, host, path, remoteAddress;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, List<String>> headers;
        byte[] body;
        String rawQuery;

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new ApiError(400, "400001", "Bad request", "The body is not JSON");
            }
        }
    }

    record Res(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Res json(int status, String contentType, JsonNode node) {
            try {
                return new Res(status, contentType, JSON.writeValueAsBytes(node), Map.of());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An error answer in the backend's {"errors":[...]} shape. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code, title;

        ApiError(int status, String code, String title, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
            this.title = title;
        }

        Res toRes() {
            ObjectNode error = JSON.createObjectNode().put("code", code).put("status", String.valueOf(status))
                    .put("title", title).put("detail", getMessage());
            ObjectNode body = JSON.createObjectNode();
            body.putArray("errors").add(error);
            return Res.json(status, JSONAPI, body);
        }
    }

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        store = new JsonApi();
        catalogue = new Catalogue(this);
        accounts = new Accounts(this);
        orders = new Orders(this);
        media = new Media(this, java.nio.file.Files.createTempDirectory("backend-uploads"));
        outside = new OutsideApis(this);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    public static BackendStub start() throws IOException {
        return new BackendStub(0);
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in on " + stub.baseUrl()
                + "  (run the app with -Dprinticular.backend=" + stub.baseUrl() + ")");
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---- accessors for tests ----
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    public String lastCodeSentTo(String email) {
        return accounts.lastCode(email);
    }

    public List<JsonNode> placedOrders() {
        return orders.placed();
    }

    /** The order documents sent for pricing (dry runs), oldest first. */
    public List<JsonNode> dryRunRequests() {
        return dryRuns;
    }

    public Path uploadedFile(String bucket, String key) {
        return media.uploaded(bucket, key);
    }

    public String pushTokenOf(String deviceId) {
        return accounts.pushToken(deviceId);
    }

    public void setIpCountry(String countryCode, String countryName) {
        outside.setIpCountry(countryCode, countryName);
    }

    public int ipLookups() {
        return outside.ipLookups();
    }

    /** Replaces the version blacklist (GET 2.0/version) with these entries. */
    public void setVersionBlacklist(List<String> blacklist) {
        ArrayNode list = ((ObjectNode) store.get("Version:1").get("attributes")).putArray("blacklist");
        blacklist.forEach(list::add);
    }

    // ---- dispatch ----
    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            res = route(read(exchange));
        } catch (ApiError e) {
            res = e.toRes();
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = new ApiError(500, "500000", "Server error", String.valueOf(e)).toRes();
        }
        res.headers().forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        if (res.contentType() != null) exchange.getResponseHeaders().add("Content-Type", res.contentType());
        byte[] body = res.body() == null ? new byte[0] : res.body();
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(res.status(), empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        req.headers = exchange.getRequestHeaders();
        req.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
        try (InputStream in = exchange.getRequestBody()) {
            req.body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getRawPath();
        int slash = path.indexOf('/', 1);
        req.host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        req.path = decode(slash < 0 ? "/" : path.substring(slash));
        req.rawQuery = exchange.getRequestURI().getRawQuery();
        if (req.rawQuery != null) {
            for (String pair : req.rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                req.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return req;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private Res route(Req req) {
        if (req.host.equals(baseUrl.substring("http://".length()))) {
            // a URL of this server that went through the host rewrite once more: drop the doubled prefix
            int slash = req.path.indexOf('/', 1);
            req.host = slash < 0 ? req.path.substring(1) : req.path.substring(1, slash);
            req.path = slash < 0 ? "/" : req.path.substring(slash);
        }
        String host = req.host;
        if (host.equals("files")) return media.serveFile(req.path);
        if (host.endsWith(".s3-accelerate.amazonaws.com")) return media.s3Upload(req);
        if (host.endsWith(".s3.amazonaws.com")) return media.s3Get(req);
        if (host.equals("maps.googleapis.com")) return outside.geocode(req);
        if (host.equals("photospicker.googleapis.com") || host.equals("photoslibrary.googleapis.com")) {
            return outside.googlePhotos(req);
        }
        if (req.path.startsWith("/api/2.0/")) return api(req, req.path.substring("/api/2.0/".length()));
        if (req.path.endsWith("/json") && req.method.equals("GET")) return outside.ipLocation(req);
        throw new ApiError(404, "404000", "Not found", req.method + " " + host + req.path);
    }

    private Res api(Req req, String path) {
        if (maintenance) {
            throw new ApiError(503, "999901", "Maintenance", "The service is down for maintenance, please try again later");
        }
        if (!catalogue.clientKey().equals(req.header("X-Client-Key"))) {
            throw new ApiError(401, "401001", "Unauthorized", "Unknown or missing client key");
        }
        String m = req.method;
        String[] p = path.split("/");
        switch (p[0]) {
            case "client": return get(m, () -> catalogue.client(req));
            case "product-lists": return get(m, () -> catalogue.productLists(req));
            case "product-templates": return get(m, () -> catalogue.templates(req));
            case "product-template-group-tags": return get(m, () -> catalogue.templateTags(req));
            case "stores": return get(m, () -> catalogue.stores(req));
            case "version": return get(m, () -> catalogue.version());
            case "contents": return get(m, () -> catalogue.contents(req, p.length > 1 ? p[1] : null));
            case "image-transform-types": return get(m, () -> catalogue.transformTypes());
            case "image-transforms":
                if (!m.equals("POST")) break;
                return p.length > 1 && p[1].equals("status") ? media.pollTransform(req) : media.startTransform(req);
            case "push-notification-tokens": if (m.equals("POST")) return accounts.registerPush(req); break;
            case "orders":
                if (m.equals("POST") && p.length == 1) return orders.post(req, false);
                if (m.equals("POST") && p.length == 2 && p[1].equals("dry-run")) {
                    dryRuns.add(req.json());
                    return orders.post(req, true);
                }
                if (m.equals("GET") && p.length == 2) return orders.get(req, p[1]);
                break;
            case "account": return accounts.route(req, p.length > 1 ? p[1] : "");
            default:
        }
        throw new ApiError(404, "404000", "Not found", m + " " + path);
    }

    private static Res get(String method, java.util.function.Supplier<Res> handler) {
        if (!method.equals("GET")) throw new ApiError(405, "405000", "Method not allowed", method);
        return handler.get();
    }

    /** Replaces "{base}" in every text of a data tree with this server's base URL. */
    JsonNode withBase(JsonNode node) {
        if (node.isTextual()) return JSON.getNodeFactory().textNode(node.asText().replace("{base}", baseUrl));
        if (node.isObject()) {
            ObjectNode copy = JSON.createObjectNode();
            node.fields().forEachRemaining(e -> copy.set(e.getKey(), withBase(e.getValue())));
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = JSON.createArrayNode();
            node.forEach(n -> copy.add(withBase(n)));
            return copy;
        }
        return node;
    }

    JsonNode readData(String name) {
        try (InputStream in = BackendStub.class.getClassLoader().getResourceAsStream("backend/" + name)) {
            if (in == null) throw new IllegalStateException("missing data file backend/" + name);
            return withBase(JSON.readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
