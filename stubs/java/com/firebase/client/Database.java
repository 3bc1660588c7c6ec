// Stand-in for the Firebase realtime database: one in-memory data tree per database host, shared by the client and the REST paths.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Trees are immutable: a write builds a new root that shares the untouched subtrees, so a snapshot is just a
 * node. Inside, a node is a TreeMap in Firebase key order (keys that are 32-bit integers first, by value, then
 * the rest as strings) or a Long, Double, Boolean or String leaf; an empty node is null. Handed out, maps are
 * HashMaps and a node whose keys are integers filling more than half of 0..max is an ArrayList.
 * <p>
 * The app's client sees the "view" tree. Online, view and server tree are the same; offline, the client's writes
 * only reach its view and wait for goOnline, and writes from outside are not seen until then.
 */
public final class Database {
    static final Object LOCK = new Object();
    static final Comparator<String> ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = index(a), y = index(b);
            if (x != null && y != null) return x.equals(y) ? a.compareTo(b) : x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] pushTail = new int[12];
    private static long pushTime;

    private static final Map<String, Object> server = new HashMap<>();
    private static final Map<String, Object> view = new HashMap<>();
    private static final List<Object[]> pending = new ArrayList<>(); // {host, changes} written by the client offline
    private static final List<Registration> registrations = new ArrayList<>();
    private static boolean online = true;

    private Database() {
    }

    /** url: "https://<fbid>.firebaseio.com/<path>" (a trailing '/' or none); values as described above (Map/List/Long/Double/Boolean/String), null when empty */
    public static Object get(String url) {
        String[] at = parse(url);
        synchronized (LOCK) {
            return export(node(server.get(at[0]), at[1]));
        }
    }

    /** PUT; null deletes; fires listeners */
    public static void set(String url, Object value) {
        String[] at = parse(url);
        write(at[0], Collections.singletonMap(at[1], normalize(value)), false);
    }

    /** PATCH: sets each child (a key may be a path); fires listeners once */
    public static void update(String url, Map<String, Object> children) {
        String[] at = parse(url);
        Map<String, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet())
            changes.put(join(at[1], e.getKey()), normalize(e.getValue()));
        write(at[0], changes, false);
    }

    /** POST: new child under a generated, time-ordered key; returns the key */
    public static String push(String url, Object value) {
        String[] at = parse(url);
        String key;
        synchronized (LOCK) {
            key = pushKey();
            write(at[0], Collections.singletonMap(join(at[1], key), normalize(value)), false);
        }
        return key;
    }

    /** Empties every tree and drops every listener (tests start clean). */
    public static void clear() {
        synchronized (LOCK) {
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            server.clear();
            view.clear();
            pending.clear();
            online = true;
        }
    }

    // ---- the client's side ----

    static void setOnline(boolean on) {
        synchronized (LOCK) {
            if (online == on) return;
            online = on;
            if (!on) return;
            for (Object[] p : pending) {
                @SuppressWarnings("unchecked") Map<String, Object> changes = (Map<String, Object>) p[1];
                server.put((String) p[0], apply(server.get(p[0]), changes));
            }
            pending.clear();
            List<String> hosts = new ArrayList<>(server.keySet());
            for (String host : view.keySet()) if (!hosts.contains(host)) hosts.add(host);
            for (String host : hosts) commit(host, server.get(host));
        }
    }

    /** Writes internal values at paths of one host, from the client or (client false) from outside. */
    static void write(String host, Map<String, Object> changes, boolean client) {
        synchronized (LOCK) {
            if (online) {
                Object root = apply(server.get(host), changes);
                server.put(host, root);
                commit(host, root);
            } else if (client) {
                pending.add(new Object[]{host, changes});
                commit(host, apply(view.get(host), changes));
            } else {
                server.put(host, apply(server.get(host), changes));
            }
        }
    }

    /** The node the client sees at a path. */
    static Object read(String host, String path) {
        synchronized (LOCK) {
            return node(view.get(host), path);
        }
    }

    static void listen(Firebase ref, Object listener, boolean once) {
        synchronized (LOCK) {
            Registration r = new Registration(ref, listener, once);
            Object now = node(view.get(ref.host), ref.path);
            if (listener instanceof ValueEventListener) {
                post(r, new DataSnapshot(ref, now), null, 0);
            } else {
                fireChildren(r, null, now);
            }
            if (!once) registrations.add(r);
        }
    }

    static void unlisten(Firebase ref, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.ref.host.equals(ref.host) && r.ref.path.equals(ref.path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Runs a transaction on the client's value; the handler runs on the calling thread, onComplete on the main looper. */
    static void transact(final Firebase ref, final Transaction.Handler handler) {
        synchronized (LOCK) {
            MutableData data = new MutableData(export(read(ref.host, ref.path)));
            // doTransaction runs once, on the calling thread, against the client's view and while
            // holding LOCK; the Firebase client may call it several times, off the main thread,
            // until the server value agrees.
            Transaction.Result result = handler.doTransaction(data);
            final boolean committed = result != null && result.success;
            if (committed)
                write(ref.host, Collections.singletonMap(ref.path, normalize(result.data.getValue())), true);
            final DataSnapshot snapshot = new DataSnapshot(ref, read(ref.host, ref.path));
            mainThread(new Runnable() {
                @Override
                public void run() {
                    handler.onComplete(null, committed, snapshot);
                }
            });
        }
    }

    // ---- events ----

    private static final class Registration {
        final Firebase ref;
        final Object listener;
        final boolean once;
        volatile boolean active = true;

        Registration(Firebase ref, Object listener, boolean once) {
            this.ref = ref;
            this.listener = listener;
            this.once = once;
        }
    }

    /** Sets the client's view of a host and fires the listeners whose node changed. */
    private static void commit(String host, Object root) {
        Object old = view.put(host, root);
        for (Registration r : registrations) {
            if (!r.ref.host.equals(host)) continue;
            Object before = node(old, r.ref.path), after = node(root, r.ref.path);
            if (before == null ? after == null : before.equals(after)) continue;
            if (r.listener instanceof ValueEventListener) post(r, new DataSnapshot(r.ref, after), null, 0);
            else fireChildren(r, before, after);
        }
    }

    /** Child events from one state of a node to the next: removed first, then added and changed in key order. */
    private static void fireChildren(Registration r, Object before, Object after) {
        // Children are ordered by key alone, and onChildMoved is never posted; the Firebase client
        // orders by priority before key and reports a move when a child's place changes.
        Map<String, Object> was = children(before), is = children(after);
        for (Map.Entry<String, Object> e : was.entrySet())
            if (!is.containsKey(e.getKey())) post(r, new DataSnapshot(r.ref.child(e.getKey()), e.getValue()), null, 2);
        String previous = null;
        for (Map.Entry<String, Object> e : is.entrySet()) {
            Object old = was.get(e.getKey());
            if (old == null) post(r, new DataSnapshot(r.ref.child(e.getKey()), e.getValue()), previous, 0);
            else if (!old.equals(e.getValue()))
                post(r, new DataSnapshot(r.ref.child(e.getKey()), e.getValue()), previous, 1);
            previous = e.getKey();
        }
    }

    /** kind: 0 added (or value), 1 changed, 2 removed; delivered only while the registration stands. */
    private static void post(final Registration r, final DataSnapshot snapshot, final String previous, final int kind) {
        mainThread(new Runnable() {
            @Override
            public void run() {
                if (!r.active) return;
                if (r.once) r.active = false;
                if (r.listener instanceof ValueEventListener) {
                    ((ValueEventListener) r.listener).onDataChange(snapshot);
                    return;
                }
                ChildEventListener l = (ChildEventListener) r.listener;
                if (kind == 0) l.onChildAdded(snapshot, previous);
                else if (kind == 1) l.onChildChanged(snapshot, previous);
                else l.onChildRemoved(snapshot);
            }
        });
    }

    private static void mainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    // ---- trees ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    static Object node(Object root, String path) {
        Object n = root;
        for (String key : segments(path)) {
            if (!(n instanceof Map)) return null;
            n = ((Map<?, ?>) n).get(key);
        }
        return n;
    }

    private static Object apply(Object root, Map<String, Object> changes) {
        for (Map.Entry<String, Object> e : changes.entrySet())
            root = with(root, segments(e.getKey()), 0, e.getValue());
        return root;
    }

    /** A copy of node with value at the path seg[i..]; a leaf on the way becomes a node; emptied nodes vanish. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] seg, int i, Object value) {
        if (i == seg.length) return value;
        TreeMap<String, Object> m = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(ORDER);
        Object child = with(m.get(seg[i]), seg, i + 1, value);
        if (child == null) m.remove(seg[i]);
        else m.put(seg[i], child);
        return m.isEmpty() ? null : m;
    }

    /** Plain Java to an internal node: whole numbers become Long, other numbers Double; empty maps and lists null. */
    static Object normalize(Object value) {
        if (value == null || value.equals(null)) return null; // org.json's JSONObject.NULL equals null
        if (value instanceof Map || value instanceof List) {
            TreeMap<String, Object> m = new TreeMap<>(ORDER);
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Object v = normalize(e.getValue());
                    if (v != null) m.put(String.valueOf(e.getKey()), v);
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    Object v = normalize(list.get(i));
                    if (v != null) m.put(String.valueOf(i), v);
                }
            }
            return m.isEmpty() ? null : m;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Boolean || value instanceof String) return value;
        // Beans and any other type throw here, whereas the Firebase client turns bean objects into
        // maps when they are written.
        throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName());
    }

    /** An internal node as plain Java, freshly copied. */
    static Object export(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = children(node);
        int max = -1;
        for (String key : m.keySet()) {
            Integer i = index(key);
            if (i == null || i < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, i);
        }
        if (2L * m.size() > max + 1L) {
            ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : m.entrySet()) list.set(index(e.getKey()), export(e.getValue()));
            return list;
        }
        return exportMap(node);
    }

    static HashMap<String, Object> exportMap(Object node) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) map.put(e.getKey(), export(e.getValue()));
        return map;
    }

    /** The key as a 32-bit integer when it is written as one ("7", "-3"; not "07"), else null. */
    private static Integer index(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? (Integer) (int) v : null;
    }

    // ---- paths ----

    /** "https://host/a/b/" -> {host, "a/b"}; a trailing ".json" and a query are dropped. */
    static String[] parse(String url) {
        String s = url;
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        int slash = s.indexOf('/');
        String host = (slash < 0 ? s : s.substring(0, slash)).toLowerCase();
        String path = join("", slash < 0 ? "" : s.substring(slash + 1));
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        return new String[]{host, path};
    }

    /** Joins two paths, dropping empty segments. */
    static String join(String path, String more) {
        StringBuilder b = new StringBuilder(path);
        for (String key : more.split("/")) {
            if (key.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(key);
        }
        return b.toString();
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** 8 characters of time, then 12 that are random and counted up within one millisecond, all in ASCII order. */
    private static String pushKey() {
        long now = Math.max(System.currentTimeMillis(), pushTime);
        if (now == pushTime) {
            int i = pushTail.length - 1;
            while (i > 0 && pushTail[i] == 63) pushTail[i--] = 0;
            pushTail[i]++;
        } else {
            pushTime = now;
            for (int i = 0; i < pushTail.length; i++) pushTail[i] = RANDOM.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        return new String(key);
    }
}
