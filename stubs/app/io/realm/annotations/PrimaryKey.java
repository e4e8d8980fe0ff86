// Stand-in for Realm's @PrimaryKey (Realm cannot run on a JVM host): marks the field that
// copyToRealmOrUpdate matches records by.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
