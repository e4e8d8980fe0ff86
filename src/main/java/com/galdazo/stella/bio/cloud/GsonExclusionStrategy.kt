/*
 * Tells Gson to drop fields marked SkipJson and fields declared by RealmObject itself; it never
 * skips a whole class.
 */
package com.galdazo.stella.bio.cloud

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import io.realm.RealmObject

class GsonExclusionStrategy:ExclusionStrategy{
    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false
    }

    override fun shouldSkipField(f: FieldAttributes?): Boolean {
        // A null descriptor fails both checks, so the field is kept.
        return f?.getAnnotation(SkipJson::class.java) != null ||
                f?.declaringClass == RealmObject::class.java
    }

}
