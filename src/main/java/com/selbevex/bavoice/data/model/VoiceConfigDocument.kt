/*
 * Gson model of a voice configuration document. Its JSON "data" array becomes lines, alongside an
 * optional link, link text, category and count.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class VoiceConfigDocument(
    @SerializedName("data") val lines: List<VoiceLineDto>? = null,
    @SerializedName("link") val link: String? = null,
    @SerializedName("linktext") val linkText: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("count") val count: Int? = null,
)
