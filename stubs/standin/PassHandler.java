// Stand-in for the app server's pass endpoint /apphome/pass/SamsungPass.do (PassApi): every call is
// a GET whose JSON `param` header names the mode. svrcert hands out the service certificate;
// validation checks a sign-in token of the pass provider (DevicePassService) and returns the pass
// user's CI sealed with the session key the app sealed with that certificate; authPrefill and
// checkCI answer from data/pass-users.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PassHandler implements HttpHandler {
    private final JsonArray users;
    /** Tokens already used for a validation: each token serves once. */
    private final Set<String> usedTokens = ConcurrentHashMap.newKeySet();
    /** Prefill access tokens handed out by a sign-up validation, with what they grant. */
    private final Map<String, Prefill> prefills = new ConcurrentHashMap<>();

    private static final class Prefill {
        final byte[] keyIv;
        final String ci;
        final String svcEventId;

        Prefill(byte[] keyIv, String ci, String svcEventId) {
            this.keyIv = keyIv;
            this.ci = ci;
            this.svcEventId = svcEventId;
        }
    }

    public PassHandler() {
        try (InputStreamReader in = new InputStreamReader(
                PassHandler.class.getResourceAsStream("data/pass-users.json"), StandardCharsets.UTF_8)) {
            users = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("users");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            JsonObject param = JsonParser.parseString(exchange.getRequestHeaders().getFirst("param")).getAsJsonObject();
            String mode = text(param, "mode");
            if ("svrcert".equals(mode)) {
                answer = result("0000", "OK");
                answer.addProperty("serverCert", Base64.getEncoder().encodeToString(PassKeys.serviceCert().getEncoded()));
            } else if ("validation".equals(mode)) {
                answer = validation(param);
            } else if ("authPrefill".equals(mode)) {
                answer = prefill(param);
            } else if ("checkCI".equals(mode)) {
                answer = new JsonObject();
                JsonObject user = user("userId", text(param, "USER_ID"));
                String ci = URLDecoder.decode(text(param, "ci"), "UTF-8");
                answer.addProperty("success", user != null && ci.equals(text(user, "ci")) ? "Y" : "N");
            } else {
                answer = result("9000", "unknown mode " + mode);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = result("9000", e.toString());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** tryLocation 1 (sign-up) also gets a prefill access token for authPrefill. */
    private JsonObject validation(JsonObject param) throws GeneralSecurityException {
        String token = text(param, "authToken");
        JsonObject claims = PassKeys.checkToken(token);
        if (claims == null || !text(claims, "svcEventId").equals(text(param, "reqId")) || !usedTokens.add(token)) {
            return result("9001", "invalid sign-in token");
        }
        JsonObject user = user("account", text(claims, "account"));
        if (user == null) {
            return result("9002", "no user for this pass account");
        }
        byte[] keyIv = PassKeys.openSessionKey(text(claims, "sessionKey"));
        JsonObject answer = result("0000", "OK");
        if (claims.get("useCI").getAsBoolean()) {
            answer.addProperty("ciEnc", PassKeys.seal(keyIv, text(user, "ci")));
        }
        if (text(user, "userId") != null) {
            answer.addProperty("userIdEnc", PassKeys.seal(keyIv, text(user, "userId")));
        }
        if (param.has("tryLocation") && param.get("tryLocation").getAsInt() == 1) {
            String prefillToken = UUID.randomUUID().toString();
            prefills.put(prefillToken, new Prefill(keyIv, text(user, "ci"), text(param, "svcEventId")));
            answer.addProperty("prefillAccessTokenEnc", PassKeys.seal(keyIv, prefillToken));
        }
        return answer;
    }

    /** The sign-up data of the CI the access token was given for: member flags and the name as entry "1". */
    private JsonObject prefill(JsonObject param) throws GeneralSecurityException {
        JsonObject answer = new JsonObject();
        Prefill grant = prefills.remove(String.valueOf(text(param, "prefillAccessToken")));
        JsonObject user = grant == null ? null : user("ci", grant.ci);
        if (user == null || !grant.ci.equals(text(param, "ci")) || !grant.svcEventId.equals(text(param, "svcEventId"))) {
            answer.addProperty("success", "N");
            return answer;
        }
        answer.addProperty("success", "Y");
        answer.addProperty("userYn", user.get("member").getAsBoolean() ? "Y" : "N");
        answer.addProperty("inActiveYn", user.get("inActive").getAsBoolean() ? "Y" : "N");
        answer.addProperty("prefillYn", user.has("prefill") ? "Y" : "N");
        if (user.has("prefill")) {
            JsonObject table = new JsonObject();
            table.add("1", user.get("prefill"));
            answer.addProperty("prefillInfoEnc", PassKeys.seal(grant.keyIv, table.toString()));
        }
        return answer;
    }

    private JsonObject user(String field, String value) {
        for (JsonElement element : users) {
            if (value != null && value.equals(text(element.getAsJsonObject(), field))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject result(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", code);
        answer.addProperty("resultMessage", message);
        return answer;
    }
}
