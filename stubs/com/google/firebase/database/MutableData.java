/*
 * Stand-in for Firebase Realtime Database's MutableData (the game's server is not served here): the
 * data a transaction handler reads and changes; a child's changes are the whole data's.
 */
package com.google.firebase.database;

import java.util.Map;

public class MutableData {
    /** The whole data, shared with every child made of it. */
    private final Object[] mRoot;
    private final String mPath;

    MutableData(Object[] root, String path) {
        mRoot = root;
        mPath = path;
    }

    Object node() {
        return Node.get(mRoot[0], mPath);
    }

    public Object getValue() {
        return Node.toValue(node());
    }

    public <T> T getValue(Class<T> valueType) {
        return Node.convert(node(), valueType);
    }

    public void setValue(Object value) {
        mRoot[0] = Node.put(mRoot[0], mPath, Node.normalize(value, System.currentTimeMillis()));
    }

    public boolean hasChild(String path) {
        return Node.get(node(), Node.join("", path)) != null;
    }

    public MutableData child(String path) {
        return new MutableData(mRoot, Node.join(mPath, path));
    }
}
