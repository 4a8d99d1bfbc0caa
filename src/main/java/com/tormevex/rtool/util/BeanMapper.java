/*
 * Turns the untyped maps and lists that Gson yields for JSON into typed beans. It first walks the
 * structure with wholeNumbers, then serializes the result to a JSON tree and parses that tree as
 * the target class.
 */
package com.tormevex.rtool.util;

import com.google.gson.Gson;
import com.tormevex.rtool.GsonHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the HashMaps Gson reads (all numbers Double) onto beans, whole numbers as longs so ids stay "12", not "12.0".
 */
public class BeanMapper {

    public static <T> List<T> toList(Class<T> clazz, Map map) {
        List<T> list = new ArrayList<T>();
        // A null map, or a missing or non-list "datas" entry, gives an empty list, never null.
        Object datas = map == null ? null : map.get("datas");
        if (datas instanceof List) {
            for (Object item : (List) datas) {
                // Nested maps are mapped into beans; any other element must already be a T, or the
                // cast throws ClassCastException.
                list.add(item instanceof Map ? toBean(clazz, (Map) item) : clazz.cast(item));
            }
        }
        return list;
    }

    public static <T> T toBean(Class<T> clazz, Map map) {
        if (map == null) {
            return null;
        }
        Gson gson = GsonHolder.getInstance().getGson();
        // Going through a JSON tree lets Gson's own field mapping fill the bean after the numbers
        // have been fixed.
        return gson.fromJson(gson.toJsonTree(wholeNumbers(map)), clazz);
    }

    private static Object wholeNumbers(Object value) {
        if (value instanceof Double) {
            double d = (Double) value;
            // 12.0 becomes 12L and 12.5 stays a Double; infinities pass the rint test, so they are
            // excluded explicitly, and NaN fails the equality and stays.
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : value;
        }
        if (value instanceof Map) {
            // Builds a copy, so the caller's map is left as it was; LinkedHashMap keeps the key
            // order.
            Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                copy.put(e.getKey(), wholeNumbers(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object o : (List) value) {
                copy.add(wholeNumbers(o));
            }
            return copy;
        }
        return value;
    }
}
