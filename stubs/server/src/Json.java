// Part of the replacement server (stubs/server) for tests and runs, not a real service:
// a small JSON reader (objects to M, arrays to L, then String, Long, Double, Boolean, null) and writer.
import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.skip() != p.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
        return v;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private char next(String expected) {
        skip();
        char c = s.charAt(i++);
        if (expected.indexOf(c) < 0) throw new IllegalArgumentException("JSON: '" + c + "' at " + (i - 1));
        return c;
    }

    private Object value() {
        char c = s.charAt(skip());
        if (c == '{') {
            M m = new M();
            i++;
            if (s.charAt(skip()) == '}') { i++; return m; }
            do {
                next("\"");
                i--;
                String k = string();
                next(":");
                m.put(k, value());
            } while (next(",}") == ',');
            return m;
        }
        if (c == '[') {
            L l = new L();
            i++;
            if (s.charAt(skip()) == ']') { i++; return l; }
            do l.add(value()); while (next(",]") == ',');
            return l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        // Any run of sign, digit, dot and exponent characters is read as a number, so a leading
        // '+' passes here although standard JSON rejects it. Integers of up to 18 digits become
        // Long, anything else Double.
        return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (i++; s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            // Raw control characters inside a string are kept as they are, where standard JSON
            // requires them to be escaped.
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            int k = "bfnrt".indexOf(c);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
        }
        i++;
        return b.toString();
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray())
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            b.append('"');
        } else if (v instanceof Map || v instanceof Collection) {
            boolean map = v instanceof Map, first = true;
            b.append(map ? '{' : '[');
            for (Object o : map ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                if (!first) b.append(',');
                first = false;
                if (map) write(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                if (map) b.append(':');
                write(b, map ? ((Map.Entry<?, ?>) o).getValue() : o);
            }
            b.append(map ? '}' : ']');
        } else b.append(v);
    }
}

/** A JSON object: an ordered map whose getters read a missing key as "", 0, an empty L or NONE. */
final class M extends LinkedHashMap<String, Object> {
    static final M NONE = new M();

    /** An object from alternating keys and values. */
    static M of(Object... kv) {
        M m = new M();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    String s(String k) { return Objects.toString(get(k), ""); }
    long n(String k) { Object v = get(k); return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString().trim()); }
    L l(String k) { return get(k) == null ? new L() : (L) get(k); }
    M m(String k) { return get(k) == null ? NONE : (M) get(k); }
}

/** A JSON array. */
final class L extends ArrayList<Object> {
    L() {}
    L(Collection<?> c) { super(c); }
}
