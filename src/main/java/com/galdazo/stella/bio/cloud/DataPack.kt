/*
 * Realm-stored record of one chunk of raw sample bytes for a channel, carrying sequence number,
 * format and sampling rate.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import io.realm.RealmObject

/**
 * Class and properties stay open because Realm generates proxy subclasses that override them.
 */
@Keep open class DataPack(open var exercise_id: String? = null,
                          open var name: String = "",
                          open var timestamp: Long? = null,
                          open var channel: Int = 0,
                          open var format: String = "",
                          open var seq: Int = 0,
                          open var samplingRate: Int = 0,
                          open var data: ByteArray = ByteArray(0)) :
        RealmObject()
