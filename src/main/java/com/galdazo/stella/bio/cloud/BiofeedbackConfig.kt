/*
 * Holds a channel's biofeedback setup as a Realm object that can also be passed in a Parcel: a
 * channel number, a muscle string and an ordered list of BiofeedbackPart steps.
 */
package com.galdazo.stella.bio.cloud

import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.Keep

import io.realm.RealmList
import io.realm.RealmObject

@Keep
open class BiofeedbackConfig : RealmObject, Parcelable {

    var channel: Int = 0
    var muscle: String = ""
    var steps: RealmList<BiofeedbackPart> = RealmList()

    constructor() : super()

    /**
     * Reads the fields in exactly the order writeToParcel writes them; readList appends into the
     * steps list that the field initializer has already created.
     */
    constructor(parcel: Parcel) : this() {
        channel = parcel.readInt()
        muscle = parcel.readString()
        parcel.readList(steps, BiofeedbackPart::class.java.classLoader)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(channel)
        parcel.writeString(muscle)
        parcel.writeList(steps)
    }

    companion object CREATOR : Parcelable.Creator<BiofeedbackConfig> {
        override fun createFromParcel(parcel: Parcel): BiofeedbackConfig {
            return BiofeedbackConfig(parcel)
        }

        override fun newArray(size: Int): Array<BiofeedbackConfig?> {
            return arrayOfNulls(size)
        }
    }


}
