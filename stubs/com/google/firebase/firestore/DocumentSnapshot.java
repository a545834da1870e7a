// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served here): a copy of a
// document of the in-memory store taken when it was read. Field names may be dotted paths into nested maps.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    final FirebaseFirestore firestore;
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    public boolean exists() {
        return data != null;
    }

    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copy(data);
    }

    public boolean contains(@NonNull String field) {
        Map<String, Object> m = data;
        // The dotted path is split with no check for empty segments, unlike Firestore, which
        // throws IllegalArgumentException for an empty path or one with a leading, trailing or
        // doubled dot.
        String[] keys = field.split("\\.");
        for (int i = 0; m != null && i < keys.length; i++) {
            if (!m.containsKey(keys[i])) return false;
            if (i == keys.length - 1) return true;
            Object next = m.get(keys[i]);
            m = next instanceof Map ? FirebaseFirestore.cast(next) : null;
        }
        return false;
    }

    @Nullable
    public Object get(@NonNull String field) {
        Object v = data;
        // This uses the same unchecked split: a path such as "a." looks up "a", and "a..b" gives
        // null, where Firestore throws for both.
        for (String key : field.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(key);
        }
        return v;
    }

    private <T> T get(String field, Class<T> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }

    @Nullable
    public String getString(@NonNull String field) {
        return get(field, String.class);
    }

    @Nullable
    public Boolean getBoolean(@NonNull String field) {
        return get(field, Boolean.class);
    }

    @Nullable
    public Long getLong(@NonNull String field) {
        Number n = get(field, Number.class);
        return n == null ? null : n.longValue();
    }

    @Nullable
    public Double getDouble(@NonNull String field) {
        Number n = get(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field) {
        return get(field, Timestamp.class);
    }

    @Nullable
    public Date getDate(@NonNull String field) {
        Timestamp t = getTimestamp(field);
        return t == null ? null : t.toDate();
    }

    @Nullable
    public GeoPoint getGeoPoint(@NonNull String field) {
        return get(field, GeoPoint.class);
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + path + ", data=" + data + "}";
    }
}
