// Stand-in for the app's MBI gateway (POST /mbi/index.do), which can't be had. A call is the JSON that
// mbi.agent.client.request.MbiAgent (the client stand-in) sends: {systemId, serviceId, header, param}; the answer is
// {resultCode, tokenId, body}, 1000 = success, other codes as json.convert.ResultCodes lists them. Every service id
// the app sends is answered from the call and the data files (users, appointments, news, notices, version).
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class MbiHandler implements HttpHandler {
    static final int SUCCESS = 1000, NO_SERVICE = 3003, TOKEN_ERROR = 3010, LOGIN_REQUIRED = 3011,
            PROTOCOL_ERROR = 5002, SYSTEM_ID_ERROR = 5009;
    /** Wrong passwords in a row after which the account needs a password reset. */
    static final int PASSWORD_TRIES = 5;

    private final JsonObject version = AppServer.data("version.json").getAsJsonObject();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final JsonArray appointments = AppServer.data("appointments.json").getAsJsonObject().getAsJsonArray("appointments");
    private final JsonArray news = AppServer.data("news.json").getAsJsonArray();
    private final JsonObject notices = AppServer.data("notices.json").getAsJsonObject();

    /** token -> user id, for every token issued (a biometric login presents an earlier one). */
    private final Map<String, String> issuedTokens = new HashMap<>();
    /** tokens of signed-in sessions. */
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Integer> wrongPasswords = new HashMap<>();
    private final Map<String, String> pushAgreeByDevice = new HashMap<>();
    private final Set<String> quickReservations = new HashSet<>();
    private final List<JsonObject> pushLog = new ArrayList<>();

    MbiHandler() {
        for (JsonElement user : AppServer.data("users.json").getAsJsonArray()) {
            users.put(user.getAsJsonObject().get("USER_ID").getAsString(), user.getAsJsonObject());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            JsonObject call = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            answer = answer(call);
        } catch (RuntimeException e) {
            answer = result(PROTOCOL_ERROR);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(JsonObject call) {
        if (!version.get("systemId").getAsString().equals(text(call, "systemId")))
            return result(SYSTEM_ID_ERROR);
        JsonObject header = call.has("header") ? call.getAsJsonObject("header") : new JsonObject();
        JsonObject param = call.has("param") ? call.getAsJsonObject("param") : new JsonObject();
        String serviceId = text(call, "serviceId");
        switch (serviceId) {
            case "versionCheck":
                return versionCheck();
            case "NOTICE0101":
                return startupNotice();
            case "sso_lgn_001":
                return login(header, param);
            case "mitmzz0102":
                return mainData(header);
            case "RSRQ0101":
                return quickReservation(param);
            case "TIMEPUSHLOG0101":
                return pushLog(param);
            case "PUSHAGREE0101":
                return pushAgree(header, param);
        }
        // the rest are a member's own: a signed-in session is needed
        String token = text(header, "TOKEN_ID");
        if (!serviceId.matches("TIMELINE010[12]|mpcfzz0201|LOGOUT010[12]"))
            return result(NO_SERVICE);
        if (token.isEmpty())
            return result(LOGIN_REQUIRED);
        if (!sessions.contains(token) || !users.containsKey(issuedTokens.get(token)))
            return result(TOKEN_ERROR);
        JsonObject user = users.get(issuedTokens.get(token));
        switch (serviceId) {
            case "TIMELINE0101":
            case "TIMELINE0102":
                return timeline(user, param, serviceId.equals("TIMELINE0102"));
            case "mpcfzz0201":
                return simpleLogin(user, param);
            case "LOGOUT0101":
                sessions.remove(token);
                return success(ok());
            default: // LOGOUT0102: leave the membership
                users.remove(text(user, "USER_ID"));
                sessions.removeIf(t -> text(user, "USER_ID").equals(issuedTokens.get(t)));
                issuedTokens.values().removeIf(id -> id.equals(text(user, "USER_ID")));
                return success(ok());
        }
    }

    private JsonObject versionCheck() {
        JsonObject body = ok();
        for (Map.Entry<String, JsonElement> app : version.getAsJsonObject("apps").entrySet()) {
            body.add(app.getKey(), app.getValue().deepCopy());
            // setting server.version announces another version than the data file's (e.g. a newer one: forced update)
            if (System.getProperty("server.version") != null)
                body.getAsJsonObject(app.getKey()).addProperty("version", System.getProperty("server.version"));
        }
        return success(body);
    }

    private JsonObject startupNotice() {
        String now = new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA).format(new Date());
        JsonObject body = ok();
        body.addProperty("NOTICE_GB", 3);
        for (JsonElement element : notices.getAsJsonArray("startup")) {
            JsonObject notice = element.getAsJsonObject();
            if (text(notice, "from").compareTo(now) <= 0 && now.compareTo(text(notice, "to")) <= 0) {
                body.addProperty("NOTICE_GB", notice.get("kind").getAsInt());
                body.addProperty("NOTICE_MSG", text(notice, "message"));
                body.addProperty("NOTICE_URL", text(notice, "url"));
                break;
            }
        }
        return success(body);
    }

    /** LOGIN_GB D/F: id and password (Base64 when ENCO=Y); G: a token issued before; P: the PASS CI. */
    private JsonObject login(JsonObject header, JsonObject param) {
        String loginGb = text(header, "LOGIN_GB");
        JsonObject user;
        if (loginGb.equals("G")) {
            user = users.get(issuedTokens.get(text(header, "TOKEN_ID")));
            if (user == null)
                return success(failure("생체인증 로그인 정보가 없습니다. 아이디로 로그인해 주세요.", "N"));
        } else if (loginGb.equals("P")) {
            user = null;
            for (JsonObject candidate : users.values())
                if (!text(param, "CI").isEmpty() && text(candidate, "CI").equals(text(param, "CI")))
                    user = candidate;
            if (user == null)
                return success(failure("가입된 정보가 없습니다.", null));
        } else if (loginGb.equals("D") || loginGb.equals("F")) {
            String userId = URLDecoder.decode(text(param, "USER_ID"), StandardCharsets.UTF_8);
            String password = text(param, "USER_PW");
            if (text(param, "ENCO").equals("Y")) {
                try {
                    password = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    password = null;
                }
            }
            user = users.get(userId);
            if (user == null)
                return success(failure("아이디 또는 비밀번호가 일치하지 않습니다.", "N"));
            int wrong = wrongPasswords.getOrDefault(userId, 0);
            if (wrong < PASSWORD_TRIES && text(user, "PASSWORD").equals(password)) {
                wrongPasswords.remove(userId);
            } else {
                wrongPasswords.put(userId, ++wrong);
                if (wrong >= PASSWORD_TRIES)
                    return success(failure("비밀번호를 " + PASSWORD_TRIES + "회 이상 잘못 입력하셨습니다. 비밀번호 찾기 후 이용해 주세요.", "Y"));
                return success(failure("아이디 또는 비밀번호가 일치하지 않습니다. (" + wrong + "/" + PASSWORD_TRIES + ")", "N"));
            }
        } else {
            return success(failure("로그인 구분이 올바르지 않습니다.", "N"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        issuedTokens.put(token, text(user, "USER_ID"));
        sessions.add(token);
        JsonObject userInfo = new JsonObject();
        for (String key : new String[]{"USER_ID", "USER_NM", "PID", "HAND_NO", "PWD_MODIFY_YN", "PASS_REBUILD_YN", "SIMPLE_LOGIN_YN"})
            userInfo.addProperty(key, text(user, key));
        JsonObject body = ok();
        body.addProperty("userId", text(user, "USER_ID"));
        body.addProperty("dormancyYn", text(user, "dormancyYn"));
        body.addProperty("pCheckYn", text(user, "pCheckYn"));
        body.add("userInfo", userInfo);
        JsonObject answer = success(body);
        answer.addProperty("tokenId", token);
        return answer;
    }

    /** The home screen: reservation count and ward state of a signed-in member, news (SN2) and notices (S01). */
    private JsonObject mainData(JsonObject header) {
        String token = text(header, "TOKEN_ID");
        JsonObject user = sessions.contains(token) ? users.get(issuedTokens.get(token)) : null;
        String now = stamp(Calendar.getInstance());
        int reservations = 0;
        if (user != null && !text(user, "PID").isEmpty())
            for (JsonElement element : appointments)
                if (text(element.getAsJsonObject(), "ptno").equals(text(user, "PID"))
                        && appointmentTime(element.getAsJsonObject()).compareTo(now) >= 0)
                    reservations++;
        JsonObject keyMap = new JsonObject();
        JsonArray infoMap = new JsonArray();
        addBoard(keyMap, infoMap, "SN2", news);
        addBoard(keyMap, infoMap, "S01", notices.getAsJsonArray("board"));
        JsonObject body = ok();
        body.addProperty("INPATIENT", user == null ? "N" : text(user, "INPATIENT"));
        body.addProperty("RESRVCNT", String.valueOf(reservations));
        body.add("keyMap", keyMap);
        body.add("infoMap", infoMap);
        return success(body);
    }

    /** A board's posts, newest first. */
    private static void addBoard(JsonObject keyMap, JsonArray infoMap, String serviceCode, JsonArray posts) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement post : posts)
            sorted.add(post.getAsJsonObject().deepCopy());
        sorted.sort((a, b) -> text(b, "REG_DT").compareTo(text(a, "REG_DT")));
        JsonArray list = new JsonArray();
        sorted.forEach(list::add);
        if (list.size() == 0)
            return;
        keyMap.add(serviceCode, list);
        JsonObject info = new JsonObject();
        info.addProperty("SVC_CD", serviceCode);
        infoMap.add(info);
    }

    /** Quick reservation by phone: a mobile number; the same number again on the same day is told it is already in. */
    private JsonObject quickReservation(JsonObject param) {
        String phone = text(param, "TELNO").replaceAll("[^0-9]", "");
        if (!phone.matches("01[016789][0-9]{7,8}"))
            return success(failure("휴대전화번호를 확인해 주세요.", null));
        String day = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        JsonObject msgInfo = new JsonObject();
        msgInfo.addProperty("MSG_TYPE", quickReservations.add(day + phone) ? 1 : 2);
        JsonObject body = ok();
        body.add("MSG_INFO", msgInfo);
        return success(body);
    }

    private JsonObject pushLog(JsonObject param) {
        if (text(param, "msgGb").isEmpty())
            return success(failure("메시지 구분이 없습니다.", null));
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"msgGb", "pushToken", "ptno", "title", "message"})
            entry.addProperty(key, text(param, key));
        pushLog.add(entry);
        JsonObject body = ok();
        body.addProperty("LOG_SEQ", pushLog.size());
        return success(body);
    }

    /** The TIMEPUSHLOG0101 logs received so far, oldest first. */
    synchronized List<JsonObject> pushLog() {
        return new ArrayList<>(pushLog);
    }

    /** Push consent per device, and the signed-in member's too. */
    private JsonObject pushAgree(JsonObject header, JsonObject param) {
        String agree = text(param, "PUSH_AGREE_YN");
        if (!agree.matches("[YN]"))
            return success(failure("수신 동의 값이 올바르지 않습니다.", null));
        pushAgreeByDevice.put(text(param, "DEVICE_ID"), agree);
        String token = text(header, "TOKEN_ID");
        if (sessions.contains(token) && users.containsKey(issuedTokens.get(token)))
            users.get(issuedTokens.get(token)).addProperty("PUSH_AGREE_YN", agree);
        JsonObject body = ok();
        body.addProperty("PUSH_AGREE_YN", agree);
        return success(body);
    }

    /** The member's own appointments on ordYmd; TIMELINE0102 adds the one numbered oprtSno as resultMap. */
    private JsonObject timeline(JsonObject user, JsonObject param, boolean detail) {
        if (!text(param, "ptno").equals(text(user, "PID")))
            return success(failure("본인의 일정만 조회할 수 있습니다.", null));
        List<JsonObject> day = new ArrayList<>();
        for (JsonElement element : appointments) {
            JsonObject appointment = element.getAsJsonObject();
            String when = appointmentTime(appointment);
            if (text(appointment, "ptno").equals(text(user, "PID")) && when.startsWith(text(param, "ordYmd"))) {
                JsonObject item = appointment.deepCopy();
                item.remove("day");
                item.remove("time");
                item.addProperty("apntDt", when);
                day.add(item);
            }
        }
        day.sort((a, b) -> text(a, "apntDt").compareTo(text(b, "apntDt")));
        JsonArray list = new JsonArray();
        day.forEach(list::add);
        JsonObject body = ok();
        body.add("selectTimeLineList", list);
        if (detail) {
            JsonObject resultMap = new JsonObject();
            resultMap.addProperty("ptno", "");
            for (JsonObject item : day)
                if (text(item, "oprtSno").equals(text(param, "oprtSno")))
                    resultMap = item;
            body.add("resultMap", resultMap);
        }
        return success(body);
    }

    private JsonObject simpleLogin(JsonObject user, JsonObject param) {
        String simpleLogin = text(param, "SIMPLE_LOGIN_YN");
        if (!simpleLogin.matches("[YN]"))
            return success(failure("간편로그인 설정 값이 올바르지 않습니다.", null));
        user.addProperty("SIMPLE_LOGIN_YN", simpleLogin);
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("SIMPLE_LOGIN_YN", simpleLogin);
        JsonObject body = ok();
        body.add("userInfo", userInfo);
        return success(body);
    }

    /** yyyyMMddHHmmss of an appointment: its day counted from today, at its time. */
    private static String appointmentTime(JsonObject appointment) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, appointment.get("day").getAsInt());
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(day.getTime()) + text(appointment, "time");
    }

    private static String stamp(Calendar calendar) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(calendar.getTime());
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject ok() {
        JsonObject body = new JsonObject();
        body.addProperty("RETURN_CODE", "S");
        body.addProperty("RETURN_MSG", "");
        return body;
    }

    /** A refused request: RETURN_CODE E with its message; pwdFailYn only on logins that checked a password. */
    private static JsonObject failure(String message, String pwdFailYn) {
        JsonObject body = new JsonObject();
        body.addProperty("RETURN_CODE", "E");
        body.addProperty("RETURN_MSG", message);
        if (pwdFailYn != null)
            body.addProperty("pwdFailYn", pwdFailYn);
        return body;
    }

    private static JsonObject success(JsonObject body) {
        JsonObject answer = result(SUCCESS);
        answer.add("body", body);
        return answer;
    }

    private static JsonObject result(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", code);
        answer.addProperty("tokenId", "");
        return answer;
    }
}
