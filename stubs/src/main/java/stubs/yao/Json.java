// A stand-in for the app's server, for tests and local runs: JSON helpers (Moshi, plain Map/List).
package stubs.yao;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads JSON into Map/List/String/Double/Boolean and writes such values back. Null map values are left out. */
final class Json {
    private static final JsonAdapter<Object> ANY = new Moshi.Builder().build().adapter(Object.class);

    private Json() {}

    static Object parse(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return ANY.fromJson(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage());
        }
    }

    /** Writes without nulls: Moshi drops a map entry whose value is null. */
    static String write(Object value) {
        return ANY.toJson(value);
    }

    /** obj("a", 1, "b", "x") gives an ordered map; null values are kept out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    static Long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /** A deep copy, so a stored value can be changed while a copy is on its way out. */
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            map(v).forEach((k, x) -> m.put(k, copy(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : list(v)) l.add(copy(x));
            return l;
        }
        return v;
    }
}
