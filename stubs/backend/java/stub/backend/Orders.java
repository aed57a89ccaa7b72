/*
 * Part of the backend stand-in (see BackendStub): the print backend's orders. A dry run prices
 * the line items from the catalogue (price list of each product, coupon, tax rate and shipping
 * methods of the print service, pickup service fee) and returns the totals and shipping options;
 * a post does the same, also checks the order can be fulfilled, stores it and gives it an id.
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static stub.backend.BackendStub.JSON;
import static stub.backend.BackendStub.JSONAPI;

class Orders {
    /** The order and line-item attributes kept from a request; everything else is the server's own. */
    private static final List<String> ORDER_FIELDS = List.of("firstName", "lastName", "emailAddress", "phoneNumber",
            "addressLine1", "addressLine2", "city", "state", "postCode", "country", "currency", "clientName", "clientVersion",
            "userAgent", "deviceToken", "timeZone", "couponCode", "referralCode", "referralPartner", "nonce");
    private static final List<String> LINE_ITEM_FIELDS = List.of("quantity", "orientation", "metaData", "images", "svg");
    /** Timestamps with an offset without a colon ("2024-05-01T10:00:00+0000"). */
    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private final BackendStub stub;
    private final List<String> placed = new CopyOnWriteArrayList<>();
    private int nextId = 1001;

    Orders(BackendStub stub) {
        this.stub = stub;
    }

    List<JsonNode> placed() {
        List<JsonNode> orders = new ArrayList<>();
        placed.forEach(id -> orders.add(stub.store.get("Order:" + id).deepCopy()));
        return orders;
    }

    private static BackendStub.ApiError invalid(String detail) {
        return new BackendStub.ApiError(422, "422020", "Invalid order", detail);
    }

    private static BigDecimal money(String value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }

    BackendStub.Res post(BackendStub.Req req, boolean dryRun) {
        JsonApi store = stub.store;
        JsonNode data = JsonApi.data(req, "Order");
        JsonNode attrs = data.path("attributes");
        Map<String, JsonNode> included = JsonApi.included(req);
        String psId = JsonApi.relId(data, "printService");
        ObjectNode ps = psId == null ? null : store.get("PrintService:" + psId);
        if (ps == null) throw invalid("The order needs a known print service");
        boolean pickup = ps.path("attributes").path("fulfillmentType").asText().equals("pickup");
        String storeId = JsonApi.relId(data, "store");
        ObjectNode pickupStore = storeId == null ? null : store.get("Store:" + storeId);
        if (storeId != null && (pickupStore == null || !JsonApi.targets(pickupStore, "printService").contains("PrintService:" + psId))) {
            throw invalid("Store " + storeId + " does not belong to print service " + psId);
        }
        if (!dryRun && pickup && storeId == null) throw invalid("A pickup order needs a store");
        String currency = attrs.path("currency").asText(ps.path("currency").asText());
        String id = dryRun ? "dry-run-" + UUID.randomUUID().toString().substring(0, 8) : nextId();
        Map<String, ObjectNode> created = new HashMap<>();

        // line items, priced from the catalogue
        BigDecimal subtotal = BigDecimal.ZERO;
        int quantity = 0;
        ArrayNode lineItemKeys = JSON.createArrayNode();
        for (JsonNode link : data.path("relationships").path("lineItems").path("data")) {
            JsonNode item = included.get("LineItem:" + link.path("id").asText());
            if (item == null) throw invalid("Line item " + link.path("id").asText() + " is not in \"included\"");
            String productId = JsonApi.relId(item, "product");
            ObjectNode product = productId == null ? null : store.get("Product:" + productId);
            if (product == null || !product.path("attributes").path("printServiceId").asText().equals(psId)) {
                throw invalid("Product " + productId + " is not offered by print service " + psId);
            }
            int qty = item.path("attributes").path("quantity").asInt(0);
            if (qty < 1) throw invalid("Line item quantity must be at least 1");
            BigDecimal unit = unitPrice(product, currency);
            BigDecimal lineTotal = unit.multiply(BigDecimal.valueOf(qty));
            subtotal = subtotal.add(lineTotal);
            quantity += qty;
            ObjectNode li = JsonApi.resource("LineItem", id + "-" + (lineItemKeys.size() + 1));
            copy(item.path("attributes"), (ObjectNode) li.get("attributes"), LINE_ITEM_FIELDS);
            ((ObjectNode) li.get("attributes")).put("unitPrice", unit.toPlainString())
                    .put("subtotal", lineTotal.toPlainString()).put("total", lineTotal.toPlainString());
            ((ObjectNode) li.get("attributes")).put("isReorderable", true);
            ObjectNode liRels = (ObjectNode) li.get("relationships");
            liRels.put("product", "Product:" + productId);
            // the line item's photos: the first original, and the lab's processed image made from the first processed
            // one (or else the original)
            JsonNode images = item.path("attributes").path("images");
            JsonNode original = images.path("originals").path(0), processed = images.path("processed").path(0);
            if (processed.isMissingNode()) processed = original;
            liRels.put("originalImage", image(created, li.path("id").asText() + "-original", original));
            ObjectNode lab = JSON.createObjectNode().put("url", stub.media.keepProcessed(li.path("id").asText(), processed.path("url").asText(null)));
            liRels.put("processedImage", image(created, li.path("id").asText() + "-processed", lab));
            String variant = JsonApi.relId(item, "productTemplateVariant");
            if (variant != null) liRels.put("productTemplateVariant", "ProductTemplateVariant:" + variant);
            created.put(JsonApi.key(li), li);
            lineItemKeys.add(JsonApi.key(li));
        }
        if (lineItemKeys.isEmpty()) throw invalid("The order has no line items");

        BigDecimal discount = discount(attrs.path("couponCode").asText(""), subtotal);
        BigDecimal taxRate = new BigDecimal(ps.path("taxRate").asText("0"));

        // shipping options of a delivery service; the chosen one (or the first) is charged
        ArrayNode optionKeys = JSON.createArrayNode();
        String chosen = JsonApi.relId(data, "shippingMethod");
        BigDecimal freight = BigDecimal.ZERO.setScale(2);
        String chosenKey = null;
        for (JsonNode method : ps.path("shippingMethods")) {
            BigDecimal f = money(method.path("freight").asText());
            BigDecimal tax = subtotal.subtract(discount).add(f).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            ObjectNode option = JsonApi.resource("OrderShippingMethodOption", psId + "-" + method.path("id").asText());
            ((ObjectNode) option.get("attributes")).put("name", method.path("name").asText())
                    .put("description", method.path("description").asText()).put("sortOrder", method.path("sortOrder").asInt())
                    .put("freightTotal", f.doubleValue()).put("freightTax", f.multiply(taxRate).setScale(2, RoundingMode.HALF_UP).doubleValue())
                    .put("freightDiscount", 0.0).put("tax", tax.doubleValue()).put("totalDiscount", discount.doubleValue())
                    .put("total", subtotal.subtract(discount).add(f).add(tax).doubleValue());
            created.put(JsonApi.key(option), option);
            optionKeys.add(JsonApi.key(option));
            if (chosenKey == null || option.path("id").asText().equals(chosen)) {
                chosenKey = JsonApi.key(option);
                freight = f;
            }
        }
        if (chosen != null && chosenKey != null && !chosenKey.endsWith(":" + chosen)) throw invalid("Unknown shipping method " + chosen);

        String paymentType = attrs.path("payment").path("type").asText(pickup ? "payInStore" : "stripe");
        BigDecimal fee = "sf".equals(req.q("serviceFee")) && paymentType.equals("payInStore") && ps.hasNonNull("serviceFee")
                ? money(ps.path("serviceFee").asText()) : BigDecimal.ZERO.setScale(2);
        BigDecimal tax = subtotal.subtract(discount).add(freight).multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal total = subtotal.subtract(discount).add(freight).add(tax).add(fee);

        ObjectNode order = JsonApi.resource("Order", id);
        ObjectNode a = (ObjectNode) order.get("attributes");
        copy(attrs, a, ORDER_FIELDS);
        a.put("currency", currency).put("subtotal", subtotal.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .put("discount", discount.toPlainString()).put("subtotalDiscount", discount.toPlainString())
                .put("freight", freight.toPlainString()).put("freightDiscount", "0.00").put("taxTotal", tax.toPlainString())
                .put("serviceFee", fee.toPlainString()).put("total", total.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .put("amountDueInStore", paymentType.equals("payInStore") ? total.subtract(fee).setScale(2, RoundingMode.HALF_UP).toPlainString() : "0.00")
                .put("totalQuantity", quantity).put("taxInclusive", false).put("fulfillmentType", pickup ? "pickup" : "delivery")
                .put("status", dryRun ? "dry-run" : "submitted").put("displayStatus", dryRun ? "Not placed" : "Received")
                .put("createdAt", CREATED_AT.format(Instant.now())).put("isReorderable", !dryRun);
        if (a.path("deviceToken").asText("").isEmpty() && req.header("X-Device-Id") != null) a.put("deviceToken", req.header("X-Device-Id"));
        a.putArray("displayOrderIds").add(dryRun ? "" : "PP-" + id);
        a.putArray("trackingUrls");
        ObjectNode intent = a.putObject("paymentIntent").put("type", paymentType);
        if (paymentType.equals("stripe") || fee.signum() > 0) intent.put("clientSecret", "pi_" + id + "_secret_" + UUID.randomUUID().toString().substring(0, 12));
        ObjectNode rels = (ObjectNode) order.get("relationships");
        rels.set("lineItems", lineItemKeys);
        rels.put("printService", "PrintService:" + psId);
        if (storeId != null) rels.put("store", "Store:" + storeId);
        rels.set("shippingMethodOptions", optionKeys);
        if (chosenKey != null) rels.put("shippingMethod", chosenKey);
        // the address the order goes to: the pickup store's, or the delivery address
        JsonNode at = pickupStore != null ? pickupStore.path("attributes") : null;
        ObjectNode address = JsonApi.resource("Address", id);
        ((ObjectNode) address.get("attributes"))
                .put("addressLine1", at != null ? at.path("storeAddress1").asText() : a.path("addressLine1").asText())
                .put("addressLine2", at != null ? at.path("storeAddress2").asText() : a.path("addressLine2").asText())
                .put("city", at != null ? at.path("storeCity").asText() : a.path("city").asText())
                .put("country", at != null ? at.path("storeCountry").asText() : a.path("country").asText());
        created.put(JsonApi.key(address), address);
        rels.put("address", JsonApi.key(address));
        if (!dryRun) {
            created.values().forEach(store::put);
            store.put(order);
            placed.add(id);
            // the order joins the history of the account of the token, or else of the one signed in on the device
            Accounts.Account account = stub.accounts.signedIn(req) != null ? stub.accounts.signedIn(req) : stub.accounts.onDevice(req);
            if (account != null) account.orderIds.add(id);
        }
        return BackendStub.Res.json(dryRun ? 200 : 201, JSONAPI, store.doc(order, created));
    }

    /** An Image resource for a line item photo (a placeholder of this server when the item names none). */
    private String image(Map<String, ObjectNode> created, String id, JsonNode photo) {
        String url = photo.path("url").asText(stub.baseUrl() + "/files/img/photo-" + id + "-600x400.png");
        ObjectNode image = JsonApi.resource("Image", id);
        ((ObjectNode) image.get("attributes")).put("fullUrl", url).put("thumbnailUrl", url)
                .put("filename", url.substring(url.lastIndexOf('/') + 1)).put("checksum", photo.path("checksum").asText(null))
                .put("mimeType", url.endsWith(".png") ? "image/png" : "image/jpeg");
        created.put(JsonApi.key(image), image);
        return JsonApi.key(image);
    }

    private static void copy(JsonNode from, ObjectNode to, List<String> fields) {
        fields.forEach(f -> {
            if (from.hasNonNull(f)) to.set(f, from.get(f).deepCopy());
        });
    }

    private synchronized String nextId() {
        return String.valueOf(nextId++);
    }

    /** The product's price in the order's currency (or its first price). */
    private BigDecimal unitPrice(JsonNode product, String currency) {
        JsonNode first = null;
        for (String k : JsonApi.targets(product, "prices")) {
            JsonNode price = stub.store.get(k).path("attributes");
            if (first == null) first = price;
            if (price.path("currency").asText().equals(currency)) return money(price.path("total").asText());
        }
        if (first == null) throw invalid("Product " + product.path("id").asText() + " has no price");
        return money(first.path("total").asText());
    }

    private BigDecimal discount(String coupon, BigDecimal subtotal) {
        if (coupon.isBlank()) return BigDecimal.ZERO.setScale(2);
        for (JsonNode c : stub.catalogue.coupons()) {
            if (c.path("code").asText().equalsIgnoreCase(coupon)) {
                return subtotal.multiply(BigDecimal.valueOf(c.path("percentOff").asInt())).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            }
        }
        throw new BackendStub.ApiError(422, "422021", "Invalid coupon", "Coupon " + coupon + " is not valid");
    }

    BackendStub.Res get(BackendStub.Req req, String id) {
        ObjectNode order = placed.contains(id) ? stub.store.get("Order:" + id) : null;
        Accounts.Account account = stub.accounts.signedIn(req);
        boolean mine = order != null && ((account != null && account.orderIds.contains(id))
                || order.path("attributes").path("deviceToken").asText().equals(req.header("X-Device-Id")));
        if (!mine) throw new BackendStub.ApiError(404, "404003", "Not found", "No order " + id);
        return BackendStub.Res.json(200, JSONAPI, stub.store.doc(order, Map.of()));
    }

    /** Drops the personal data of an anonymized account's orders. */
    void anonymize(List<String> ids) {
        for (String id : ids) {
            ObjectNode a = (ObjectNode) stub.store.get("Order:" + id).get("attributes");
            for (String field : List.of("firstName", "lastName", "emailAddress", "phoneNumber", "addressLine1", "addressLine2", "deviceToken")) {
                if (a.has(field)) a.put(field, "");
            }
        }
    }
}
