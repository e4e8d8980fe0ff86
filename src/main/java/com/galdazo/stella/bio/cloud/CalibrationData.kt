/*
 * Realm record keyed by appId that keeps calibration samples as one ChannelCalibrationData entry
 * per channel.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

@Keep
open class CalibrationData : RealmObject {

    @PrimaryKey
    var appId: String? = null
    var samplesPerChannel: RealmList<ChannelCalibrationData> = RealmList()

    constructor() : super()
}
