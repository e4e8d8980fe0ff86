// Stand-in for Realm's RealmConfiguration (Realm cannot run on a JVM host): names the one store.
package io.realm;

public class RealmConfiguration {
}
