/*
 * Stand-in for Firebase Realtime Database (the game's server is not served here): one in-memory tree
 * of values for this process (see Node), the listeners on it and the writes kept for when the
 * connection drops. A write changes the tree at once; every listener whose view of the data it
 * changed, and the write's completion listener, are then called on the main thread after the call
 * returns. ".info/connected" tells the connection (goOffline / goOnline drop and restore it) and
 * ".info/serverTimeOffset" is 0: the server's clock is this machine's.
 */
package com.google.firebase.database;

import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase s_instance = null;

    /** A listener on a query, with the view of the data it was last told of. */
    private static final class Listening {
        final Query query;
        final Object listener;
        Object seen;

        Listening(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    /** A write kept for when the connection drops: the values by path below a location. */
    private static final class Kept {
        final String path;
        final Map<String, ?> update;

        Kept(String path, Map<String, ?> update) {
            this.path = path;
            this.update = update;
        }
    }

    private Object mRoot = null;
    private boolean mConnected = true;
    private final List<Listening> mListening = new ArrayList<Listening>();
    private final List<Kept> mOnDisconnect = new ArrayList<Kept>();

    public static synchronized FirebaseDatabase getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseDatabase();
        }
        return s_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Node.join("", path));
    }

    /** The connection drops: the server makes the writes kept for it, and .info/connected is false. */
    public synchronized void goOffline() {
        if (mConnected) {
            mConnected = false;
            for (Kept kept : mOnDisconnect) {
                mRoot = apply(mRoot, kept.path, kept.update);
            }
            mOnDisconnect.clear();
            changed();
        }
    }

    public synchronized void goOnline() {
        mConnected = true;
        changed();
    }

    private synchronized Object read(String path) {
        if (path.equals(".info") || path.startsWith(".info/")) {
            TreeMap<String, Object> info = new TreeMap<String, Object>();
            info.put("connected", mConnected);
            info.put("serverTimeOffset", 0L);
            return Node.get(info, path.replaceFirst("^\\.info/?", ""));
        }
        return Node.get(mRoot, path);
    }

    /** Each value of the update written at its path below path (null deletes), as one write. */
    private static Object apply(Object root, String path, Map<String, ?> update) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : update.entrySet()) {
            String at = Node.join(path, entry.getKey());
            if (at.startsWith(".info")) {
                throw new IllegalArgumentException("Firebase can't write to " + at);
            }
            root = Node.put(root, at, Node.normalize(entry.getValue(), now));
        }
        return root;
    }

    synchronized void update(final DatabaseReference ref, Map<String, ?> update, final DatabaseReference.CompletionListener listener) {
        mRoot = apply(mRoot, ref.mPath, update);
        changed();
        if (listener != null) {
            StandIn.post(() -> listener.onComplete(null, ref));
        }
    }

    /**
     * Runs the handler on the main thread after the call returns, on the data at path then, and
     * writes what it made of it unless it aborted.
     */
    void transact(final String path, final Transaction.Handler handler) {
        StandIn.post(() -> {
            DatabaseError error = null;
            Transaction.Result result = Transaction.abort();
            Object current;
            synchronized (this) {
                current = read(path);
                try {
                    result = handler.doTransaction(new MutableData(new Object[] {current}, ""));
                } catch (RuntimeException e) {
                    error = new DatabaseError(e.toString());
                }
                if (result.isSuccess()) {
                    current = result.mData.node();
                    mRoot = Node.put(mRoot, path, current);
                    changed();
                }
            }
            handler.onComplete(error, result.isSuccess(), error == null ? new DataSnapshot(Node.lastKey(path), current) : null);
        });
    }

    synchronized void readOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(Node.lastKey(query.mPath), query.view(read(query.mPath)));
        StandIn.post(() -> listener.onDataChange(snapshot));
    }

    /** A value listener is told of the data now, a child listener of each child now. */
    synchronized void listen(Query query, Object listener) {
        Listening listening = new Listening(query, listener);
        mListening.add(listening);
        Object view = query.view(read(query.mPath));
        tell(listening, view);
        if (listener instanceof ValueEventListener) {
            ValueEventListener valueListener = (ValueEventListener) listener;
            final DataSnapshot snapshot = new DataSnapshot(Node.lastKey(query.mPath), view);
            post(listening, () -> valueListener.onDataChange(snapshot));
        }
    }

    synchronized void stopListening(String path, Object listener) {
        mListening.removeIf(listening -> listening.listener == listener && listening.query.mPath.equals(path));
    }

    synchronized void onDisconnect(String path, Map<String, ?> update) {
        apply(null, path, update); // A write Firebase can't make is refused now, not when the connection drops.
        mOnDisconnect.add(new Kept(path, update));
    }

    synchronized void cancelOnDisconnect(String path) {
        for (Iterator<Kept> it = mOnDisconnect.iterator(); it.hasNext(); ) {
            String kept = it.next().path;
            if (path.isEmpty() || kept.equals(path) || kept.startsWith(path + "/")) {
                it.remove();
            }
        }
    }

    /** Tells each listener whose view of the data is no longer the one it was told of. */
    private void changed() {
        for (Listening listening : mListening) {
            Object view = listening.query.view(read(listening.query.mPath));
            if (!Objects.equals(view, listening.seen)) {
                if (listening.listener instanceof ValueEventListener) {
                    ValueEventListener valueListener = (ValueEventListener) listening.listener;
                    final DataSnapshot snapshot = new DataSnapshot(Node.lastKey(listening.query.mPath), view);
                    post(listening, () -> valueListener.onDataChange(snapshot));
                }
                tell(listening, view);
            }
        }
    }

    /** Tells a child listener which children were removed, added or changed since its last view. */
    private void tell(Listening listening, Object view) {
        Map<String, Object> before = Node.children(listening.seen);
        Map<String, Object> after = Node.children(view);
        listening.seen = view;
        if (!(listening.listener instanceof ChildEventListener)) {
            return;
        }
        final ChildEventListener listener = (ChildEventListener) listening.listener;
        for (Map.Entry<String, Object> child : before.entrySet()) {
            if (!after.containsKey(child.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                post(listening, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : after.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            final String previousKey = previous;
            if (!before.containsKey(child.getKey())) {
                post(listening, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!before.get(child.getKey()).equals(child.getValue())) {
                post(listening, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = child.getKey();
        }
    }

    /** Calls the listener on the main thread, if it is still listening then. */
    private void post(final Listening listening, final Runnable call) {
        StandIn.post(() -> {
            boolean listens;
            synchronized (this) {
                listens = mListening.contains(listening);
            }
            if (listens) {
                call.run();
            }
        });
    }
}
