/*
 * Part of the backend stand-in (see BackendStub): the print backend's user accounts and push
 * tokens. Register mails (here: keeps) a 6-digit code, verify-code trades it for a one-time
 * token, confirm sets the password and logs in; login checks the password and gives a login
 * token; forgot/reset, change password, account get/update, anonymize and resume by device.
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stub.backend.BackendStub.JSONAPI;

class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final BackendStub stub;

    static class Account {
        String id, email, name = "", phone = "", salt, passwordHash;
        final List<String> orderIds = new ArrayList<>();
    }

    private record Code(String code, String usage) {}

    private final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Code> oneTimeTokens = new ConcurrentHashMap<>();   // token -> (email, usage)
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();     // login token -> account
    private final Map<String, String> deviceSessions = new ConcurrentHashMap<>(); // device id -> login token
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private int nextId = 5001;

    Accounts(BackendStub stub) {
        this.stub = stub;
    }

    String lastCode(String email) {
        Code code = codes.get(email.toLowerCase());
        return code == null ? null : code.code();
    }

    String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    /** The account of the request's bearer token, or null when there is none. */
    Account signedIn(BackendStub.Req req) {
        String auth = req.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7).trim()) : null;
    }

    /** The account signed in on the request's device (X-Device-Id), or null. */
    Account onDevice(BackendStub.Req req) {
        String token = req.header("X-Device-Id") == null ? null : deviceSessions.get(req.header("X-Device-Id"));
        return token == null ? null : sessions.get(token);
    }

    private Account requireUser(BackendStub.Req req) {
        Account account = signedIn(req);
        if (account == null) throw new BackendStub.ApiError(401, "401002", "Unauthorized", "Log in first");
        return account;
    }

    BackendStub.Res route(BackendStub.Req req, String action) {
        String m = req.method;
        if (action.isEmpty() && m.equals("GET")) return user(requireUser(req), tokenOf(req));
        if (action.isEmpty() && m.equals("PATCH")) return update(req);
        if (!m.equals("POST")) throw new BackendStub.ApiError(405, "405000", "Method not allowed", m);
        switch (action) {
            case "register": return register(req);
            case "verify-code": return verify(req);
            case "confirm": return confirm(req);
            case "login": return login(req);
            case "forgot-password": return forgot(req);
            case "reset-password": return reset(req);
            case "change-password": return changePassword(req);
            case "anonymize": return anonymize(req);
            case "resume": return resume(req);
            default: throw new BackendStub.ApiError(404, "404000", "Not found", "account/" + action);
        }
    }

    private BackendStub.Res register(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "AccountRegister");
        String email = JsonApi.text(data, "emailAddress").toLowerCase();
        Account existing = byEmail.get(email);
        if (existing != null && existing.passwordHash != null) {
            throw new BackendStub.ApiError(422, "422010", "Account exists", "An account with this e-mail already exists");
        }
        if (existing == null) {
            Account account = new Account();
            account.email = email;
            byEmail.put(email, account);
        }
        sendCode(email, "register");
        return answer("AccountRegisterResponse", attrs -> attrs.put("success", true).put("emailAddress", email)
                .put("deviceId", data.path("attributes").path("deviceId").asText()));
    }

    private BackendStub.Res forgot(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "AccountForgot");
        String email = JsonApi.text(data, "emailAddress").toLowerCase();
        Account account = byEmail.get(email);
        // the answer is the same whether or not the address has an account
        if (account != null && account.passwordHash != null) sendCode(email, "reset");
        return answer("AccountForgotResponse", attrs -> attrs.put("success", true).put("emailAddress", email)
                .put("deviceId", data.path("attributes").path("deviceId").asText()));
    }

    private void sendCode(String email, String usage) {
        codes.put(email, new Code(String.format("%06d", RANDOM.nextInt(1_000_000)), usage));
    }

    private BackendStub.Res verify(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "AccountVerifyCode");
        String email = JsonApi.text(data, "emailAddress").toLowerCase();
        String usage = JsonApi.text(data, "usage");
        Code sent = codes.get(email);
        if (sent == null || !sent.usage().equals(usage) || !sent.code().equals(JsonApi.text(data, "code"))) {
            throw new BackendStub.ApiError(422, "422011", "Invalid code", "The code is wrong or has expired");
        }
        codes.remove(email);
        String token = UUID.randomUUID().toString();
        oneTimeTokens.put(token, new Code(email, usage));
        return answer("AccountVerifyCodeResponse", attrs -> attrs.put("success", true).put("token", token));
    }

    private BackendStub.Res confirm(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "AccountConfirm");
        Account account = redeem(JsonApi.text(data, "token"), "register");
        setPassword(account, JsonApi.text(data, "password"));
        return user(account, login(account, req.header("X-Device-Id")));
    }

    private BackendStub.Res reset(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "AccountReset");
        Account account = redeem(JsonApi.text(data, "token"), "reset");
        setPassword(account, JsonApi.text(data, "password"));
        sessions.values().removeIf(a -> a == account);
        return user(account, login(account, req.header("X-Device-Id")));
    }

    private Account redeem(String token, String usage) {
        Code entry = oneTimeTokens.get(token);
        Account account = entry == null ? null : byEmail.get(entry.code());
        if (account == null || !entry.usage().equals(usage)) {
            throw new BackendStub.ApiError(422, "422012", "Invalid token", "The token is wrong or was used already");
        }
        oneTimeTokens.remove(token);
        return account;
    }

    private BackendStub.Res login(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "AccountLogin");
        Account account = byEmail.get(JsonApi.text(data, "emailAddress").toLowerCase());
        if (account == null || account.passwordHash == null
                || !account.passwordHash.equals(hash(account.salt, JsonApi.text(data, "password")))) {
            throw new BackendStub.ApiError(401, "401010", "Login failed", "Wrong e-mail address or password");
        }
        return user(account, login(account, data.path("attributes").path("deviceId").asText(req.header("X-Device-Id"))));
    }

    private String login(Account account, String deviceId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        if (deviceId != null) deviceSessions.put(deviceId, token);
        return token;
    }

    private BackendStub.Res changePassword(BackendStub.Req req) {
        Account account = requireUser(req);
        setPassword(account, JsonApi.text(JsonApi.data(req, "AccountChangePassword"), "password"));
        return user(account, tokenOf(req));
    }

    private BackendStub.Res update(BackendStub.Req req) {
        Account account = requireUser(req);
        JsonNode data = JsonApi.data(req, "ClientUser");
        String email = JsonApi.text(data, "emailAddress").toLowerCase();
        Account other = byEmail.get(email);
        if (other != null && other != account) {
            throw new BackendStub.ApiError(422, "422010", "Account exists", "Another account uses this e-mail address");
        }
        byEmail.remove(account.email);
        account.email = email;
        byEmail.put(email, account);
        account.name = JsonApi.text(data, "name");
        account.phone = JsonApi.text(data, "phoneNumber");
        return user(account, tokenOf(req));
    }

    private BackendStub.Res anonymize(BackendStub.Req req) {
        Account account = requireUser(req);
        String email = JsonApi.text(JsonApi.data(req, "AnonymizeRequest"), "emailAddress");
        if (!email.equalsIgnoreCase(account.email)) {
            throw new BackendStub.ApiError(422, "422013", "Wrong e-mail", "The e-mail address is not this account's");
        }
        byEmail.remove(account.email);
        sessions.values().removeIf(a -> a == account);
        deviceSessions.values().removeIf(t -> !sessions.containsKey(t));
        stub.orders.anonymize(account.orderIds);
        account.email = account.name = account.phone = "";
        account.passwordHash = null;
        return answer("AnonymizeResponse", attrs -> attrs.put("success", true));
    }

    private BackendStub.Res resume(BackendStub.Req req) {
        String device = JsonApi.text(JsonApi.data(req, "AccountResume"), "deviceId");
        String token = deviceSessions.get(device);
        if (token == null || !sessions.containsKey(token)) {
            throw new BackendStub.ApiError(404, "404002", "Not found", "No signed-in account on this device");
        }
        return answer("AccountResumeResponse", attrs -> attrs.put("token", token));
    }

    BackendStub.Res registerPush(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "PushNotificationTokenRegister");
        String token = JsonApi.text(data, "fcmToken");
        String device = JsonApi.text(data, "deviceId");
        pushTokens.put(device, token);
        ObjectNode r = JsonApi.resource("PushNotificationToken", device);
        ((ObjectNode) r.get("attributes")).put("fcmToken", token).put("deviceId", device);
        return BackendStub.Res.json(201, JSONAPI, stub.store.doc(r, Map.of()));
    }

    private synchronized void setPassword(Account account, String password) {
        if (password.length() < 6) {
            throw new BackendStub.ApiError(422, "422014", "Weak password", "The password needs at least 6 characters");
        }
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);
        account.salt = Base64.getEncoder().encodeToString(salt);
        account.passwordHash = hash(account.salt, password);
        if (account.id == null) account.id = String.valueOf(nextId++);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tokenOf(BackendStub.Req req) {
        return req.header("Authorization").substring(7).trim();
    }

    /** The ClientUser document: the account, its login token and its orders. */
    private BackendStub.Res user(Account account, String token) {
        ObjectNode r = JsonApi.resource("ClientUser", account.id);
        ((ObjectNode) r.get("attributes")).put("name", account.name).put("phoneNumber", account.phone)
                .put("emailAddress", account.email).put("loginToken", token);
        ArrayNode orders = ((ObjectNode) r.get("relationships")).putArray("orders");
        account.orderIds.forEach(id -> orders.add("Order:" + id));
        return BackendStub.Res.json(200, JSONAPI, stub.store.doc(r, Map.of()));
    }

    private BackendStub.Res answer(String type, java.util.function.Consumer<ObjectNode> attributes) {
        ObjectNode r = JsonApi.resource(type, UUID.randomUUID().toString());
        attributes.accept((ObjectNode) r.get("attributes"));
        return BackendStub.Res.json(200, JSONAPI, stub.store.doc(r, Map.of()));
    }
}
