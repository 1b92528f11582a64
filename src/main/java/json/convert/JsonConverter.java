package json.convert;

import f.b.c.a0.a;
import f.b.c.i_2;
import f.b.c.l_2;
import f.b.c.o;
import f.b.c.q;
import f.b.c.r;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonConverter {
    public Map<String, Object> parseMap(String strJson) {
        q p = new q();
        // The cast throws ClassCastException when the root converts to a List. A root that
        // converts to null passes through as null.
        l_2 je = p.a(new a(new StringReader(strJson)));
        return (Map<String, Object>) toJava(je);
    }

    /**
     * Converts the tree recursively. Arrays become ArrayLists in element order, objects become
     * HashMaps (key order is lost), and any node or primitive kind not matched below becomes null.
     */
    public Object toJava(l_2 je) {
        if (je.i()) {
            i_2 ja = je.d();
            List<Object> js = new ArrayList<>();
            for (l_2 li : ja) {
                js.add(toJava(li));
            }
            return js;
        }
        else if (je.k()) {
            o jo = je.f();
            Map<String, Object> jv = new HashMap<>();
            for (Map.Entry<String, l_2> jos: jo.p()) {
                jv.put(jos.getKey(), toJava(jos.getValue()));
            }
            return jv;
        }
        else if (je.l()) {
            r jp = je.g();
            if (jp.x()){
                return jp.p();
            }
            else if (jp.z()) {
                return jp.o();
            }
            else if (jp.A()) {
                return jp.w();
            }
            else {
                return null;
            }
        }
        else if (je.j()) {
            return null;
        }
        else {
            return null;
        }
    }
}
