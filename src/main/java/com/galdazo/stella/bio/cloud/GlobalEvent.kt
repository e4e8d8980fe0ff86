/*
 * A Realm-stored, timestamped, named value with no exercise link, carrying did and cid like
 * Exercise.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import io.realm.RealmObject

@Keep
open class GlobalEvent(
        var name:String = "",
        var timestamp:Long = 0,
        var value:String = "",
        var did:Long = 0,
        var cid:Long = 0
):RealmObject(){

}
