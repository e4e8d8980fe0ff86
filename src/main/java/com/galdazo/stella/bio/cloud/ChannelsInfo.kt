/*
 * Immutable channel description; place and comment may be null.
 */
package com.galdazo.stella.bio.cloud

data class ChannelsInfo(val id: Int,
                       val control: String,
                       val place: String?,
                       val comment: String?)
