/*
 * Part of the backend stand-in (see BackendStub): the print backend's catalogue endpoints
 * (client and regions, product lists, product templates and their tags, stores, content, version
 * blacklist, image-transform types), answered from the data files catalogue.json,
 * templates.json, stores.json and content.json.
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static stub.backend.BackendStub.JSON;
import static stub.backend.BackendStub.JSONAPI;

class Catalogue {
    private static final int MAX_STORES = 20;
    private final BackendStub stub;
    private final JsonApi store;
    private final JsonNode settings;

    Catalogue(BackendStub stub) {
        this.stub = stub;
        this.store = stub.store;
        settings = stub.readData("catalogue.json");
        for (String file : List.of("stores.json", "content.json")) {
            stub.readData(file).forEach(r -> store.put((ObjectNode) r));
        }
        settings.path("resources").forEach(r -> store.put((ObjectNode) r));
        JsonNode templates = stub.readData("templates.json");
        templates.path("resources").forEach(r -> store.put((ObjectNode) r));
        templates.path("series").forEach(this::addSeries);
    }

    /** A long run of one-page templates (designer wall art), cycling through the series' categories and page shapes. */
    private void addSeries(JsonNode series) {
        JsonNode shapes = series.path("shapes"), categories = series.path("categories");
        for (int n = 0; n < series.path("count").asInt(); n++) {
            String id = String.valueOf(series.path("idFrom").asInt() + n);
            JsonNode shape = shapes.path(n / categories.size() % shapes.size());
            int w = shape.path(0).asInt(), h = shape.path(1).asInt();
            String img = stub.baseUrl() + "/files/img/template-" + id + "-";
            ObjectNode t = JsonApi.resource("ProductTemplate", id);
            ObjectNode a = ((ObjectNode) t.get("attributes")).put("name", series.path("name").asText() + " " + (n + 1))
                    .put("slug", series.path("groupType").asText() + "-" + id).put("templateType", series.path("templateType").asText())
                    .put("createdAt", "2024-02-01T10:00:00Z").put("updatedAt", "2024-05-01T10:00:00Z");
            a.putObject("preview").put("url", img + "preview-" + w / 4 + "x" + h / 4 + ".png").put("width", w / 4).put("height", h / 4).put("mime", "image/png");
            a.putObject("thumbnail").put("url", img + "thumb-" + w / 10 + "x" + h / 10 + ".png").put("width", w / 10).put("height", h / 10).put("mime", "image/png");
            ObjectNode page = a.putArray("variants").addObject().put("key", "variant-" + id).putArray("pages").addObject()
                    .put("id", "page-" + id).put("name", "front").put("rasterUrl", img + w / 2 + "x" + h / 2 + ".png").put("width", w).put("height", h);
            page.putObject("template").put("url", page.get("rasterUrl").asText());
            page.putArray("imageRegions").addObject().put("id", "ir-" + id).put("key", "photo-1").put("x", w * 0.05).put("y", h * 0.05)
                    .put("width", w * 0.9).put("height", h * 0.9);
            String category = categories.path(n % categories.size()).asText();
            ObjectNode link = JsonApi.resource("ProductTemplateCategory", "ptc-" + id);
            ((ObjectNode) link.get("attributes")).put("sortOrder", n);
            ((ObjectNode) link.get("relationships")).put("category", "Category:" + category);
            ((ObjectNode) t.get("relationships")).putArray("productTemplateCategories").add(JsonApi.key(link));
            t.put("groupType", series.path("groupType").asText()).set("printServiceIds", series.path("printServiceIds"));
            t.putArray("tags");
            store.put(link);
            store.put(t);
        }
    }

    String clientKey() {
        return settings.path("clientKey").asText();
    }

    JsonNode coupons() {
        return settings.path("coupons");
    }

    String uploadBucket() {
        return store.get("Client:1").path("attributes").path("uploadBucket").asText();
    }

    static Set<String> csv(String value) {
        if (value == null) return Set.of();
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    static BackendStub.Res ok(ObjectNode doc) {
        return BackendStub.Res.json(200, JSONAPI, doc);
    }

    /** The region a country code or slug selects, or null. */
    ObjectNode region(String country, String slug) {
        for (ObjectNode region : store.ofType("ClientRegion")) {
            JsonNode a = region.path("attributes");
            if (slug != null && slug.equalsIgnoreCase(a.path("slug").asText())) return region;
            if (slug == null && country != null) {
                for (JsonNode code : a.path("countryCodes")) if (code.asText().equalsIgnoreCase(country)) return region;
            }
        }
        if (country == null) return null;
        return store.ofType("ClientRegion").stream().filter(r -> r.path("attributes").path("allCountries").asBoolean())
                .findFirst().orElse(null);
    }

    /** Print service ids offered in a region. */
    Set<String> printServiceIds(ObjectNode region) {
        Set<String> ids = new HashSet<>();
        for (String k : JsonApi.targets(region, "clientRegionPrintServices")) {
            ids.addAll(JsonApi.targets(store.get(k), "printService").stream().map(t -> t.substring(t.indexOf(':') + 1)).toList());
        }
        return ids;
    }

    BackendStub.Res client(BackendStub.Req req) {
        ObjectNode client = store.get("Client:1").deepCopy();
        ObjectNode region = region(req.q("country"), req.q("slug"));
        Set<String> tags = csv(req.q("productTags"));
        Set<String> services = region == null ? null : printServiceIds(region);
        ArrayNode products = JSON.createArrayNode();
        for (String k : JsonApi.targets(client, "clientProducts")) {
            JsonNode product = store.get(JsonApi.targets(store.get(k), "product").get(0));
            if (services != null && !services.contains(product.path("attributes").path("printServiceId").asText())) continue;
            List<String> productTags = JsonApi.targets(product, "productTags").stream()
                    .map(t -> store.get(t).path("attributes").path("name").asText()).toList();
            // "null" in the asked tags stands for the plain products that carry no tag
            boolean tagged = productTags.stream().anyMatch(tags::contains) || (productTags.isEmpty() && tags.contains("null"));
            if (tags.isEmpty() || tagged) products.add(k);
        }
        ObjectNode rels = (ObjectNode) client.get("relationships");
        rels.set("clientProducts", products);
        if (region != null) rels.put("selectedClientRegion", JsonApi.key(region));
        Map<String, ObjectNode> overrides = new HashMap<>();
        if ("sf".equals(req.q("serviceFee"))) {
            // the pickup services that charge a fee say so in their pay-in-store config
            for (String k : JsonApi.targets(client, "clientPrintServices")) {
                ObjectNode cps = store.get(k).deepCopy();
                JsonNode ps = store.get(JsonApi.targets(cps, "printService").get(0));
                if (ps.hasNonNull("serviceFee")) {
                    ((ObjectNode) cps.path("attributes").path("paymentConfig").path("payInStore")).put("serviceFee", true);
                    overrides.put(k, cps);
                }
            }
        }
        return ok(store.doc(client, overrides));
    }

    BackendStub.Res productLists(BackendStub.Req req) {
        ObjectNode region = region(req.q("country"), null);
        List<ObjectNode> lists = region == null ? List.of()
                : JsonApi.targets(region, "clientRegionProductLists").stream().map(store::get).toList();
        return ok(store.docList(lists));
    }

    BackendStub.Res templates(BackendStub.Req req) {
        Set<String> ids = csv(req.q("filter[id]"));
        Set<String> groupTypes = csv(req.q("filter[groupType]"));
        Set<String> templateTypes = csv(req.q("filter[templateType]"));
        String variant = req.q("filter[variant]");
        Set<String> categories = csv(req.q("filter[category]"));
        Set<String> tags = csv(req.q("filter[tags]"));
        Set<String> services = csv(req.q("filter[printServiceIds]"));
        Set<String> ratios = csv(req.q("filter[ratio]"));
        double tolerance = req.q("filter[ratioTolerance]") == null ? 0.01 : Double.parseDouble(req.q("filter[ratioTolerance]"));
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode t : store.ofType("ProductTemplate")) {
            JsonNode a = t.path("attributes");
            if (!ids.isEmpty() && !ids.contains(t.path("id").asText())) continue;
            if (!groupTypes.isEmpty() && !groupTypes.contains(t.path("groupType").asText())) continue;
            if (!templateTypes.isEmpty() && !templateTypes.contains(a.path("templateType").asText())) continue;
            if (!tags.isEmpty() && !anyIn(t.path("tags"), tags)) continue;
            if (!services.isEmpty() && !anyIn(t.path("printServiceIds"), services)) continue;
            if (variant != null && a.path("variants").findValues("key").stream().noneMatch(k -> k.asText().equals(variant))) continue;
            if (!categories.isEmpty() && JsonApi.targets(t, "productTemplateCategories").stream()
                    .map(k -> store.get(JsonApi.targets(store.get(k), "category").get(0)))
                    .noneMatch(c -> categories.contains(c.path("attributes").path("name").asText()))) continue;
            if (!ratios.isEmpty() && !ratioMatches(a, ratios, tolerance)) continue;
            found.add(t);
        }
        int limit = req.q("page[limit]") == null ? 0 : Integer.parseInt(req.q("page[limit]"));
        if (limit <= 0) limit = found.size();
        int offset = req.q("page[offset]") == null ? 0 : Integer.parseInt(req.q("page[offset]"));
        List<ObjectNode> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        ObjectNode doc = store.docList(page);
        ObjectNode links = doc.putObject("links");
        if (offset + limit < found.size()) links.put("next", pageUrl(req, offset + limit));
        if (offset > 0) links.put("prev", pageUrl(req, Math.max(0, offset - limit)));
        return ok(doc);
    }

    private static boolean anyIn(JsonNode array, Set<String> wanted) {
        for (JsonNode v : array) if (wanted.contains(v.asText())) return true;
        return false;
    }

    /** The first page's width/height against the asked ratios ("1.5", "0.666", or "4:6"). */
    private static boolean ratioMatches(JsonNode attributes, Set<String> ratios, double tolerance) {
        JsonNode page = attributes.path("variants").path(0).path("pages").path(0);
        double ratio = page.path("width").asDouble() / page.path("height").asDouble();
        for (String r : ratios) {
            String[] parts = r.split("[:/]");
            double asked = parts.length == 2 ? Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]) : Double.parseDouble(r);
            if (Math.abs(asked - ratio) <= tolerance) return true;
        }
        return false;
    }

    /** The same request with another page[offset], on the host the client asked. */
    private static String pageUrl(BackendStub.Req req, int offset) {
        StringBuilder url = new StringBuilder("https://" + req.host + req.path + "?");
        Map<String, String> query = new java.util.LinkedHashMap<>(req.query);
        query.put("page[offset]", String.valueOf(offset));
        query.forEach((k, v) -> url.append(enc(k)).append('=').append(enc(v)).append('&'));
        return url.substring(0, url.length() - 1);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    BackendStub.Res templateTags(BackendStub.Req req) {
        Set<String> names = csv(req.q("filter[tags]"));
        Set<String> groupTypes = csv(req.q("filter[groupType]"));
        Set<String> templateTypes = csv(req.q("filter[templateType]"));
        List<ObjectNode> found = store.ofType("ProductTemplateGroupTag").stream()
                .filter(t -> names.isEmpty() || names.contains(t.path("attributes").path("name").asText()))
                .filter(t -> groupTypes.isEmpty() || groupTypes.contains(t.path("groupType").asText()))
                .filter(t -> templateTypes.isEmpty() || templateTypes.contains(t.path("templateType").asText()))
                .toList();
        return ok(store.docList(found));
    }

    BackendStub.Res stores(BackendStub.Req req) {
        String[] location = req.q("filter[location]") == null ? new String[0] : req.q("filter[location]").split(",");
        if (location.length != 2) {
            throw new BackendStub.ApiError(400, "400003", "Bad request", "filter[location] must be \"lat,lng\"");
        }
        double lat = Double.parseDouble(location[0].trim()), lng = Double.parseDouble(location[1].trim());
        String printService = req.q("filter[printService]");
        Set<String> retailers = csv(req.q("filter[retailerCodes]"));
        Set<String> codes = csv(req.q("filter[productCodes]"));
        List<ObjectNode> found = store.ofType("Store").stream()
                .filter(s -> printService == null || JsonApi.targets(s, "printService").contains("PrintService:" + printService))
                .filter(s -> retailers.isEmpty() || retailers.contains(s.path("attributes").path("retailerId").asText()))
                .filter(s -> {
                    Set<String> has = new HashSet<>();
                    s.path("attributes").path("productCodes").forEach(c -> has.add(c.asText()));
                    return has.containsAll(codes);
                })
                .sorted(Comparator.comparingDouble(s -> miles(lat, lng, s.path("attributes"))))
                .limit(MAX_STORES).map(Catalogue::withPickupTime).toList();
        return ok(store.docList(found));
    }

    /** A copy of a store saying when an order placed now is ready: in an hour ("quick") or tomorrow at 10:00. */
    private static ObjectNode withPickupTime(ObjectNode store) {
        ObjectNode copy = store.deepCopy();
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime ready = "quick".equals(store.path("attributes").path("fulfillment_type").asText())
                ? now.plusHours(1) : now.toLocalDate().plusDays(1).atTime(10, 0);
        ((ObjectNode) copy.get("attributes")).put("estimatedPickupTime", ready.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return copy;
    }

    /** Great-circle distance in miles from a point to a store. */
    static double miles(double lat, double lng, JsonNode storeAttributes) {
        double lat2 = Math.toRadians(storeAttributes.path("latitude").asDouble());
        double lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(storeAttributes.path("longitude").asDouble() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    BackendStub.Res version() {
        return ok(store.doc(store.get("Version:1"), Map.of()));
    }

    BackendStub.Res contents(BackendStub.Req req, String id) {
        if (id != null) {
            ObjectNode content = store.get("Content:" + id);
            if (content == null) throw new BackendStub.ApiError(404, "404001", "Not found", "No content " + id);
            return ok(store.doc(content, Map.of()));
        }
        String type = req.q("filter[contentType]");
        return ok(store.docList(store.ofType("Content").stream()
                .filter(c -> type == null || type.equals(c.path("attributes").path("contentType").asText())).toList()));
    }

    BackendStub.Res transformTypes() {
        return ok(store.docList(store.ofType("ImageTransformType")));
    }
}
