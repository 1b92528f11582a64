/*
 * Turns JSON text into plain Java collections and values using Gson's tree model. parseMap parses
 * the whole string into a JsonElement and passes it to toJava. toJava walks the tree recursively:
 * arrays become ArrayLists, objects become HashMaps, and primitives become Boolean, Number or
 * String, with JSON null becoming null.
 */
package json.convert;

import com.google.gson.stream.JsonReader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonConverter {
    public Map<String, Object> parseMap(String strJson) {
        JsonParser p = new JsonParser();
        JsonElement je = p.parse(new JsonReader(new StringReader(strJson)));
        // The cast succeeds only when the top-level value is a JSON object or null. A top-level
        // array yields an ArrayList, and a top-level boolean yields a Boolean, so the cast throws
        // ClassCastException.
        return (Map<String, Object>) toJava(je);
    }

    public Object toJava(JsonElement je) {
        if (je.isJsonArray()) {
            JsonArray ja = je.getAsJsonArray();
            List<Object> js = new ArrayList<>();
            for (JsonElement li : ja) {
                js.add(toJava(li));
            }
            return js;
        }
        else if (je.isJsonObject()) {
            JsonObject jo = je.getAsJsonObject();
            // A HashMap keeps no key order, so the input's member order is lost; for example,
            // {"b":1,"a":2} may iterate as a then b.
            Map<String, Object> jv = new HashMap<>();
            for (Map.Entry<String, JsonElement> jos: jo.entrySet()) {
                jv.put(jos.getKey(), toJava(jos.getValue()));
            }
            return jv;
        }
        else if (je.isJsonPrimitive()) {
            JsonPrimitive jp = je.getAsJsonPrimitive();
            if (jp.isBoolean()){
                return jp.getAsBoolean();
            }
            else if (jp.isNumber()) {
                // Numbers are returned as the Number Gson holds, not converted to Integer or
                // Double, so callers pick intValue or doubleValue themselves.
                return jp.getAsNumber();
            }
            else if (jp.isString()) {
                return jp.getAsString();
            }
            else {
                return null;
            }
        }
        else if (je.isJsonNull()) {
            return null;
        }
        else {
            return null;
        }
    }
}
