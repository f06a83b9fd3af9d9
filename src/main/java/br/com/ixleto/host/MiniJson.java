/*
 * Small JSON helpers over Android's org.json: builds an object string from key-value pairs and
 * parses text into Map, List, String, Number, Boolean or null.
 */
package br.com.ixleto.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON mínimo para a API do servidor. */
public final class MiniJson {

  /**
   * Holds static helpers only, so no instances are made.
   */
  private MiniJson() {}

  /** obj("a", 1, "b", "x") gives {"a":1,"b":"x"}. */
  public static String obj(Object... kv) {
    JSONObject o = new JSONObject();
    try {
      // The i + 1 < kv.length test stops before an unpaired last argument. For example, obj("a",
      // 1, "b") gives {"a":1} and drops "b".
      for (int i = 0; i + 1 < kv.length; i += 2) {
        // Keys go through String.valueOf, so a null key becomes the text null. wrap turns a null
        // value into JSON null, and collections, maps and arrays into their JSON forms.
        o.put(String.valueOf(kv[i]), JSONObject.wrap(kv[i + 1]));
      }
    } catch (JSONException e) {
      // A put that org.json rejects, such as a NaN double, is rethrown as an unchecked exception.
      throw new IllegalArgumentException(e);
    }
    return o.toString();
  }

  public static Object parse(String text) {
    try {
      // Any JSON value is accepted at the top level. "[1]" gives a List, "3" a Number and "null"
      // gives null.
      return plain(new JSONTokener(text).nextValue());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> parseObject(String text) {
    Object o = parse(text);
    if (!(o instanceof Map)) {
      throw new IllegalArgumentException("JSON object expected");
    }
    // The unchecked cast holds because plain builds every map with String keys.
    return (Map<String, Object>) o;
  }

  public static String str(Map<String, Object> m, String key) {
    Object v = m.get(key);
    // Numbers come back as their text, for example 2 gives "2". An absent key or JSON null gives
    // null, since plain has already mapped NULL to null.
    return v == null ? null : String.valueOf(v);
  }

  public static boolean bool(Map<String, Object> m, String key) {
    // Only a real Boolean true gives true. The string "true" or the number 1 gives false.
    return Boolean.TRUE.equals(m.get(key));
  }

  private static Object plain(Object v) throws JSONException {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      // LinkedHashMap keeps the order in which JSONObject.keys hands out the keys.
      Map<String, Object> m = new LinkedHashMap<>();
      for (Iterator<String> it = o.keys(); it.hasNext(); ) {
        String k = it.next();
        m.put(k, plain(o.get(k)));
      }
      return m;
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      List<Object> l = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) {
        l.add(plain(a.get(i)));
      }
      return l;
    }
    // JSONObject.NULL becomes Java null, so callers can test with == null. Strings, numbers and
    // booleans pass through unchanged.
    return v == JSONObject.NULL ? null : v;
  }
}
