/*
 * Gson model of special voice groups read from the JSON "data" array, with an optional link.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class VoiceSpecialConfigDocument(
    @SerializedName("data") val groups: List<VoiceSpecialGroupDto>? = null,
    @SerializedName("link") val link: String? = null,
)
