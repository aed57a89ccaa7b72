/*
 * Part of the backend stand-in (see BackendStub): stands in for the third-party web APIs the app
 * calls besides the print backend: the IP-to-country lookup ("/json" on its host, answering
 * countryName/countryCode for the caller's address), Google's address geocoding
 * (maps.googleapis.com/maps/api/geocode/json) and the Google Photos picker API
 * (photospicker.googleapis.com/v1 sessions and mediaItems, photoslibrary mediaItems/{id}).
 * Places, IP ranges and the sample photos come from places.json.
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static stub.backend.BackendStub.JSON;

/**
 * Answers the three outside services from places.json and in-memory sessions instead of live data,
 * so only the listed places and sample photos can come back, and picker sessions stay in memory
 * until the process ends, whatever their timeoutIn says.
 */
class OutsideApis {
    private final BackendStub stub;
    private final JsonNode data;
    private volatile String[] ipOverride;
    private final Map<String, ObjectNode> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ipLookups = new AtomicInteger();

    OutsideApis(BackendStub stub) {
        this.stub = stub;
        this.data = stub.readData("places.json");
    }

    void setIpCountry(String code, String name) {
        ipOverride = code == null ? null : new String[]{code, name};
    }

    private static BackendStub.Res json(int status, JsonNode body) {
        return BackendStub.Res.json(status, "application/json", body);
    }

    int ipLookups() {
        return ipLookups.get();
    }

    BackendStub.Res ipLocation(BackendStub.Req req) {
        ipLookups.incrementAndGet();
        ObjectNode answer = JSON.createObjectNode().put("ipVersion", req.remoteAddress.contains(":") ? 6 : 4).put("ipAddress", req.remoteAddress);
        String[] override = ipOverride;
        if (override != null) return json(200, answer.put("countryCode", override[0]).put("countryName", override[1]));
        for (JsonNode range : data.path("ipCountries")) {
            if (req.remoteAddress.startsWith(range.path("prefix").asText())) {
                return json(200, answer.put("countryCode", range.path("countryCode").asText())
                        .put("countryName", range.path("countryName").asText()));
            }
        }
        return json(200, answer.put("countryCode", "").put("countryName", ""));
    }

