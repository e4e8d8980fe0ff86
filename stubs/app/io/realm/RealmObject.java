// Stand-in for Realm's RealmObject (Realm cannot run on a JVM host): a record that is managed
// once it is stored in the in-memory store, and invalid once deleted from it.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm.Store store;
    transient boolean deleted;

    public boolean isManaged() {
        return store != null;
    }

    public boolean isValid() {
        return store == null || !deleted;
    }

    /**
     * Needs no write transaction here, unlike Realm.
     */
    public void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("Object is not managed by Realm");
        store.delete(this);
    }
}
