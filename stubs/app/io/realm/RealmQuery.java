// Stand-in for Realm's RealmQuery (Realm cannot run on a JVM host): filters a snapshot of one
// record class by field values.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm.Store store;
    private final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        // An unknown field throws only when findAll runs, not here as in Realm.
        conditions.add(o -> value == null ? Realm.read(o, field) == null : value.equals(Realm.read(o, field)));
        return this;
    }

    public RealmQuery<E> contains(String field, String value) {
        conditions.add(o -> {
            Object v = Realm.read(o, field);
            return v != null && v.toString().contains(value);
        });
        return this;
    }

    /**
     * A fixed list; Realm's RealmResults update live as records change.
     */
    public List<E> findAll() {
        List<E> result = new ArrayList<>();
        for (Object o : store.snapshot(type)) {
            if (conditions.stream().allMatch(c -> c.test(o))) result.add(type.cast(o));
        }
        return result;
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
