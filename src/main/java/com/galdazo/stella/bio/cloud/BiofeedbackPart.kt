/*
 * Describes one biofeedback step as a Realm object that is also Parcelable: contraction and relax
 * durations, a threshold, an optional contraction type and a count. All three constructors end in
 * the seven-argument one, so every field is set in one place.
 */
package com.galdazo.stella.bio.cloud

import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.Keep

import io.realm.RealmObject

@Keep
open class BiofeedbackPart : RealmObject, Parcelable {

    var contractionDuration: Float = 0f
    var maxContractionDuration: Float = 0f
    var startRelaxDuration: Float = 0f
    var relaxDuration: Float = 0f
    var threshold: Float = 0f
    var contractionType: String? = null
    var count: Int = 0

    /**
     * Realm needs a no-argument constructor; this one sets every field to zero or null.
     */
    constructor() : this(0f, 0f, 0f, 0f, 0f, null, 0)

    /**
     * Callers may leave out maxContractionDuration, startRelaxDuration and contractionType. Later
     * parameters have no defaults, so skipping any of those three means passing the rest by name.
     */
    constructor(
            contractionDuration: Float,
            maxContractionDuration: Float = 0f,
            startRelaxDuration: Float = 0f,
            relaxDuration: Float,
            threshold: Float,
            contractionType: String? = null,
            count: Int
    ) : super() {
        this.contractionDuration = contractionDuration
        this.maxContractionDuration = maxContractionDuration
        this.startRelaxDuration = startRelaxDuration
        this.relaxDuration = relaxDuration
        this.threshold = threshold
        this.contractionType = contractionType
        this.count = count
    }

    /**
     * Arguments are evaluated left to right, so each read matches the write at the same position
     * in writeToParcel. Changing the order on one side alone shifts every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readString(),
            parcel.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(contractionDuration)
        parcel.writeFloat(maxContractionDuration)
        parcel.writeFloat(startRelaxDuration)
        parcel.writeFloat(relaxDuration)
        parcel.writeFloat(threshold)
        parcel.writeString(contractionType)
        parcel.writeInt(count)
    }

    companion object CREATOR : Parcelable.Creator<BiofeedbackPart> {
        override fun createFromParcel(parcel: Parcel): BiofeedbackPart {
            return BiofeedbackPart(parcel)
        }

        override fun newArray(size: Int): Array<BiofeedbackPart?> {
            return arrayOfNulls(size)
        }
    }
}
