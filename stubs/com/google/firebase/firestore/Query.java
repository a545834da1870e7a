// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here): filters, order and
// limit run against the in-memory store of the FirebaseFirestore stand-in, with Firestore's value ordering.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<DocumentSnapshot>> filters;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Predicate<DocumentSnapshot>> filters,
                  List<String> orderFields, List<Direction> orderDirections, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
    }

    private Query where(Predicate<DocumentSnapshot> filter) {
        List<Predicate<DocumentSnapshot>> f = new ArrayList<>(filters);
        f.add(filter);
        return new Query(firestore, collectionPath, f, orderFields, orderDirections, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        Object v = firestore.normalizeValue(value);
        return where(d -> d.contains(field) && compare(d.get(field), v) == 0);
    }

    /**
     * An empty values list here matches no document, whereas Firestore rejects an empty in filter
     * with IllegalArgumentException.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        List<Object> vs = new ArrayList<>();
        for (Object o : values) vs.add(firestore.normalizeValue(o));
        return where(d -> {
            if (!d.contains(field)) return false;
            for (Object v : vs) if (compare(d.get(field), v) == 0) return true;
            return false;
        });
    }

    public Query whereGreaterThan(String field, Object value) {
        Object v = firestore.normalizeValue(value);
        return where(d -> d.contains(field) && sameType(d.get(field), v) && compare(d.get(field), v) > 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        Object v = firestore.normalizeValue(value);
        return where(d -> d.contains(field) && sameType(d.get(field), v) && compare(d.get(field), v) <= 0);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> f = new ArrayList<>(orderFields);
        List<Direction> d = new ArrayList<>(orderDirections);
        f.add(field);
        d.add(direction);
        // As in Firestore, documents without an ordered field are left out.
        Query q = new Query(firestore, collectionPath, filters, f, d, limit);
        return q.where(doc -> doc.contains(field));
    }

    /**
     * A negative limit here means no limit and zero gives an empty result, whereas Firestore
     * throws IllegalArgumentException for any limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orderFields, orderDirections, limit);
    }

    /**
     * The query runs on the calling thread and the task is already complete, unlike Firestore,
     * which completes it later.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    QuerySnapshot run() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (DocumentSnapshot d : firestore.documentsOf(collectionPath)) {
            boolean ok = true;
            for (Predicate<DocumentSnapshot> f : filters) ok &= f.test(d);
            if (ok) docs.add(d);
        }
        Comparator<DocumentSnapshot> order = (a, b) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int c = compare(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
                if (c != 0) return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
            }
            return a.getId().compareTo(b.getId());
        };
        Collections.sort(docs, order);
        if (limit >= 0 && docs.size() > limit) docs = new ArrayList<>(docs.subList(0, (int) limit));
        return new QuerySnapshot(docs);
    }

    // Firestore orders values by type first (null, boolean, number, timestamp, string, reference, geo point,
    // array, map), then by value.
    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 5;
        if (v instanceof GeoPoint) return 6;
        if (v instanceof List) return 7;
        return 8;
    }

    private static boolean sameType(Object a, Object b) {
        return typeOrder(a) == typeOrder(b);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 0: return 0;
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every number here, whereas Firestore orders NaN
                // before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            case 5: return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 6: return ((GeoPoint) a).compareTo((GeoPoint) b);
            case 7: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                Map<String, Object> ma = (Map<String, Object>) a, mb = (Map<String, Object>) b;
                // Unequal maps are ordered by hash code here, unlike Firestore, which compares
                // maps key by key in sorted key order.
                return ma.equals(mb) ? 0 : Integer.compare(ma.hashCode(), mb.hashCode());
            }
        }
    }
}
