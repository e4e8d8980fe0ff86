/*
 * A Realm-stored, timestamped, named value, linked to an exercise only through the exercise_id
 * string.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import io.realm.RealmObject

@Keep
open class ExerciseEvent(
        var exercise_id: String? = null,
        var name:String = "",
        var timestamp:Long = 0,
        var value:String = ""
):RealmObject() {
}
