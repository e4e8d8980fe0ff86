// Stand-in for Realm's RealmModel (Realm cannot run on a JVM host): the type of stored records.
package io.realm;

public interface RealmModel {
}
