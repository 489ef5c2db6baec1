/*
 * Stand-in for Firebase Realtime Database's Query (the game's server is not served here): the
 * children of a location ordered by one child's value (then by key), kept from startAt to endAt,
 * the last n of them; listeners on it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase mDatabase;
    final String mPath;
    private final String mOrderBy;
    private final Double mStart;
    private final Double mEnd;
    private final int mLimit;

    Query(FirebaseDatabase database, String path, String orderBy, Double start, Double end, int limit) {
        mDatabase = database;
        mPath = path;
        mOrderBy = orderBy;
        mStart = start;
        mEnd = end;
        mLimit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, Node.join("", path), mStart, mEnd, mLimit);
    }

    public Query startAt(double value) {
        return new Query(mDatabase, mPath, mOrderBy, value, mEnd, mLimit);
    }

    public Query endAt(double value) {
        return new Query(mDatabase, mPath, mOrderBy, mStart, value, mLimit);
    }

    public Query limitToLast(int limit) {
        return new Query(mDatabase, mPath, mOrderBy, mStart, mEnd, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.readOnce(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.stopListening(mPath, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.stopListening(mPath, listener);
    }

    /** What this query sees of the data now: the node, or the children it keeps, in its order. */
    Object view(Object node) {
        if (mOrderBy == null && mLimit == 0) {
            return node;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<Map.Entry<String, Object>>(Node.children(node).entrySet());
        if (mOrderBy != null) {
            // A stable sort: children of equal value stay in key order.
            children.sort((a, b) -> Node.VALUE_ORDER.compare(Node.get(a.getValue(), mOrderBy), Node.get(b.getValue(), mOrderBy)));
            children.removeIf(child -> {
                Object value = Node.get(child.getValue(), mOrderBy);
                return (mStart != null && Node.VALUE_ORDER.compare(value, mStart) < 0)
                        || (mEnd != null && Node.VALUE_ORDER.compare(value, mEnd) > 0);
            });
        }
        if (mLimit > 0 && children.size() > mLimit) {
            children = children.subList(children.size() - mLimit, children.size());
        }
        Map<String, Object> kept = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> child : children) {
            kept.put(child.getKey(), child.getValue());
        }
        return kept.isEmpty() ? null : kept;
    }
}