    BackendStub.Res geocode(BackendStub.Req req) {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode results = answer.putArray("results");
        // A missing key or any other path gets REQUEST_DENIED with HTTP 200; unlike Google, which
        // also rejects invalid keys, this stub accepts any key value.
        if (!req.path.equals("/maps/api/geocode/json") || req.q("key") == null) {
            return json(200, answer.put("status", "REQUEST_DENIED").put("error_message", "You must use an API key."));
        }
        String address = req.q("address") == null ? null : req.q("address").toLowerCase(Locale.ROOT).trim();
        String postal = null, country = null;
        for (String component : String.valueOf(req.q("components")).split("\\|")) {
            String[] kv = component.split(":", 2);
            if (kv.length == 2 && kv[0].equals("postal_code")) postal = kv[1].replace(" ", "").toUpperCase(Locale.ROOT);
            if (kv.length == 2 && kv[0].equals("country")) country = kv[1].toUpperCase(Locale.ROOT);
        }
        if (address == null && postal == null) return json(200, answer.put("status", "INVALID_REQUEST"));
        // an address finds the place whose city it names (word by word, whatever else it holds, e.g. a street or a
        // trailing country code), or whose postcode it holds
        List<String> words = address == null ? List.of() : List.of(address.split("[^\\p{L}\\p{N}]+"));
        for (JsonNode place : data.path("places")) {
            String formatted = place.path("formattedAddress").asText();
            String code = place.path("postalCode").asText().replace(" ", "").toUpperCase(Locale.ROOT);
            List<String> city = List.of(formatted.substring(0, formatted.indexOf(',')).toLowerCase(Locale.ROOT).split(" "));
            boolean hit = address != null
                    ? words.containsAll(city) || address.replace(" ", "").toUpperCase(Locale.ROOT).contains(code)
                    : code.equals(postal) && (country == null || country.equals(place.path("country").asText()));
            if (!hit) continue;
            // Every hit is typed postal_code, with APPROXIMATE location and a made-up place_id,
            // whatever the address asked for; Google's types and precision depend on the match.
            ObjectNode result = results.addObject().put("formatted_address", formatted).put("place_id", "stub-" + code);
            result.putArray("types").add("postal_code");
            ObjectNode geometry = result.putObject("geometry").put("location_type", "APPROXIMATE");
            geometry.putObject("location").put("lat", place.path("lat").asDouble()).put("lng", place.path("lng").asDouble());
        }
        return json(200, answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    BackendStub.Res googlePhotos(BackendStub.Req req) {
        if (req.host.equals("photospicker.googleapis.com") && req.path.startsWith("/picker/")) {
            ObjectNode session = sessions.get(req.path.substring("/picker/".length()));
            if (session == null) return googleError(404, "NOT_FOUND", "No such session");
            // In the real picker the user chooses photos on that page; here merely loading the
            // pickerUri marks the session picked, and the listing then returns every sample photo.
            session.put("mediaItemsSet", true);   // opening the picker picks the sample photos
            return new BackendStub.Res(200, "text/html", "<html><body>Photos picked.</body></html>".getBytes(), Map.of());
        }
        if (req.q("access_token") == null && req.header("Authorization") == null) {
            return googleError(401, "UNAUTHENTICATED", "Request is missing required authentication credential.");
        }
        String path = req.path;
        if (req.host.equals("photoslibrary.googleapis.com") && path.startsWith("/v1/mediaItems/")) {
            JsonNode photo = photo(path.substring("/v1/mediaItems/".length()));
            if (photo == null) return googleError(404, "NOT_FOUND", "No such media item");
            ObjectNode item = JSON.createObjectNode().put("id", photo.path("id").asText()).put("filename", photo.path("filename").asText())
                    .put("mimeType", "image/jpeg").put("baseUrl", baseUrl(photo)).put("productUrl", baseUrl(photo));
            item.putObject("mediaMetadata").put("width", photo.path("width").asInt()).put("height", photo.path("height").asInt())
                    .put("creationTime", "2024-04-01T12:00:00Z");
            return json(200, item);
        }
        if (path.equals("/v1/sessions") && req.method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            ObjectNode session = JSON.createObjectNode().put("id", id)
                    .put("pickerUri", stub.baseUrl() + "/photospicker.googleapis.com/picker/" + id).put("mediaItemsSet", false);
            session.putObject("pollingConfig").put("pollInterval", "1s").put("timeoutIn", "1800s");
            sessions.put(id, session);
            return json(200, session);
        }
        if (path.startsWith("/v1/sessions/") && req.method.equals("GET")) {
            ObjectNode session = sessions.get(path.substring("/v1/sessions/".length()));
            if (session == null) return googleError(404, "NOT_FOUND", "No such session");
            return json(200, session);
        }
        if (path.equals("/v1/mediaItems") && req.method.equals("GET")) {
            ObjectNode session = req.q("sessionId") == null ? null : sessions.get(req.q("sessionId"));
            if (session == null) return googleError(404, "NOT_FOUND", "No such session");
            if (!session.path("mediaItemsSet").asBoolean()) {
                return googleError(400, "FAILED_PRECONDITION", "The user has not picked any media items yet.");
            }
            return json(200, mediaPage(req));
        }
        return googleError(404, "NOT_FOUND", "Unknown method " + req.method + " " + path);
    }

    private ObjectNode mediaPage(BackendStub.Req req) {
        List<JsonNode> photos = new ArrayList<>();
        data.path("pickerPhotos").forEach(photos::add);
        int size = req.q("pageSize") == null ? 25 : Math.max(1, Integer.parseInt(req.q("pageSize")));
        // Unlike Google's opaque page tokens, the token here is a plain start index parsed as an
        // integer.
        int from = req.q("pageToken") == null ? 0 : Integer.parseInt(req.q("pageToken"));
        ObjectNode page = JSON.createObjectNode();
        ArrayNode items = page.putArray("mediaItems");
        for (JsonNode photo : photos.subList(Math.min(from, photos.size()), Math.min(from + size, photos.size()))) {
            ObjectNode item = items.addObject().put("id", photo.path("id").asText()).put("createTime", "2024-04-01T12:00:00Z")
                    .put("type", "PHOTO");
            item.putObject("mediaFile").put("baseUrl", baseUrl(photo)).put("mimeType", "image/jpeg")
                    .put("filename", photo.path("filename").asText())
                    .putObject("mediaFileMetadata").put("width", photo.path("width").asInt()).put("height", photo.path("height").asInt());
        }
        if (from + size < photos.size()) page.put("nextPageToken", String.valueOf(from + size));
        return page;
    }

    private JsonNode photo(String id) {
        for (JsonNode photo : data.path("pickerPhotos")) if (photo.path("id").asText().equals(id)) return photo;
        return null;
    }

    private String baseUrl(JsonNode photo) {
        return stub.baseUrl() + "/files/img/" + photo.path("id").asText() + "-" + photo.path("width").asInt() + "x"
                + photo.path("height").asInt() + ".jpg";
    }

    private static BackendStub.Res googleError(int status, String reason, String message) {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("code", status).put("message", message).put("status", reason);
        return json(status, body);
    }
}
