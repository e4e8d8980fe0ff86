// Stand-in for Realm (served, but it needs an Android native library and a Gradle bytecode
// transformer): one in-memory store shared by all threads. Stored records are the managed objects
// themselves, so writes to them update the store; copies in and out are deep.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Store STORE = new Store();
    private static final RealmConfiguration CONFIGURATION = new RealmConfiguration();

    public static void init(Context context) {
    }

    /**
     * A new instance each call, all sharing one store on any thread; Realm caches instances per
     * thread and confines each to it.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return CONFIGURATION;
    }

    /**
     * Clears the store even while instances are open and ignores the configuration; Realm throws
     * IllegalStateException then.
     */
    public static void deleteRealm(RealmConfiguration configuration) {
        STORE.clear();
    }

    @Override
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(STORE, type);
    }

    /**
     * Nesting works here because the lock is reentrant, and only the outermost begin saves the
     * tables; Realm throws IllegalStateException when a transaction is already open.
     */
    public void beginTransaction() {
        STORE.lock.lock();
        STORE.begin();
    }

    public void commitTransaction() {
        STORE.lock.unlock();
    }

    /**
     * Only the set of records is restored, not field values written to managed objects; Realm
     * reverts every change.
     */
    public void cancelTransaction() {
        STORE.rollback();
        STORE.lock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Needs no transaction and stores a second record for a repeated primary key; Realm throws on
     * both.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        @SuppressWarnings("unchecked") E copy = (E) STORE.copy(object);
        STORE.manage((RealmObject) copy);
        return copy;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        Field key = primaryKey(object.getClass());
        Object id = read(object, key.getName());
        for (Object stored : STORE.snapshot(object.getClass())) {
            if (stored.getClass() == object.getClass() && java.util.Objects.equals(read(stored, key.getName()), id)) {
                Object copy = copyToRealm(object);
                synchronized (STORE) {
                    for (Field f : fields(object.getClass())) write(stored, f, read(copy, f));
                    STORE.tables.get(object.getClass()).removeIf(x -> x == copy);
                }
                @SuppressWarnings("unchecked") E result = (E) stored;
                return result;
            }
        }
        return copyToRealm(object);
    }

    /**
     * Copies unmanaged objects too; Realm throws IllegalArgumentException for unmanaged or deleted
     * ones.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        @SuppressWarnings("unchecked") E copy = (E) STORE.copy(object);
        return copy;
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E o : objects) copies.add(copyFromRealm(o));
        return copies;
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        throw new IllegalArgumentException(type.getName() + " has no primary key");
    }

    static Object read(Object o, String name) {
        for (Field f : fields(o.getClass())) if (f.getName().equals(name)) return read(o, f);
        throw new IllegalArgumentException("No field " + name + " in " + o.getClass().getName());
    }

    private static Object read(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object o, Field f, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The records of every class, and every stored list, guarded by its own monitor; the lock
     * keeps write transactions one at a time.
     */
    static class Store {
        final ReentrantLock lock = new ReentrantLock();
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final Set<RealmList<?>> lists = Collections.newSetFromMap(new IdentityHashMap<>());
        private Map<Class<?>, List<RealmObject>> saved;

        synchronized void clear() {
            tables.clear();
            lists.clear();
        }

        synchronized List<Object> snapshot(Class<?> type) {
            List<Object> result = new ArrayList<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                if (type.isAssignableFrom(e.getKey())) result.addAll(e.getValue());
            }
            return result;
        }

        synchronized void begin() {
            if (lock.getHoldCount() > 1) return;
            saved = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) saved.put(e.getKey(), new ArrayList<>(e.getValue()));
        }

        /** Restores the records added or deleted since the transaction began. */
        synchronized void rollback() {
            if (saved == null) return;
            for (List<RealmObject> table : tables.values()) for (RealmObject o : table) o.store = null;
            tables.clear();
            tables.putAll(saved);
            for (List<RealmObject> table : tables.values()) for (RealmObject o : table) {
                o.store = this;
                o.deleted = false;
            }
            saved = null;
        }

        /** Stores an object and everything it holds. */
        synchronized void manage(RealmObject o) {
            if (o.store == this && !o.deleted) return;
            o.store = this;
            o.deleted = false;
            tables.computeIfAbsent(o.getClass(), c -> new ArrayList<>()).add(o);
            for (Field f : fields(o.getClass())) {
                Object v = read(o, f);
                if (v instanceof RealmList) {
                    RealmList<?> list = (RealmList<?>) v;
                    list.store = this;
                    lists.add(list);
                    for (Object item : list) if (item instanceof RealmObject) manage((RealmObject) item);
                } else if (v instanceof RealmObject) {
                    manage((RealmObject) v);
                }
            }
        }

        synchronized void delete(RealmObject o) {
            List<RealmObject> table = tables.get(o.getClass());
            if (table != null) table.removeIf(x -> x == o);
            for (RealmList<?> list : lists) list.removeIf(x -> x == o);
            o.deleted = true;
        }

        /** A deep, unmanaged copy. */
        synchronized Object copy(Object o) {
            if (o instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) o) list.add(copy(item));
                return list;
            }
            if (!(o instanceof RealmObject)) return o;
            try {
                java.lang.reflect.Constructor<?> constructor = o.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                Object copy = constructor.newInstance();
                for (Field f : fields(o.getClass())) write(copy, f, copy(read(o, f)));
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot copy " + o.getClass().getName(), e);
            }
        }
    }
}
