// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served here and needs
// Google's servers). Documents are kept in the app's files (firestore.json, read back when the app starts again),
// first seeded from firestore-seed.json (a classpath resource, else the file named by -Dfenrevo.firestore.seed,
// default stubs/firestore-seed.json): an object of document path -> fields, where {"_seconds","_nanoseconds"} is a
// Timestamp, {"_latitude","_longitude"} a GeoPoint and {"_path"} a DocumentReference. What the app's backend writes
// to Firestore (the backend stand-in's <url_base>/firestore/changes) is pulled in before each read and write; each
// document the app writes is sent to <url_base>/firestore/write, so the backend sees it as it would in Firestore.
package com.google.firebase.firestore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path (no leading or trailing slash) -> fields. */
    private final Map<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<QueryListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final SecureRandom random = new SecureRandom();

    private final java.io.File file = new java.io.File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firestore.json");
    /** How many of the backend's writes have been pulled in (kept in the file as "_server_changes"). */
    private int serverChanges;

    private FirebaseFirestore() {
        if (file.isFile()) load();
        else loadSeed();
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        String p = normalize(path);
        if (p.isEmpty() || p.split("/").length % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + p + " has " + p.split("/").length);
        }
        return new CollectionReference(this, p);
    }

    public DocumentReference document(String path) {
        String p = normalize(path);
        if (p.isEmpty() || p.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + p + " has " + p.split("/").length);
        }
        return new DocumentReference(this, p);
    }

    // ---- store ----

    static String normalize(String path) {
        // Runs of slashes collapse to one here, whereas Firestore rejects any path that contains
        // "//".
        String p = path.replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static String parentOf(String docPath) {
        int i = docPath.lastIndexOf('/');
        return i < 0 ? "" : docPath.substring(0, i);
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 20; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    synchronized DocumentSnapshot read(String path) {
        pull();
        Map<String, Object> data = docs.get(path);
        return new DocumentSnapshot(this, path, data == null ? null : copy(data));
    }

    synchronized List<DocumentSnapshot> documentsOf(String collectionPath) {
        pull();
        List<DocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            if (parentOf(e.getKey()).equals(collectionPath)) {
                out.add(new DocumentSnapshot(this, e.getKey(), copy(e.getValue())));
            }
        }
        return out;
    }

    Task<Void> write(String path, Object data, boolean merge) {
        Map<String, Object> fields = toFields(data);
        synchronized (this) {
            pull();
            Map<String, Object> doc = merge && docs.containsKey(path) ? docs.get(path) : new LinkedHashMap<>();
            mergeInto(doc, fields);
            docs.put(path, doc);
            save();
            push(path);
        }
        changed(path);
        // Each write, update and delete here returns a task that is already complete, whereas in
        // Firestore the task completes only once the backend confirms the change.
        return Tasks.forResult(null);
    }

    Task<Void> update(String path, Map<String, Object> fields) {
        synchronized (this) {
            pull();
            Map<String, Object> doc = docs.get(path);
            if (doc == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String[] keys = e.getKey().split("\\.");
                Map<String, Object> m = doc;
                for (int i = 0; i < keys.length - 1; i++) {
                    Object next = m.get(keys[i]);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        m.put(keys[i], next);
                    }
                    m = cast(next);
                }
                // A FieldValue.increment given to update is stored as the sentinel itself and is
                // not added to the kept number as Firestore does; only set applies increments,
                // through mergeInto.
                m.put(keys[keys.length - 1], normalizeValue(e.getValue()));
            }
            save();
            push(path);
        }
        changed(path);
        return Tasks.forResult(null);
    }

    Task<Void> delete(String path) {
        synchronized (this) {
            docs.remove(path);
            save();
            push(path);
        }
        changed(path);
        return Tasks.forResult(null);
    }

    // ---- snapshot listeners ----

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        QueryListener l = new QueryListener(query, listener);
        listeners.add(l);
        l.deliver();
        return () -> {
            l.removed = true;
            listeners.remove(l);
        };
    }

    private void changed(String docPath) {
        String parent = parentOf(docPath);
        for (QueryListener l : listeners) {
            if (l.query.collectionPath.equals(parent)) l.deliver();
        }
    }

    private final class QueryListener {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        volatile boolean removed;
        private List<String> last;

        QueryListener(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Like Firestore, a listener hears of its query's result when it first listens and when the result changes. */
        synchronized void deliver() {
            QuerySnapshot snapshot = query.run();
            List<String> docs = new ArrayList<>();
            for (DocumentSnapshot d : snapshot.getDocuments()) docs.add(d.toString());
            if (docs.equals(last)) return;
            last = docs;
            mainHandler.post(() -> {
                if (!removed) listener.onEvent(snapshot, null);
            });
        }
    }

    // ---- values ----

    private Map<String, Object> toFields(Object data) {
        // A custom object goes through Gson, which reads its fields rather than the public getters
        // that Firestore's mapper reads, so @Exclude, @PropertyName and @ServerTimestamp have no
        // effect here.
        Object v = data instanceof Map ? data : fromJson(new Gson().toJsonTree(data));
        if (!(v instanceof Map)) throw new IllegalArgumentException("Invalid data. Data must be a Map or a custom object");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), normalizeValue(e.getValue()));
        return out;
    }

    /** The forms the store keeps: null, Boolean, Long, Double, String, Timestamp, GeoPoint, DocumentReference, List, Map. */
    Object normalizeValue(Object v) {
        if (v == null || v instanceof Boolean || v instanceof String || v instanceof Long || v instanceof Double
                || v instanceof Timestamp || v instanceof GeoPoint || v instanceof DocumentReference
                || v instanceof FieldValue.Increment) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Date) return new Timestamp((Date) v);
        // Takes the device's clock at the moment of the write, whereas Firestore fills in the
        // server's time.
        if (v instanceof FieldValue.ServerTimestamp) return Timestamp.now();
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), normalizeValue(e.getValue()));
            return m;
        }
        if (v instanceof Iterable) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Iterable<?>) v) l.add(normalizeValue(o));
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) v) l.add(normalizeValue(o));
            return l;
        }
        return normalizeValue(fromJson(new Gson().toJsonTree(v)));
    }

    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                mergeInto(cast(old), cast(e.getValue()));
            } else if (e.getValue() instanceof FieldValue.Increment) {
                // A Double already kept counts as 0 here, so the field becomes just the increment,
                // whereas Firestore adds the increment to any number, e.g. 1.5 plus increment(2)
                // gives 2 here but 3.5 in Firestore.
                target.put(e.getKey(), (old instanceof Long ? (Long) old : 0L) + ((FieldValue.Increment) e.getValue()).by);
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    static Map<String, Object> copy(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), copyValue(e.getValue()));
        return out;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Map) return copy(cast(v));
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copyValue(o));
            return l;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object m) {
        return (Map<String, Object>) m;
    }

    // ---- the app's files, the backend's writes ----

    private void save() {
        JsonObject json = new JsonObject();
        json.addProperty("_server_changes", serverChanges);
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) json.add(e.getKey(), toJson(e.getValue()));
        try {
            Files.writeString(file.toPath(), json.toString());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("firestore.json could not be written", e);
        }
    }

    private void load() {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
            serverChanges = json.remove("_server_changes").getAsInt();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) docs.put(e.getKey(), cast(fromJson(e.getValue())));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("firestore.json could not be read", e);
        }
    }

    private JsonElement toJson(Object v) {
        if (v instanceof Timestamp) return fromMap("_seconds", ((Timestamp) v).getSeconds(), "_nanoseconds", ((Timestamp) v).getNanoseconds());
        if (v instanceof GeoPoint) return fromMap("_latitude", ((GeoPoint) v).getLatitude(), "_longitude", ((GeoPoint) v).getLongitude());
        if (v instanceof DocumentReference) return fromMap("_path", ((DocumentReference) v).getPath());
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Object> e : cast(v).entrySet()) o.add(e.getKey(), toJson(e.getValue()));
            return o;
        }
        if (v instanceof List) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (Object o : (List<?>) v) a.add(toJson(o));
            return a;
        }
        return new Gson().toJsonTree(v);
    }

    private JsonElement fromMap(Object... keysAndValues) {
        Map<Object, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return new Gson().toJsonTree(m);
    }

    /** Applies the backend's Firestore writes made since the last pull; without a connection the kept documents answer. */
    private java.net.HttpURLConnection backend(String path) throws java.io.IOException {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        String base = context.getString(context.getResources().getIdentifier("url_base", "string", context.getPackageName())).replaceAll("/+$", "");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL((base.contains("://") ? base : "https://" + base) + path).openConnection();
        c.setConnectTimeout(2000);
        return c;
    }

    /** Sends a document as it now stands (null when deleted) to the backend, which shares the app's Firestore. */
    private void push(String path) {
        JsonObject body = new JsonObject();
        body.addProperty("path", path);
        body.add("fields", docs.containsKey(path) ? toJson(docs.get(path)) : null);
        try {
            java.net.HttpURLConnection c = backend("/firestore/write");
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            c.getInputStream().close();
        } catch (java.io.IOException e) {
            // without a connection the app's own copy stands
        }
    }

    private void pull() {
        JsonElement changes;
        try {
            java.net.HttpURLConnection c = backend("/firestore/changes?since=" + serverChanges);
            try (InputStream in = c.getInputStream()) {
                changes = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("result");
            }
        } catch (java.io.IOException e) {
            return;
        }
        List<String> paths = new ArrayList<>();
        for (JsonElement e : changes.getAsJsonArray()) {
            String path = e.getAsJsonObject().get("path").getAsString();
            JsonElement fields = e.getAsJsonObject().get("fields");
            if (fields == null || fields.isJsonNull()) docs.remove(path);
            else mergeInto(docs.computeIfAbsent(path, p -> new LinkedHashMap<>()), cast(fromJson(fields)));
            paths.add(path);
            serverChanges++;
        }
        if (paths.isEmpty()) return;
        save();
        for (String path : paths) changed(path);
    }

    // ---- seed ----

    private void loadSeed() {
        try {
            JsonElement json = null;
            InputStream in = FirebaseFirestore.class.getClassLoader() == null ? null
                    : FirebaseFirestore.class.getClassLoader().getResourceAsStream("firestore-seed.json");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r);
                }
            } else {
                Path file = Paths.get(System.getProperty("fenrevo.firestore.seed", "stubs/firestore-seed.json"));
                if (Files.isRegularFile(file)) json = JsonParser.parseString(Files.readString(file));
            }
            if (json == null) return;
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                docs.put(normalize(e.getKey()), cast(fromJson(e.getValue())));
            }
        } catch (Exception e) {
            throw new IllegalStateException("firestore-seed.json could not be read", e);
        }
    }

    private Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            if (e.getAsJsonPrimitive().isString()) return e.getAsString();
            String n = e.getAsString();
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) e.getAsDouble() : (Object) e.getAsLong();
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(fromJson(x));
            return l;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 2 && o.has("_seconds") && o.has("_nanoseconds")) {
            return new Timestamp(o.get("_seconds").getAsLong(), o.get("_nanoseconds").getAsInt());
        }
        if (o.size() == 1 && o.has("_path")) return new DocumentReference(this, o.get("_path").getAsString());
        if (o.size() == 2 && o.has("_latitude") && o.has("_longitude")) {
            return new GeoPoint(o.get("_latitude").getAsDouble(), o.get("_longitude").getAsDouble());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> x : o.entrySet()) m.put(x.getKey(), fromJson(x.getValue()));
        return m;
    }
}
