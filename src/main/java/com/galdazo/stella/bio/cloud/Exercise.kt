/*
 * A Realm-stored exercise record that Gson also serializes. trainingId and exerciseIdx use the
 * T_training_id and T_training_idx keys, and fields marked SkipJson are not serialized. Samples
 * and events are added only through the two add methods.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject

@Keep
open class Exercise(
    var id:String? = null,
    var name:String = "",
    var timestamp:Long = 0,
    var extra:String = "",
    var did:Long = 0,
    var cid:Long = 0,
    @SerializedName("T_training_id") var trainingId: String? = null,
    @SerializedName("T_training_idx") var exerciseIdx: Long? = null,
    @SkipJson var finished:Boolean = false,
    @SkipJson var data:RealmList<DataPack> = RealmList(),
    @SkipJson var events:RealmList<ExerciseEvent> = RealmList()
):RealmObject() {
    fun addData(dt:DataPack){
        val realm = Realm.getDefaultInstance()
        // A managed RealmList can only be changed inside a write transaction, so the default
        // instance is opened here and closed after the commit; addEvent does the same.
        realm.beginTransaction()
        data.add(dt)
        realm.commitTransaction()
        realm.close()
    }

    fun addEvent(event:ExerciseEvent){
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        events.add(event)
        realm.commitTransaction()
        realm.close()
    }
}
