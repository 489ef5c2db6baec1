/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (the game's server is not served here): the
 * value at a location when it was read. Objects read back as Map (or List, when their keys are
 * mostly 0..n), whole numbers as Long and other numbers as Double, as Firebase reads them.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mKey;
    private final Object mNode;

    DataSnapshot(String key, Object node) {
        mKey = key;
        mNode = node;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mNode != null;
    }

    public boolean hasChildren() {
        return mNode instanceof Map;
    }

    /** The children in their order: by key, or by the query's order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (mNode instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) mNode).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return Node.toValue(mNode);
    }

    public <T> T getValue(Class<T> valueType) {
        return Node.convert(mNode, valueType);
    }
}
