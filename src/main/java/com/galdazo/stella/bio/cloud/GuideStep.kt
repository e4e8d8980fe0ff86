/*
 * Realm-stored step of a guide; Gson reads four of its fields from snake_case JSON keys.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

@Keep
open class GuideStep : RealmObject() {
    /**
     * Holds "step" unless the parsed data sets another type.
     */
    var type: String = "step"
    @SerializedName("control_id")
    var controlId: String? = null
    @SerializedName("channel_id")
    var channelId: Int = 0
    @SerializedName("attached_to")
    var attachedTo: String? = null
    @SerializedName("trigger_type")
    var triggerType: String? = null
    var guide: String? = null
}
