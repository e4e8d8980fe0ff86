/*
 * Realm-stored exercise inside a training, holding display text, timing, biofeedback settings,
 * guide steps and the done flag that Training checks.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject

@Keep
open class TrainingExercise : RealmObject() {
    var id: String? = null
    var name: String? = null
    var description: String = ""
    var icon: String? = null
    var guide: String? = null
    /**
     * Defaults to 180, and start delay to 20, unless the data sets them; Training sums this value
     * for its total.
     */
    var duration: Int = 180
    @SerializedName("start_delay")
    var startDelay: Int = 20
    var position: String? = null
    var biofeedback: BiofeedbackConfig? = null
    @SerializedName("body_part")
    var bodyPart: String? = null
    @SerializedName("body_part_icon")
    var bodyPartIcon: String? = null
    var done: Boolean = false
    var steps: RealmList<GuideStep> = RealmList()
    @SerializedName("app_id")
    var appId: String? = null
}
