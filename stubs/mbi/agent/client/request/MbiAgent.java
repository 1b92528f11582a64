// Stand-in for the MBI gateway client (mbi.agent.client.request.MbiAgent), an outside library that can't be had.
// It posts one call as JSON {systemId, serviceId, header, param} to the URL set with setUrl (see stubs/standin/AppServer)
// and reads the answer {resultCode, tokenId, body}; 1000 is success, json.convert.ResultCodes describes the others.
package mbi.agent.client.request;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MbiAgent {
    private String url;
    private Map<String, Object> headers = new HashMap<>();
    private int resultCode = 5005;
    private String tokenId = "";

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    /**
     * Sends the call and returns the answer's body as JSON text (null when a successful answer has no body). A
     * failed call returns the answer's text, so the caller still gets an answer and reads resultCode. A transport
     * failure throws.
     */
    public String MBIAgentForString(String systemId, String serviceId, Map<String, Object> params) throws Exception {
        JSONObject call = new JSONObject();
        call.put("systemId", systemId);
        call.put("serviceId", serviceId);
        call.put("header", new JSONObject(headers == null ? new HashMap<String, Object>() : headers));
        call.put("param", new JSONObject(params == null ? new HashMap<String, Object>() : params));

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(call.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status != HttpURLConnection.HTTP_OK) {
                resultCode = 5004;
                return text;
            }
            JSONObject answer;
            try {
                answer = new JSONObject(text);
            } catch (JSONException e) {
                resultCode = 5002;
                return text;
            }
            resultCode = answer.optInt("resultCode", 5005);
            tokenId = answer.optString("tokenId", "");
            if (resultCode != 1000) {
                return text;
            }
            Object body = answer.opt("body");
            return body == null ? null : body.toString();
        } finally {
            connection.disconnect();
        }
    }

    public int resultCode() {
        return resultCode;
    }

    public String tokenId() {
        return tokenId;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = input.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
