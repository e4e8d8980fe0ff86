// Stand-in for Realm's RealmList (Realm cannot run on a JVM host): a list whose records become
// managed when the list is stored or they are added to a stored list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    transient Realm.Store store;

    public RealmList() {
    }

    @Override
    public boolean add(E e) {
        if (store == null) return super.add(e);
        synchronized (store) {
            // Stores this very object; Realm's managed list stores a copy of an unmanaged one.
            if (e instanceof RealmObject) store.manage((RealmObject) e);
            return super.add(e);
        }
    }

    @Override
    public void add(int index, E e) {
        if (store == null) {
            super.add(index, e);
            return;
        }
        synchronized (store) {
            if (e instanceof RealmObject) store.manage((RealmObject) e);
            super.add(index, e);
        }
    }
}
