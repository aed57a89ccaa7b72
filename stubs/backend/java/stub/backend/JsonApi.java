/*
 * Part of the backend stand-in (see BackendStub): the in-memory resource store and the JSON:API
 * documents the SDK's ResourceConverter reads. Resources are kept in a compact form
 * {type, id, attributes, relationships: {name: "Type:id" | ["Type:id", ...]}, ...extra keys used
 * for filtering}; documents carry data plus every resource reachable through relationships in
 * "included", so the converter can resolve them.
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static stub.backend.BackendStub.JSON;

class JsonApi {
    private final Map<String, ObjectNode> resources = new ConcurrentHashMap<>();

    static String key(JsonNode resource) {
        return resource.path("type").asText() + ":" + resource.path("id").asText();
    }

    void put(ObjectNode resource) {
        resources.put(key(resource), resource);
    }

    ObjectNode get(String key) {
        return resources.get(key);
    }

    List<ObjectNode> ofType(String type) {
        List<ObjectNode> list = new ArrayList<>();
        resources.values().stream().filter(r -> r.path("type").asText().equals(type))
                .sorted((a, b) -> compareIds(a.path("id").asText(), b.path("id").asText())).forEach(list::add);
        return list;
    }

    private static int compareIds(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    static ObjectNode resource(String type, String id) {
        ObjectNode r = JSON.createObjectNode().put("type", type).put("id", id);
        r.putObject("attributes");
        r.putObject("relationships");
        return r;
    }

    /** Keys ("Type:id") a relationship of a compact resource points at. */
    static List<String> targets(JsonNode resource, String relationship) {
        List<String> keys = new ArrayList<>();
        JsonNode rel = resource.path("relationships").path(relationship);
        if (rel.isTextual()) keys.add(rel.asText());
        rel.forEach(k -> keys.add(k.asText()));
        return keys;
    }

    /** A single-resource document. */
    ObjectNode doc(ObjectNode primary, Map<String, ObjectNode> overrides) {
        return build(List.of(primary), false, overrides);
    }

    /** A list document. */
    ObjectNode docList(Collection<ObjectNode> primary, Map<String, ObjectNode> overrides) {
        return build(primary, true, overrides);
    }

    ObjectNode docList(Collection<ObjectNode> primary) {
        return build(primary, true, Map.of());
    }

    private ObjectNode build(Collection<ObjectNode> primary, boolean list, Map<String, ObjectNode> overrides) {
        ObjectNode doc = JSON.createObjectNode();
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        ArrayNode data = JSON.createArrayNode();
        for (ObjectNode r : primary) {
            seen.add(key(r));
            data.add(wire(r));
            queue.addAll(allTargets(r));
        }
        ArrayNode included = JSON.createArrayNode();
        while (!queue.isEmpty()) {
            String k = queue.poll();
            if (!seen.add(k)) continue;
            ObjectNode r = overrides.containsKey(k) ? overrides.get(k) : resources.get(k);
            if (r == null) continue;
            included.add(wire(r));
            queue.addAll(allTargets(r));
        }
        doc.set("data", list ? data : data.get(0));
        if (!included.isEmpty()) doc.set("included", included);
        return doc;
    }

    private static List<String> allTargets(JsonNode r) {
        List<String> keys = new ArrayList<>();
        r.path("relationships").fieldNames().forEachRemaining(name -> keys.addAll(targets(r, name)));
        return keys;
    }

    /** The compact form as a JSON:API resource object. */
    static ObjectNode wire(JsonNode r) {
        ObjectNode out = JSON.createObjectNode().put("type", r.path("type").asText()).put("id", r.path("id").asText());
        out.set("attributes", r.path("attributes").deepCopy());
        ObjectNode rels = JSON.createObjectNode();
        r.path("relationships").fields().forEachRemaining(e -> {
            JsonNode v = e.getValue();
            ObjectNode rel = rels.putObject(e.getKey());
            if (v.isArray()) {
                ArrayNode arr = rel.putArray("data");
                v.forEach(k -> arr.add(linkage(k.asText())));
            } else {
                rel.set("data", v.isTextual() ? linkage(v.asText()) : JSON.nullNode());
            }
        });
        if (!rels.isEmpty()) out.set("relationships", rels);
        return out;
    }

    private static ObjectNode linkage(String key) {
        int colon = key.indexOf(':');
        return JSON.createObjectNode().put("type", key.substring(0, colon)).put("id", key.substring(colon + 1));
    }

    // ---- reading request documents ----

    /** The primary data of a request document, which must have the given type. */
    static JsonNode data(BackendStub.Req req, String type) {
        JsonNode data = req.json().path("data");
        if (!data.isObject()) throw new BackendStub.ApiError(400, "400002", "Bad request", "No data object in the body");
        if (!type.equals(data.path("type").asText())) {
            throw new BackendStub.ApiError(409, "409000", "Conflict", "Expected type " + type + " but got " + data.path("type").asText());
        }
        return data;
    }

    /** A required non-blank text attribute of a request resource. */
    static String text(JsonNode data, String attribute) {
        String v = data.path("attributes").path(attribute).asText("");
        if (v.isBlank()) {
            throw new BackendStub.ApiError(422, "422001", "Invalid attribute", attribute + " is required");
        }
        return v;
    }

    /** The id a to-one relationship of a request resource points at, or null. */
    static String relId(JsonNode data, String relationship) {
        JsonNode d = data.path("relationships").path(relationship).path("data");
        return d.hasNonNull("id") ? d.get("id").asText() : null;
    }

    /** Resources of the request's "included" by "Type:id". */
    static Map<String, JsonNode> included(BackendStub.Req req) {
        Map<String, JsonNode> map = new HashMap<>();
        req.json().path("included").forEach(r -> map.put(key(r), r));
        return map;
    }
}
