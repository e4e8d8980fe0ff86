/*
 * Realm-stored training keyed by id, accepting either JSON spelling for id and exercises; total
 * time and completion derive from the exercise list.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

@Keep
open class Training : RealmObject() {
    @PrimaryKey
    @SerializedName(value = "id", alternate = arrayOf("_id"))
    var id: String? = null
    var name: String = ""
    var description: String = ""
    var icon: String? = null
    @SerializedName(value = "exercises", alternate = arrayOf("excercises"))
    var exercises: RealmList<TrainingExercise> = RealmList()
    var author: String? = null
    var guide: String? = null
    /**
     * The getter ignores the stored value and sums exercise durations, so 180 + 120 gives 300.
     */
    var totalTime: Int = 0
        get() = exercises.sumBy { it.duration }
        set(value) {
            field = value
        }
    @SerializedName("start_time")
    var startTime: Long? = null
    @SerializedName("due_time")
    var dueTime: Long? = null
    /**
     * True for an empty list, since all() holds on no elements.
     */
    val done: Boolean
        get() = exercises.all { it.done }
}
