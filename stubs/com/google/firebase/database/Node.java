/*
 * Not a Firebase class: the values of the database stand-in (see FirebaseDatabase). A node is null,
 * a leaf (Long, Double, String, Boolean) or a sorted map of its children, never empty; a node is
 * never changed once made: a write makes new maps along its path.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Paths are split into keys by join and keys, and get walks the maps down them. put rebuilds a new
 * TreeMap at each level from the root, and drops a child that becomes null and any map left empty,
 * so writing null deletes a value and prunes the parents it emptied. normalize turns a value the
 * app sets into this form, and toValue and convert turn a node back into what getValue gives.
 */
final class Node {
    private Node() {
    }

    /** Firebase's key order: keys that are 32-bit integers first, by number, then the rest. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a, true);
        Integer y = asIndex(b, true);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    /** Firebase's value order: null, false, true, numbers, strings, objects. */
    static final Comparator<Object> VALUE_ORDER = (a, b) -> {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    };

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    private static Integer asIndex(String key, boolean signed) {
        if (!key.matches(signed ? "-?(0|[1-9][0-9]{0,9})" : "0|[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** The path of a child of base ("" is the root): "/" parts the keys, which may not hold . # $ [ ]. */
    static String join(String base, String path) {
        StringBuilder joined = new StringBuilder(base);
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            boolean info = joined.length() == 0 && key.equals(".info");
            if (!info && key.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
            }
            joined.append(joined.length() == 0 ? "" : "/").append(key);
        }
        return joined.toString();
    }

    static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static String lastKey(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static Object get(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static Object put(Object node, String path, Object value) {
        return put(node, keys(path), 0, value);
    }

    private static Object put(Object node, String[] keys, int at, Object value) {
        if (at == keys.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>(KEY_ORDER);
        if (node instanceof Map) {
            map.putAll(children(node));
        }
        Object child = put(map.get(keys[at]), keys, at + 1, value);
        if (child == null) {
            map.remove(keys[at]);
        } else {
            map.put(keys[at], child);
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
    }

    /**
     * A value as the database keeps it: whole numbers as Long, lists as objects keyed 0..n, no null
     * or empty children, ServerValue.TIMESTAMP as now. Firebase can't keep other types.
     */
    static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new IllegalArgumentException("Firebase can't keep " + number);
            }
            boolean whole = number == Math.rint(number) && Math.abs(number) < 0x1p63;
            return whole ? (Object) Long.valueOf((long) number) : (Object) Double.valueOf(number);
        }
        Map<String, Object> entries = new HashMap<String, Object>();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                entries.put(String.valueOf(i), list.get(i));
            }
        } else if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) {
                return now;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                entries.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Firebase can't keep a " + value.getClass().getName());
        }
        TreeMap<String, Object> node = new TreeMap<String, Object>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            if (entry.getKey().isEmpty() || entry.getKey().matches(".*[/.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid Firebase Database key: " + entry.getKey());
            }
            Object child = normalize(entry.getValue(), now);
            if (child != null) {
                node.put(entry.getKey(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** What getValue() gives: an object as HashMap, or as List when its keys are mostly 0..n. */
    static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = children(node);
        int max = -1;
        for (String key : children.keySet()) {
            Integer index = asIndex(key, false);
            max = index == null ? Integer.MAX_VALUE : Math.max(max, index);
        }
        if (max < 2 * children.size()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i <= max; i++) {
                list.add(toValue(children.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            map.put(child.getKey(), toValue(child.getValue()));
        }
        return map;
    }

    /** getValue(type): numbers convert between Long, Integer and Double; other types must match. */
    static <T> T convert(Object node, Class<T> type) {
        Object value = toValue(node);
        if (value instanceof Number && type != Object.class) {
            Number number = (Number) value;
            if (type == Long.class) {
                value = number.longValue();
            } else if (type == Integer.class) {
                value = number.intValue();
            } else if (type == Double.class) {
                value = number.doubleValue();
            }
        }
        // Only numbers are converted here. A class that Firebase's getValue(Class) would fill from
        // the children's fields, or any other mismatch, throws ClassCastException in this stub,
        // where Firebase throws DatabaseException.
        if (value != null && !type.isInstance(value)) {
            throw new ClassCastException("Can't convert a " + value.getClass().getName() + " to " + type.getName());
        }
        @SuppressWarnings("unchecked")
        T converted = (T) value;
        return converted;
    }
}
