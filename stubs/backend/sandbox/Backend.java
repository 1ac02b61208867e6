// Stand-in for the push service's backend, used by the tests and the example: the REST API under
// https://127.0.0.1:443/api/ (in-memory: it keeps what the client sends and answers from that), admin calls
// for the tests under /api/admin/, and the MQTT broker (see Broker). It prints every request it receives.
package sandbox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    private static final String PASSWORD = "changeit";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Map<String, Object>> installations = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> userInfos = new HashMap<>();
    private static final List<Object> events = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Map<String, Object>> deepLinks = new HashMap<>();
    private static boolean refuseInstallations;

    private Backend() {
    }

    /** An answer other than 200. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void start() throws Exception {
        String keyStore = System.getProperty("javax.net.ssl.trustStore", "target/stub.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", Backend::handle);
        server.start();
        new Broker().start(keyStore, PASSWORD);
        System.out.println("[backend] listening on https://127.0.0.1:443/api/ and ssl://127.0.0.1:4443");
    }

    static synchronized void record(Map<String, Object> event) {
        events.add(event);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String query = exchange.getRequestURI().getRawQuery();
        byte[] in = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object answer;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = in.length == 0 ? new LinkedHashMap<>() : JSON.readValue(in, Map.class);
            answer = route(method, path.split("/"), body, query);
        } catch (IOException | ClassCastException | NullPointerException e) {
            status = 400;
            answer = error(e);
        } catch (Status e) {
            status = e.code;
            answer = error(e);
        } catch (RuntimeException e) {
            status = 500;
            answer = error(e);
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        System.out.println("[backend] " + method + " /api/" + path + (query == null ? "" : "?" + query) + " " + new String(in, StandardCharsets.UTF_8)
                + " -> " + status + " " + new String(out, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, Object> error(Exception e) {
        return map("error", String.valueOf(e.getMessage()));
    }

    @SuppressWarnings("unchecked")
    private static synchronized Object route(String method, String[] p, Map<String, Object> body, String query) {
        String id = null;
        if (p.length >= 2 && p[0].equals("installations")) {
            id = p[1];
            p[1] = "{id}";
        } else if (p.length == 3 && p[0].equals("admin") && p[1].equals("installations")) {
            id = p[2];
            p[2] = "{id}";
        }
        switch (method + " " + String.join("/", p)) {
            case "POST installations":
                return saveInstallation(UUID.randomUUID().toString(), body);
            case "PUT installations/{id}":
                return saveInstallation(id, body);
            case "DELETE installations/{id}":
                return map("id", id, "count", installations.remove(id) == null ? 0 : 1);
            case "POST installations/{id}/userInfo":
                return userInfo(id, (Map<String, Object>) body.get("userInfo"), (Map<String, Object>) body.get("__meta"));
            case "POST installations/{id}/increment":
                return increment(id, (List<Map<String, Object>>) body.get("attributes"));
            case "GET installations/{id}/deferredDeepLink": {
                Map<String, Object> link = deepLinks.get(String.valueOf(installation(id).get("appId")));
                return map("deepLink", link == null ? null : link.get("deepLink"), "label", link == null ? null : link.get("label"));
            }
            case "POST installations/{id}/addTags":
                return tags(id, (List<Object>) body.get("tags"), true);
            case "POST installations/{id}/removeTags":
                return tags(id, (List<Object>) body.get("tags"), false);
            case "POST events":
                return events(body);
            case "POST verifications/requestCode": {
                String userId = (String) body.get("userId");
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes.put(userId, code);
                System.out.println("[backend] verification code for " + userId + ": " + code);
                return map("userId", userId, "media", body.get("media"));
            }
            case "POST verifications/verifyCode": {
                String code = codes.get((String) body.get("userId"));
                return map("verified", code != null && code.equals(String.valueOf(body.get("code"))));
            }
            case "GET admin/installations":
                return new ArrayList<>(installations.values());
            case "GET admin/installations/{id}":
                return installation(id);
            case "GET admin/events":
                return new ArrayList<>(events);
            case "GET admin/code": {
                String userId = parameter(query, "userId");
                return map("userId", userId, "code", codes.get(userId));
            }
            case "POST admin/deferredDeepLink":
                deepLinks.put((String) body.get("appId"), body);
                return body;
            case "POST admin/refuse":
                refuseInstallations = Boolean.TRUE.equals(body.get("installations"));
                return map("installations", refuseInstallations);
            case "POST admin/reset":
                installations.clear();
                userInfos.clear();
                events.clear();
                codes.clear();
                deepLinks.clear();
                refuseInstallations = false;
                return map();
            default:
                throw new Status(404, "no " + method + " /api/" + String.join("/", p));
        }
    }

    private static Map<String, Object> saveInstallation(String id, Map<String, Object> body) {
        if (refuseInstallations) {
            throw new Status(500, "installation saves are refused");
        }
        Map<String, Object> installation = installations.computeIfAbsent(id, k -> new LinkedHashMap<>());
        installation.putAll(body);
        installation.put("id", id);
        return installation;
    }

    private static Map<String, Object> installation(String id) {
        Map<String, Object> installation = installations.get(id);
        if (installation == null) {
            throw new Status(404, "no installation " + id);
        }
        return installation;
    }

    /** The attributes of the installation's user (of the installation itself while it has no user). */
    private static Map<String, Object> attributes(String id) {
        Object userId = installation(id).get("userId");
        return userInfos.computeIfAbsent(userId == null ? id : String.valueOf(userId), k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> userInfo(String id, Map<String, Object> given, Map<String, Object> meta) {
        Map<String, Object> attributes = attributes(id);
        if (given != null) {
            attributes.putAll(given);
        }
        Map<String, Object> keys = meta == null ? null : (Map<String, Object>) meta.get("keys");
        if (keys != null) {
            for (Map.Entry<String, Object> entry : keys.entrySet()) {
                String key = entry.getKey();
                Object operation = ((Map<String, Object>) entry.getValue()).get("operation");
                boolean add = "addToArray".equals(operation);
                if ("unset".equals(operation)) {
                    attributes.remove(key);
                } else if (add || "removeFromArray".equals(operation)) {
                    Object old = attributes.get(key);
                    List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
                    for (Object value : (List<Object>) ((Map<String, Object>) entry.getValue()).get("value")) {
                        if (!add) {
                            list.remove(value);
                        } else if (!list.contains(value)) {
                            list.add(value);
                        }
                    }
                    if (add || old != null) {
                        attributes.put(key, list);
                    }
                } else if ("date".equals(((Map<String, Object>) entry.getValue()).get("type")) && attributes.get(key) instanceof Number) {
                    // A date is kept as a date: epoch milliseconds become an ISO-8601 instant.
                    attributes.put(key, Instant.ofEpochMilli(((Number) attributes.get(key)).longValue()).toString());
                }
            }
        }
        return map("id", id, "userInfo", attributes);
    }

    private static Map<String, Object> increment(String id, List<Map<String, Object>> increments) {
        Map<String, Object> attributes = attributes(id);
        for (Map<String, Object> increment : increments) {
            String name = (String) increment.get("attribute");
            Number by = (Number) increment.get("value");
            Number from = attributes.get(name) instanceof Number ? (Number) attributes.get(name) : 0;
            if (whole(from) && whole(by)) {
                attributes.put(name, from.longValue() + by.longValue());
            } else {
                attributes.put(name, from.doubleValue() + by.doubleValue());
            }
        }
        return map("id", id, "userInfo", attributes);
    }

    private static boolean whole(Number number) {
        return number instanceof Integer || number instanceof Long;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tags(String id, List<Object> given, boolean add) {
        Map<String, Object> installation = installation(id);
        List<Object> tags = installation.get("tags") instanceof List ? (List<Object>) installation.get("tags") : new ArrayList<>();
        for (Object tag : given) {
            if (!add) {
                tags.remove(tag);
            } else if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
        installation.put("tags", tags);
        return map("id", id, "tags", tags);
    }

    private static Map<String, Object> events(Map<String, Object> body) {
        List<?> data = body.get("eventData") instanceof List ? (List<?>) body.get("eventData") : new ArrayList<>();
        for (Object item : data) {
            Map<String, Object> event = map("via", "rest", "installationId", body.get("installationId"),
                    "userId", body.get("userId"), "deviceType", body.get("deviceType"), "sessionId", body.get("sessionId"),
                    "createdAt", body.get("createdAt"), "data", item);
            events.add(event);
        }
        return map("count", data.size());
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
