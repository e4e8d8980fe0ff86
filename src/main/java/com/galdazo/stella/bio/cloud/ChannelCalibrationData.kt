/*
 * Realm record of one channel's float calibration samples, with channel as its unique primary key.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

@Keep
open class ChannelCalibrationData : RealmObject {

    @PrimaryKey
    var channel: Int = 0
    var data: RealmList<Float> = RealmList()

    constructor() : super()
}
